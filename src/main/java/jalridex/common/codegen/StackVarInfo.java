package jalridex.common.codegen;

import jalridex.common.analysis.types.ValueType;
import jalridex.common.astnodes.Literal;

/** A variable of a function's frame (parameter or local), or an attribute of a class. */
public class StackVarInfo extends VarInfo {
    /** Declaring function; null for attributes. */
    private final FuncInfo funcInfo;

    /** The variable VARNAME of type VARTYPE with INITIALVALUE, declared in FUNCINFO. */
    public StackVarInfo(String varName, ValueType varType, Literal initialValue, FuncInfo funcInfo) {
        super(varName, varType, initialValue);
        // A null FUNCINFO marks a class attribute, whose position comes from
        // ClassInfo.getAttrIndex.
        this.funcInfo = funcInfo;
    }

    /** Returns the declaring function. */
    public FuncInfo getFuncInfo() {
        return funcInfo;
    }
}
