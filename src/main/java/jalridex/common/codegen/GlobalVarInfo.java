package jalridex.common.codegen;

import jalridex.common.analysis.types.ValueType;
import jalridex.common.astnodes.Literal;

/** A global variable, stored in a word at the label `$name`. */
public class GlobalVarInfo extends VarInfo {
    private final Label label;

    /** The global VARNAME of type VARTYPE with INITIALVALUE. */
    public GlobalVarInfo(String varName, ValueType varType, Literal initialValue) {
        super(varName, varType, initialValue);
        // For global x the label is $x, the same form FuncInfo uses for a function's code label.
        this.label = new Label("$" + varName);
    }

    /** Returns the label of the variable's word. */
    public Label getLabel() {
        return label;
    }
}
