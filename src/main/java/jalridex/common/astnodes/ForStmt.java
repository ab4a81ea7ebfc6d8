package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

import java.util.List;

/** A for loop over a list or a string. */
public class ForStmt extends Stmt {
    /** The loop variable. */
    public final Identifier identifier;
    /** The list or string iterated over. */
    public final Expr iterable;
    /** The loop body. */
    public final List<Stmt> body;

    /** A ForStmt at LOCATION. */
    public ForStmt(int[] location, Identifier identifier, Expr iterable, List<Stmt> body) {
        super(location);
        // The loop variable is a plain Identifier, bound again on each pass.
        this.identifier = identifier;
        this.iterable = iterable;
        this.body = body;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        // Resolved at compile time to analyze(ForStmt), which gives double dispatch.
        return analyzer.analyze(this);
    }
}
