package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

/** True or False. */
public class BooleanLiteral extends Literal {
    /** The value. */
    public final boolean value;

    /** A BooleanLiteral at LOCATION. */
    public BooleanLiteral(int[] location, boolean value) {
        super(location);
        this.value = value;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        // Resolved at compile time to analyze(BooleanLiteral), which gives double dispatch.
        return analyzer.analyze(this);
    }
}
