package jalridex.common.astnodes;

/** A type annotation. */
public abstract class TypeAnnotation extends Node {

    /** A TypeAnnotation at LOCATION. */
    public TypeAnnotation(int[] location) {
        super(location);
    }
}
