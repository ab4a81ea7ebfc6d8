package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

/** The literal None. */
public class NoneLiteral extends Literal {

    /** A NoneLiteral at LOCATION. */
    public NoneLiteral(int[] location) {
        super(location);
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        // Resolved at compile time to analyze(NoneLiteral), which gives double dispatch.
        return analyzer.analyze(this);
    }
}
