package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

import java.util.List;

/** A whole program: its declarations, its top-level statements and its errors. */
public class Program extends Node {
    /** Top-level declarations. */
    public final List<Declaration> declarations;
    /** Top-level statements. */
    public final List<Stmt> statements;
    /** Errors found so far. */
    public final Errors errors;

    /** A Program at LOCATION. */
    public Program(int[] location, List<Declaration> declarations, List<Stmt> statements, Errors errors) {
        super(location);
        this.declarations = declarations;
        this.statements = statements;
        this.errors = errors;
    }

    /** Returns true if the program has errors. */
    public boolean hasErrors() {
        // True after any recorded error, whether syntax or semantic.
        return errors.hasErrors();
    }

    /** Returns the errors in the order reported. */
    public List<CompilerError> getErrorList() {
        // Returns the live list, so adding to it adds an error to this program.
        return errors.errors;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        return analyzer.analyze(this);
    }
}
