package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

import java.util.List;

/** A list display. */
public class ListExpr extends Expr {
    /** The elements. */
    public final List<Expr> elements;

    /** A ListExpr at LOCATION. */
    public ListExpr(int[] location, List<Expr> elements) {
        super(location);
        // An empty list here stands for the display [].
        this.elements = elements;
    }

    @Override
    public <T> T dispatch(AbstractNodeAnalyzer<T> analyzer) {
        return analyzer.analyze(this);
    }
}
