/*
 * Holds the shared display settings, a per-instance id and cached x/y bounds for a series, while
 * subclasses supply the data through getX(), getY() and getIndexes(). Bounds start as NaN. A
 * subclass calls updateBounds() after its data changes. That method passes every index through the
 * x and y functions to find the extremes, and the getters return those cached values until the
 * next reset or update.
 */
package melvotra.gui;

import java.awt.Color;
import java.util.function.IntToDoubleFunction;
import java.util.stream.IntStream;

/**
 * Abstract implementation of series.
 * 
 * Name is immediately assigned, and an ID is also assigned.
 *
 */
public abstract class ASeries implements ISeries {

    private String name;
    private Color color;
    private int markType;
    private int lineType;
    private int weight;
    private int id;

    // bounds
    private double minX;
    private double minY;
    private double maxX;
    private double maxY;

    // next ID to assign
    private static int maxId = 0;

    public ASeries(String name, Color color, int markType, int lineType, int weight){
        this.name = name;
        this.color = color;
        this.markType = markType;
        this.lineType = lineType;
        this.weight = weight;

        // Post-increment gives the first series id 0, the next 1, and so on, from one static
        // counter shared by all subclasses.
        this.id = maxId++;

        resetBounds();
    }

    /**
     * Sets all of the bounds to be undefined.
     */
    protected void resetBounds(){
        this.maxY = Double.NaN;
        this.minY = Double.NaN;
        this.maxX = Double.NaN;
        this.minX = Double.NaN;
    }

    /**
     * Returns true if the bounds are valid.
     */
    protected boolean getBoundsValid(){
        // Checking minX alone is enough because resetBounds and updateBounds each write all four
        // bounds together.
        return !Double.isNaN(minX);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Color getColor() {
        return color;
    }
    
    public void setColor(Color newColor){
        color = newColor;
    }
    
    @Override
    public int getMarkType() {
        return markType;
    }

    @Override
    public int getLineType() {
        return lineType;
    }
    
    public void setLineType(int newLineType){
        lineType = newLineType;
    }
    
    @Override
    public int getWeight() {
        return weight;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * Update the bounds, which are computed from getX(), getY()
     * and getIndexes().
     */
    protected void updateBounds() {
        IntToDoubleFunction getXIndexed = this.getX();
        IntToDoubleFunction getYIndexed = this.getY();
        
        // bounds
        this.minX = min(this.getIndexes(), getXIndexed);
        this.maxX = max(this.getIndexes(), getXIndexed);
        this.minY = min(this.getIndexes(), getYIndexed);
        this.maxY = max(this.getIndexes(), getYIndexed);
    }

    @Override
    public double getMinX() {
        return minX;
    }

    @Override
    public double getMaxX() {
        return maxX;
    }

    @Override
    public double getMinY() {
        return minY;
    }

    @Override
    public double getMaxY() {
        return maxY;
    }

    private static double min(IntStream indexes, IntToDoubleFunction gettr) {
        // With no indexes, min gives Double.MAX_VALUE and max gives -Double.MAX_VALUE, so an empty
        // series ends with minX greater than maxX rather than NaN, and its bounds still count as
        // valid.
        return indexes.mapToDouble(gettr).min().orElse(Double.MAX_VALUE);
    }

    private static double max(IntStream indexes, IntToDoubleFunction gettr) {
        return indexes.mapToDouble(gettr).max().orElse(-Double.MAX_VALUE);
    }
}
