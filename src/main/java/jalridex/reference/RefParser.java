package jalridex.reference;

import jalridex.common.astnodes.AssignStmt;
import jalridex.common.astnodes.BinaryExpr;
import jalridex.common.astnodes.BooleanLiteral;
import jalridex.common.astnodes.CallExpr;
import jalridex.common.astnodes.ClassDef;
import jalridex.common.astnodes.ClassType;
import jalridex.common.astnodes.CompilerError;
import jalridex.common.astnodes.Declaration;
import jalridex.common.astnodes.Errors;
import jalridex.common.astnodes.Expr;
import jalridex.common.astnodes.ExprStmt;
import jalridex.common.astnodes.ForStmt;
import jalridex.common.astnodes.FuncDef;
import jalridex.common.astnodes.GlobalDecl;
import jalridex.common.astnodes.Identifier;
import jalridex.common.astnodes.IfExpr;
import jalridex.common.astnodes.IfStmt;
import jalridex.common.astnodes.IndexExpr;
import jalridex.common.astnodes.IntegerLiteral;
import jalridex.common.astnodes.ListExpr;
import jalridex.common.astnodes.ListType;
import jalridex.common.astnodes.Literal;
import jalridex.common.astnodes.MemberExpr;
import jalridex.common.astnodes.MethodCallExpr;
import jalridex.common.astnodes.NonLocalDecl;
import jalridex.common.astnodes.NoneLiteral;
import jalridex.common.astnodes.Program;
import jalridex.common.astnodes.ReturnStmt;
import jalridex.common.astnodes.Stmt;
import jalridex.common.astnodes.StringLiteral;
import jalridex.common.astnodes.TypeAnnotation;
import jalridex.common.astnodes.TypedVar;
import jalridex.common.astnodes.UnaryExpr;
import jalridex.common.astnodes.VarDef;
import jalridex.common.astnodes.WhileStmt;
import jalridex.reference.Lexer.Kind;
import jalridex.reference.Lexer.Token;

import java.util.ArrayList;
import java.util.List;

/** The project's parser, as the driver calls it: recursive descent over
 *  the tokens of Lexer, stopping at the first syntax error.  A node spans
 *  its first to its last token; the Program spans all tokens, or is at
 *  [0, 0, 0, 0] when there are none or there is an error. */
public class RefParser {

    /** Thrown at the first syntax error, which is at TOKEN. */
    private static class SyntaxError extends RuntimeException {
        /** The offending token. */
        private final Token token;

        /** An error at TOKEN. */
        SyntaxError(Token token) {
            // No message, cause, suppression or stack trace is kept; the exception only unwinds to
            // process, carrying its token.
            super(null, null, false, false);
            this.token = token;
        }
    }

    /** Binary operators by precedence level, lowest first; level 2 is
     *  unary not, and level 3 (comparisons) does not chain. */
    private static final String[][] LEVELS = {
        {"or"}, {"and"}, {}, {"==", "!=", "<", ">", "<=", ">=", "is"}, {"+", "-"}, {"*", "//", "%"}};

    /** The tokens. */
    private final List<Token> tokens;
    /** Index of the next token. */
    private int pos;
    /** End [line, column] of the last token read, layout tokens excepted. */
    private int[] lastEnd = {0, 0};

    /** A parser of TOKENS. */
    private RefParser(List<Token> tokens) {
        this.tokens = tokens;
    }

    /** Returns the AST of INPUT, its syntax errors recorded; with DEBUG the
     *  parser prints what it reads to stderr. */
    public static Program process(String input, boolean debug) {
        // A lexical error arrives as the last token, of kind ERROR, and is reported when the
        // parser reaches it.
        List<Token> tokens = Lexer.tokenize(input);
        if (debug) {
            for (Token t : tokens) {
                // Prints each token as kind, text and starting line:column.
                System.err.printf("%s %s %d:%d%n", t.kind(), t.text(), t.location()[0], t.location()[1]);
            }
        }
        try {
            return new RefParser(tokens).program();
        } catch (SyntaxError e) {
            Token t = e.token;
            // A lexer error keeps its own message; otherwise the message names the token where
            // parsing stopped.
            String message = t.kind() == Kind.ERROR ? t.text()
                : "Parse error near token " + t.kind() + ": " + t.text();
            List<CompilerError> errors = new ArrayList<>();
            errors.add(new CompilerError(t.location(), message, true));
            // On error the AST is empty: an all-zero location, no declarations, no statements, and
            // the single error.
            return new Program(new int[4], new ArrayList<>(), new ArrayList<>(), new Errors(errors));
        }
    }

