package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

import java.util.List;

/** A call of a function or class. */
public class CallExpr extends Expr {
    /** The function or class called. */
    public final Identifier function;
    /** The arguments. */
    public final List<Expr> args;

    /** A CallExpr at LOCATION. */
    public CallExpr(int[] location, Identifier function, List<Expr> args) {
        super(location);
        // The callee is a bare name, and it may name a class as well as a function.
        this.function = function;
        this.args = args;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        // Resolved at compile time to analyze(CallExpr), which gives double dispatch.
        return analyzer.analyze(this);
    }
}
