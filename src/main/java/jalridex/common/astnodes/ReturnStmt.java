package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

/** A return statement. */
public class ReturnStmt extends Stmt {
    /** The value returned; null for a bare return. */
    public final Expr value;

    /** A ReturnStmt at LOCATION. */
    public ReturnStmt(int[] location, Expr value) {
        super(location);
        // Null for a bare return; the mapper then leaves the value key out of the JSON.
        this.value = value;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        return analyzer.analyze(this);
    }
}
