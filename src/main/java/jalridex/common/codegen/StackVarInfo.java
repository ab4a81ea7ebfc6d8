package jalridex.common.codegen;

import jalridex.common.analysis.types.ValueType;
import jalridex.common.astnodes.Literal;

/** A variable of a function's frame (parameter or local), or an attribute of a class. */
public class StackVarInfo extends SymbolInfo {
    private final String varName;
    private final ValueType varType;
    /** Initial value; null for parameters and built-in attributes. */
    private final Literal initialValue;
    /** Declaring function; null for attributes. */
    private final FuncInfo funcInfo;

    /** The variable VARNAME of type VARTYPE with INITIALVALUE, declared in FUNCINFO. */
    public StackVarInfo(String varName, ValueType varType, Literal initialValue, FuncInfo funcInfo) {
        this.varName = varName;
        this.varType = varType;
        this.initialValue = initialValue;
        this.funcInfo = funcInfo;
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
        return initialValue;
    }

    /** Returns the declaring function. */
    public FuncInfo getFuncInfo() {
        return funcInfo;
    }
}
