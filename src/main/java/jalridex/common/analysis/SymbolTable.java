package jalridex.common.analysis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A scope of names bound to values of type T, linked to the scope
 *  that encloses it. */
public class SymbolTable<T> {

    /** Names declared in this scope, in the order declared. */
    private final Map<String, T> symbols = new LinkedHashMap<>();

    /** The enclosing scope, or null. */
    private final SymbolTable<T> parent;

    /** An outermost scope. */
    public SymbolTable() {
        this(null);
    }

    /** A scope nested in PARENT. */
    public SymbolTable(SymbolTable<T> parent) {
        this.parent = parent;
    }

    /** Returns the value bound to NAME here or in an enclosing scope, or null. */
    public T get(String name) {
        // Checked with containsKey, so a name bound to null here hides any outer binding and
        // yields null.
        if (symbols.containsKey(name)) {
            return symbols.get(name);
        }
        // Lookup moves outward one scope at a time and stops at the outermost scope.
        return parent == null ? null : parent.get(name);
    }

    /** Binds NAME to VALUE in this scope and returns this table. */
    public SymbolTable<T> put(String name, T value) {
        // Rebinding a name in the same scope replaces its value but keeps its first position in
        // declaration order.
        symbols.put(name, value);
        return this;
    }

    /** Returns true if NAME is declared in this scope itself. */
    public boolean declares(String name) {
        return symbols.containsKey(name);
    }

    /** Returns the names declared in this scope, in the order declared. */
    public Set<String> getDeclaredSymbols() {
        // This is a live view: later puts show through it, and removing a name from it unbinds it.
        return symbols.keySet();
    }

    /** Returns the enclosing scope, or null. */
    public SymbolTable<T> getParent() {
        return parent;
    }
}
