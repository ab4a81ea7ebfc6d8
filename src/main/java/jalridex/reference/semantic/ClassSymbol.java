/*
 * Models a class during semantic analysis as a Type that pairs its declaring AST node, its
 * ClassValueType, its superclass symbol and a member table created with the superclass's table as
 * its parent. Six built-in class symbols are built statically, all but object having object as
 * their superclass, and object's table is given an __init__ that takes an object and returns None.
 */
package jalridex.reference.semantic;

import jalridex.common.analysis.SymbolTable;
import jalridex.common.analysis.types.ClassValueType;
import jalridex.common.analysis.types.FuncType;
import jalridex.common.analysis.types.Type;
import jalridex.common.analysis.types.ValueType;
import jalridex.common.astnodes.ClassDef;

import java.util.Arrays;

/**
 * A class symbol that keeps track of its super-class and its members.
 */
class ClassSymbol extends Type {
    /** Class definition AST node if the symbol represents a user-declared class. */
    public final ClassDef definition;
    /** Class type. */
    public final ClassValueType classType;
    /**
     * Null only for objectType; createClassType always passes a superclass, falling back to
     * objectType when the named one is unusable.
     */
    public final ClassSymbol superType;

    public final SymbolTable<Type> members;
    /**
     * Must stay declared above the other built-ins: static fields initialise in text order, so a
     * built-in declared before it would get a null superclass and an unparented member table.
     */
    public static final ClassSymbol objectType = new ClassSymbol(ValueType.OBJECT_TYPE, null);

    public static final ClassSymbol intType = new ClassSymbol(ValueType.INT_TYPE, objectType);
    public static final ClassSymbol strType = new ClassSymbol(ValueType.STR_TYPE, objectType);
    public static final ClassSymbol boolType = new ClassSymbol(ValueType.BOOL_TYPE, objectType);
    public static final ClassSymbol noneType = new ClassSymbol(ValueType.NONE_TYPE, objectType);
    public static final ClassSymbol emptyType = new ClassSymbol(ValueType.EMPTY_TYPE, objectType);

    public static final ClassSymbol[] builtinTypes = new ClassSymbol[] {
        objectType,
        intType,
        strType,
        boolType,
        noneType,
        emptyType
    };

    static {
        objectType.members.put("__init__",
                    new FuncType(Arrays.asList(ValueType.OBJECT_TYPE), ValueType.NONE_TYPE));
    }

    ClassSymbol(ClassDef definition, ClassValueType classType, ClassSymbol superType) {
        this.definition = definition;
        this.classType = classType;
        this.superType = superType;
        if (superType == null) {
            this.members = new SymbolTable<>();
        } else {
            // children class has parent class's symbol
            this.members = new SymbolTable<Type>(superType.members);
        }
    }

    private ClassSymbol(ClassValueType classType, ClassSymbol superType) {
        this(null, classType, superType);
    }

}