    /** program ::= (var_def | func_def | class_def)* stmt* */
    private Program program() {
        int[] start = peek().location();
        List<Declaration> declarations = new ArrayList<>();
        // All declarations come before any statement; a variable definition placed after a
        // statement fails at its colon.
        while (at("class") || at("def") || atVarDef()) {
            declarations.add(at("class") ? classDef() : at("def") ? funcDef() : varDef());
        }
        List<Stmt> statements = new ArrayList<>();
        while (!at(Kind.EOF)) {
            addStatement(statements);
        }
        return new Program(lastEnd[0] == 0 ? new int[4] : span(start), declarations, statements,
                           new Errors(new ArrayList<>()));
    }

    /** class_def ::= class ID ( ID ) : NEWLINE INDENT (pass NEWLINE | (var_def | func_def)+) DEDENT */
    private ClassDef classDef() {
        int[] start = expect("class").location();
        Identifier name = identifier();
        expect("(");
        Identifier superClass = identifier();
        expect(")");
        openBody();
        List<Declaration> declarations = new ArrayList<>();
        // A body of pass allows nothing else; members after pass fail at the DEDENT check.
        if (accept("pass")) {
            expect(Kind.NEWLINE);
        } else {
            // Without pass, at least one member is required.
            do {
                declarations.add(at("def") ? funcDef() : varDef());
            } while (!at(Kind.DEDENT));
        }
        expect(Kind.DEDENT);
        return new ClassDef(span(start), name, superClass, declarations);
    }

    /** func_def ::= def ID ( [typed_var (, typed_var)*] ) [-> type] : NEWLINE INDENT
     *  (var_def | global ID NEWLINE | nonlocal ID NEWLINE | func_def)* stmt+ DEDENT */
    private FuncDef funcDef() {
        int[] start = expect("def").location();
        Identifier name = identifier();
        expect("(");
        List<TypedVar> params = new ArrayList<>();
        if (!at(")")) {
            do {
                params.add(typedVar());
            } while (accept(","));
        }
        expect(")");
        // Without an arrow the return type is the ClassType <None>, located at the next token.
        TypeAnnotation returnType = accept("->") ? type() : new ClassType(peek().location(), "<None>");
        openBody();
        List<Declaration> declarations = new ArrayList<>();
        // Declarations must precede the body's statements, as at top level.
        while (at("def") || at("global") || at("nonlocal") || atVarDef()) {
            declarations.add(at("def") ? funcDef() : atVarDef() ? varDef() : scopeDecl());
        }
        List<Stmt> statements = bodyStatements();
        return new FuncDef(span(start), name, params, returnType, declarations, statements);
    }

    /** Parses global ID NEWLINE or nonlocal ID NEWLINE. */
    private Declaration scopeDecl() {
        int[] start = peek().location();
        // The caller has already seen global or nonlocal, so the token text picks between the two.
        boolean global = next().text().equals("global");
        Identifier name = identifier();
        Declaration declaration = global ? new GlobalDecl(span(start), name)
            : new NonLocalDecl(span(start), name);
        expect(Kind.NEWLINE);
        return declaration;
    }

    /** var_def ::= typed_var = literal NEWLINE */
    private VarDef varDef() {
        int[] start = peek().location();
        TypedVar var = typedVar();
        expect("=");
        Literal value = literal();
        VarDef varDef = new VarDef(span(start), var, value);
        expect(Kind.NEWLINE);
        return varDef;
    }

    /** typed_var ::= ID : type */
    private TypedVar typedVar() {
        int[] start = peek().location();
        Identifier name = identifier();
        expect(":");
        TypeAnnotation type = type();
        return new TypedVar(span(start), name, type);
    }

    /** type ::= ID | STRING | [ type ] */
    private TypeAnnotation type() {
        Token t = peek();
        // A STRING type names a class by its string value.
        if (at(Kind.IDENTIFIER) || at(Kind.STRING)) {
            next();
            return new ClassType(t.location(), t.text());
        }
        expect("[");
        TypeAnnotation elementType = type();
        expect("]");
        // A list type spans from its [ to its closing ].
        return new ListType(span(t.location()), elementType);
    }

    /** Parses a statement into STATEMENTS (pass adds nothing). */
    private void addStatement(List<Stmt> statements) {
        int[] start = peek().location();
        Stmt stmt;
        if (accept("if")) {
            stmt = ifRest(start);
        } else if (accept("while")) {
            Expr condition = expr();
            List<Stmt> body = block();
            stmt = new WhileStmt(span(start), condition, body);
        } else if (accept("for")) {
            Identifier identifier = identifier();
            expect("in");
            Expr iterable = expr();
            List<Stmt> body = block();
            stmt = new ForStmt(span(start), identifier, iterable, body);
        } else {
            stmt = simpleStatement(start);
            // Only simple statements read their NEWLINE here; compound statements end with their
            // block's DEDENT.
            expect(Kind.NEWLINE);
        }
        // pass yields null and is dropped, so a body of only pass parses to an empty list.
        if (stmt != null) {
            statements.add(stmt);
        }
    }

