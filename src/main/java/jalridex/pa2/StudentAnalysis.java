package jalridex.pa2;

import jalridex.common.astnodes.Program;
import jalridex.reference.RefAnalysis;

/** The student slot of the analysis pass; it hands on to the project's analysis. */
public class StudentAnalysis {

    /** Returns PROGRAM analyzed; DEBUG is not used. */
    public static Program process(Program program, boolean debug) {
        // DEBUG is dropped here because RefAnalysis takes only the program.
        return RefAnalysis.process(program);
    }
}
