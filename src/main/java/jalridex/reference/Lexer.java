package jalridex.reference;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

/** Splits program text into tokens, with NEWLINE, INDENT and DEDENT tokens
 *  for its lines and indentation.  The tokens end with EOF, or with an
 *  ERROR token, whose text is the message, at the first lexical error. */
class Lexer {

    /** Kinds of tokens. */
    enum Kind { NEWLINE, INDENT, DEDENT, IDENTIFIER, KEYWORD, INTEGER, STRING, OPERATOR, ERROR, EOF }

    /** A token of KIND at LOCATION; TEXT is the source text, except for a
     *  string (its value) and an error (its message). */
    record Token(Kind kind, String text, int[] location) { }

    /** The reserved words. */
    private static final Set<String> KEYWORDS = Set.of("False", "None", "True", "and", "class",
        "def", "elif", "else", "for", "global", "if", "in", "is", "nonlocal", "not", "or", "pass",
        "return", "while");

    /** The operators and delimiters, each before its prefixes. */
    private static final List<String> OPERATORS = List.of("//", "<=", ">=", "==", "!=", "->",
        "+", "-", "*", "%", "<", ">", "=", "(", ")", "[", "]", ",", ":", ".");

    /** The tokens found so far. */
    private final List<Token> tokens = new ArrayList<>();

    /** Returns the tokens of TEXT. */
    static List<Token> tokenize(String text) {
        Lexer lexer = new Lexer();
        // A limit of -1 keeps trailing empty strings, and the array always has at least one
        // element, so lines[row - 1] later exists.
        lexer.scan(text.split("\n", -1));
        return lexer.tokens;
    }

    /** Adds the tokens of LINES. */
    private void scan(String[] lines) {
        // This is the stack of open indentation widths; the base width 0 is never popped.
        Deque<Integer> indents = new ArrayDeque<>(List.of(0));
        for (int n = 0; n < lines.length; n += 1) {
            // A trailing carriage return is dropped so CRLF input lexes like LF input.
            String line = lines[n].endsWith("\r") ? lines[n].substring(0, lines[n].length() - 1) : lines[n];
            int i = 0, width = 0;
            for (; i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t'); i += 1) {
                // A tab advances to the next multiple of 8: width 3 becomes 8, and width 8 becomes
                // 16.
                width = line.charAt(i) == '\t' ? width / 8 * 8 + 8 : width + 1;
            }
            // Blank and comment-only lines produce no tokens and leave the indentation unchanged.
            if (i == line.length() || line.charAt(i) == '#') {
                continue;
            }
            if (width > indents.peek()) {
                indents.push(width);
                add(Kind.INDENT, "", n + 1, i, i + 1);
            } else if (!indents.contains(width)) {
                add(Kind.ERROR, "Inconsistent dedent", n + 1, i, i + 1);
                return;
            }
            // One DEDENT is emitted per popped width, so going from 8 to 0 with 0, 4 and 8 open
            // gives two.
            for (; width < indents.peek(); indents.pop()) {
                add(Kind.DEDENT, "", n + 1, i, i + 1);
            }
            if (!scanLine(line, i, n + 1)) {
                return;
            }
            add(Kind.NEWLINE, "", n + 1, line.length(), line.length() + 1);
        }
        // Indents still open at the end close with DEDENTs placed, like EOF, just past the end of
        // the last line.
        int row = lines.length, column = lines[row - 1].length();
        for (; indents.size() > 1; indents.pop()) {
            add(Kind.DEDENT, "", row, column, column + 1);
        }
        add(Kind.EOF, "", row, column, column + 1);
    }

    /** Adds the tokens of LINE, line number ROW, from index I; returns
     *  false after adding an ERROR token. */
    private boolean scanLine(String line, int i, int row) {
        while (i < line.length() && line.charAt(i) != '#') {
            char c = line.charAt(i);
            int start = i;
            if (c == ' ' || c == '\t') {
                i += 1;
            } else if (isDigit(c)) {
                while (i < line.length() && isDigit(line.charAt(i))) {
                    i += 1;
                }
                // Only the range is checked here. A value above Integer.MAX_VALUE, such as
                // 2147483648, is an error, since minus is a separate operator token.
                try {
                    Integer.parseInt(line.substring(start, i));
                } catch (NumberFormatException e) {
                    add(Kind.ERROR, "Integer literal too large", row, start, i);
                    return false;
                }
                add(Kind.INTEGER, line.substring(start, i), row, start, i);
            } else if (isLetter(c)) {
                while (i < line.length() && (isLetter(line.charAt(i)) || isDigit(line.charAt(i)))) {
                    i += 1;
                }
                String word = line.substring(start, i);
                add(KEYWORDS.contains(word) ? Kind.KEYWORD : Kind.IDENTIFIER, word, row, start, i);
            } else if (c == '"') {
                StringBuilder value = new StringBuilder();
                for (i += 1; i < line.length() && line.charAt(i) != '"'; i += 1) {
                    char d = line.charAt(i);
                    // A backslash that is the last character of the line is kept as is, and the
                    // string then ends unterminated.
                    if (d == '\\' && i + 1 < line.length()) {
                        int escape = "\"\\nt".indexOf(line.charAt(i + 1));
                        if (escape < 0) {
                            add(Kind.ERROR, "Unknown escape sequence", row, i, i + 2);
                            return false;
                        }
                        // Escape letters map by position onto their characters: quote, backslash,
                        // newline and tab.
                        d = "\"\\\n\t".charAt(escape);
                        i += 1;
                    }
                    value.append(d);
                }
                // Strings cannot span lines, so reaching the end of the line without a closing
                // quote is an error.
                if (i == line.length()) {
                    add(Kind.ERROR, "Unterminated string", row, start, start + 1);
                    return false;
                }
                i += 1;
                add(Kind.STRING, value.toString(), row, start, i);
            } else {
                // The first match wins, so each two-character operator must stay ahead of its
                // one-character prefix in OPERATORS.
                String op = OPERATORS.stream().filter(o -> line.startsWith(o, start)).findFirst().orElse(null);
                if (op == null) {
                    add(Kind.ERROR, "Unexpected character: " + c, row, start, start + 1);
                    return false;
                }
                i += op.length();
                add(Kind.OPERATOR, op, row, start, i);
            }
        }
        return true;
    }

    /** Returns true if C is a decimal digit. */
    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /** Returns true if C may start an identifier. */
    private static boolean isLetter(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_';
    }

    /** Adds a token of KIND with TEXT on line ROW from index START up to
     *  index END (exclusive; zero-width tokens end at START + 1). */
    private void add(Kind kind, String text, int row, int start, int end) {
        // START becomes a 1-based column, and the exclusive END index equals the 1-based last
        // column: an identifier at indices 4 to 7 spans columns 5 to 7.
        tokens.add(new Token(kind, text, new int[] {row, start + 1, row, end}));
    }
}
