package jalridex.common.analysis.types;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.ArrayList;
import java.util.List;

/** The type of a function or method. */
public class FuncType extends Type {
    /** Parameter types, in order; self first for a method. */
    public final List<ValueType> parameters;
    /** Return type. */
    public final ValueType returnType;

    /** A function returning RETURNTYPE, whose parameters are added later. */
    public FuncType(ValueType returnType) {
        // Starts from a fresh ArrayList so that parameters can be appended after construction.
        this(new ArrayList<>(), returnType);
    }

    /** A function from PARAMETERS to RETURNTYPE. */
    @JsonCreator
    public FuncType(List<ValueType> parameters, ValueType returnType) {
        // The list is kept as passed, not copied, so changes to it change this type.
        this.parameters = parameters;
        this.returnType = returnType;
    }

    @Override
    public boolean isFuncType() {
        return true;
    }

    /** Returns the type of parameter I. */
    public ValueType getParamType(int i) {
        return parameters.get(i);
    }

    @Override
    public String toString() {
        return parameters + " -> " + returnType;
    }
}
