/*
 * Parses small sources with RefParser.process and checks tree shapes, node locations and syntax
 * errors. A location array holds {startLine, startCol, endLine, endCol}, counted from 1. The
 * helpers fall into two groups. parse and expr demand error-free input, and shape renders an
 * expression with full parentheses so that precedence shows up in a string. error demands exactly
 * one syntax error and an empty program, and formats it as "line:col: message".
 */
package jalridex.reference;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalridex.common.astnodes.AssignStmt;
import jalridex.common.astnodes.BinaryExpr;
import jalridex.common.astnodes.CallExpr;
import jalridex.common.astnodes.CompilerError;
import jalridex.common.astnodes.Expr;
import jalridex.common.astnodes.ExprStmt;
import jalridex.common.astnodes.FuncDef;
import jalridex.common.astnodes.Identifier;
import jalridex.common.astnodes.IfExpr;
import jalridex.common.astnodes.IfStmt;
import jalridex.common.astnodes.IndexExpr;
import jalridex.common.astnodes.MemberExpr;
import jalridex.common.astnodes.MethodCallExpr;
import jalridex.common.astnodes.Program;
import jalridex.common.astnodes.ReturnStmt;
import jalridex.common.astnodes.UnaryExpr;
import jalridex.common.astnodes.WhileStmt;

import org.junit.jupiter.api.Test;

/** The parser's trees, locations and syntax errors. */
class RefParserTest {

    /** Parses TEXT, which must have no error. */
    private static Program parse(String text) {
        Program program = RefParser.process(text, false);
        // The message supplier runs only on failure, and shows the first parser error instead of a
        // bare false.
        assertTrue(!program.hasErrors(), () -> program.getErrorList().get(0).message);
        return program;
    }

    /** Returns the expression of the one statement in TEXT. */
    private static Expr expr(String text) {
        // Appends the newline that ends the statement, since most inputs passed in lack one.
        return ((ExprStmt) parse(text + "\n").statements.get(0)).expr;
    }

    /** Returns the only error of TEXT as "LINE:COL: message". */
    private static String error(String text) {
        Program program = RefParser.process(text, false);
        // A syntax error leaves both the statement list and the declaration list empty.
        assertTrue(program.statements.isEmpty() && program.declarations.isEmpty());
        CompilerError error = program.getErrorList().get(0);
        assertTrue(error.isSyntax() && program.getErrorList().size() == 1);
        // Uses only the start line and start column of the error's location.
        return error.getLocation()[0] + ":" + error.getLocation()[1] + ": " + error.message;
    }

    /** Returns E fully parenthesized. */
    private static String shape(Expr e) {
        // Any node kind not handled here reaches the Identifier cast and throws
        // ClassCastException, so shape suits only these shapes.
        if (e instanceof BinaryExpr b) {
            return "(" + shape(b.left) + " " + b.operator + " " + shape(b.right) + ")";
        } else if (e instanceof UnaryExpr u) {
            return "(" + u.operator + " " + shape(u.operand) + ")";
        } else if (e instanceof IfExpr i) {
            return "(" + shape(i.thenExpr) + " if " + shape(i.condition) + " else " + shape(i.elseExpr) + ")";
        } else if (e instanceof MemberExpr m) {
            return shape(m.object) + "." + m.member.name;
        }
        return ((Identifier) e).name;
    }

    @Test
    void indentationOpensAndClosesBlocks() {
        // The tab-indented while must count as deeper than the four-space "if b". The comment-only
        // line and the blank line must not close blocks, so y on row 7 is the second top-level
        // statement.
        Program program = parse("if a:\n    if b:\n\twhile c:\n\t    x\n  # note\n\ny\n");
        IfStmt outer = (IfStmt) program.statements.get(0);
        WhileStmt loop = (WhileStmt) ((IfStmt) outer.thenBody.get(0)).thenBody.get(0);
        assertEquals(1, loop.body.size());
        assertEquals(7, program.statements.get(1).getLocation()[0]);
        assertEquals(2, program.statements.size());
        // A dedent to column 5 matches no open level (0 or 8), so it is rejected at its first
        // token.
        assertEquals("3:5: Inconsistent dedent", error("if a:\n        x\n    y\n"));
        // An indented first line opens a block where none may start. The token text after the
        // colon is empty.
        assertEquals("1:3: Parse error near token INDENT: ", error("  x\n"));
    }

