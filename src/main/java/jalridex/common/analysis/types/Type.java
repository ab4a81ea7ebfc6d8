package jalridex.common.analysis.types;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** The type of a value or function, written in JSON with its class
 *  name under "kind". */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "kind")
@JsonSubTypes({
    // With Id.NAME each subclass is written under "kind" by its simple class name, for example
    // "ListValueType".
    @JsonSubTypes.Type(ClassValueType.class),
    @JsonSubTypes.Type(ListValueType.class),
    @JsonSubTypes.Type(FuncType.class)
})
public class Type {

    /** The type object. */
    public static final ClassValueType OBJECT_TYPE = new ClassValueType("object");
    /** The type int. */
    public static final ClassValueType INT_TYPE = new ClassValueType("int");
    /** The type str. */
    public static final ClassValueType STR_TYPE = new ClassValueType("str");
    /** The type bool. */
    public static final ClassValueType BOOL_TYPE = new ClassValueType("bool");
    /** The type of None. */
    public static final ClassValueType NONE_TYPE = new ClassValueType("<None>");
    /** The type of the empty list. */
    public static final ClassValueType EMPTY_TYPE = new ClassValueType("<Empty>");

    /** Returns true for the type of a value. */
    public boolean isValueType() {
        // These tests return false here, and each subclass overrides only the ones that hold for
        // it.
        return false;
    }

    /** Returns true for a list type. */
    public boolean isListType() {
        return false;
    }

    /** Returns true for a function type. */
    public boolean isFuncType() {
        return false;
    }

    /** Returns true for int, str and bool. */
    public boolean isSpecialType() {
        return false;
    }

    /** Returns the element type of a list type, else null. */
    public ValueType elementType() {
        // Only ListValueType overrides this, so class and function types get null.
        return null;
    }

    /** Returns the class name of a class type, else null. */
    public String className() {
        // Only ClassValueType overrides this; list and function types get null.
        return null;
    }
}
