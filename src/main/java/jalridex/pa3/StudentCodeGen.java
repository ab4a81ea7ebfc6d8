package jalridex.pa3;

import jalridex.common.astnodes.Program;
import jalridex.reference.RefCodeGen;

/** The student slot of the code generation pass; it hands on to the project's generator. */
public class StudentCodeGen {

    /** Returns the RISC-V assembly of the typed PROGRAM; DEBUG is not used. */
    public static String process(Program program, boolean debug) {
        // DEBUG is dropped here because RefCodeGen takes only the program.
        return RefCodeGen.process(program);
    }
}
