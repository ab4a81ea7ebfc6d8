package jalridex.common.analysis.types;

/** The type of the lists of a given element type. */
public class ListValueType extends ValueType {
    /** Type of the elements. */
    private final ValueType elementType;

    /** The type of lists of ELEMENTTYPE, a value type. */
    public ListValueType(Type elementType) {
        // Throws ClassCastException if ELEMENTTYPE is not a value type, for example a FuncType.
        this.elementType = (ValueType) elementType;
    }

    @Override
    public boolean isListType() {
        return true;
    }

    @Override
    public ValueType elementType() {
        return elementType;
    }

    @Override
    public boolean equals(Object other) {
        // Compares nested element types recursively: [[int]] equals [[int]] but not [int].
        return other instanceof ListValueType that && elementType.equals(that.elementType);
    }

    @Override
    public int hashCode() {
        // Adding 1 keeps [T] from hashing the same as T; for example, [int] and int get different
        // hashes.
        return elementType.hashCode() + 1;
    }

    @Override
    public String toString() {
        return "[" + elementType + "]";
    }
}
