package jalridex.reference.semantic;

import jalridex.common.analysis.SymbolTable;
import jalridex.common.analysis.types.ClassValueType;
import jalridex.common.analysis.types.Type;
import jalridex.common.analysis.types.ValueType;

import java.util.HashMap;
import java.util.Map;

/** A tracker of the type hierarchy that provides static queries, such as
 *  least upper bounds. */
class TypeHierarchy {

    /** A top value for types, above Object.  It is not a valid type of an
     *  expression in the JalriDex language. */
    static final Type TOP_TYPE = new ValueType() {
        @Override
        public String toString() {
            return "<Top>";
        }
    };

    /** Map from class types to class symbols. */
    private Map<ClassValueType, ClassSymbol> classMap = new HashMap<>();

    /** Creates the initial type hierarchy using the information in the global
     *  symbol table GLOBALSYMBOLS. */
    TypeHierarchy(SymbolTable<Type> globalSymbols) {
        for (String name : globalSymbols.getDeclaredSymbols()) {
            Type type = globalSymbols.get(name);
            if (type instanceof ClassSymbol classSymbol) {
                classMap.put(classSymbol.classType, classSymbol);
            }
        }
    }

    /** Returns the immediate supertype of T, or null if T is <Top>.  The
     *  supertype of Object is <Top>.  Asserts that a class type T is
     *  defined. */
    Type getSuperType(Type t) {
        if (t == TOP_TYPE) {
            return null;
        } else if (t.isListType()) {
            return Type.OBJECT_TYPE;
        } else if (t.isValueType()) {
            ClassValueType ct = (ClassValueType) t;
            assert classMap.containsKey(ct) : "class-value types of undefined "
                    + "classes should not exist in the AST";
            ClassSymbol superClass = classMap.get(ct).superType;
            if (superClass == null) {
                assert Type.OBJECT_TYPE.equals(ct);
                return TOP_TYPE;
            } else {
                return superClass.classType;
            }
        } else {
            // Function and other non-value types sit directly under <Top>.
            return TOP_TYPE;
        }
    }

    /** Returns TRUE iff S is same as T or inherits from T. */
    boolean isSubtype(Type s, Type t) {
        // Walks from S up to <Top>; getSuperType returns null only after <Top>, which ends the
        // loop.
        for (Type type = s; type != null; type = getSuperType(type)) {
            if (type.equals(t)) {
                return true;
            }
        }
        return false;
    }

    /** Returns TRUE iff a value of type S may be assigned to a location
     *  of type T. */
    boolean isAssignable(Type s, Type t) {
        // None fits any non-special type; the empty list fits any list type; and [<None>] fits a
        // list whose elements may be None, for example [object], but not [int].
        return isSubtype(s, t)
                || !t.isSpecialType() && s.equals(Type.NONE_TYPE)
                || (t.isListType() && s.equals(Type.EMPTY_TYPE))
                || (t.isListType() && s.isListType()
                && s.elementType().equals(Type.NONE_TYPE)
                && isAssignable(Type.NONE_TYPE, t.elementType()));
    }

    /** Returns the least upper bound of S1 and S2: S2 if S1 is assignable
     *  to it, S1 if S2 is assignable to it, and otherwise the first
     *  supertype of S2 to which S1 is assignable. */
    Type join(Type s1, Type s2) {
        if (isAssignable(s1, s2)) {
            return s2;
        } else if (isAssignable(s2, s1)) {
            return s1;
        } else {
            // The search climbs from S2, and it ends at the latest at <Top>, provided
            // isAssignable(S1, <Top>) holds there.
            Type type = s2;
            while (true) {
                type = getSuperType(type);
                if (isAssignable(s1, type)) {
                    return type;
                }
            }
        }
    }

}
