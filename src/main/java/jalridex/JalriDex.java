package jalridex;

import jalridex.common.astnodes.CompilerError;
import jalridex.common.astnodes.Node;
import jalridex.common.astnodes.Program;
import jalridex.pa1.StudentParser;
import jalridex.pa2.StudentAnalysis;
import jalridex.pa3.StudentCodeGen;
import jalridex.reference.RefAnalysis;
import jalridex.reference.RefCodeGen;
import jalridex.reference.RefParser;
import jalridex.venus.Venus;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;

/** Main driver program for generating and running JalriDex code.
 *  @see jalridex.pa1.StudentParser for how to write a new parser.
 *  @see jalridex.pa2.StudentAnalysis for how to write a new analysis
 *  @see jalridex.pa3.StudentCodeGen for how to write a new code generator.
 */
public class JalriDex  {

    /** Possible arguments for --pass. */
    private static final String[] validPasses =  {"r", "s",
        ".r", ".s", "..r", "..s",
        "rr", "rs", "sr", "ss",
        ".rr", ".rs", ".sr", ".ss",
        "rrr", "rrs", "rsr", "rss",
        "srr", "srs", "ssr", "sss",
    };

    /** One character per pass (parsing, analysis, code generation),
     *  padded with dots to three.  'r' selects the reference
     *  implementation, 's' the student implementation, and a dot
     *  represents no action (input pass through). For example,
     *  to run only the student analysis on a parsed AST, you would
     *  say --pass=.s
     *  The reference parser is jalridex.reference.RefParser and the
     *  reference analyzer is jalridex.reference.RefAnalysis. */
    private char[] passOptions = new char[3];

    /** True if the user asked for --run. */
    private boolean runRequested;

    /** True if the user asked for --profile. */
    private boolean profileRequested;

    /** Non-null if the user asked for --maxCycles. */
    private Integer maxCycles;

    /** The input files, from the command line. */
    private List<String> sourceFiles;

    /** The value of --directory, if any.  */
    private String sourceDirectory;

    /** Name given by --out, if any. */
    private File outFile;

    /** TRUE if the user asked for --json. */
    private boolean jsonOutput;

    /** TRUE if the user asked for --reset, FALSE otherwise. */
    private boolean resetRequested;

    /** TRUE if the user asked for --update, FALSE otherwise. */
    private boolean updateRequested;

    /** TRUE if the user asked for --test, FALSE otherwise. */
    private boolean testRequested;

    /** TRUE if the user asked for --debug, FALSE otherwise. */
    private boolean debugRequested;

    /** TRUE if processing some file failed; the driver then exits
     *  with status 1 unless testing. */
    private boolean hadFatalError;

    /** Extensions common to all generated files. */
    private final String pyExtension = ".py",         /* Python */
                         astExtension = ".ast",       /* Python AST */
                         typedExtension = ".typed",   /* Annotated Python AST */
                         asmExtension = ".s",         /* RISC-V asm */
                         resultExtension = ".result"; /* Venus result */

    /** Test failure count. */
    private int failedCount = 0;
    /** Test success count. */
    private int passedCount = 0;
    /** Test ignore count (because file is not found or was unusable). */
    private int ignoredCount = 0;

    /** Input file's complete text to process. */
    private String sourceText;

    /** Root of the parsed or analyzed AST.  It might have errors
     *  In that case we give a warning and continue if possible.  If
     *  null, cannot continue. */
    private Program program;

    /** Name of file being processed. */
    private String currentFileName;

    /* Processing:

       The program input (source files or --directory) is either
       .py file: run the parser on this program
       .ast file: take parsed program as input
       .typed file: take analyzed program as input
    */

