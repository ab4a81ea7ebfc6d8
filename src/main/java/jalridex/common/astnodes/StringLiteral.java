package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

/** A string literal. */
public class StringLiteral extends Literal {
    /** The value, escapes resolved. */
    public final String value;

    /** A StringLiteral at LOCATION. */
    public StringLiteral(int[] location, String value) {
        super(location);
        // Holds the resolved text, so lengths and indices count characters after escapes.
        this.value = value;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        return analyzer.analyze(this);
    }
}