    /** Parses the rest of an if or elif statement that begins at START. */
    private IfStmt ifRest(int[] start) {
        Expr condition = expr();
        List<Stmt> thenBody = block();
        List<Stmt> elseBody = new ArrayList<>();
        int[] elifStart = peek().location();
        if (accept("elif")) {
            // An elif becomes a nested IfStmt, starting at the elif keyword, as the only else
            // statement.
            elseBody.add(ifRest(elifStart));
        } else if (accept("else")) {
            elseBody = block();
        }
        return new IfStmt(span(start), condition, thenBody, elseBody);
    }

    /** simple_stmt ::= pass | expr | return [expr] | (target =)+ expr, where
     *  START is where it begins; returns null for pass. */
    private Stmt simpleStatement(int[] start) {
        if (accept("pass")) {
            return null;
        } else if (accept("return")) {
            // A bare return gets a null value.
            Expr value = at(Kind.NEWLINE) ? null : expr();
            return new ReturnStmt(span(start), value);
        }
        Expr expr = expr();
        if (!at("=")) {
            return new ExprStmt(span(start), expr);
        }
        List<Expr> targets = new ArrayList<>();
        while (at("=")) {
            // Each target must be an identifier, a member or an index; otherwise the error is
            // reported at the = token.
            if (!(expr instanceof Identifier || expr instanceof MemberExpr || expr instanceof IndexExpr)) {
                throw new SyntaxError(peek());
            }
            next();
            targets.add(expr);
            // In a chained assignment, a = b = 1 gives targets [a, b] and value 1.
            expr = expr();
        }
        return new AssignStmt(span(start), targets, expr);
    }

    /** block ::= : NEWLINE INDENT stmt+ DEDENT (with the colon before it). */
    private List<Stmt> block() {
        openBody();
        return bodyStatements();
    }

    /** Reads : NEWLINE INDENT. */
    private void openBody() {
        expect(":");
        expect(Kind.NEWLINE);
        expect(Kind.INDENT);
    }

    /** Reads stmt+ DEDENT and returns the statements. */
    private List<Stmt> bodyStatements() {
        List<Stmt> statements = new ArrayList<>();
        do {
            addStatement(statements);
        } while (!at(Kind.DEDENT));
        expect(Kind.DEDENT);
        return statements;
    }

    /** expr ::= or_expr [if or_expr else expr] */
    private Expr expr() {
        int[] start = peek().location();
        // The then-branch is parsed before the if, and the else-branch recurses into expr, so
        // conditionals nest to the right.
        Expr thenExpr = binary(0);
        if (!accept("if")) {
            return thenExpr;
        }
        Expr condition = binary(0);
        expect("else");
        Expr elseExpr = expr();
        return new IfExpr(span(start), condition, thenExpr, elseExpr);
    }

    /** Parses an expression of precedence LEVEL (see LEVELS) or higher. */
    private Expr binary(int level) {
        int[] start = peek().location();
        // Past the last level, only unary minus and the postfix forms remain.
        if (level == LEVELS.length) {
            return unary();
        } else if (level == 2 && accept("not")) {
            // Recursing at the same level allows not not x.
            Expr operand = binary(level);
            return new UnaryExpr(span(start), "not", operand);
        }
        Expr left = binary(level + 1);
        // The loop makes operators left-associative: a - b - c is (a - b) - c. At level 3 it stops
        // after one operator, so in a < b < c the second < is left unread and fails later.
        for (String op = operatorAt(level); op != null; op = level == 3 ? null : operatorAt(level)) {
            next();
            Expr right = binary(level + 1);
            // Each new node spans from the start of the leftmost operand.
            left = new BinaryExpr(span(start), left, op, right);
        }
        return left;
    }

    /** Returns the next token if it is an operator of LEVEL, else null. */
    private String operatorAt(int level) {
        for (String op : LEVELS[level]) {
            if (at(op)) {
                return op;
            }
        }
        return null;
    }

