package jalridex.common.analysis.types;

/** The type of the instances of a class. */
public class ClassValueType extends ValueType {
    /** Name of the class. */
    private final String className;

    /** The type of class CLASSNAME. */
    public ClassValueType(String className) {
        this.className = className;
    }

    @Override
    public String className() {
        return className;
    }

    @Override
    public boolean isSpecialType() {
        // Only these three names count; object, <None> and <Empty> are not special.
        return className.equals("int") || className.equals("str") || className.equals("bool");
    }

    @Override
    public boolean equals(Object other) {
        // Equal by name alone, so a new ClassValueType("int") equals INT_TYPE.
        return other instanceof ClassValueType that && className.equals(that.className);
    }

    @Override
    public int hashCode() {
        // Hashes the name only, which matches equals.
        return className.hashCode();
    }

    @Override
    public String toString() {
        return className;
    }
}
