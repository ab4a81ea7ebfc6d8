package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

/** A name. */
public class Identifier extends Expr {
    /** The name. */
    public final String name;

    /** A Identifier at LOCATION. */
    public Identifier(int[] location, String name) {
        super(location);
        this.name = name;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        // Resolved at compile time to analyze(Identifier), which gives double dispatch.
        return analyzer.analyze(this);
    }
}