    /** Parse command-line arguments. */
    private void parseArguments(String[] args) {
        ArgumentParser parser =
            ArgumentParsers.newFor("JalriDex").build()
            .description("JalriDex main driver");
        parser.addArgument("--pass")
            .type(String.class)
            .choices(validPasses)
            .setDefault("")
            .help("Passes to run: 1-3 characters from ., s, or r");
        parser.addArgument("--run")
            .action(Arguments.storeTrue())
            .help("Execute generated assembly (requires code generation)");
        parser.addArgument("--profile")
            .action(Arguments.storeTrue())
            .help("Print number of cycles executed (requires --run)");
        parser.addArgument("--maxCycles")
            .type(Integer.class)
            .help("Terminate after executing given number of cycles (requires --run)");
        parser.addArgument("--reset")
            .action(Arguments.storeTrue())
            .help("Regenerates all test outputs.  Should not be used unless you are the reference compiler implementor.");
        parser.addArgument("--update")
            .action(Arguments.storeTrue())
            .help("Regenerates missing test outputs.  Should not be used unless you are the reference compiler implementor.");
        parser.addArgument("--test")
            .action(Arguments.storeTrue())
            .help("Test against saved outputs.  Mainly used for regression testting.");
        parser.addArgument("--debug")
            .action(Arguments.storeTrue())
            .help("Print debugging information.");
        parser.addArgument("source")
            .nargs("*")
            .type(String.class)
            .help("Files to be compiled.");
        parser.addArgument("--directory")
            .type(String.class)
            .help("Directory containing the files to be compiled.  Mostly used for testing.");
        parser.addArgument("--out")
            .type(String.class)
            .help("Output file.");
        parser.addArgument("--json")
            .action(Arguments.storeTrue())
            .help("Force JSON output, even when compiling to assembly");

        try {
            Namespace result = parser.parseArgs(args);
            // Appending three dots pads the --pass value so charAt(0..2) always exists; for
            // example "s" becomes "s...", giving passes 's', '.', '.'. The default "" gives "...",
            // meaning no pass at all.
            String p = result.get("pass") + "...";
            for (int i = 0; i < 3; i += 1) {
                passOptions[i] = p.charAt(i);
            }
            runRequested = result.get("run");
            profileRequested = result.get("profile");
            this.maxCycles = result.getInt("maxCycles");
            resetRequested = result.get("reset");
            testRequested = result.get("test");
            updateRequested = result.get("update");
            debugRequested = result.get("debug");
            this.sourceFiles = result.get("source");
            this.sourceDirectory = result.get("directory");
            this.jsonOutput = result.get("json");
            if (result.getString("out") == null) {
                this.outFile = null;
            } else {
                this.outFile = new File(result.getString("out"));
            }
        } catch (ArgumentParserException excp) {
            parser.handleError(excp);
            System.exit(1);
        }
    }

    /** Generate code for files given in ARGS.  With --test, prints
     *  the numbers of passed, failed, and ignored tests. */
    public void compile(String[] args) {
        hadFatalError = false;
        parseArguments(args);
        if (passOptions[0] == '.' && passOptions[1] == '.'
            && passOptions[2] == '.' && !runRequested) {
            System.err.println("You must specify --pass or --run");
            System.exit(1);
        }
        for (String sf : sourceFiles) {
            processFile(sf, false);
        }
        if (sourceDirectory != null) {
            try {
                // The file extension matched in --directory follows the first pass that runs: with
                // ".s" only ".ast" files are taken, with "..r" only ".typed" files, and with "..."
                // (run only) ".s" files.
                String ext = passOptions[0] != '.' ? pyExtension :
                    passOptions[1] != '.' ? astExtension :
                    passOptions[2] != '.' ? typedExtension : asmExtension;
                Files.walk(Paths.get(sourceDirectory))
                    .filter(p -> !Files.isDirectory(p)
                            && p.toString().endsWith(ext))
                    .forEach(f -> processFile(f.normalize().toString(), true));
            } catch (IOException e) {
                System.err.println("Failed to process " + sourceDirectory);
                e.printStackTrace();
            }
        }
        // This check runs only after any listed files were processed, so it fires only when
        // neither positional sources nor --directory were given.
        if (sourceFiles.isEmpty() && sourceDirectory == null) {
            System.err.println("You must specify something to compile.");
            System.exit(1);
        }
        // With --test the run ends normally after printing counts even if some file failed;
        // without it, any fatal error gives exit status 1.
        if (testRequested) {
            System.out.printf("Tests: %d passed, %d failed, and %d ignored.%n",
                              passedCount, failedCount, ignoredCount);
        } else if (hadFatalError) {
            System.exit(1);
        }
    }

