package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

/** A type annotation naming a class. */
public class ClassType extends TypeAnnotation {
    /** Name of the class. */
    public final String className;

    /** A ClassType at LOCATION. */
    public ClassType(int[] location, String className) {
        super(location);
        this.className = className;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        // Resolved at compile time to analyze(ClassType), which gives double dispatch.
        return analyzer.analyze(this);
    }
}
