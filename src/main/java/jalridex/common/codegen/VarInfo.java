package jalridex.common.codegen;

import jalridex.common.analysis.types.ValueType;
import jalridex.common.astnodes.Literal;

/** A variable: its name, its declared type and its initial value. */
public abstract class VarInfo extends SymbolInfo {
    private final String varName;
    private final ValueType varType;
    /** Initial value; null for parameters and built-in attributes. */
    private final Literal initialValue;

    /** The variable VARNAME of type VARTYPE with INITIALVALUE. */
    protected VarInfo(String varName, ValueType varType, Literal initialValue) {
        this.varName = varName;
        this.varType = varType;
        // All three fields are fixed at construction; subclasses add only where the variable
        // lives.
        this.initialValue = initialValue;
    }

    /** Returns the name. */
    public String getVarName() {
        return varName;
    }

    /** Returns the declared type. */
    public ValueType getVarType() {
        return varType;
    }

    /** Returns the initial value, or null. */
    public Literal getInitialValue() {
        // Callers must handle null, which parameters and built-in attributes have.
        return initialValue;
    }
}