    /** Return the contents of file INPUTFILENAME. */
    private String readFile(String inputFileName) throws IOException {
        // The delimiter "\\Z" makes next() return the whole rest of the file in one token. A
        // newline is appended so the text always ends with one; an empty file yields "".
        Scanner s = new Scanner(new File(inputFileName)).useDelimiter("\\Z");
        String input = s.hasNext() ? s.next() + "\n" : "";
        s.close();
        return input;
    }

    /** Run requested steps on INPUTFILENAME.  Endow this input with
     *  providedInput if available and SUPPLYINPUT is true. */
    private void processFile(String inputFileName, boolean supplyInput) {
        System.out.println("Reading " + inputFileName);
        try {
            byte[] providedInput = null;
            if (supplyInput) {
                try {
                    // A missing or unreadable ".in" file is not an error; input then stays null
                    // and the program runs with the real standard input.
                    providedInput = Files.readAllBytes(
                        new File(inputFileName + ".in").toPath());
                } catch (IOException ignored) { }
            }
            sourceText = readFile(inputFileName);
            currentFileName = inputFileName;
            // Resetting program keeps the AST from the previous file from leaking into this one
            // when no pass sets it.
            program = null;
            parsePass(); /* Sets program */
            analyzePass(); /* Assumes program, sets program */
            String asm = generateCode(); /* Assumes program */
            asm = runIfRequested(asm, providedInput);
            // Any of --test, --update or --reset sends the result to the saved-output logic
            // instead of printing it.
            if (testRequested || updateRequested || resetRequested) {
                verifyResult(inputFileName, asm, providedInput);
            } else {
                printResult(inputFileName, asm);
            }
        } catch (RuntimeException e) {
            System.err.printf("Unexpected exception: %s. %n", e);
            e.printStackTrace();
            failedCount += 1;
            hadFatalError = true;
        } catch (Error e) {
            System.err.printf("Unexpected error: %s. %n", e);
            e.printStackTrace();
            failedCount += 1;
            hadFatalError = true;
        } catch (JsonProcessingException jex) {
            System.err.println("Input not a valid Program JSON");
            failedCount += 1;
            hadFatalError = true;
        } catch (FileNotFoundException fnfex) {
            System.err.println("File not found: " + fnfex.getMessage());
            ignoredCount += 1;
            hadFatalError = true;
        } catch (IOException ex) {
            System.err.println("Unexpected I/O exception!");
            ex.printStackTrace();
            failedCount += 1;
            hadFatalError = true;
        }
    }

    /* The methods that follow perform the various stages of compilation
     * on the program from PROGRAM.  Each is called only once. */

    /** Notify user of each error collected in SRCNAME's ERRORS. */
    private void reportErrors(String srcName, List<CompilerError> errors) {
        for (CompilerError m : errors) {
            int[] loc = m.getLocation();
            System.err.printf("%s:%d:%d: %s%n",
                              srcName, loc[0], loc[1], m.message);
        }
    }

