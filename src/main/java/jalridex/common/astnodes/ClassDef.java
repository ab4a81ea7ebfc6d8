package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

import java.util.List;

/** A class definition. */
public class ClassDef extends Declaration {
    /** Name of the class. */
    public final Identifier name;
    /** Name of the super-class. */
    public final Identifier superClass;
    /** Attributes and methods, in order. */
    public final List<Declaration> declarations;

    /** A ClassDef at LOCATION. */
    public ClassDef(int[] location, Identifier name, Identifier superClass, List<Declaration> declarations) {
        super(location);
        this.name = name;
        // The super-class is an Identifier node, kept apart from the member declarations.
        this.superClass = superClass;
        this.declarations = declarations;
    }

    @Override
    public Identifier getIdentifier() {
        // The declared name is the class's own name, never the super-class.
        return name;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        return analyzer.analyze(this);
    }
}
