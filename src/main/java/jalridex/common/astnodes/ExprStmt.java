package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

/** An expression evaluated for its effect. */
public class ExprStmt extends Stmt {
    /** The expression. */
    public final Expr expr;

    /** A ExprStmt at LOCATION. */
    public ExprStmt(int[] location, Expr expr) {
        super(location);
        this.expr = expr;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        // Resolved at compile time to analyze(ExprStmt), which gives double dispatch.
        return analyzer.analyze(this);
    }
}
