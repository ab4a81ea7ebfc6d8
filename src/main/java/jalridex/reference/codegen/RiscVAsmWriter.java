package jalridex.reference.codegen;

import jalridex.common.codegen.Label;

/** Collects RISC-V assembly text, one statement per line: labels at the left margin,
 *  instructions and directives indented, comments aligned after them.
 *  The last argument of each emit method is a comment, null for none. Immediates and offsets
 *  are Objects: an int or a symbol expression such as "-@f.size" or "@f.size-4". */
public class RiscVAsmWriter {

    /** The registers, printed by their ABI names. */
    public enum Register {
        ZERO, RA, SP, GP, TP, T0, T1, T2, FP, S1, A0, A1, A2, A3, A4, A5, A6, A7,
        S2, S3, S4, S5, S6, S7, S8, S9, S10, S11, T3, T4, T5, T6;

        @Override
        public String toString() {
            // The enum's order matches the hardware numbers x0 to x31, so FP (an alias of s0) is
            // at position 8.
            return name().toLowerCase();
        }
    }

    /** Column where comments start. */
    private static final int COMMENT_COLUMN = 44;

    /** The text so far. */
    private final StringBuilder text = new StringBuilder();

    /** Appends LINE with COMMENT. */
    private void line(String line, String comment) {
        text.append(line);
        if (comment != null) {
            // At least one space is kept when the statement reaches the comment column.
            text.append(" ".repeat(Math.max(1, COMMENT_COLUMN - line.length()))).append("# ").append(comment);
        }
        text.append('\n');
    }

    /** Appends the indented statement INSN with COMMENT. */
    public void emitInsn(String insn, String comment) {
        // The two-space indent counts toward the comment column.
        line("  " + insn, comment);
    }

    /** Appends OP RD, RS1, RS2. */
    private void emitRRR(String op, Register rd, Register rs1, Register rs2, String comment) {
        emitInsn(op + " " + rd + ", " + rs1 + ", " + rs2, comment);
    }

    /** Appends the text CODE of a routine as it is. */
    public void emitCode(String code) {
        text.append(code);
        // A newline is added if missing, so the next statement starts on its own line.
        if (!code.endsWith("\n")) {
            text.append('\n');
        }
    }

    /** Appends `.globl LABEL` and the label. */
    public void emitGlobalLabel(Label label) {
        // The .globl directive comes before the label it exports.
        emitInsn(".globl " + label, null);
        emitLocalLabel(label, null);
    }

    /** Appends LABEL. */
    public void emitLocalLabel(Label label, String comment) {
        line(label + ":", comment);
    }

    /** Defines the symbol @NAME as VALUE, an int or a label name. */
    public void defineSym(String name, Object value) {
        // The assembler's .equiv rejects a second definition of the same name, so each name may be
        // defined only once.
        emitInsn(".equiv @" + name + ", " + value, null);
    }

    /** Switches to the data section. */
    public void emitData() {
        emitInsn(".data", null);
    }

    /** Switches to the text section. */
    public void emitText() {
        emitInsn(".text", null);
    }

    /** Aligns to 2^N bytes. */
    public void emitAlign(int n) {
        // On RISC-V the argument is a power of two, so 2 gives 4-byte alignment.
        emitInsn(".align " + n, null);
    }

    /** Appends a word holding VALUE: an int, a label or a symbol. */
    public void emitWord(Object value, String comment) {
        emitInsn(".word " + value, comment);
    }

    /** Appends the NUL-terminated bytes of VALUE. */
    public void emitString(String value, String comment) {
        // Backslashes are escaped first, so the backslashes added by the later replacements are
        // not doubled. Other control characters pass through as they are.
        String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\t", "\\t");
        // The assembler's .string appends the NUL terminator.
        emitInsn(".string \"" + escaped + "\"", comment);
    }

    /** rd = IMM. */
    public void emitLI(Register rd, int imm, String comment) {
        emitInsn("li " + rd + ", " + imm, comment);
    }

    /** rd = address of LABEL. */
    public void emitLA(Register rd, Label label, String comment) {
        emitInsn("la " + rd + ", " + label, comment);
    }

    /** rd = rs. */
    public void emitMV(Register rd, Register rs, String comment) {
        emitInsn("mv " + rd + ", " + rs, comment);
    }

    /** rd = rs + IMM. */
    public void emitADDI(Register rd, Register rs, Object imm, String comment) {
        emitInsn("addi " + rd + ", " + rs + ", " + imm, comment);
    }

    /** rd = rs1 + rs2. */
    public void emitADD(Register rd, Register rs1, Register rs2, String comment) {
        emitRRR("add", rd, rs1, rs2, comment);
    }

    /** rd = rs1 - rs2. */
    public void emitSUB(Register rd, Register rs1, Register rs2, String comment) {
        emitRRR("sub", rd, rs1, rs2, comment);
    }

    /** rd = rs1 * rs2. */
    public void emitMUL(Register rd, Register rs1, Register rs2, String comment) {
        emitRRR("mul", rd, rs1, rs2, comment);
    }

    /** rd = rs1 / rs2, truncated. */
    public void emitDIV(Register rd, Register rs1, Register rs2, String comment) {
        // RISC-V does not trap on a zero divisor: the quotient is all ones.
        emitRRR("div", rd, rs1, rs2, comment);
    }

