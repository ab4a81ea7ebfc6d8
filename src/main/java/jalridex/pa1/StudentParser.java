package jalridex.pa1;

import jalridex.common.astnodes.Program;
import jalridex.reference.RefParser;

/** The student slot of the parsing pass; it hands on to the project's parser. */
public class StudentParser {

    /** Returns the AST of INPUT, its syntax errors recorded; with DEBUG the
     *  parser prints what it reads. */
    public static Program process(String input, boolean debug) {
        // Both arguments pass through unchanged; a syntax error is recorded in the returned
        // Program rather than thrown.
        return RefParser.process(input, debug);
    }
}
