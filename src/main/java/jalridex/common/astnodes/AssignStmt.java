package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

import java.util.List;

/** An assignment of one value to one or more targets. */
public class AssignStmt extends Stmt {
    /** Targets, left to right. */
    public final List<Expr> targets;
    /** The value assigned. */
    public final Expr value;

    /** A AssignStmt at LOCATION. */
    public AssignStmt(int[] location, List<Expr> targets, Expr value) {
        super(location);
        // With several targets, as in "a = b = 1", every target receives the same value.
        this.targets = targets;
        this.value = value;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        // Resolved at compile time to the analyze overload for AssignStmt, which gives double
        // dispatch.
        return analyzer.analyze(this);
    }
}
