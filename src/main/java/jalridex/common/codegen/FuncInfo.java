package jalridex.common.codegen;

import jalridex.common.analysis.SymbolTable;
import jalridex.common.analysis.types.ValueType;
import jalridex.common.astnodes.Stmt;

import java.util.ArrayList;
import java.util.List;

/** A function, method or nested function, with its frame layout and scope. */
public class FuncInfo extends SymbolInfo {
    private final String funcName;
    private final int depth;
    private final ValueType returnType;
    private final List<String> params = new ArrayList<>();
    private final List<StackVarInfo> locals = new ArrayList<>();
    private final List<Stmt> statements;
    private final FuncInfo parentFuncInfo;
    private final SymbolTable<SymbolInfo> symbolTable;
    private final Label codeLabel;

    /** The function FUNCNAME (unique; its code label is `$FUNCNAME`) at nesting DEPTH, returning
     *  RETURNTYPE, nested in PARENTFUNCINFO (null at top level) and in the scope PARENTSYMBOLS,
     *  with body STATEMENTS. */
    public FuncInfo(String funcName, int depth, ValueType returnType, SymbolTable<SymbolInfo> parentSymbols,
                    FuncInfo parentFuncInfo, List<Stmt> statements) {
        this.funcName = funcName;
        this.depth = depth;
        this.returnType = returnType;
        this.parentFuncInfo = parentFuncInfo;
        this.statements = statements;
        // This is a child of the enclosing scope, so names not declared here resolve outward.
        this.symbolTable = new SymbolTable<>(parentSymbols);
        // The label is $ followed by the name, so function names must be unique to keep labels
        // distinct.
        this.codeLabel = new Label("$" + funcName);
    }

    /** Adds the next parameter. */
    public void addParam(StackVarInfo param) {
        // Only the name goes into the list; the full info lives in the symbol table.
        params.add(param.getVarName());
        symbolTable.put(param.getVarName(), param);
    }

    /** Adds the next local variable. */
    public void addLocal(StackVarInfo local) {
        locals.add(local);
        symbolTable.put(local.getVarName(), local);
    }

    /** Returns the slot index of variable NAME: k for parameter k, params + 2 + j for local j
     *  (the two slots between are the return address and the control link). */
    public int getVarIndex(String name) {
        // Parameters are searched first, so a local that shares a parameter's name resolves to the
        // parameter's slot.
        int index = params.indexOf(name);
        if (index < 0) {
            // With params [a, b] and locals [x, y], a is 0, b is 1, x is 4 and y is 5.
            index = params.size() + 2 + locals.stream().map(StackVarInfo::getVarName).toList().indexOf(name);
        }
        return index;
    }

    /** Returns the unique name. */
    public String getFuncName() {
        return funcName;
    }

    /** Returns the nesting depth (0 for top-level functions and methods). */
    public int getDepth() {
        return depth;
    }

    /** Returns the return type. */
    public ValueType getReturnType() {
        return returnType;
    }

    /** Returns the parameter names in order. */
    public List<String> getParams() {
        // Returns the live list, not a copy.
        return params;
    }

    /** Returns the local variables in order. */
    public List<StackVarInfo> getLocals() {
        return locals;
    }

    /** Returns the body. */
    public List<Stmt> getStatements() {
        return statements;
    }

    /** Returns the enclosing function, or null. */
    public FuncInfo getParentFuncInfo() {
        return parentFuncInfo;
    }

    /** Returns the function's scope. */
    public SymbolTable<SymbolInfo> getSymbolTable() {
        return symbolTable;
    }

    /** Returns the label of the code. */
    public Label getCodeLabel() {
        return codeLabel;
    }
}
