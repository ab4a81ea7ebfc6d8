package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

/** A conditional expression. */
public class IfExpr extends Expr {
    /** The condition. */
    public final Expr condition;
    /** Value when true. */
    public final Expr thenExpr;
    /** Value when false. */
    public final Expr elseExpr;

    /** A IfExpr at LOCATION. */
    public IfExpr(int[] location, Expr condition, Expr thenExpr, Expr elseExpr) {
        super(location);
        this.condition = condition;
        this.thenExpr = thenExpr;
        this.elseExpr = elseExpr;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        // Resolved at compile time to analyze(IfExpr), which gives double dispatch.
        return analyzer.analyze(this);
    }
}
