package jalridex.common.astnodes;

import jalridex.common.analysis.types.Type;

/** An expression, with the type that semantic analysis infers for it. */
public abstract class Expr extends Node {

    /** The inferred type, or null before analysis. */
    private Type inferredType;

    /** An expression at LOCATION. */
    public Expr(int[] location) {
        super(location);
    }

    /** Returns the inferred type, or null. */
    public Type getInferredType() {
        return inferredType;
    }

    /** Sets the inferred type to TYPE and returns TYPE. */
    public Type setInferredType(Type type) {
        inferredType = type;
        // Returning TYPE lets an analyzer set the type and return it in one statement.
        return type;
    }
}
