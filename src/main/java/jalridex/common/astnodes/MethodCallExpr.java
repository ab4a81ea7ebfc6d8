package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

import java.util.List;

/** A method call. */
public class MethodCallExpr extends Expr {
    /** The receiver and method name. */
    public final MemberExpr method;
    /** The arguments, self excluded. */
    public final List<Expr> args;

    /** A MethodCallExpr at LOCATION. */
    public MethodCallExpr(int[] location, MemberExpr method, List<Expr> args) {
        super(location);
        this.method = method;
        // The receiver, method.object, matches the leading self parameter of a method's FuncType.
        this.args = args;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        return analyzer.analyze(this);
    }
}
