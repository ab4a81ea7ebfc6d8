package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

/** A global declaration. */
public class GlobalDecl extends Declaration {
    /** The variable declared global. */
    public final Identifier variable;

    /** A GlobalDecl at LOCATION. */
    public GlobalDecl(int[] location, Identifier variable) {
        super(location);
        this.variable = variable;
    }

    @Override
    public Identifier getIdentifier() {
        // Returns the named variable, so "global x" reports the identifier x, just as a definition
        // of x does.
        return variable;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        return analyzer.analyze(this);
    }
}
