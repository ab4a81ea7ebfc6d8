package jalridex.common.astnodes;

/** A declaration in a program, class or function. */
public abstract class Declaration extends Node {

    /** A declaration at LOCATION. */
    public Declaration(int[] location) {
        super(location);
    }

    /** Returns the name declared. */
    public abstract Identifier getIdentifier();
}
