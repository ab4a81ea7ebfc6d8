package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

/** An integer literal. */
public class IntegerLiteral extends Literal {
    /** The value. */
    public final int value;

    /** A IntegerLiteral at LOCATION. */
    public IntegerLiteral(int[] location, int value) {
        super(location);
        // Held as a Java int, so only 32-bit signed values fit.
        this.value = value;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        return analyzer.analyze(this);
    }
}
