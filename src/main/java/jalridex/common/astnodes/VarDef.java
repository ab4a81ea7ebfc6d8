package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

/** A typed variable definition with its initial value. */
public class VarDef extends Declaration {
    /** The variable and its type. */
    public final TypedVar var;
    /** The initial value. */
    public final Literal value;

    /** A VarDef at LOCATION. */
    public VarDef(int[] location, TypedVar var, Literal value) {
        super(location);
        this.var = var;
        // The initial value is always a literal, since the grammar allows no other expression in a
        // variable definition.
        this.value = value;
    }

    @Override
    public Identifier getIdentifier() {
        // A VarDef is declared under the name of its typed variable.
        return var.identifier;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        return analyzer.analyze(this);
    }
}
