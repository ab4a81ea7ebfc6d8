package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

/** A nonlocal declaration. */
public class NonLocalDecl extends Declaration {
    /** The variable declared nonlocal. */
    public final Identifier variable;

    /** A NonLocalDecl at LOCATION. */
    public NonLocalDecl(int[] location, Identifier variable) {
        super(location);
        this.variable = variable;
    }

    @Override
    public Identifier getIdentifier() {
        // Returns the named variable, so "nonlocal x" reports the identifier x.
        return variable;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        return analyzer.analyze(this);
    }
}
