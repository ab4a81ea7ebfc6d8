// A small stand-in for the outside RISC-V simulator, written for this project: it assembles
// the RV32IM assembly text that the code generator produces (as the assembly text contract
// describes it) and runs it directly, instruction by instruction.
package jalridex.venus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Assembles RISC-V (RV32IM) assembly text and runs it with a simple interpreter.
 *  Each statement of the text section takes one 4-byte slot; a pseudo-instruction
 *  counts as the number of real instructions it stands for. */
public final class Venus {

    /** Address of the first statement of the text section. */
    private static final int TEXT_BASE = 0x00400000;
    /** Address of the data section; the heap follows it. */
    private static final int DATA_BASE = 0x10000000;
    /** Lowest address of the stack area (which ends at the top of memory below 2^31). */
    private static final int STACK_LIMIT = 0x7f000000;
    /** Initial stack pointer. */
    private static final int STACK_TOP = 0x7ffffff0;
    /** Log2 of the page size in bytes. */
    private static final int PAGE_BITS = 12;
    /** ABI register names, indexed by register number. */
    private static final List<String> REGISTERS = List.of(
        "zero", "ra", "sp", "gp", "tp", "t0", "t1", "t2", "s0", "s1", "a0", "a1", "a2", "a3",
        "a4", "a5", "a6", "a7", "s2", "s3", "s4", "s5", "s6", "s7", "s8", "s9", "s10", "s11",
        "t3", "t4", "t5", "t6");
    /** A label at the start of a statement. */
    private static final Pattern LABEL = Pattern.compile("([\\w.$]+):");

    /** The real instructions, with the way their operands are written: R = rd, rs1, rs2;
     *  I = rd, rs1, imm; L = load; S = store; B = branch; U = rd, imm; J = jal; X = jalr;
     *  E = ecall. */
    private enum Op {
        ADD('R'), SUB('R'), AND('R'), OR('R'), XOR('R'), SLL('R'), SRL('R'), SRA('R'),
        SLT('R'), SLTU('R'), MUL('R'), MULH('R'), MULHSU('R'), MULHU('R'), DIV('R'),
        DIVU('R'), REM('R'), REMU('R'),
        ADDI('I'), ANDI('I'), ORI('I'), XORI('I'), SLTI('I'), SLTIU('I'), SLLI('I'),
        SRLI('I'), SRAI('I'),
        LB('L'), LH('L'), LW('L'), LBU('L'), LHU('L'), SB('S'), SH('S'), SW('S'),
        BEQ('B'), BNE('B'), BLT('B'), BGE('B'), BLTU('B'), BGEU('B'),
        LUI('U'), AUIPC('U'), JAL('J'), JALR('X'), ECALL('E');

        /** How the operands are written. */
        private final char format;

        Op(char format) {
            this.format = format;
        }
    }

    /** An assembled instruction.  IMM is the immediate or offset, or for branches and
     *  jal the absolute target address.  COST is the number of real instructions. */
    private record Instr(Op op, int rd, int rs1, int rs2, int imm, int cost, int line) { }

    /** A statement kept from the first pass for the second: an instruction, or a
     *  .word directive whose values start at ADDRESS. */
    private record Stmt(int line, String text, String mnemonic, String[] operands,
                        int address) { }

    /** Label addresses. */
    private final Map<String, Integer> labels = new HashMap<>();
    /** Symbols defined by .equiv, with their value text. */
    private final Map<String, String> symbols = new HashMap<>();
    /** Instruction statements, in text order. */
    private final List<Stmt> instructions = new ArrayList<>();
    /** .word directives, filled in by the second pass. */
    private final List<Stmt> words = new ArrayList<>();
    /** Memory pages, indexed by address >>> PAGE_BITS, created when first touched. */
    private final byte[][] pages = new byte[1 << (32 - PAGE_BITS)][];
    /** Registers x0 to x31. */
    private final int[] regs = new int[32];
    /** The assembled text section. */
    private Instr[] code;
    /** End of the heap (the program break). */
    private int brk;
    /** Index in CODE of the instruction being executed. */
    private int current;

    /** Assembles ASM, then runs it from label main (or the start of the text) until
     *  it exits, or until MAXCYCLES instructions have run if MAXCYCLES is not null.
     *  Returns the number of instructions executed.  Assembly errors and runtime
     *  faults throw a RuntimeException. */
    public static int assembleLinkAndRunWithCounter(String asm, Integer maxCycles) {
        Venus venus = new Venus();
        venus.assemble(asm);
        try {
            return venus.run(maxCycles);
        } finally {
            System.out.flush();
        }
    }

