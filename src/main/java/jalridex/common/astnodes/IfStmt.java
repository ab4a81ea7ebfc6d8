package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

import java.util.List;

/** A conditional statement; an elif is an IfStmt alone in the else body. */
public class IfStmt extends Stmt {
    /** The condition. */
    public final Expr condition;
    /** Statements run when true. */
    public final List<Stmt> thenBody;
    /** Statements run when false; empty when there is no else. */
    public final List<Stmt> elseBody;

    /** A IfStmt at LOCATION. */
    public IfStmt(int[] location, Expr condition, List<Stmt> thenBody, List<Stmt> elseBody) {
        super(location);
        this.condition = condition;
        this.thenBody = thenBody;
        // An elif is a single IfStmt inside this list, so chains are walked by recursion.
        this.elseBody = elseBody;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        return analyzer.analyze(this);
    }
}
