package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

/** A binary operation. */
public class BinaryExpr extends Expr {
    /** Left operand. */
    public final Expr left;
    /** The operator. */
    public final String operator;
    /** Right operand. */
    public final Expr right;

    /** A BinaryExpr at LOCATION. */
    public BinaryExpr(int[] location, Expr left, String operator, Expr right) {
        super(location);
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        // Resolved at compile time to the analyze overload for BinaryExpr, which gives double
        // dispatch.
        return analyzer.analyze(this);
    }
}
