package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

import java.util.Arrays;
import java.util.Objects;

/** A syntax or semantic error at a location. */
public class CompilerError extends Node {
    /** The error's text. */
    public final String message;
    /** True for a syntax error, false for a semantic one. */
    private final boolean syntax;

    /** An error with MESSAGE at LOCATION; SYNTAX tells its kind. */
    public CompilerError(int[] location, String message, boolean syntax) {
        super(location);
        this.message = message;
        this.syntax = syntax;
    }

    /** Returns true for a syntax error. */
    public boolean isSyntax() {
        return syntax;
    }

    @Override
    public boolean equals(Object other) {
        // Locations are arrays, so they compare by content; equal errors need the same kind, text
        // and span.
        return other instanceof CompilerError that && syntax == that.syntax
            && message.equals(that.message)
            && Arrays.equals(getLocation(), that.getLocation());
    }

    @Override
    public int hashCode() {
        // Hashes the array's content, not its identity, to stay consistent with equals.
        return Objects.hash(message, syntax, Arrays.hashCode(getLocation()));
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        // Goes to defaultAction instead of an analyze overload.
        return analyzer.defaultAction(this);
    }
}
