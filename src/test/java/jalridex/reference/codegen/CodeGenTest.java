/*
 * Compiles each source through RefParser, RefAnalysis and RefCodeGen, then runs the assembly in
 * Venus and returns what it printed. No cycle limit is given, so each program must end on its own.
 * The tests cover arithmetic, boxing, string and list operations, runtime errors, and classes with
 * nested functions. STR_OF turns ints into text, because the floor-division test joins numbers
 * into strings.
 */
package jalridex.reference.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jalridex.reference.RefAnalysis;
import jalridex.reference.RefCodeGen;
import jalridex.reference.RefParser;
import jalridex.venus.Venus;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The rules of the generated code, checked by running it. */
class CodeGenTest {

    /** Compiles and runs SOURCE; returns what it prints. */
    static String run(String source) {
        // The three stages run in a chain, and each one takes the previous one's result.
        String asm = RefCodeGen.process(RefAnalysis.process(RefParser.process(source, false)));
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(out, true));
            // null means no cycle limit: the program runs until it exits or runs off the end of
            // the text.
            Venus.assembleLinkAndRunWithCounter(asm, null);
        } finally {
            // Restored in finally, because an assembly error or runtime fault would otherwise
            // leave System.out pointing at the buffer.
            System.setOut(old);
        }
        // Decoded as UTF-8 so that the é printed by the string test compares correctly.
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void floorDivisionAndModuloFollowTheDivisorsSign() {
        // Pairs are taken two at a time, as (dividend, divisor). For example, -7 // 2 is -4 with
        // remainder 1, and 7 // -2 is -4 with remainder -1. The quotient rounds down and the
        // remainder takes the divisor's sign, as in 6 // -3 = -2 with remainder 0.
        assertEquals("3 1\n-4 1\n-4 -1\n3 -1\n0 0\n0 0\n-2 0\n-2 0\n", run(STR_OF + """
            xs: [int] = None
            i: int = 0
            xs = [7, 2, -7, 2, 7, -2, -7, -2, 0, -2, 0, 2, 6, -3, -6, 3]
            while i < len(xs):
                print(str_of(xs[i] // xs[i + 1]) + " " + str_of(xs[i] % xs[i + 1]))
                i = i + 2
            """));
    }

    /** A function that turns an int into its decimal text. */
    private static final String STR_OF = """
        def str_of(n: int) -> str:
            digits: str = "0123456789"
            s: str = ""
            neg: bool = False
            if n < 0:
                neg = True
                n = -n
            while True:
                s = digits[n % 10] + s
                n = n // 10
                if n == 0:
                    return "-" + s if neg else s
            return s
        """;

    @Test
    void intsAndBoolsAreBoxedWhereStoredAsObjects() {
        // Ints and bools stored in object variables, lists or parameters must still print as their
        // values, and a stored False must print as False.
        assertEquals("1\nTrue\n2\nFalse\n3\n", run("""
            o: object = 1
            b: object = True
            xs: [object] = None
            def show(x: object) -> object:
                print(x)
                return x
            print(o)
            print(b)
            xs = [1] + [False]
            xs[0] = 2
            print(xs[0])
            print(xs[1])
            show(3)
            """));
    }

    @Test
    void stringAndListOperations() {
        // Covers concatenation, equality, indexing, iterating over strings and lists, list
        // concatenation and element assignment, len, and non-ASCII text.
        assertEquals("abcd\nTrue\nFalse\nc\na\nb\n4\n1\n2\n3\n4\n3\ncaf\u00e9!\n", run("""
            s: str = "ab"
            c: str = ""
            xs: [int] = None
            x: int = 0
            s = s + "cd"
            print(s)
            print(s == "abcd")
            print(s != "abcd")
            print(s[2])
            for c in "ab":
                print(c)
            print(len(s))
            xs = [1, 2] + [3]
            xs[2] = 4
            xs = [1, 2, 3] if False else xs
            for x in [1, 2] + [3, xs[2]]:
                print(x)
            print(len(xs))
            print("caf\u00e9" + "!")
            """));
        // 520 copies of the same loop must compile and run as one program. The loop variable keeps
        // its last element, 1.
        assertEquals("1\n", run("x: int = 0\n" + "for x in [1]:\n    pass\n".repeat(520) + "print(x)\n"));
    }

    @Test
    void runtimeErrorsEndTheRunWithTheirMessage() {
        // Builds a None object, a None list and a zero divisor, and prints 1 first to show the run
        // got as far as the faulting line.
        String header = "class A(object):\n    x: int = 0\n    def f(self: A) -> int:\n        return 1\n"
            + "a: A = None\nxs: [int] = None\nzero: int = 0\nprint(1)\n";
        // The error message ends the run, so print(2) never runs.
        assertEquals("1\nOperation on None\n", run(header + "a.f()\nprint(2)\n"));
        assertEquals("1\nOperation on None\n", run(header + "print(a.x)\n"));
        assertEquals("1\nDivision by zero\n", run(header + "print(1 // zero)\n"));
        assertEquals("1\nDivision by zero\n", run(header + "print(1 % zero)\n"));
        assertEquals("1\nIndex out of bounds\n", run(header + "xs = [1]\nprint(xs[1])\n"));
        // A negative index is out of bounds; it does not count from the end.
        assertEquals("1\nIndex out of bounds\n", run(header + "print(\"ab\"[-1])\n"));
    }

    @Test
    void classesAndNestedFunctionsWork() {
        // outer(2) calls inner twice. y goes 2, then 4, then 6, and total follows it. So outer
        // returns 6 and the program prints 7, then total - 1 = 5. B overrides only name, so
        // b.show() prints B with n = 2.
        assertEquals("A1\nB2\n7\n5\n", run("""
            class A(object):
                n: int = 1
                def name(self: A) -> str:
                    return "A"
                def show(self: A):
                    print(self.name() + ["1", "2"][self.n - 1])
            class B(A):
                def name(self: B) -> str:
                    return "B"
            total: int = 0
            def outer(x: int) -> int:
                y: int = 2
                def inner() -> int:
                    nonlocal y
                    global total
                    y = y + x
                    total = y
                    return y
                inner()
                return inner()
            b: B = None
            A().show()
            b = B()
            b.n = 2
            b.show()
            print(outer(2) + 1)
            print(total - 1)
            """));
    }
}
