package jalridex.common.astnodes;

/** A literal value. */
public abstract class Literal extends Expr {

    /** A Literal at LOCATION. */
    public Literal(int[] location) {
        // Adds nothing beyond Expr and only groups the literal kinds.
        super(location);
    }
}
