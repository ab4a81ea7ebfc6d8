package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

import java.util.List;

/** A function or method definition. */
public class FuncDef extends Declaration {
    /** Name of the function. */
    public final Identifier name;
    /** Formal parameters. */
    public final List<TypedVar> params;
    /** Return type; the <None> class type when none is written. */
    public final TypeAnnotation returnType;
    /** Local declarations, nested functions included. */
    public final List<Declaration> declarations;
    /** Body statements. */
    public final List<Stmt> statements;

    /** A FuncDef at LOCATION. */
    public FuncDef(int[] location, Identifier name, List<TypedVar> params, TypeAnnotation returnType, List<Declaration> declarations, List<Stmt> statements) {
        super(location);
        this.name = name;
        this.params = params;
        this.returnType = returnType;
        // Nested functions sit in declarations, not statements, so a full walk must visit both
        // lists.
        this.declarations = declarations;
        this.statements = statements;
    }

    @Override
    public Identifier getIdentifier() {
        // Reports the function's name, not any parameter name.
        return name;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        // Resolved at compile time to analyze(FuncDef), which gives double dispatch.
        return analyzer.analyze(this);
    }
}
