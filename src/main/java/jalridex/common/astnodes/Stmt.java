package jalridex.common.astnodes;

/** A statement. */
public abstract class Stmt extends Node {

    /** A Stmt at LOCATION. */
    public Stmt(int[] location) {
        super(location);
    }
}
