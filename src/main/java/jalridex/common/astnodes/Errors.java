package jalridex.common.astnodes;

import java.util.ArrayList;
import java.util.List;

/** The errors found in a program, in the order reported. */
public class Errors {
    /** The errors. */
    public final List<CompilerError> errors;

    /** When true, a second error on an already marked node is dropped. */
    private transient boolean allowMultipleErrors = true;

    /** Errors holding ERRORS. */
    public Errors(List<CompilerError> errors) {
        // A null list becomes an empty mutable list, so later adds never fail on null.
        this.errors = errors == null ? new ArrayList<>() : errors;
    }

    /** Returns true if there is any error. */
    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /** Keeps only the first error reported on each node. */
    public void suppressMultipleErrors() {
        allowMultipleErrors = false;
    }

    /** Records a semantic error at NODE, its message formatted from
     *  MESSAGEFORM and ARGS as by String.format, and marks NODE. */
    public void semError(Node node, String messageForm, Object... args) {
        // After suppressMultipleErrors, a node already marked gets no further error; before that,
        // every report is kept.
        if (!allowMultipleErrors && node.hasError()) {
            return;
        }
        String message = String.format(messageForm, args);
        // Marks the node before recording the error, so a later hasError check already sees it.
        node.setErrorMsg(message);
        errors.add(new CompilerError(node.getLocation(), message, false));
    }
}
