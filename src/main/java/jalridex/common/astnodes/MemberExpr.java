package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

/** An attribute or method selection. */
public class MemberExpr extends Expr {
    /** The object. */
    public final Expr object;
    /** The member's name. */
    public final Identifier member;

    /** A MemberExpr at LOCATION. */
    public MemberExpr(int[] location, Expr object, Identifier member) {
        super(location);
        this.object = object;
        // The member is an Identifier node, so it carries its own location and inferred type.
        this.member = member;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        return analyzer.analyze(this);
    }
}