    @Test
    void operatorsFollowPrecedenceAndAssociativity() {
        // Operators of equal precedence group to the left.
        assertEquals("(((a - b) - c) + d)", shape(expr("a - b - c + d")));
        // From loosest to tightest: or, and, not, ==, +, *, unary minus.
        assertEquals("(a or (b and (not (c == (d + (e * (- f)))))))",
                     shape(expr("a or b and not c == d + e * -f")));
        // Member access binds tighter than unary minus, and unary minus binds tighter than % and
        // //, which group to the left.
        assertEquals("(((- a.b) % c) // d)", shape(expr("- a.b % c // d")));
        // Conditional expressions nest to the right, in the else branch.
        assertEquals("(a if b else (c if d else e))", shape(expr("a if b else c if d else e")));
        assertEquals("((a * (b + c)) is d)", shape(expr("a * (b + c) is d")));
        // Comparisons do not chain: the second "<", at column 7, is the error.
        assertEquals("1:7: Parse error near token OPERATOR: <", error("a < b < c\n"));
    }

    @Test
    void chainedAssignmentHasAllTargets() {
        AssignStmt assign = (AssignStmt) parse("a = b.c = d[0] = 1\n").statements.get(0);
        // The targets keep their left-to-right order, so index 0 is a and the last one is the
        // indexed d[0].
        assertEquals(3, assign.targets.size());
        assertInstanceOf(MemberExpr.class, assign.targets.get(1));
        assertInstanceOf(IndexExpr.class, assign.targets.get(2));
        // A call is not an assignment target, so the "=" at column 6 is the error.
        assertEquals("1:6: Parse error near token OPERATOR: =", error("f(x) = 1\n"));
    }

    @Test
    void elifNestsAnIfInTheElseBody() {
        IfStmt top = (IfStmt) parse("if a:\n    x\nelif b:\n    y\nelse:\n    pass\n").statements.get(0);
        // An elif becomes the single IfStmt in the outer else body, and the final else belongs to
        // that nested if.
        IfStmt elif = (IfStmt) top.elseBody.get(0);
        assertEquals(1, top.elseBody.size());
        // The elif node starts at its keyword (3:1) and ends at the end of the final "pass" (6:8).
        assertArrayEquals(new int[] {3, 1, 6, 8}, elif.getLocation());
        assertTrue(elif.elseBody.isEmpty());
        // With no else, elseBody is an empty list rather than null.
        assertTrue(((IfStmt) parse("if a:\n    x\n").statements.get(0)).elseBody.isEmpty());
    }

    @Test
    void callsOfNamesAndMembersOnly() {
        assertEquals("f", ((CallExpr) expr("f(1)")).function.name);
        MethodCallExpr call = (MethodCallExpr) expr("o.m(1, 2)");
        assertEquals("m", call.method.member.name);
        assertEquals(2, call.args.size());
        // Only names and member accesses can be called, so the "(" after the index, at column 7,
        // is rejected.
        assertEquals("1:7: Parse error near token OPERATOR: (", error("[1][0](2)\n"));
    }

    @Test
    void nodesSpanTheirFirstToLastToken() {
        Program program = parse("def f(x: int) -> int:\n    return x + 1\n\nf(2)");
        FuncDef f = (FuncDef) program.declarations.get(0);
        // A function spans from "def" to the last token of its body: "return x + 1" ends at column
        // 16.
        assertArrayEquals(new int[] {1, 1, 2, 16}, f.getLocation());
        ReturnStmt ret = (ReturnStmt) f.statements.get(0);
        assertArrayEquals(new int[] {2, 5, 2, 16}, ret.getLocation());
        assertArrayEquals(new int[] {2, 12, 2, 16}, ret.value.getLocation());
        // The program ends at the last token of "f(2)" (4:4), even though the text has no final
        // newline.
        assertArrayEquals(new int[] {1, 1, 4, 4}, program.getLocation());
    }

    @Test
    void firstSyntaxErrorIsReportedAtItsToken() {
        // Only the first error is kept: the open parenthesis fails at the row 2 newline, and the
        // unterminated string on row 3 is never reported.
        assertEquals("2:9: Parse error near token NEWLINE: ", error("x = 1\ny = (2 +\nz = \"a\n"));
        // A declaration after a statement is rejected at its colon.
        assertEquals("2:2: Parse error near token OPERATOR: :", error("x = 1\ny: int = 2\n"));
        // A negative literal is not accepted as a declaration's initial value.
        assertEquals("1:10: Parse error near token OPERATOR: -", error("x: int = -1\n"));
        // An unterminated string is reported at its opening quote.
        assertEquals("2:7: Unterminated string", error("x = 1\ny = 2 \"ab\n"));
        // 2147483648 is 2^31, one more than the largest int, so it is reported at the literal's
        // first digit.
        assertEquals("1:5: Integer literal too large", error("x = 2147483648\n"));
    }
}
