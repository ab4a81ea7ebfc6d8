package jalridex.common.codegen;

/** A label in the generated assembly. */
public class Label {
    /** The label's name. */
    public final String labelName;

    /** A label named LABELNAME. */
    public Label(String labelName) {
        this.labelName = labelName;
    }

    @Override
    public String toString() {
        return labelName;
    }

    @Override
    public boolean equals(Object other) {
        // Labels compare by name alone, so separately built labels with equal names are equal.
        return other instanceof Label label && labelName.equals(label.labelName);
    }

    @Override
    public int hashCode() {
        // Hashes the name, matching equals.
        return labelName.hashCode();
    }
}
