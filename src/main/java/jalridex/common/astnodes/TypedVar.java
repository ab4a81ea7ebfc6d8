package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

/** An identifier with a type annotation. */
public class TypedVar extends Node {
    /** The name. */
    public final Identifier identifier;
    /** Its type. */
    public final TypeAnnotation type;

    /** A TypedVar at LOCATION. */
    public TypedVar(int[] location, Identifier identifier, TypeAnnotation type) {
        super(location);
        this.identifier = identifier;
        // The annotation stays syntax; ValueType.annotationToValueType turns it into a type.
        this.type = type;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        return analyzer.analyze(this);
    }
}
