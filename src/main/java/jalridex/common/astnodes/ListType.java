package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

/** A type annotation of a list type. */
public class ListType extends TypeAnnotation {
    /** Type of the elements. */
    public final TypeAnnotation elementType;

    /** A ListType at LOCATION. */
    public ListType(int[] location, TypeAnnotation elementType) {
        super(location);
        // The element annotation may itself be a ListType for nested lists.
        this.elementType = elementType;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        return analyzer.analyze(this);
    }
}
