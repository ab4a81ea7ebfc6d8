package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

import java.util.List;

/** A while loop. */
public class WhileStmt extends Stmt {
    /** The loop condition. */
    public final Expr condition;
    /** The loop body. */
    public final List<Stmt> body;

    /** A WhileStmt at LOCATION. */
    public WhileStmt(int[] location, Expr condition, List<Stmt> body) {
        super(location);
        this.condition = condition;
        // The body may be empty when the source body is only pass, because the parser drops pass
        // statements.
        this.body = body;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        return analyzer.analyze(this);
    }
}
