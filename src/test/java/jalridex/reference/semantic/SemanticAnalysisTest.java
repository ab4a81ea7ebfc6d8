/*
 * Parses and analyses small programs with RefParser and RefAnalysis, then checks the inferred
 * types and the exact error lists. Errors are formatted as "line:col: message", one per line, in
 * the order getErrorList holds them. Separate tests cover type inference and joins, expression and
 * statement type rules, declaration rules, and the rule that certain return types must be returned
 * on every path.
 */
package jalridex.reference.semantic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jalridex.common.astnodes.ExprStmt;
import jalridex.common.astnodes.Program;
import jalridex.reference.RefAnalysis;
import jalridex.reference.RefParser;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The rules of the semantic analysis, with their error messages. */
class SemanticAnalysisTest {

    /** Parses and analyses SOURCE. */
    private static Program analyze(String source) {
        return RefAnalysis.process(RefParser.process(source, false));
    }

    /** The errors of SOURCE, one "line:col: message" a line. */
    private static String errors(String source) {
        // Keeps the analysis's own error order, so each test pins down both the order and the
        // text.
        return analyze(source).getErrorList().stream()
            .map(e -> e.getLocation()[0] + ":" + e.getLocation()[1] + ": " + e.message + "\n")
            .collect(Collectors.joining());
    }

    @Test
    void typesAreInferredAndJoined() {
        // These are five expression statements. Lists of int and bool join to [object]; A and its
        // subclass B join to [A]; int and str branches join to object; [1] + [None] gives
        // [object]; and [] is <Empty>.
        Program p = analyze("class A(object):\n    pass\nclass B(A):\n    pass\n"
            + "[1, True]\n[A(), B()]\n1 if True else \"a\"\n[1] + [None]\n[]\n");
        assertEquals("[object] [A] object [object] <Empty>", p.statements.stream()
            .map(s -> ((ExprStmt) s).expr.getInferredType().toString()).collect(Collectors.joining(" ")));
    }

    @Test
    void typeRulesReportTheirErrors() {
        // Each expected location is the start of the offending statement or expression in the
        // source below. Rows 14 and 26 are bodies with no error, and row 23's [None] cannot be the
        // value of a multiple assignment.
        assertEquals("""
            6:5: Cannot assign to variable that is not explicitly declared in this scope: x
            9:1: Expected type `int`; got type `str`
            10:1: Expected 1 arguments; got 2
            11:1: Expected type `int`; got type `bool` in parameter 0
            12:1: Cannot apply operator `+` on types `int` and `str`
            13:1: Condition expression cannot be of type `int`
            15:1: Index is of non-integer type `str`
            16:1: Not a variable: f
            17:1: Not a function or class: x
            18:1: There is no attribute named `y` in class `A`
            19:1: There is no method named `x` in class `A`
            20:1: Cannot apply operator `is` on types `int` and `int`
            21:1: Cannot apply operator `==` on types `A` and `A`
            22:1: Return statement cannot appear at the top level
            23:1: Right-hand side of multiple assignment may not be [<None>]
            24:1: `str` is not a list type
            25:1: Cannot iterate over value of type `int`
            27:1: Cannot apply operator `not` on type `int`
            28:1: Cannot access member of non-class type `<None>`
            """, errors("""
            class A(object):
                x: int = 0
            def f(a: int) -> object:
                return a
            def g() -> object:
                x = 1
            x: int = 0
            y: [object] = None
            x = "s"
            f(1, 2)
            f(True)
            1 + "a"
            if 1:
                pass
            [1]["a"]
            f
            x(1)
            A().y
            A().x()
            1 is 1
            A() == A()
            return
            y = y = [None]
            "ab"[0] = "c"
            for x in 1:
                pass
            not 1
            None.__init__()
            """));
    }

    @Test
    void declarationRulesReportTheirErrors() {
        // The expected order is not by row. Errors in class headers and top-level duplicates come
        // first, then member and function errors, then the unknown annotation, so changing the
        // analysis order breaks this exact match.
        assertEquals("""
            13:9: Cannot extend special class: int
            15:9: Super-class not defined: E
            23:1: Duplicate declaration of identifier in same scope: h
            3:5: Duplicate declaration of identifier in same scope: x
            6:9: First parameter of the following method must be of the enclosing class: g
            9:9: Method overridden with different type signature: f
            11:9: Cannot re-define attribute: x
            17:7: Cannot shadow class name: A
            18:12: Not a global variable: nope
            20:18: Not a nonlocal variable: x
            17:18: Invalid type annotation; there is no class named: Q
            """, errors("""
            class A(object):
                x: int = 0
                x: int = 1
                def f(self: A, y: int) -> int:
                    return y
                def g(other: int):
                    pass
            class B(A):
                def f(self: B) -> int:
                    return 0
                def x(self: B):
                    pass
            class C(int):
                pass
            class D(E):
                pass
            def h(A: int, z: Q) -> int:
                global nope
                def k():
                    nonlocal x
                    pass
                return 1
            h: int = 0
            """));
    }

    @Test
    void everyPathOfAFunctionReturningASpecialTypeMustReturn() {
        // a returns on both branches, so it passes. A return inside b's while does not count, and
        // c's if/elif has no else. d returns object, which needs no return at all. Each error
        // points at the function name, column 5 after "def ".
        assertEquals("""
            6:5: All paths in this function/method must have a return statement: b
            9:5: All paths in this function/method must have a return statement: c
            """, errors("""
            def a(x: int) -> int:
                if x > 0:
                    return 1
                else:
                    return 2
            def b(x: int) -> str:
                while x > 0:
                    return "b"
            def c(x: int) -> bool:
                if x > 0:
                    return True
                elif x < 0:
                    return False
            def d(x: int) -> object:
                pass
            """));
    }
}
