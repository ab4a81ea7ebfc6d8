package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

/** An index into a list or string. */
public class IndexExpr extends Expr {
    /** The list or string. */
    public final Expr list;
    /** The index. */
    public final Expr index;

    /** A IndexExpr at LOCATION. */
    public IndexExpr(int[] location, Expr list, Expr index) {
        super(location);
        this.list = list;
        this.index = index;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        // Resolved at compile time to analyze(IndexExpr), which gives double dispatch.
        return analyzer.analyze(this);
    }
}
