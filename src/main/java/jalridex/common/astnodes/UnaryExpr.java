package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

/** A unary operation: - or not. */
public class UnaryExpr extends Expr {
    /** The operator. */
    public final String operator;
    /** The operand. */
    public final Expr operand;

    /** A UnaryExpr at LOCATION. */
    public UnaryExpr(int[] location, String operator, Expr operand) {
        super(location);
        // The parser only ever builds "-" and "not" as operators.
        this.operator = operator;
        this.operand = operand;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        // Overload resolution uses the static type of this, so the UnaryExpr overload of analyze
        // runs.
        return analyzer.analyze(this);
    }
}