    /** Return TRUE iff the JSON ASTs in ACTUALOUTPUT and EXPECTEDOUTPUT
     *  match, ignoring the end positions of locations. */
    public static boolean compareJson(String actualOutput, String expectedOutput) {
        try {
            // Both sides have their location end positions zeroed before parsing, so only start
            // line and column take part in the comparison.
            JsonNode expectedT = Node.readTree(simplifyLocations(expectedOutput)),
                actualT = Node.readTree(simplifyLocations(actualOutput));
            return astsMatch(expectedT, actualT);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Matches a location array, capturing its first two numbers. */
    private static final Pattern locationPattern =
        Pattern.compile("(\"location\" *: *\\[ *\\d+ *, *\\d+)[ 0-9,]*");

    /** Return a version of JSON source string JSON in which the end
     *  positions of all locations are replaced by zeros. */
    public static String simplifyLocations(String json) {
        return locationPattern.matcher(json).replaceAll("$1, 0, 0 ");
    }

    /** Return TRUE iff executing the assembly ACTUAL gives the same
     *  output as that of the output when EXPECTED is run.
     *  ACTUAL and EXPECTED are Venus assembly.  Uses INPUT as
     *  standard input, if not null. */
    private boolean outputsMatch(String actual, String expected, byte[] input) {
        try {
            // Both programs are run with the same input bytes and their outputs captured, so the
            // check is on behavior, not on the assembly text.
            String actualResult = executeAssembly(actual, true, input);
            String expectResult = executeAssembly(expected, true, input);
            return actualResult.equals(expectResult);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** If --reset has been specified, or --update has been specified
     *  and the saved output file does not exist yet, saves
     *  ACTUALOUTPUT to the file named by currentFileName.  Otherwise
     *  if --test has been specified, compares ACTUALOUTPUT with the
     *  contents of that file according to method COMPARATOR, which
     *  takes (actual, expected) as arguments. */
    private void compareWithSaved(String inputFileName, String actualOutput,
                                  BiPredicate<String, String> comparator)
        throws IOException {
        // currentFileName has had one extension appended per pass that ran, so for example "t.py"
        // with --pass=rr names the saved file "t.py.ast.typed".
        File saveFile = new File(currentFileName);
        // --reset always overwrites the saved output; --update writes only when no saved file
        // exists yet, so existing expectations are kept.
        if (resetRequested || (updateRequested && !saveFile.isFile())) {
            writeFile(saveFile, actualOutput);
        } else if (testRequested) {
            if (saveFile.isFile()) {
                if (comparator.test(
                        actualOutput,
                        new String(Files.readAllBytes(saveFile.toPath())))) {
                    System.out.println("+ Test: " + inputFileName + " passed");
                    passedCount += 1;
                } else {
                    System.out.println("- Test: " + inputFileName + " failed");
                    failedCount += 1;
                }
            } else {
                System.err.printf("File %s containing saved output for"
                                  + " testing does not exist.%n",
                                  currentFileName);
                ignoredCount += 1;
            }
        } else if (!updateRequested
                   && outFile != null && sourceDirectory == null
                   && !sourceFiles.isEmpty()) {
            writeFile(outFile, actualOutput);
        }
    }

    /** Return TRUE iff EXPECTED (reference implementation) and ACTUAL
     *  (the tested agent) ASTs match.  If both have errors, they must
     *  agree on whether there are any; a first syntax error must have
     *  the same location, and otherwise ACTUAL's errors must include
     *  all of EXPECTED's.  Otherwise the JSON representations must
     *  match exactly. */
    private static boolean astsMatch(JsonNode expected, JsonNode actual)
        throws IOException {
        Program expProg = Node.fromJSON(expected, Program.class),
            actProg = Node.fromJSON(actual, Program.class);
        // If either side has no errors the JSON trees must be exactly equal, so an error-free
        // result can never match a program that has errors.
        if (!expProg.hasErrors() || !actProg.hasErrors()) {
            return expected.equals(actual);
        }
        List<CompilerError> expErr = expProg.getErrorList();
        List<CompilerError> actErr = actProg.getErrorList();
        if (expErr.isEmpty() != actErr.isEmpty()) {
            return false;
        } else if (expErr.isEmpty()) {
            return true;
        }
        CompilerError exp0 = expErr.get(0), act0 = actErr.get(0);
        // A syntax error cannot match a semantic error; two syntax errors match on the start line
        // and column of the first error alone.
        if (exp0.isSyntax() != act0.isSyntax()) {
            return false;
        } else if (exp0.isSyntax()) {
            return exp0.getLocation()[0] == act0.getLocation()[0]
                && exp0.getLocation()[1] == act0.getLocation()[1];
        } else {
            // For semantic errors the actual set must contain every expected error; extra actual
            // errors are allowed.
            return new HashSet<>(actErr).containsAll(new HashSet<>(expErr));
        }
    }

    /** Implements the first pass: takes input from sourceText and
     *  produces the parsed abstract syntax tree in program. */
    private void parsePass() throws IOException {
        if (passOptions[0] != '.') {
            // With a parsing pass selected and no source text, program is left null and the later
            // passes skip their work.
            if (sourceText == null) {
                program = null;
                return;
            }
            switch (passOptions[0]) {
            case 'r':
                program = RefParser.process(sourceText, debugRequested);
                break;
            case 's':
                program = StudentParser.process(sourceText, debugRequested);
                break;
            default:
                throw new IllegalArgumentException("unknown pass 1 option");
            }
            // The ".ast" suffix is added only when a parser ran, which is what ties the
            // saved-output file name to the passes used.
            currentFileName = currentFileName + astExtension;
        } else if (passOptions[1] != '.' || passOptions[2] != '.') {
            // When parsing is skipped, the input is read as Program JSON; with "..." it stays as
            // plain text. Malformed JSON surfaces as a JsonProcessingException in processFile.
            program = Node.fromJSON(sourceText, Program.class);
        }
    }

    /** Implements the second pass: takes input from program
     *  and produces AST decorated according to semantic analysis. */
    private void analyzePass() {
        if (program == null) {
            return;
        }
        // Semantic analysis is skipped on a program that already has errors, so parse errors are
        // reported without analysis errors added on top.
        if (program.hasErrors()) {
            return;
        }
        switch (passOptions[1]) {
        case '.':
            return;
        case 'r':
            program = RefAnalysis.process(program);
            break;
        case 's':
            program = StudentAnalysis.process(program, debugRequested);
            break;
        default:
            throw new IllegalArgumentException("unknown pass 2 option");
        }
        currentFileName = currentFileName + typedExtension;
    }

    /** Returns the generated code from passes 1-3 or reports errors. */
    private String generateCode() {
        String code;
        if (passOptions[2] == '.') {
            // With all three passes disabled (run only), the input text is taken to be assembly
            // and is passed through unchanged.
            if (passOptions[0] == '.' && passOptions[1] == '.') {
                return sourceText;
            } else if (program == null) {
                return "";
            } else {
                return program.toString();
            }
        }
        // Code is never generated for an errored program; with --json the error-bearing AST is
        // returned so the errors still appear in the output.
        if (program == null || program.hasErrors()) {
            if (jsonOutput && program != null) {
                return program.toString();
            }
            return "";
        }
        // The ".s" suffix is added before the generator is chosen, so an unknown option still
        // changes the name before the exception is thrown.
        currentFileName = currentFileName + asmExtension;
        switch (passOptions[2]) {
        case 'r':
            code = RefCodeGen.process(program);
            break;
        case 's':
            code = StudentCodeGen.process(program, debugRequested);
            break;
        default:
            throw new IllegalArgumentException("unknown pass 3 option");
        }
        if (jsonOutput) {
            // With --json the assembly is wrapped as a one-field object {"asm": code} instead of
            // being emitted raw.
            return new ObjectMapper().createObjectNode()
                .put("asm", code).toString();
        }
        return code;
    }

    /** Run the assembly ASMINPUT unless --run was not specified, using
     *  the given INPUT as standard input, if non-null.
     *  Returns assembly code or captured program output. */
    private String runIfRequested(String asmInput, byte[] input) {
        // An errored program is never run; the returned text then holds the error JSON or an empty
        // string.
        if (!runRequested || (program != null && program.hasErrors())) {
            return asmInput;
        }
        currentFileName = currentFileName + resultExtension;
        // Output is captured only when it will be saved or compared; otherwise the program writes
        // straight to the console and null is returned.
        return executeAssembly(asmInput,
                               testRequested || updateRequested
                               || resetRequested,
                               input);
    }

    /** Save the result or test it against saved output, according to
     *  --reset, --update, or --test. */
    private void verifyResult(String inputFileName, String asmOutput,
                              byte[] input)
        throws IOException {
        if (runRequested) {
            // Run output is compared after trimming, so leading and trailing whitespace
            // differences are ignored.
            compareWithSaved(inputFileName, asmOutput,
                             (actual, expected) ->
                             actual.trim().equals(expected.trim()));
        } else if (passOptions[2] != '.') {
            compareWithSaved(inputFileName, asmOutput,
                             (actual, expected) ->
                             outputsMatch(actual,
                                          expected,
                                          input));
        } else {
            compareWithSaved(inputFileName, asmOutput, JalriDex::compareJson);
        }
    }

    /** Report errors, then print the result or write it to the
     *  --out file. */
    private void printResult(String inputFileName, String asmOutput)
        throws IOException {
        if (program != null) {
            reportErrors(inputFileName, program.getErrorList());
        }
        if (asmOutput == null) {
            return;
        } else if (runRequested || outFile == null) {
            // Output is printed only when there is no program or it has no errors; errors go to
            // stderr through reportErrors.
            if (program == null || (program != null && !program.hasErrors())) {
                System.out.println(asmOutput);
            }
        } else {
            writeFile(outFile, asmOutput);
        }
    }

    /** Runs ASMINPUT in Venus, using INPUT as standard input if
     *  non-null.  Returns the captured output if CAPTURE, else null. */
    private String executeAssembly(String asmInput, boolean capture, byte[] input) {
        ByteArrayOutputStream byteArrayOuputStream = null;
        InputStream oldInput = System.in;
        PrintStream oldOutput = System.out;
        int numCycles = 0;

        try {
            if (input != null) {
                System.setIn(new ByteArrayInputStream(input));
            }
            if (capture) {
                byteArrayOuputStream = new ByteArrayOutputStream();
                // Autoflush is on so every write reaches the buffer before System.out is restored
                // in the finally block.
                System.setOut(new PrintStream(byteArrayOuputStream, true));
            }
            numCycles = Venus.assembleLinkAndRunWithCounter(asmInput, maxCycles);
            if (profileRequested) {
                // The cycle count is printed while System.out may still be redirected, so under
                // capture it becomes part of the captured output.
                System.out.printf("Cycles executed = %d%n", numCycles);
            }
        } catch (Throwable excp) {
            // The innermost cause is kept so the rethrown exception shows the root failure from
            // Venus, not its wrappers.
            Throwable ex = excp;
            while (ex.getCause() != null) {
                ex = ex.getCause();
            }
            throw new RuntimeException("Exception during execution", ex);
        } finally {
            // Restoring both streams in finally keeps later files and the driver's own messages
            // from going into a dropped buffer after a failure.
            System.setOut(oldOutput);
            System.setIn(oldInput);
        }
        return capture ? byteArrayOuputStream.toString() : null;
    }

    /** Write STRING to a file specified by OUTFILE. */
    private void writeFile(File outFile, String string)
        throws FileNotFoundException {
        try (PrintWriter out = new PrintWriter(outFile)) {
            out.print(string);
            System.err.printf("Created and saved output in %s.%n", outFile);
        }
    }

    public static void main(String[] args) throws IOException {
        new JalriDex().compile(args);
    }

    /** Return the number of failed tests. */
    public int getFailed() {
        return failedCount;
    }

    /** Return the number of passed tests. */
    public int getPassed() {
        return passedCount;
    }

    /** Return the number of ignored tests. */
    public int getIgnored() {
        return ignoredCount;
    }

}
