package jalridex.common.codegen;

import jalridex.common.analysis.types.ValueType;
import jalridex.common.astnodes.Literal;

/** A global variable, stored in a word at the label `$name`. */
public class GlobalVarInfo extends SymbolInfo {
    private final String varName;
    private final ValueType varType;
    private final Literal initialValue;
    private final Label label;

    /** The global VARNAME of type VARTYPE with INITIALVALUE. */
    public GlobalVarInfo(String varName, ValueType varType, Literal initialValue) {
        this.varName = varName;
        this.varType = varType;
        this.initialValue = initialValue;
        this.label = new Label("$" + varName);
    }

    /** Returns the name. */
    public String getVarName() {
        return varName;
    }

    /** Returns the declared type. */
    public ValueType getVarType() {
        return varType;
    }

    /** Returns the initial value. */
    public Literal getInitialValue() {
        return initialValue;
    }

    /** Returns the label of the variable's word. */
    public Label getLabel() {
        return label;
    }
}