    /** Parses - unary | postfix, where postfix is an atom followed by member
     *  accesses, indexes and calls. */
    private Expr unary() {
        int[] start = peek().location();
        // Minus binds looser than postfix forms, so -a.b is -(a.b).
        if (accept("-")) {
            Expr operand = unary();
            return new UnaryExpr(span(start), "-", operand);
        }
        Expr expr = atom();
        while (true) {
            if (accept(".")) {
                Identifier member = identifier();
                expr = new MemberExpr(span(start), expr, member);
            } else if (accept("[")) {
                Expr index = expr();
                expect("]");
                expr = new IndexExpr(span(start), expr, index);
            } else if (at("(") && (expr instanceof Identifier || expr instanceof MemberExpr)) {
                next();
                List<Expr> args = expressions(")");
                // A called name becomes a CallExpr, and a called member becomes a MethodCallExpr.
                expr = expr instanceof Identifier function ? new CallExpr(span(start), function, args)
                    : new MethodCallExpr(span(start), (MemberExpr) expr, args);
            } else {
                return expr;
            }
        }
    }

    /** atom ::= literal | ID | [ [expr (, expr)*] ] | ( expr ) */
    private Expr atom() {
        int[] start = peek().location();
        if (at(Kind.IDENTIFIER)) {
            return identifier();
        } else if (accept("[")) {
            List<Expr> elements = expressions("]");
            return new ListExpr(span(start), elements);
        } else if (accept("(")) {
            // Parentheses add no node, and the inner expression keeps its own location, which
            // excludes them.
            Expr expr = expr();
            expect(")");
            return expr;
        }
        return literal();
    }

    /** Reads [expr (, expr)*] CLOSE and returns the expressions. */
    private List<Expr> expressions(String close) {
        List<Expr> list = new ArrayList<>();
        if (!at(close)) {
            do {
                list.add(expr());
            } while (accept(","));
        }
        expect(close);
        return list;
    }

    /** literal ::= None | True | False | INTEGER | STRING */
    private Literal literal() {
        Token t = peek();
        int[] location = t.location();
        Literal literal = at("None") ? new NoneLiteral(location)
            : at("True") || at("False") ? new BooleanLiteral(location, at("True"))
            : at(Kind.INTEGER) ? new IntegerLiteral(location, Integer.parseInt(t.text()))
            : at(Kind.STRING) ? new StringLiteral(location, t.text()) : null;
        // The error is reported at the token that is not a literal.
        if (literal == null) {
            throw new SyntaxError(t);
        }
        next();
        return literal;
    }

    /** Reads an identifier. */
    private Identifier identifier() {
        Token t = expect(Kind.IDENTIFIER);
        return new Identifier(t.location(), t.text());
    }

    /** Returns [START's line and column, end of the last token read]. */
    private int[] span(int[] start) {
        // The end is that of the last non-layout token read, so a span never ends on NEWLINE,
        // INDENT or DEDENT.
        return new int[] {start[0], start[1], lastEnd[0], lastEnd[1]};
    }

    /** Returns the next token, not reading it. */
    private Token peek() {
        // The last token, EOF or ERROR, is never read, since nothing expects or accepts it, so pos
        // stays in range.
        return tokens.get(pos);
    }

    /** True if the next token is of KIND. */
    private boolean at(Kind kind) {
        return peek().kind() == kind;
    }

    /** True if the next token is the keyword or operator TEXT. */
    private boolean at(String text) {
        return (at(Kind.KEYWORD) || at(Kind.OPERATOR)) && peek().text().equals(text);
    }

    /** True if the next tokens are ID :, which begin a variable definition. */
    private boolean atVarDef() {
        // An IDENTIFIER is never the last token, so pos + 1 is in range.
        return at(Kind.IDENTIFIER) && tokens.get(pos + 1).kind() == Kind.OPERATOR
            && tokens.get(pos + 1).text().equals(":");
    }

    /** Reads and returns the next token; lastEnd skips the layout tokens,
     *  which come first in Kind. */
    private Token next() {
        Token t = tokens.get(pos++);
        // This depends on NEWLINE, INDENT and DEDENT being the first three constants of Kind;
        // reordering Kind changes every span.
        if (t.kind().compareTo(Kind.DEDENT) > 0) {
            lastEnd = new int[] {t.location()[2], t.location()[3]};
        }
        return t;
    }

    /** Reads the next token if it is the keyword or operator TEXT; returns true if so. */
    private boolean accept(String text) {
        // next() never returns null; the test only makes the token get read when it matches.
        return at(text) && next() != null;
    }

    /** Reads the keyword or operator TEXT, or fails. */
    private Token expect(String text) {
        if (!at(text)) {
            throw new SyntaxError(peek());
        }
        return next();
    }

    /** Reads a token of KIND, or fails. */
    private Token expect(Kind kind) {
        if (!at(kind)) {
            throw new SyntaxError(peek());
        }
        return next();
    }
}
