package jalridex.reference;

import jalridex.common.astnodes.Program;
import jalridex.reference.codegen.RefCodeGenImpl;
import jalridex.reference.codegen.RiscVAsmWriter;

/** The project's code generator, as the driver calls it. */
public class RefCodeGen {

    /** Returns the RISC-V assembly of the typed, error-free PROGRAM. */
    public static String process(Program program) {
        // The writer collects the assembly while RefCodeGenImpl generates; toString gives the text
        // once generation has finished.
        RiscVAsmWriter asmWriter = new RiscVAsmWriter();
        new RefCodeGenImpl(asmWriter).generate(program);
        return asmWriter.toString();
    }
}
