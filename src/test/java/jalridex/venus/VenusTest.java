package jalridex.venus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

/** Tests of the simulator stand-in. */
class VenusTest {

    /** Code printing the int in a1, then a space. */
    private static final String PRINT = " li a0, 1\n ecall\n li a0, 11\n li a1, 32\n ecall\n";

    /** Output of running ASM with INPUT on System.in. */
    private static String run(String asm, String input) {
        PrintStream oldOut = System.out;
        InputStream oldIn = System.in;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(out));
            System.setIn(new ByteArrayInputStream(input.getBytes()));
            Venus.assembleLinkAndRunWithCounter(asm, null);
        } finally {
            System.setOut(oldOut);
            System.setIn(oldIn);
        }
        return out.toString();
    }

    /** Output of ASM, run after "main:", each line of VALUES loading a1 then printing it. */
    private static String prints(String asm, String... values) {
        StringBuilder code = new StringBuilder(".text\nmain:\n" + asm);
        for (String value : values) {
            code.append(value).append('\n').append(PRINT);
        }
        return run(code.append(" li a0, 10\n ecall\n").toString(), "").trim();
    }

    @Test
    void symbolArithmeticAndForwardReferences() {
        assertEquals("12 -12 8 20 12 7 13", prints(" la t0, w\n",
            " li a1, @n", " li a1, -@n", " li a1, @n-4", " li a1, @n+8", " lw a1, 0(t0)",
            " lw a1, 4(t0)", " lw a1, @m+1(t0)\n.data\nw: .word @n, 7\nx: .word 13\n.equiv @n, 12\n.equiv @m, 7\n.text"));
        assertEquals("1", prints(" la t0, w\n la t1, @w\n sub a1, t0, t1\n seqz a1, a1\n",
            "\n.data\n.word 0\nw: .word 0\n.equiv @w, w\n.text"));
    }

    @Test
    void arithmeticPseudoInstructions() {
        assertEquals("305419896 -5 1 0 1 0 1 -1 7 -8", prints(" li t0, 7\n",
            " li a1, 0x12345678", " mv a1, t6\n addi a1, a1, -5", " seqz a1, zero",
            " seqz a1, t0", " snez a1, t0", " snez a1, zero", " nop\n li a1, 1", " li a1, -1",
            " neg a1, t0\n neg a1, a1", " not a1, t0"));
    }

    @Test
    void controlPseudoInstructions() {
        String asm = " li t0, 1\n j a\n li t0, 9\na: jal f\n la t1, f\n jalr t1\n jalr ra, t1, 0\n"
            + " jalr ra, 0(t1)\n la t1, g\n jr t1\n li t0, 9\ng: beqz zero, b1\n li t0, 9\n"
            + "b1: bnez t0, b2\n li t0, 9\nb2: bltz t0, bad\n bgez t0, b3\n li t0, 9\n"
            + "b3: blez t0, bad\n bgtz t0, b4\n li t0, 9\nb4: li t1, 2\n bgt t1, t0, bad\n"
            + " ble t1, t0, b5\n li t0, 9\nb5: bgtu t1, t0, bad\n bleu t1, t0, b6\n li t0, 9\n"
            + "b6: sw t0, v, t2\n lw a1, v\n j end\nbad: li a1, 99\n j end\n"
            + "f: addi t0, t0, 1\n ret\n.data\nv: .word 0\n.text\nend:\n";
        assertEquals("5", prints(asm, ""));
    }

    @Test
    void signedAndUnsignedBranches() {
        String asm = " li t0, -1\n li t1, 1\n li a1, 0\n blt t0, t1, s\n addi a1, a1, 1\n"
            + "s: bltu t0, t1, u\n addi a1, a1, 10\nu: bge t0, t1, x\n addi a1, a1, 100\n"
            + "x: bgeu t0, t1, y\n addi a1, a1, 1000\ny:\n";
        assertEquals("110", prints(asm, ""));
    }

    @Test
    void divisionAndRemainderAsRiscVDefines() {
        assertEquals("-3 1 -1 -1 7 7 -2147483648 0 1 -2", prints(" li t0, 7\n li t1, -2\n"
            + " li t2, 0x80000000\n li t3, -1\n", " div a1, t0, t1", " rem a1, t0, t1",
            " div a1, t0, zero", " divu a1, t0, zero", " rem a1, t0, zero", " remu a1, t0, zero",
            " div a1, t2, t3", " rem a1, t2, t3", " divu a1, t3, t2", " mulhu a1, t3, t3"));
    }

    @Test
    void cycleLimitAndPseudoCosts() {
        assertEquals(100, Venus.assembleLinkAndRunWithCounter("main: j main\n", 100));
        assertEquals(9, Venus.assembleLinkAndRunWithCounter(
            "main: li t0, 0x12345\n li t0, 4\n la t1, main\n lw t2, x\n li a0, 10\n ecall\n"
            + ".data\nx: .word 1\n", null));
    }

    @Test
    void errorsNameTheLine() {
        String message = assertThrows(RuntimeException.class, () ->
            Venus.assembleLinkAndRunWithCounter("main:\n nop\n frob t0, t1\n", null)).getMessage();
        assertTrue(message.contains("line 3") && message.contains("frob t0, t1"), message);
        message = assertThrows(RuntimeException.class, () ->
            Venus.assembleLinkAndRunWithCounter("main: lw t0, 0(zero)\n", null)).getMessage();
        assertTrue(message.contains("0x00000000") && message.contains("0x00400000"), message);
    }

    @Test
    void environmentCalls() {
        String asm = ".data\ns: .string \"hi\\n\"\nbuf: .space 8\n.text\nmain: li a0, 1\n"
            + " li a1, -42\n ecall\n li a0, 11\n li a1, 33\n ecall\n li a0, 4\n la a1, s\n ecall\n"
            + " li a0, 8\n la a1, buf\n li a2, 3\n ecall\n mv t0, a0\n li a0, 4\n ecall\n"
            + " li a0, 1\n mv a1, t0\n ecall\n li a0, 8\n la a1, buf\n li a2, 8\n ecall\n"
            + " mv a1, a0\n li a0, 1\n ecall\n li a0, 9\n li a1, 8\n ecall\n mv t0, a0\n"
            + " li a0, 9\n ecall\n sub a1, a0, t0\n lw t1, 4(t0)\n add a1, a1, t1\n li a0, 1\n"
            + " ecall\n li a0, 17\n li a1, 3\n ecall\n li a0, 1\n ecall\n";
        assertEquals("-42!hi\nabc338", run(asm, "abcd\r\nxyz\r\n"));
    }
}
