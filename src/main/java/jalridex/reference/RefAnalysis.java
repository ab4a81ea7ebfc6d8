package jalridex.reference;

import jalridex.common.astnodes.Program;
import jalridex.reference.semantic.SemanticAnalysis;

/** The project's semantic analysis, as the driver calls it. */
public class RefAnalysis {

    /** Returns PROGRAM analyzed: its expressions typed and its errors recorded. */
    public static Program process(Program program) {
        // The returned program, typed and carrying its errors, is what the driver continues with.
        return SemanticAnalysis.perform(program);
    }
}
