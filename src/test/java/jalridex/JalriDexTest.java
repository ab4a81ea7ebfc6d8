/*
 * Runs the JalriDex driver the way a user would, through its command-line arguments, and checks
 * what it writes to stdout and stderr. The run helper swaps System.out, System.err and System.in
 * for in-memory streams while compile runs, then puts the old streams back. Most tests share
 * PROGRAM, written into a per-test temporary folder. Each test covers one job: parsing, analysis,
 * generating code, running, profiling or debug output. Several tests feed a file saved by one run
 * (with --out) into a later run, so those calls must happen in order.
 */
package jalridex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The driver's jobs, run as a user runs them. */
class JalriDexTest {

    /**
     * Exercises a function, a str read from input() and two prints, so a run with input "hi"
     * prints "hi!" and then double(21) = 42.
     */
    private static final String PROGRAM = "def double(x: int) -> int:\n    return x * 2\n"
        + "s: str = \"\"\ns = input()\nprint(s + \"!\")\nprint(double(21))\n";

    /**
     * JUnit gives each test a fresh empty folder, so files written by one test never reach
     * another.
     */
    @TempDir
    Path dir;

    /** Runs the driver on ARGS with STDIN as input; returns {stdout, stderr}. */
    static String[] run(String stdin, String... args) {
        // The originals are saved so the finally block can restore them even if compile throws;
        // otherwise later tests would print into a dead buffer.
        PrintStream oldOut = System.out, oldErr = System.err;
        InputStream oldIn = System.in;
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        try {
            // Autoflush makes each println reach the buffer at once, so nothing is left unflushed
            // when the streams are read.
            System.setOut(new PrintStream(out, true));
            System.setErr(new PrintStream(err, true));
            // Uses the platform default charset; the program's input() reads these bytes.
            System.setIn(new ByteArrayInputStream(stdin.getBytes()));
            new JalriDex().compile(args);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
            System.setIn(oldIn);
        }
        // The buffers are read only after the real streams are back; index 0 holds stdout and
        // index 1 holds stderr.
        return new String[] {out.toString(), err.toString()};
    }

    /** Writes TEXT to file NAME in the temporary folder; returns its path. */
    private String file(String name, String text) throws IOException {
        // Returns the path as a string, because the tests pass it to the driver and also build
        // expected "path:line:col:" prefixes from it.
        return Files.writeString(dir.resolve(name), text).toString();
    }

    /** The output without the driver's "Reading FILE" line. */
    private static String body(String out) {
        // With no newline, indexOf gives -1 and substring(0) returns the whole text.
        return out.substring(out.indexOf('\n') + 1);
    }

    @Test
    void parsePrintsTheAstOrTheSyntaxError() throws IOException {
        String[] ok = run("", "--pass=r", file("p.py", PROGRAM));
        assertTrue(ok[0].contains("\"kind\" : \"Program\"") && ok[0].contains("\"name\" : \"double\""));
        // Inferred types appear only after analysis, so a parse-only run must not show them.
        assertTrue(!ok[0].contains("inferredType"));
        // The missing colon makes the parser stop at the newline on row 2: "if x > 1" is 8
        // characters long, so the error is at column 9.
        String bad = file("bad.py", "x: int = 1\nif x > 1\n    pass\n");
        String[] err = run("", "--pass=r", bad);
        assertTrue(err[1].startsWith(bad + ":2:9: "), err[1]);
    }

    @Test
    void analysisTypesTheTreeOrReportsEachError() throws IOException {
        String[] ok = run("", "--pass=rr", file("p.py", PROGRAM));
        assertTrue(ok[0].contains("\"inferredType\""), ok[0]);
        String bad = file("t.py", "def f(a: int) -> int:\n    return a\n"
            + "x: int = 0\nx = \"s\"\nf(1, 2)\n");
        String[] err = run("", "--pass=rr", bad);
        // Both type errors are reported in source order, one per line, and nothing else goes to
        // stderr.
        assertEquals(bad + ":4:1: Expected type `int`; got type `str`\n"
            + bad + ":5:1: Expected 1 arguments; got 2\n", err[1]);
    }

    @Test
    void analysisFromASavedAstMatchesTheWholeRun() throws IOException {
        String source = file("p.py", PROGRAM);
        run("", "--pass=r", source, "--out", source + ".ast");
        // A leading "." starts from the saved file for that stage. body drops the first line,
        // because that line names a different input file.
        String fromAst = run("", "--pass=.r", source + ".ast")[0];
        assertEquals(body(run("", "--pass=rr", source)[0]), body(fromAst));
        // The same source goes through both runs, so even the first line must match exactly.
        assertEquals(run("", "--pass=rr", source)[0], run("", "--pass=ss", source)[0]);
    }

    @Test
    void generationGivesAssemblyFromSourceOrTypedAst() throws IOException {
        String source = file("p.py", PROGRAM);
        String asm = body(run("", "--pass=rrr", source)[0]);
        assertTrue(asm.contains("main:") && asm.contains("ecall"));
        run("", "--pass=rr", source, "--out", source + ".ast.typed");
        // Generating from the typed tree saved by the --pass=rr run must give the same assembly as
        // compiling the source.
        assertEquals(asm, body(run("", "--pass=..r", source + ".ast.typed")[0]));
        assertEquals(asm, body(run("", "--pass=sss", source)[0]));
        assertTrue(body(run("", "--pass=rrr", "--json", source)[0]).startsWith("{\"asm\":\""));
        run("", "--pass=rrr", source, "--out", source + ".s");
        // The saved file has no final newline, while stdout ends with one, so one is added before
        // comparing.
        assertEquals(asm, Files.readString(Path.of(source + ".s")) + "\n");
    }

    @Test
    void runExecutesSourceOrSavedAssemblyWithInput() throws IOException {
        String source = file("p.py", PROGRAM);
        assertEquals("hi!\n42\n", body(run("hi\n", "--pass=rrr", "--run", source)[0]));
        run("", "--pass=rrr", source, "--out", source + ".s");
        // A saved .s file runs without --pass, with its own stdin.
        assertEquals("yo!\n42\n", body(run("yo\n", "--run", source + ".s")[0]));
    }

    @Test
    void profileCountsCyclesAndMaxCyclesStopsALoop() throws IOException {
        String[] profiled = run("a\n", "--pass=rrr", "--run", "--profile", file("p.py", PROGRAM));
        // The cycle count varies with the generated code, so only its form is checked, after the
        // program's own output.
        assertTrue(body(profiled[0]).matches("a!\n42\nCycles executed = \\d+\n"), profiled[0]);
        String loop = file("loop.py", "x: int = 0\nwhile True:\n    x = x + 1\n");
        // The program loops forever, so only the --maxCycles cap ends it, and the profile line
        // reports exactly the cap.
        assertEquals("Cycles executed = 100\n",
                     body(run("", "--pass=rrr", "--run", "--profile", "--maxCycles", "100", loop)[0]));
    }

    @Test
    void debugShowsWhatTheParserReads() throws IOException {
        // Debug output goes to stderr and must mention the print token it read.
        String err = run("", "--pass=r", "--debug", file("p.py", "print(1)\n"))[1];
        assertTrue(err.contains("print"), err);
    }
}
