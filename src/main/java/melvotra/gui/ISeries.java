package melvotra.gui;

import java.awt.Color;
import java.util.function.IntToDoubleFunction;
import java.util.stream.IntStream;

/**
 * A series of (x, y) points drawn by Graph.  Line and mark types are the
 * Graph constants (Graph.AUTO for automatic).
 */
public interface ISeries {
    String getName();
    Color getColor();
    int getMarkType();
    int getLineType();
    int getWeight();
    int getId();

    /**
     * Ranges of x and y over the series' points; drawing relies on them to scale the axes.
     */
    double getMinX();
    double getMaxX();
    double getMinY();
    double getMaxY();

    /** @return x of the point at an index */
    IntToDoubleFunction getX();
    /** @return y of the point at an index */
    IntToDoubleFunction getY();
    /** @return the indexes of the points, in drawing order */
    IntStream getIndexes();
}