    /** rd = rs1 rem rs2 (sign of rs1). */
    public void emitREM(Register rd, Register rs1, Register rs2, String comment) {
        // With a zero divisor, the remainder is the dividend.
        emitRRR("rem", rd, rs1, rs2, comment);
    }

    /** rd = rs1 ^ rs2. */
    public void emitXOR(Register rd, Register rs1, Register rs2, String comment) {
        emitRRR("xor", rd, rs1, rs2, comment);
    }

    /** rd = rs1 < rs2 (signed). */
    public void emitSLT(Register rd, Register rs1, Register rs2, String comment) {
        emitRRR("slt", rd, rs1, rs2, comment);
    }

    /** rd = rs == 0. */
    public void emitSEQZ(Register rd, Register rs, String comment) {
        emitInsn("seqz " + rd + ", " + rs, comment);
    }

    /** rd = rs != 0. */
    public void emitSNEZ(Register rd, Register rs, String comment) {
        emitInsn("snez " + rd + ", " + rs, comment);
    }

    /** rd = word at BASE + OFFSET. */
    public void emitLW(Register rd, Register base, Object offset, String comment) {
        emitInsn("lw " + rd + ", " + offset + "(" + base + ")", comment);
    }

    /** rd = word at LABEL. */
    public void emitLW(Register rd, Label label, String comment) {
        // The label form is a pseudo-instruction that builds the address in RD itself.
        emitInsn("lw " + rd + ", " + label, comment);
    }

    /** Word at BASE + OFFSET = rs. */
    public void emitSW(Register rs, Register base, Object offset, String comment) {
        emitInsn("sw " + rs + ", " + offset + "(" + base + ")", comment);
    }

    /** Word at LABEL = rs, using the scratch register TMP. */
    public void emitSW(Register rs, Label label, Register tmp, String comment) {
        // This form is a pseudo-instruction that needs TMP to hold the upper address bits, so TMP
        // is overwritten.
        emitInsn("sw " + rs + ", " + label + ", " + tmp, comment);
    }

    /** rd = unsigned byte at BASE + OFFSET. */
    public void emitLBU(Register rd, Register base, int offset, String comment) {
        emitInsn("lbu " + rd + ", " + offset + "(" + base + ")", comment);
    }

    /** Jumps to LABEL. */
    public void emitJ(Label label, String comment) {
        emitInsn("j " + label, comment);
    }

    /** Calls LABEL (ra = return address). */
    public void emitJAL(Label label, String comment) {
        emitInsn("jal " + label, comment);
    }

    /** Calls the address in RS (ra = return address). */
    public void emitJALR(Register rs, String comment) {
        emitInsn("jalr " + rs, comment);
    }

    /** Jumps to the address in RS. */
    public void emitJR(Register rs, String comment) {
        emitInsn("jr " + rs, comment);
    }

    /** Appends the branch OP RS1, RS2, LABEL. */
    private void emitBranch(String op, Register rs1, Register rs2, Label label, String comment) {
        emitInsn(op + " " + rs1 + ", " + rs2 + ", " + label, comment);
    }

    /** Branches to LABEL if rs1 == rs2. */
    public void emitBEQ(Register rs1, Register rs2, Label label, String comment) {
        emitBranch("beq", rs1, rs2, label, comment);
    }

    /** Branches to LABEL if rs1 != rs2. */
    public void emitBNE(Register rs1, Register rs2, Label label, String comment) {
        emitBranch("bne", rs1, rs2, label, comment);
    }

    /** Branches to LABEL if rs1 < rs2 (signed). */
    public void emitBLT(Register rs1, Register rs2, Label label, String comment) {
        emitBranch("blt", rs1, rs2, label, comment);
    }

    /** Branches to LABEL if rs1 >= rs2 (signed). */
    public void emitBGE(Register rs1, Register rs2, Label label, String comment) {
        emitBranch("bge", rs1, rs2, label, comment);
    }

    /** Branches to LABEL if rs1 < rs2 (unsigned). */
    public void emitBLTU(Register rs1, Register rs2, Label label, String comment) {
        emitBranch("bltu", rs1, rs2, label, comment);
    }

    /** Branches to LABEL if rs1 >= rs2 (unsigned). */
    public void emitBGEU(Register rs1, Register rs2, Label label, String comment) {
        emitBranch("bgeu", rs1, rs2, label, comment);
    }

    /** Branches to LABEL if rs != 0. */
    public void emitBNEZ(Register rs, Label label, String comment) {
        emitInsn("bnez " + rs + ", " + label, comment);
    }

    /** Branches to LABEL if rs == 0. */
    public void emitBEQZ(Register rs, Label label, String comment) {
        emitInsn("beqz " + rs + ", " + label, comment);
    }

    /** Branches to LABEL if rs < 0. */
    public void emitBLTZ(Register rs, Label label, String comment) {
        emitInsn("bltz " + rs + ", " + label, comment);
    }

    /** Branches to LABEL if rs >= 0. */
    public void emitBGEZ(Register rs, Label label, String comment) {
        emitInsn("bgez " + rs + ", " + label, comment);
    }

    /** Calls the environment (service number in a0). */
    public void emitEcall(String comment) {
        emitInsn("ecall", comment);
    }

    /** Returns the text so far. */
    @Override
    public String toString() {
        return text.toString();
    }
}
