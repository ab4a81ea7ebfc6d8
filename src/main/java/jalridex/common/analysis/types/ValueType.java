package jalridex.common.analysis.types;

import jalridex.common.astnodes.ClassType;
import jalridex.common.astnodes.ListType;
import jalridex.common.astnodes.TypeAnnotation;

/** The type of a value: a class type or a list type. */
public abstract class ValueType extends Type {

    @Override
    public boolean isValueType() {
        return true;
    }

    /** Returns a new value type for the type annotation ANNOTATION. */
    public static ValueType annotationToValueType(TypeAnnotation annotation) {
        // Recurses once per nesting level, so [[int]] becomes a list of lists of int.
        if (annotation instanceof ListType listType) {
            return new ListValueType(annotationToValueType(listType.elementType));
        }
        // Any annotation other than a ListType must be a ClassType, or this cast throws.
        return new ClassValueType(((ClassType) annotation).className);
    }
}