    /* Assembly. */

    /** Assembles ASM in two passes: the first places labels, data and statements,
     *  the second evaluates operands and .word values. */
    private void assemble(String asm) {
        String[] lines = asm.split("\n", -1);
        boolean inText = true;
        int dataEnd = DATA_BASE;
        for (int n = 0; n < lines.length; n++) {
            String text = lines[n].trim();
            try {
                String s = stripComment(text).trim();
                for (Matcher m = LABEL.matcher(s); m.lookingAt(); m = LABEL.matcher(s)) {
                    int address = inText ? TEXT_BASE + 4 * instructions.size() : dataEnd;
                    if (labels.put(m.group(1), address) != null) {
                        throw new RuntimeException("label " + m.group(1) + " defined twice");
                    }
                    s = s.substring(m.end()).trim();
                }
                if (s.isEmpty()) {
                    continue;
                }
                String[] parts = s.split("\\s+", 2);
                String mnemonic = parts[0];
                String rest = parts.length > 1 ? parts[1] : "";
                String[] operands = rest.isEmpty() ? new String[0] : rest.split("\\s*,\\s*");
                switch (mnemonic) {
                case ".text" -> inText = true;
                case ".data" -> inText = false;
                // Real assemblers use .globl to make a label visible to other files; this stub
                // drops it, since it assembles only one text.
                case ".globl" -> { }
                case ".equiv" -> {
                    count(operands, 2);
                    if (symbols.put(operands[0], operands[1]) != null) {
                        throw new RuntimeException("symbol " + operands[0] + " defined twice");
                    }
                }
                case ".align" -> {
                    count(operands, 1);
                    int alignment = 1 << eval(operands[0]);
                    if (!inText) {
                        dataEnd = (dataEnd + alignment - 1) & -alignment;
                    }
                }
                case ".word", ".string", ".ascii", ".space" -> {
                    if (inText) {
                        throw new RuntimeException(mnemonic + " outside the data section");
                    }
                    dataEnd = data(n + 1, text, mnemonic, rest, operands, dataEnd);
                }
                default -> {
                    if (mnemonic.startsWith(".")) {
                        throw new RuntimeException("unknown directive " + mnemonic);
                    }
                    if (!inText) {
                        throw new RuntimeException("instruction in the data section");
                    }
                    instructions.add(new Stmt(n + 1, text, mnemonic, operands, 0));
                }
                }
            } catch (RuntimeException e) {
                throw assemblyError(n + 1, text, e);
            }
        }
        brk = (dataEnd + 3) & -4;
        code = new Instr[instructions.size()];
        for (int i = 0; i < code.length; i++) {
            Stmt stmt = instructions.get(i);
            try {
                code[i] = instruction(stmt.mnemonic(), stmt.operands(), stmt.line());
            } catch (RuntimeException e) {
                throw assemblyError(stmt.line(), stmt.text(), e);
            }
        }
        for (Stmt word : words) {
            try {
                for (int k = 0; k < word.operands().length; k++) {
                    poke(word.address() + 4 * k, 4, eval(word.operands()[k]));
                }
            } catch (RuntimeException e) {
                throw assemblyError(word.line(), word.text(), e);
            }
        }
    }

    /** Places the data directive MNEMONIC of line LINE (text TEXT, operand text REST,
     *  split into OPERANDS) at ADDRESS; returns the address after it. */
    private int data(int line, String text, String mnemonic, String rest, String[] operands,
                     int address) {
        switch (mnemonic) {
        case ".word" -> {
            if (operands.length == 0) {
                throw new RuntimeException("missing value");
            }
            words.add(new Stmt(line, text, mnemonic, operands, address));
            return address + 4 * operands.length;
        }
        case ".space" -> {
            count(operands, 1);
            return address + eval(operands[0]);
        }
        default -> {
            byte[] bytes = string(rest, mnemonic.equals(".string"));
            for (byte b : bytes) {
                poke(address++, 1, b);
            }
            return address;
        }
        }
    }

