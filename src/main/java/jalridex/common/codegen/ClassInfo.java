package jalridex.common.codegen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** A class: its tag, its attributes and its dispatch table, inherited members first. */
public class ClassInfo extends SymbolInfo {
    private final String className;
    private final int typeTag;
    private final Label prototypeLabel;
    private final Label dispatchTableLabel;
    /** Attributes in object layout order. */
    private final Map<String, StackVarInfo> attributes = new LinkedHashMap<>();
    /** Methods in dispatch table order; an override keeps its slot. */
    private final Map<String, FuncInfo> methods = new LinkedHashMap<>();

    /** The class CLASSNAME with TYPETAG, inheriting the members of SUPERCLASS (null for none). */
    public ClassInfo(String className, int typeTag, ClassInfo superClass) {
        this.className = className;
        this.typeTag = typeTag;
        this.prototypeLabel = new Label("$" + className + "$prototype");
        this.dispatchTableLabel = new Label("$" + className + "$dispatchTable");
        // Inherited members are copied first, so a subclass keeps the superclass's attribute and
        // method positions and its own members come after them.
        if (superClass != null) {
            attributes.putAll(superClass.attributes);
            methods.putAll(superClass.methods);
        }
    }

    /** Returns the name. */
    public String getClassName() {
        return className;
    }

    /** Returns the type tag. */
    public int getTypeTag() {
        return typeTag;
    }

    /** Returns the label of the prototype object. */
    public Label getPrototypeLabel() {
        return prototypeLabel;
    }

    /** Returns the label of the dispatch table. */
    public Label getDispatchTableLabel() {
        return dispatchTableLabel;
    }

    /** Adds ATTRIBUTE after the others. */
    public void addAttribute(StackVarInfo attribute) {
        // An attribute with a name already present replaces that entry in place instead of being
        // appended.
        attributes.put(attribute.getVarName(), attribute);
    }

    /** Binds method NAME to METHOD, in the inherited slot if there is one. */
    public void addMethod(String name, FuncInfo method) {
        // Putting an existing key into a LinkedHashMap keeps its position, so an override takes
        // over the inherited dispatch slot.
        methods.put(name, method);
    }

    /** Returns the attributes in layout order. */
    public Collection<StackVarInfo> getAttributes() {
        return attributes.values();
    }

    /** Returns the methods in dispatch table order. */
    public Collection<FuncInfo> getMethods() {
        return methods.values();
    }

    /** Returns the position of attribute NAME among the attributes. */
    public int getAttrIndex(String name) {
        // Returns -1 for an unknown name. The key list is rebuilt on every call, so lookups are
        // linear.
        return new ArrayList<>(attributes.keySet()).indexOf(name);
    }

    /** Returns the position of method NAME in the dispatch table. */
    public int getMethodIndex(String name) {
        return new ArrayList<>(methods.keySet()).indexOf(name);
    }
}
