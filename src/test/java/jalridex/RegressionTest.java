/*
 * Checks the driver's regression modes by copying saved files from src/test/resources/regression
 * into a temporary folder and running the driver over that folder with --directory. Each run is
 * judged only by the last line of stdout, a "Tests: N passed, N failed, and N ignored." summary.
 * The run-results test depends on order: it tests, updates, spoils one saved result and deletes
 * another, then resets and tests again.
 */
package jalridex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The regression modes --test, --update and --reset over saved outputs. */
class RegressionTest {

    /**
     * A relative path, resolved against the working directory, so the tests must run from the
     * project root.
     */
    private static final Path SAVED = Path.of("src/test/resources/regression");

    @TempDir
    Path dir;

    /** Copies the saved files whose names start with one of PREFIXES into folder SUB. */
    private String copy(String sub, String... prefixes) throws IOException {
        Path target = Files.createDirectories(dir.resolve(sub));
        // try-with-resources closes the directory listing; Files.list holds an open handle until
        // it is closed.
        try (Stream<Path> files = Files.list(SAVED)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // An empty prefix matches every file, which is how the front-end test copies the
                // whole folder.
                if (Stream.of(prefixes).anyMatch(p -> f.getFileName().toString().startsWith(p))) {
                    Files.copy(f, target.resolve(f.getFileName()));
                }
            }
        }
        return target.toString();
    }

    /** Runs the driver on folder DIR with the extra ARGS; returns its summary line. */
    private static String summary(String dir, String... args) {
        // --directory goes after the caller's flags, so each call needs only its mode flags.
        String[] all = Stream.concat(Stream.of(args), Stream.of("--directory", dir)).toArray(String[]::new);
        List<String> lines = JalriDexTest.run("", all)[0].lines().toList();
        // The summary is the last line. If the driver printed nothing, get(-1) would throw.
        return lines.get(lines.size() - 1);
    }

    @Test
    void frontEndPassesMatchTheirSavedTrees() throws IOException {
        String all = copy("all", "");
        for (String pass : new String[] {"--pass=r", "--pass=rr", "--pass=.r"}) {
            // The same four saved cases must pass for parsing, analysis from source, and analysis
            // from a saved tree.
            assertEquals("Tests: 4 passed, 0 failed, and 0 ignored.", summary(all, pass, "--test"), pass);
        }
    }

    @Test
    void runResultsAreSavedTestedAndReset() throws IOException {
        String run = copy("run", "input.py", "runtime.py");
        assertEquals("Tests: 2 passed, 0 failed, and 0 ignored.", summary(run, "--pass=rrr", "--run", "--test"));
        // --update writes the generated assembly beside each source, as NAME.ast.typed.s.
        summary(run, "--pass=rrr", "--update");
        assertTrue(Files.exists(Path.of(run, "input.py.ast.typed.s")));
        // Without --run, the saved assembly is compared, so the files just written must match.
        assertEquals("Tests: 2 passed, 0 failed, and 0 ignored.", summary(run, "--pass=rrr", "--test"));
        // This text must differ from the program's real output to count as a failure, and the case
        // with no saved result counts as ignored.
        Files.writeString(Path.of(run, "input.py.ast.typed.s.result"), "Hello, Bob\n3\n");
        Files.delete(Path.of(run, "runtime.py.ast.typed.s.result"));
        assertEquals("Tests: 0 passed, 1 failed, and 1 ignored.", summary(run, "--pass=rrr", "--run", "--test"));
        // --reset rewrites the expected results from fresh runs, so the next test passes both
        // cases again.
        summary(run, "--pass=rrr", "--run", "--reset");
        assertEquals("Tests: 2 passed, 0 failed, and 0 ignored.", summary(run, "--pass=rrr", "--run", "--test"));
    }
}