    /** Returns the bytes of the quoted string literal QUOTED, with a NUL if NUL. */
    private static byte[] string(String quoted, boolean nul) {
        int end = quoted.length() - 1;
        if (end < 1 || quoted.charAt(0) != '"' || quoted.charAt(end) != '"') {
            throw new RuntimeException("bad string literal " + quoted);
        }
        StringBuilder result = new StringBuilder();
        for (int i = 1; i < end; i++) {
            char c = quoted.charAt(i);
            if (c == '\\') {
                int escape = "nt\"\\0".indexOf(quoted.charAt(++i));
                if (escape < 0 || i == end) {
                    throw new RuntimeException("bad escape in string literal " + quoted);
                }
                c = "\n\t\"\\\0".charAt(escape);
            }
            result.append(c);
        }
        if (nul) {
            result.append('\0');
        }
        return result.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Returns LINE without its comment, if any. */
    private static String stripComment(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && quoted) {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == '#' && !quoted) {
                return line.substring(0, i);
            }
        }
        return line;
    }

    /** Returns the error for line LINE with text TEXT, described by CAUSE. */
    private static RuntimeException assemblyError(int line, String text, RuntimeException cause) {
        return new RuntimeException(String.format("Assembly error at line %d (%s): %s",
                                                  line, text, cause.getMessage()));
    }

    /** Checks that there are N OPERANDS. */
    private static void count(String[] operands, int n) {
        if (operands.length != n) {
            throw new RuntimeException("expected " + n + " operand(s), found "
                                       + operands.length);
        }
    }

    /** Returns the real instruction that pseudo-instruction OPERANDS (N of them) stands
     *  for: PARTS is the mnemonic, then its operands, each either the index of an operand
     *  of the pseudo-instruction (an Integer) or the operand text itself (a String). */
    private static String[] expand(String[] operands, int n, Object... parts) {
        count(operands, n);
        String[] result = new String[parts.length];
        for (int k = 0; k < parts.length; k++) {
            result[k] = parts[k] instanceof Integer index ? operands[index] : (String) parts[k];
        }
        return result;
    }

    /** Assembles instruction MNEMONIC with OPERANDS from line LINE. */
    private Instr instruction(String mnemonic, String[] operands, int line) {
        if (mnemonic.equals("li") || mnemonic.equals("la")) {
            count(operands, 2);
            int value = eval(operands[1]);
            // Real li with a value outside 12 bits becomes lui plus addi; here one ADDI carries
            // the full value, and cost 2 keeps the cycle count.
            boolean short12 = value >= -2048 && value < 2048 || (value & 0xfff) == 0;
            int cost = mnemonic.equals("li") && short12 ? 1 : 2;
            return new Instr(Op.ADDI, reg(operands[0]), 0, 0, value, cost, line);
        }
        String[] real = switch (mnemonic) {
        case "mv" -> expand(operands, 2, "addi", 0, 1, "0");
        case "seqz" -> expand(operands, 2, "sltiu", 0, 1, "1");
        case "snez" -> expand(operands, 2, "sltu", 0, "zero", 1);
        case "neg" -> expand(operands, 2, "sub", 0, "zero", 1);
        case "not" -> expand(operands, 2, "xori", 0, 1, "-1");
        case "j" -> expand(operands, 1, "jal", "zero", 0);
        case "jr" -> expand(operands, 1, "jalr", "zero", 0, "0");
        case "ret" -> expand(operands, 0, "jalr", "zero", "ra", "0");
        case "nop" -> expand(operands, 0, "addi", "zero", "zero", "0");
        case "beqz" -> expand(operands, 2, "beq", 0, "zero", 1);
        case "bnez" -> expand(operands, 2, "bne", 0, "zero", 1);
        case "bltz" -> expand(operands, 2, "blt", 0, "zero", 1);
        case "bgez" -> expand(operands, 2, "bge", 0, "zero", 1);
        case "blez" -> expand(operands, 2, "bge", "zero", 0, 1);
        case "bgtz" -> expand(operands, 2, "blt", "zero", 0, 1);
        case "bgt" -> expand(operands, 3, "blt", 1, 0, 2);
        case "ble" -> expand(operands, 3, "bge", 1, 0, 2);
        case "bgtu" -> expand(operands, 3, "bltu", 1, 0, 2);
        case "bleu" -> expand(operands, 3, "bgeu", 1, 0, 2);
        default -> null;
        };
        if (real != null) {
            return instruction(real[0], Arrays.copyOfRange(real, 1, real.length), line);
        }
        Op op = null;
        for (Op candidate : Op.values()) {
            if (candidate.name().equalsIgnoreCase(mnemonic)) {
                op = candidate;
            }
        }
        if (op == null) {
            throw new RuntimeException("unknown instruction " + mnemonic);
        }
        String[] a = operands;
        switch (op.format) {
        case 'R':
            count(a, 3);
            return new Instr(op, reg(a[0]), reg(a[1]), reg(a[2]), 0, 1, line);
        case 'I':
            count(a, 3);
            boolean shift = op == Op.SLLI || op == Op.SRLI || op == Op.SRAI;
            return new Instr(op, reg(a[0]), reg(a[1]), 0,
                             immediate(a[2], shift ? 0 : -2048, shift ? 31 : 2047), 1, line);
        case 'L':
            if (a.length == 2 && !a[1].endsWith(")")) {
                return new Instr(op, reg(a[0]), 0, 0, eval(a[1]), 2, line);
            }
            count(a, 2);
            return new Instr(op, reg(a[0]), base(a[1]), 0, offset(a[1]), 1, line);
        case 'S':
            if (a.length == 3) {
                // Real "sw rs, label, rt" overwrites rt with the address through auipc; this stub
                // checks only that rt names a register and leaves it unchanged.
                reg(a[2]);
                return new Instr(op, 0, 0, reg(a[0]), eval(a[1]), 2, line);
            }
            count(a, 2);
            return new Instr(op, 0, base(a[1]), reg(a[0]), offset(a[1]), 1, line);
        case 'B':
            count(a, 3);
            return new Instr(op, 0, reg(a[0]), reg(a[1]), eval(a[2]), 1, line);
        case 'U':
            count(a, 2);
            return new Instr(op, reg(a[0]), 0, 0, immediate(a[1], -0x80000, 0xfffff), 1, line);
        case 'J':
            if (a.length == 1) {
                return new Instr(op, 1, 0, 0, eval(a[0]), 1, line);
            }
            count(a, 2);
            return new Instr(op, reg(a[0]), 0, 0, eval(a[1]), 1, line);
        case 'X':
            if (a.length == 1) {
                return new Instr(op, 1, reg(a[0]), 0, 0, 1, line);
            } else if (a.length == 2 && a[1].endsWith(")")) {
                return new Instr(op, reg(a[0]), base(a[1]), 0, offset(a[1]), 1, line);
            } else if (a.length == 2) {
                return new Instr(op, reg(a[0]), reg(a[1]), 0, 0, 1, line);
            }
            count(a, 3);
            return new Instr(op, reg(a[0]), reg(a[1]), 0, immediate(a[2], -2048, 2047), 1, line);
        default:
            count(a, 0);
            return new Instr(op, 0, 0, 0, 0, 1, line);
        }
    }

    /** Returns the number of register NAME. */
    private static int reg(String name) {
        int number = name.equals("fp") ? 8 : REGISTERS.indexOf(name);
        if (number < 0) {
            throw new RuntimeException("bad register " + name);
        }
        return number;
    }

    /** Returns the base register of memory operand OPERAND, written OFFSET(REG). */
    private static int base(String operand) {
        int open = operand.lastIndexOf('(');
        if (open < 0 || !operand.endsWith(")")) {
            throw new RuntimeException("bad memory operand " + operand);
        }
        return reg(operand.substring(open + 1, operand.length() - 1).trim());
    }

    /** Returns the offset of memory operand OPERAND (0 if it is left out). */
    private int offset(String operand) {
        String offset = operand.substring(0, operand.lastIndexOf('(')).trim();
        return offset.isEmpty() ? 0 : immediate(offset, -2048, 2047);
    }

    /** Returns the value of EXPRESSION, checking that it lies in [LOW, HIGH]. */
    private int immediate(String expression, int low, int high) {
        int value = eval(expression);
        if (value < low || value > high) {
            throw new RuntimeException("immediate " + expression + " = " + value
                                       + " out of range");
        }
        return value;
    }

    /** Returns the value of EXPRESSION: terms (integers, labels, symbols) joined by
     *  + and -, with an optional leading sign. */
    private int eval(String expression) {
        String e = expression.replaceAll("\\s", "");
        int total = 0;
        int i = 0;
        do {
            int sign = 1;
            for (; i < e.length() && (e.charAt(i) == '-' || e.charAt(i) == '+'); i++) {
                sign = e.charAt(i) == '-' ? -sign : sign;
            }
            int j = i;
            while (j < e.length() && e.charAt(j) != '-' && e.charAt(j) != '+') {
                j++;
            }
            total += sign * term(e.substring(i, j));
            i = j;
        } while (i < e.length());
        return total;
    }

    /** Returns the value of TERM: an integer, a label or a symbol. */
    private int term(String term) {
        if (term.isEmpty()) {
            throw new RuntimeException("missing value");
        }
        if (Character.isDigit(term.charAt(0))) {
            try {
                boolean hex = term.startsWith("0x") || term.startsWith("0X");
                return (int) (hex ? Long.parseLong(term.substring(2), 16) : Long.parseLong(term));
            } catch (NumberFormatException e) {
                throw new RuntimeException("bad number " + term);
            }
        }
        Integer address = labels.get(term);
        if (address != null) {
            return address;
        }
        String value = symbols.get(term);
        if (value == null) {
            throw new RuntimeException("undefined label or symbol " + term);
        }
        return eval(value);
    }

    /* Execution. */

    /** Runs the program; returns the number of instructions executed. */
    private int run(Integer maxCycles) {
        int[] x = regs;
        Instr[] code = this.code;
        long limit = maxCycles == null ? Long.MAX_VALUE : maxCycles;
        Integer main = labels.get("main");
        int i = main == null ? 0 : jump(main);
        x[2] = STACK_TOP;
        int count = 0;
        // Running past the last instruction ends the run, as exit does.
        while (i < code.length && count + code[i].cost() <= limit) {
            Instr in = code[i];
            current = i;
            count += in.cost();
            int rd = in.rd();
            int a = x[in.rs1()];
            int b = x[in.rs2()];
            int imm = in.imm();
            int next = i + 1;
            switch (in.op()) {
            case ADD -> x[rd] = a + b;
            case SUB -> x[rd] = a - b;
            case AND -> x[rd] = a & b;
            case OR -> x[rd] = a | b;
            case XOR -> x[rd] = a ^ b;
            case SLL -> x[rd] = a << b;
            case SRL -> x[rd] = a >>> b;
            case SRA -> x[rd] = a >> b;
            case SLT -> x[rd] = a < b ? 1 : 0;
            case SLTU -> x[rd] = Integer.compareUnsigned(a, b) < 0 ? 1 : 0;
            case MUL -> x[rd] = a * b;
            case MULH -> x[rd] = (int) ((long) a * b >> 32);
            case MULHSU -> x[rd] = (int) ((long) a * Integer.toUnsignedLong(b) >> 32);
            case MULHU -> x[rd] = (int) (Integer.toUnsignedLong(a) * Integer.toUnsignedLong(b)
                                         >>> 32);
            case DIV -> x[rd] = b == 0 ? -1 : a / b;
            case DIVU -> x[rd] = b == 0 ? -1 : Integer.divideUnsigned(a, b);
            case REM -> x[rd] = b == 0 ? a : a % b;
            case REMU -> x[rd] = b == 0 ? a : Integer.remainderUnsigned(a, b);
            case ADDI -> x[rd] = a + imm;
            case ANDI -> x[rd] = a & imm;
            case ORI -> x[rd] = a | imm;
            case XORI -> x[rd] = a ^ imm;
            case SLTI -> x[rd] = a < imm ? 1 : 0;
            case SLTIU -> x[rd] = Integer.compareUnsigned(a, imm) < 0 ? 1 : 0;
            case SLLI -> x[rd] = a << imm;
            case SRLI -> x[rd] = a >>> imm;
            case SRAI -> x[rd] = a >> imm;
            case LB -> x[rd] = (byte) load(a + imm, 1);
            case LH -> x[rd] = (short) load(a + imm, 2);
            case LW -> x[rd] = load(a + imm, 4);
            case LBU -> x[rd] = load(a + imm, 1);
            case LHU -> x[rd] = load(a + imm, 2);
            case SB -> store(a + imm, 1, b);
            case SH -> store(a + imm, 2, b);
            case SW -> store(a + imm, 4, b);
            case BEQ -> next = a == b ? jump(imm) : next;
            case BNE -> next = a != b ? jump(imm) : next;
            case BLT -> next = a < b ? jump(imm) : next;
            case BGE -> next = a >= b ? jump(imm) : next;
            case BLTU -> next = Integer.compareUnsigned(a, b) < 0 ? jump(imm) : next;
            case BGEU -> next = Integer.compareUnsigned(a, b) >= 0 ? jump(imm) : next;
            case LUI -> x[rd] = imm << 12;
            case AUIPC -> x[rd] = TEXT_BASE + 4 * i + (imm << 12);
            case JAL -> {
                next = jump(imm);
                x[rd] = TEXT_BASE + 4 * i + 4;
            }
            case JALR -> {
                next = jump((a + imm) & ~1);
                x[rd] = TEXT_BASE + 4 * i + 4;
            }
            case ECALL -> {
                if (!ecall()) {
                    return count;
                }
            }
            }
            x[0] = 0;
            i = next;
        }
        return count;
    }

    /** Returns the index in the code of the instruction at ADDRESS. */
    private int jump(int address) {
        int index = (address - TEXT_BASE) >> 2;
        if ((address & 3) != 0 || index < 0 || index >= code.length) {
            throw fault(String.format("jump to 0x%08x, outside the text", address));
        }
        return index;
    }

    /** Performs the environment call in a0; returns false if the program exits. */
    private boolean ecall() {
        int argument = regs[11];
        switch (regs[10]) {
        case 1 -> System.out.print(argument);
        case 4 -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int c = load(argument, 1); c != 0; c = load(++argument, 1)) {
                bytes.write(c);
            }
            System.out.write(bytes.toByteArray(), 0, bytes.size());
        }
        case 8 -> regs[10] = readLine(argument, regs[12]);
        case 9 -> {
            regs[10] = brk;
            brk += argument;
        }
        case 10, 17 -> {
            return false;
        }
        case 11 -> System.out.write(argument);
        default -> throw fault("unknown environment call " + regs[10]);
        }
        return true;
    }

    /** Reads a line from System.in and stores at most CAPACITY of its bytes, without the
     *  line end, at BUFFER; returns the number stored. */
    private int readLine(int buffer, int capacity) {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            InputStream in = System.in;
            for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
                line.write(c);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] bytes = line.toByteArray();
        int length = bytes.length;
        if (length > 0 && bytes[length - 1] == '\r') {
            length--;
        }
        length = Math.min(length, capacity);
        for (int k = 0; k < length; k++) {
            store(buffer + k, 1, bytes[k]);
        }
        return length;
    }

    /** Returns the SIZE-byte value at ADDRESS, zero-extended. */
    private int load(int address, int size) {
        check(address, size);
        byte[] page = page(address);
        int offset = address & ((1 << PAGE_BITS) - 1);
        int value = 0;
        for (int k = size - 1; k >= 0; k--) {
            value = value << 8 | page[offset + k] & 0xff;
        }
        return value;
    }

    /** Stores the low SIZE bytes of VALUE at ADDRESS. */
    private void store(int address, int size, int value) {
        check(address, size);
        poke(address, size, value);
    }

    /** Checks that a SIZE-byte access at ADDRESS is aligned and in data, heap or stack. */
    private void check(int address, int size) {
        if ((address & (size - 1)) != 0) {
            throw fault(String.format("misaligned access to 0x%08x", address));
        }
        if (!(address >= DATA_BASE && address + size <= brk || address >= STACK_LIMIT)) {
            throw fault(String.format("access to unmapped address 0x%08x", address));
        }
    }

    /** Stores the low SIZE bytes of VALUE at ADDRESS, without checks. */
    private void poke(int address, int size, int value) {
        for (int k = 0; k < size; k++) {
            page(address + k)[(address + k) & ((1 << PAGE_BITS) - 1)] = (byte) (value >> 8 * k);
        }
    }

    /** Returns the page holding ADDRESS, creating it if needed. */
    private byte[] page(int address) {
        byte[] page = pages[address >>> PAGE_BITS];
        if (page == null) {
            page = new byte[1 << PAGE_BITS];
            pages[address >>> PAGE_BITS] = page;
        }
        return page;
    }

    /** Returns a runtime fault described by MESSAGE, naming the current pc. */
    private RuntimeException fault(String message) {
        String line = current < code.length ? " (line " + code[current].line() + ")" : "";
        return new RuntimeException(String.format("Runtime error: %s at pc 0x%08x%s",
                                                  message, TEXT_BASE + 4 * current, line));
    }
}
