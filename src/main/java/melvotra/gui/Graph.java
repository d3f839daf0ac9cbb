/*
 * Draws one or more data series as lines and markers over axes in a Swing panel, along with a
 * title, axis titles, point annotations, a legend, and a lookup that maps a panel position back to
 * the nearest data point. Every paint first resolves the data or manual ranges (calcGlobalBounds)
 * and rounds them outward to a tick step (updateAxes). It then rebuilds one affine transform from
 * data space to pixels, which gridlines, axes, series, markers, labels and annotations all share.
 * Series whose line type, weight or marker is AUTO take them from the rotation tables near the end
 * of the class, keyed by series id and the chosen auto mode. Series edits are queued onto the
 * event thread, and pickPoint uses the inverse transform left by the latest paint, so it returns
 * false until a paint has run.
 */
package melvotra.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.IntToDoubleFunction;

import javax.swing.JPanel;

import melvotra.util.Global;

/**
 * Class that displays lines on two-dimensional axes.
 */
public class Graph extends JPanel {

    /**
     * Antialiasing hints toggled by paint: off for background, grid, axes and labels, on while
     * series lines and markers are drawn.
     */
    private final RenderingHints AA_ON = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    private final RenderingHints AA_OFF = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    /**
     * One shared numbering for series settings: AUTO means pick from the rotation tables by series
     * id, 0 to 5 are line styles read by getStroke, and 6 to 14 are marker kinds read by
     * drawMarkers.
     */
    public final static int AUTO = -1;      // Automatic line and marker settings
    public final static int SOLID = 0;      // Solid line style
    public final static int DASH = 1;       // Dashed line style
    public final static int DOT = 2;        // Dotted line style
    public final static int DASH_DOT = 3;   // Dash-dot line style
    public final static int DASH_DOT_DOT = 4; // Dash-dot-dot line style
    public final static int NO_LINE = 5;    // Suppress line draw
    public final static int SQUARE = 6;     // Square marker
    public final static int DIAMOND = 7;    // Diamond marker
    public final static int TRIANGLE = 8;   // Triangle marker
    public final static int CIRCLE = 9;     // Circle marker
    public final static int SQUARE_OUTLINE = 10;// Square marker
    public final static int DIAMOND_OUTLINE = 11;// Diamond marker
    public final static int TRIANGLE_OUTLINE = 12;   // Triangle marker
    public final static int CIRCLE_OUTLINE = 13;     // Circle marker
    public final static int NO_MARK = 14;   // Suppress marker draw
    /**
     * Private alignment codes for drawText, saying on which side of the anchor point the text is
     * placed.
     */
    private static final int TOP = 0;
    private static final int LEFT = 1;
    private static final int RIGHT = 2;
    private static final int BOTTOM = 3;
    /**
     * Auto modes decide which of the colour, line style and weight tables vary with series id; any
     * value other than COLORS or PATTERNS behaves like COLORS_AND_PATTERNS.
     */
    public final static int COLORS = 0;     // Use different colors for each series in automatic mode
    public final static int PATTERNS = 1;   // Use different patterns for each series in automatic mode
    public final static int COLORS_AND_PATTERNS = 2;// Use a different combination of colors and patterns in automatic mode
    private int d_autoMode = COLORS_AND_PATTERNS;
    /**
     * Nonzero turns on gridlines and also moves the axis labels from the zero lines to the bottom
     * and left edges of the plot, unless all data lie below or left of zero.
     */
    private int d_gridlines = 0;
    /**
     * Scale factor for pixel sizes, recomputed by paint as panel width over 800, so markers, fonts
     * and ticks grow with the widget; it is 0 until the first paint.
     */
    private float d_size = 0;
    /**
     * When non-null, X tick values are formatted as dates, taking each value as milliseconds.
     */
    private DateFormat d_axisTimeFormat;
    private boolean d_autoRangeX = true;
    private boolean d_autoRangeY = true;
    /**
     * Requested bounds: manual values from setRangeX/Y, or data bounds written by calcGlobalBounds
     * while auto ranging; the public getters return these, not the rounded bounds actually drawn.
     */
    private double d_xmin, d_xmax;
    private double d_ymin, d_ymax;
    private boolean d_showLegend;
    private String d_title = "";
    private String d_xTitle = "";
    private String d_yTitle = "";
    /**
     * Insertion ordered, so series are drawn and listed in the legend in the order they were
     * added, and adding the same series twice keeps one entry.
     */
    private Set<ISeries> series;
    /**
     * transform maps data coordinates to panel pixels with Y flipped; inverse is null until the
     * first paint, or after a transform that cannot be inverted.
     */
    private AffineTransform transform, inverse;
    private int curr = 0;
    private int currStyle = 0;
    /**
     * Axis bounds after rounding outward to whole multiples of xinc and yinc; every drawing step
     * uses these rather than the d_ bounds.
     */
    private double xmin = Double.MAX_VALUE;
    private double xmax = -Double.MAX_VALUE;
    private double ymin = Double.MAX_VALUE;
    private double ymax = -Double.MAX_VALUE;
    /**
     * Tick steps chosen by updateAxes; gridlines, ticks and labels are all placed at multiples of
     * these.
     */
    private double xinc = 0;
    private double yinc = 0;
    private Set<Annotation> d_annotations;

    /**
     * Given a picked value, set it to the initial empty state.
     */
    public static class PickPointVal {

        /**
         * Unpicked state is a null series and index -1; pickPoint writes both only when it finds a
         * point.
         */
        public ISeries series = null;
        public int i = -1;
    }

    /**
     * Annotation in data space with text
     */
    public static class Annotation {

        /**
         * point is in data coordinates; drawAnnotation converts it to pixels on every paint, so
         * the marker follows the data when the axes rescale.
         */
        public final String text;
        public final Point2D point;
        public final Color color;

        /**
         * Construct an annotation.
         *
         * @param text text associated with annotation
         * @param point X,Y at center of marker
         * @param color drawn on top of center of marker
         */
        public Annotation(String text, Point2D point, Color color) {
            this.text = text;
            this.point = point;
            this.color = color;
        }
    }

    /**
     * Determines if the graph uses colors, patterns, or both in automatic
     * mode. Defaults to using both.
     *
     * @param autoMode COLORS, PATTERNS, or COLORS_AND_PATTERNS
     */
    public void setAutoMode(int autoMode) {
        d_autoMode = autoMode;
    }

    /**
     * Return current auto mode (COLORS, PATTERNS, or COLORS_AND_PATTERNS).
     *
     * @return auto mode
     */
    public int getAutoMode() {
        return d_autoMode;
    }

    /**
     * Turn on and off gridlines.
     *
     * @param v zero for off, nonzero to turn on
     */
    public void setGridlines(int v) {
        d_gridlines = v;
    }

    /**
     * Returns current status of gridlines.
     *
     * @return nonzero if on
     */
    public int getGridlines() {
        return d_gridlines;
    }

    /**
     * Allocates a graph but draws nothing. To change the graph be sure to use
     * EventQueue.invokeLater() to be thread safe.
     */
    public Graph() {
        series = new LinkedHashSet<>();
        d_annotations = new LinkedHashSet<>();
        d_showLegend = false;
        // Starts as identity; each paint replaces it, and inverse stays null until then.
        transform = new AffineTransform();
        d_axisTimeFormat = null;
    }

    /**
     * Remove all series and annotations.
     */
    public void reset() {
        // Queued on the event thread, so the sets are cleared on the thread that paints them; the
        // call returns before the clearing happens, and nothing here requests a repaint.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                series.clear();
                d_annotations.clear();
            }
        });
    }

    /**
     * Add another series to the graph.
     */
    public void addSeries(ISeries s) {
        // Queued the same way as reset; the series shows only after the task runs and a later
        // paint.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                series.add(s);
            }
        });
    }

    /**
     * Removal is queued on the event thread; a series that is not in the set is ignored.
     */
    public void removeSeries(ISeries s) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                series.remove(s);
            }
        });
    }

    /**
     * Unlike the series changes, this runs immediately on the calling thread; it returns false if
     * the annotation is already present.
     */
    public boolean addAnnotation(Annotation annotation) {
        return d_annotations.add(annotation);
    }

    /**
     * Returns false when the annotation was not present.
     */
    public boolean removeAnnotation(Annotation annotation) {
        return d_annotations.remove(annotation);
    }

    /**
     * Turn on and off legend (title for each series).
     *
     * @param v true to turn on
     */
    public void setLegendVisible(boolean v) {
        d_showLegend = v;
    }

    /**
     * Update transformation from data space to image space and the inverse
     * variable. Call when widget resizes or axes rescale.
     */
    private void updateTransform() {
        // Bounds must be refreshed first, because the scale and offset below come from the rounded
        // axis bounds.
        updateAxes();
        Dimension size = getSize();

        transform.setToIdentity();
        // The axis range fills 1/1.4 of the width and 1/1.3 of the height, and the negative Y
        // factor puts larger values higher on screen. For example, a panel 800 wide with an X axis
        // from 0 to 10 gives 800/10/1.4 ≈ 57.1 pixels per unit.
        transform.scale(size.width / (xmax - xmin) / 1.4, -(double) size.height / (ymax - ymin) / 1.3);
        // This shift is applied to each point before the scale, leaving 0.2 of the X range as a
        // margin on each side and 0.15 of the Y range above and below. In the example, x=0 maps to
        // (0+2)*57.1 ≈ 114 pixels and x=10 to 12*57.1 ≈ 686.
        transform.translate(-(xmin - 0.2 * (xmax - xmin)), -(ymax + 0.15 * (ymax - ymin)));
        // A zero-sized panel gives a zero scale, which has no inverse; inverse is then null, so
        // drawAnnotation draws nothing and pickPoint returns false.
        try {
            inverse = new AffineTransform(transform);
            inverse.invert();
        } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
            inverse = null;
        }
    }

    /**
     * Enable or disable automatic X scaling.
     *
     * @param v true to turn on
     */
    public void setAutoRangeX(boolean v) {
        d_autoRangeX = v;
    }

    public boolean getAutoRangeX() {
        return d_autoRangeX;
    }

    /**
     * Enable or disable automatic Y scaling.
     *
     * @param v true to turn on
     */
    public void setAutoRangeY(boolean v) {
        d_autoRangeY = v;
    }

    public boolean getAutoRangeY() {
        return d_autoRangeY;
    }

    /**
     * Set X range manually.
     *
     * @param xmin left side of desired X axis
     * @param xmax right side of desired X axis
     */
    public void setRangeX(double xmin, double xmax) {
        // Only used while auto ranging is off; when it is on, calcGlobalBounds overwrites these on
        // the next paint.
        d_xmin = xmin;
        d_xmax = xmax;
    }

    /**
     * Set Y range manually.
     *
     * @param ymin bottom of desired Y axis
     * @param ymax top of desired Y axis
     */
    public void setRangeY(double ymin, double ymax) {
        d_ymin = ymin;
        d_ymax = ymax;
    }

    /**
     * Returns the requested or data bound, not the rounded axis bound that is drawn.
     */
    public double getMinX() {
        return d_xmin;
    }

    public double getMaxX() {
        return d_xmax;
    }

    public double getMinY() {
        return d_ymin;
    }

    public double getMaxY() {
        return d_ymax;
    }

    /**
     * Calculate global range depending on auto range settings and apply.
     */
    private void calcGlobalBounds() {
        // Starts from extreme sentinels so the first series replaces them; the loop then takes the
        // union of all series extents.
        double xmin = Double.MAX_VALUE;
        double xmax = -Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE;
        double ymax = -Double.MAX_VALUE;
        for (ISeries s : series) {
            if (s.getMinX() < xmin) {
                xmin = s.getMinX();
            }
            if (s.getMaxX() > xmax) {
                xmax = s.getMaxX();
            }
            if (s.getMinY() < ymin) {
                ymin = s.getMinY();
            }
            if (s.getMaxY() > ymax) {
                ymax = s.getMaxY();
            }
        }
        // Only axes with auto ranging take the data bounds; the others keep their manual values.
        if (d_autoRangeX) {
            d_xmin = xmin;
            d_xmax = xmax;
        }
        if (d_autoRangeY) {
            d_ymin = ymin;
            d_ymax = ymax;
        }
        // A flat range, such as a single point or a constant series, is widened by 0.1 on each
        // side, giving a range of 0.2 and a finite scale; equal manual bounds are widened and
        // stored back the same way.
        if (d_xmin == d_xmax) {
            d_xmin -= 0.1;
            d_xmax += 0.1;
        }
        if (d_ymin == d_ymax) {
            d_ymin -= 0.1;
            d_ymax += 0.1;
        }
    }

    /**
     * Compute axes based upon contents.
     */
    private void updateAxes() {

        double xmin, xmax, range;

        calcGlobalBounds();

        xmin = d_xmin;
        xmax = d_xmax;
        range = xmax - xmin;
        if (range == 0) {
            range = 0.2;
        }
        // The step starts as the largest power of ten not above the range. It is cut to a fifth
        // when fewer than 2 steps fit and to a half when fewer than 5 fit, so the data spans 4 to
        // under 10 steps. For example, range 37 gives 10, and 3.7 steps becomes step 5; range 15
        // gives step 2; range 60 keeps 10.
        xinc = Math.log(range) / Math.log(10.0);
        xinc = Math.floor(xinc);
        xinc = Math.pow(10.0, xinc);
        if (range / xinc < 2.0) {
            xinc /= 5.0;
        } else if (range / xinc < 5.0) {
            xinc /= 2.0;
        }
        // Bounds snap outward to multiples of the step; data from 3 to 40 with step 5 gives an
        // axis from 0 to 40.
        this.xmin = Math.floor(xmin / xinc) * xinc;
        this.xmax = Math.ceil(xmax / xinc) * xinc;

        // The same procedure runs for Y, reusing the local xmin and xmax variables to hold the Y
        // bounds.
        xmin = d_ymin;
        xmax = d_ymax;
        range = xmax - xmin;
        if (range == 0) {
            range = 0.2;
        }
        yinc = Math.log(range) / Math.log(10.0);
        yinc = Math.floor(yinc);
        yinc = Math.pow(10.0, yinc);
        if (range / yinc < 2.0) {
            yinc /= 5.0;
        } else if (range / yinc < 5.0) {
            yinc /= 2.0;
        }
        this.ymin = Math.floor(xmin / yinc) * yinc;
        this.ymax = Math.ceil(xmax / yinc) * yinc;
    }

    /**
     * Set DateFormat for axes labels.
     *
     * @param fmt valid format or null to drop back to numbers
     */
    public void setAxisTimeFormat(DateFormat fmt) {
        d_axisTimeFormat = fmt;
    }

    /**
     * Returns the stroke that should be used for a particular series based on
     * user and automatic settings.
     *
     * @param s series
     * @return stroke to use or null if no line should be drawn
     */
    public Stroke getStroke(ISeries s) {

        // Dash patterns in pixels, alternating on and off lengths; for example, dash is 16 on and
        // 4 off.
        float dash[] = {16.0f, 4.0f};
        float dot[] = {4.0f, 4.0f};
        float dashDot[] = {15.0f, 4.0f, 4.0f, 4.0f};
        float dashDotDot[] = {16.0f, 4.0f, 4.0f, 4.0f, 4.0f, 4.0f};
        Stroke stroke;
        int lineStyle = s.getLineType();
        // NO_LINE returns before any AUTO resolution, so no style or weight lookup happens.
        if (lineStyle == NO_LINE) {
            stroke = null;
        } else {
            if (lineStyle == AUTO) {
                lineStyle = this.getAutoLineStyle(s);
            }
            // Line width in pixels; AUTO picks 1 or 3 from the weights table.
            int lineWeight = s.getWeight();
            if (lineWeight == AUTO) {
                lineWeight = this.getAutoWeight(s);
            }
            switch (lineStyle) {
                case SOLID:
                    stroke = new BasicStroke(lineWeight);
                    break;
                case DASH:
                    stroke = new BasicStroke(
                            lineWeight,
                            BasicStroke.CAP_BUTT,
                            BasicStroke.JOIN_MITER,
                            10.0f, dash, 0.0f);
                    break;
                case DOT:
                    stroke = new BasicStroke(
                            lineWeight,
                            BasicStroke.CAP_BUTT,
                            BasicStroke.JOIN_MITER,
                            10.0f, dot, 0.0f);
                    break;
                case DASH_DOT:
                    stroke = new BasicStroke(
                            lineWeight,
                            BasicStroke.CAP_BUTT,
                            BasicStroke.JOIN_MITER,
                            10.0f, dashDot, 0.0f);
                    break;
                case DASH_DOT_DOT:
                    stroke = new BasicStroke(
                            lineWeight,
                            BasicStroke.CAP_BUTT,
                            BasicStroke.JOIN_MITER,
                            10.0f, dashDotDot, 0.0f);
                    break;
                // Any style outside SOLID to DASH_DOT_DOT, including marker codes, yields null
                // just as NO_LINE does.
                default:
                    stroke = null;
                    break;
            }
        }
        return stroke;
    }

    /**
     * Draw lines in a series but not markers.
     *
     * @param g graphics context for drawing
     * @param s series to draw
     */
    private void drawSeries(Graphics2D g, ISeries s) {

        // An empty series leaves the paint and stroke untouched; drawMarkers then has no points to
        // draw for it either.
        if (!s.getIndexes().findAny().isPresent()) {
            return;
        }
        final IntToDoubleFunction gx = s.getX(), gy = s.getY();

        Stroke stroke = g.getStroke();
        // The paint is set before the NO_LINE return because drawMarkers, which paint calls next,
        // draws with whatever paint this leaves, so markers take the series colour even when there
        // is no line.
        Color color = s.getColor();
        if (color == null) {
            color = getAutoColor(s);
        }
        g.setPaint(color);
        if (s.getLineType() == NO_LINE) {
            return;
        }
        Stroke seriesStroke = getStroke(s);
        assert seriesStroke != null;
        g.setStroke(seriesStroke);

        // Data corners (xmin, ymax) and (xmax, ymin) become pixel corners; because Y is flipped,
        // min holds the smaller pixel X and Y.
        Point2D.Double min = new Point2D.Double(xmin, ymax);
        Point2D.Double max = new Point2D.Double(xmax, ymin);

        transform.transform(min, min);
        transform.transform(max, max);

        // Clipping to the axis box cuts segments that cross its edge at the edge; the previous
        // clip is restored after drawing.
        Shape saveClip = g.getClip();
        g.clipRect((int) min.getX(), (int) min.getY(), (int) (max.getX() - min.getX()),
                (int) (max.getY() - min.getY()));

        final Point2D.Double prevPt = new Point2D.Double();
        final Point2D.Double curPt = new Point2D.Double();
        final GeneralPath line = new GeneralPath();
        // One-element arrays let the lambda update state; count marks the first point, which only
        // seeds prevPt.
        final boolean lineStarted[] = {false};
        final int count[] = {0};
        s.getIndexes().sequential().forEachOrdered(i -> {
            final double xv = gx.applyAsDouble(i);
            final double yv = gy.applyAsDouble(i);
            if (count[0] == 0) {
                prevPt.setLocation(xv, yv);
                transform.transform(prevPt, prevPt);
            } else {
                curPt.setLocation(xv, yv);
                transform.transform(curPt, curPt);
                // Skip segments lying entirely outside the plot area on one side.
                if ((prevPt.x < min.x && curPt.x < min.x) || (prevPt.x > max.x && curPt.x > max.x)
                        || (prevPt.y < min.y && curPt.y < min.y) || (prevPt.y > max.y && curPt.y > max.y)
                        ) {
                    // Clearing lineStarted makes the next visible segment begin with moveTo,
                    // leaving a gap instead of a line through the hidden stretch; segments that
                    // merely cross the box are kept and trimmed by the clip.
                    lineStarted[0] = false;
                } else {
                    if (!lineStarted[0]) {
                        line.moveTo(prevPt.x, prevPt.y);
                        lineStarted[0] = true;
                    }
                    line.lineTo(curPt.x, curPt.y);
                }
                // prevPt advances for skipped segments too, so the next segment starts from the
                // true previous point.
                prevPt.setLocation(curPt);
            }
            count[0]++;
        });
        // The whole series is one path stroked once, so dash patterns run continuously across
        // segment joins.
        g.draw(line);
        g.setClip(saveClip);
        // Restores the caller's stroke so markers and later series are not drawn with this pattern
        // or width.
        g.setStroke(stroke);
    }

    private void drawMarkers(Graphics2D g, ISeries s) {
        final IntToDoubleFunction gx = s.getX(), gy = s.getY();
        final double pt[] = new double[2];
        s.getIndexes().sequential().forEachOrdered(i -> {
            final double xv = gx.applyAsDouble(i);
            final double yv = gy.applyAsDouble(i);
            // Ignore windowed out points.
            if (xv < xmin || xv > xmax || yv < ymin || yv > ymax) {
                // Points outside the rounded axis bounds are skipped entirely, since markers are
                // not clipped the way lines are.
                return;
            }
            pt[0] = xv;
            pt[1] = yv;
            transform.transform(pt, 0, pt, 0, 1);
            // The mark type is read per point, but AUTO resolves from the series id, so all points
            // of a series share one marker.
            int markType = s.getMarkType();
            if (markType == AUTO) {
                markType = getAutoMarkStyle(s);
            }
            // Style 1 fills and 0 outlines; NO_MARK and any other code draw nothing.
            switch (markType) {
                case SQUARE:
                    drawSquare(g, (float) pt[0], (float) pt[1], 1);
                    break;
                case CIRCLE:
                    drawCircle(g, (float) pt[0], (float) pt[1], 1);
                    break;
                case TRIANGLE:
                    drawTriangle(g, (float) pt[0], (float) pt[1], 1);
                    break;
                case DIAMOND:
                    drawDiamond(g, (float) pt[0], (float) pt[1], 1);
                    break;
                case SQUARE_OUTLINE:
                    drawSquare(g, (float) pt[0], (float) pt[1], 0);
                    break;
                case CIRCLE_OUTLINE:
                    drawCircle(g, (float) pt[0], (float) pt[1], 0);
                    break;
                case TRIANGLE_OUTLINE:
                    drawTriangle(g, (float) pt[0], (float) pt[1], 0);
                    break;
                case DIAMOND_OUTLINE:
                    drawDiamond(g, (float) pt[0], (float) pt[1], 0);
                    break;
            }
        });
    }

    private void drawSquare(Graphics2D g, float x, float y, int style) {
        // Square 6*d_size on a side, centred on the point.
        Rectangle2D.Float square = new Rectangle2D.Float(x - 3.0f * d_size, y - 3.0f * d_size, 6.0f * d_size, 6.0f * d_size);
        if (style == 0) {
            g.draw(square);
        } else {
            g.fill(square);
        }
    }

    private void drawDiamond(Graphics2D g, float x, float y, int style) {
        GeneralPath diamond = new GeneralPath();
        // Diamond with each corner 4*d_size from the centre.
        diamond.moveTo(x, y - 4.0f * d_size);
        diamond.lineTo(x + 4.0f * d_size, y);
        diamond.lineTo(x, y + 4.0f * d_size);
        diamond.lineTo(x - 4.0f * d_size, y);
        diamond.closePath();
        if (style == 0) {
            g.draw(diamond);
        } else {
            g.fill(diamond);
        }
    }

    private void drawTriangle(Graphics2D g, float x, float y, int style) {
        GeneralPath tri = new GeneralPath();
        // Triangle pointing up: base 2*d_size below the point and apex 4*d_size above, since pixel
        // Y grows downward.
        tri.moveTo(x - 4.0f * d_size, y + 2.0f * d_size);
        tri.lineTo(x + 4.0f * d_size, y + 2.0f * d_size);
        tri.lineTo(x, y - 4.0f * d_size);
        tri.closePath();
        if (style == 0) {
            g.draw(tri);
        } else {
            g.fill(tri);
        }
    }

    private void drawCircle(Graphics2D g, float x, float y, int style) {
        // Full circle of diameter 7*d_size; with a 360-degree sweep the open arc closes on itself.
        Arc2D.Float circle = new Arc2D.Float(x - 3.5f * d_size, y - 3.5f * d_size, 7.0f * d_size, 7.0f * d_size, 0.0f, 360.0f, Arc2D.OPEN);
        if (style == 0) {
            g.draw(circle);
        } else {
            g.fill(circle);
        }
    }

    /**
     * Draw gridlines.
     *
     * @param g graphics context
     */
    private void drawGridlines(Graphics2D g) {
        GeneralPath grid = new GeneralPath();
        // Number of steps across the axis; the loop draws only interior lines, from 1 to up-1,
        // because paint outlines the box edges itself.
        int up = (int) ((xmax - xmin) / xinc);
        for (int i = 1; i < up; i++) {
            grid.moveTo((float) (xmin + i * xinc), (float) ymin);
            grid.lineTo((float) (xmin + i * xinc), (float) ymax);
        }
        // Built in data coordinates and then moved to pixels in a single transform.
        grid.transform(transform);
        g.draw(grid);
        grid.reset();
        up = (int) ((ymax - ymin) / yinc);
        for (int i = 1; i < up; i++) {
            grid.moveTo((float) xmin, (float) (ymin + i * yinc));
            grid.lineTo((float) xmax, (float) (ymin + i * yinc));
        }
        grid.transform(transform);
        g.draw(grid);
    }

    private void drawAxes(Graphics2D g) {
        // Draw X axis through X or Y depending on current data.
        Point2D xA = new Point2D.Double(xmin, 0);
        Point2D xB = new Point2D.Double(xmax, 0);
        // The X axis sits at y=0 when zero is in range; otherwise it sits at ymax when all values
        // are negative, or at ymin when all are positive, so it always stays on the box.
        if (ymax < 0.0) {
            xA.setLocation(xmin, ymax);
            xB.setLocation(xmax, ymax);
        } else {
            if (ymin > 0.0) {
                xA.setLocation(xmin, ymin);
                xB.setLocation(xmax, ymin);
            }
        }
        Point2D yA = new Point2D.Double(0, ymin);
        Point2D yB = new Point2D.Double(0, ymax);
        // The Y axis follows the same rule: x=0 when in range, otherwise the nearer edge.
        if (xmax < 0.0) {
            yA.setLocation(xmax, ymin);
            yB.setLocation(xmax, ymax);
        } else {
            if (xmin > 0.0) {
                yA.setLocation(xmin, ymin);
                yB.setLocation(xmin, ymax);
            }
        }
        Point2D.Double txA = new Point2D.Double(),
                txB = new Point2D.Double(),
                tyA = new Point2D.Double(),
                tyB = new Point2D.Double();
        transform.transform(xA, txA);
        transform.transform(xB, txB);
        transform.transform(yA, tyA);
        transform.transform(yB, tyB);
        // xAxis and yAxis stay in data coordinates so that their y1 and x1 give each axis's data
        // position for the ticks.
        Line2D.Double xAxis = new Line2D.Double(xA, xB),
                yAxis = new Line2D.Double(yA, yB),
                txAxis = new Line2D.Double(txA, txB),
                tyAxis = new Line2D.Double(tyA, tyB);
        g.draw(txAxis);
        g.draw(tyAxis);

        DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance();
        formatter.applyPattern("0.00E00");
        Point2D.Double pt = new Point2D.Double();
        GeneralPath ticks = new GeneralPath();
        // Ticks go at every step including both ends, each 8*d_size long and centred across the
        // axis line.
        int up = (int) ((xmax - xmin) / xinc);
        for (int i = 0; i <= up; i++) {
            pt.x = xmin + i * xinc;
            pt.y = xAxis.y1;
            transform.transform(pt, pt);
            ticks.moveTo((float) pt.x, (float) (pt.y - 4.0f * d_size));
            ticks.lineTo((float) pt.x, (float) (pt.y + 4.0f * d_size));
        }
        g.draw(ticks);
        ticks.reset();
        up = (int) ((ymax - ymin) / yinc);
        for (int i = 0; i <= up; i++) {
            pt.x = yAxis.x1;
            pt.y = ymin + i * yinc;
            transform.transform(pt, pt);
            ticks.moveTo((float) (pt.x - 4.0f * d_size), (float) pt.y);
            ticks.lineTo((float) (pt.x + 4.0f * d_size), (float) pt.y);
        }
        g.draw(ticks);

        pt.x = (xmin + xmax) / 2.0;
        pt.y = xAxis.y1;
        if (d_gridlines != 0) {
            pt.y = ymin;
        }
        pt.y = (ymin + ymax) / 2.0;
        pt.x = xmin;
        transform.transform(pt, pt);
    }

    private void drawLabels(Graphics2D g) {
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance();
        formatter.applyPattern("0.00E00");
        Point2D.Double pt = new Point2D.Double();
        int up = (int) ((xmax - xmin) / xinc);
        // X labels go under the X axis at y=0 by default. With gridlines or all-positive data they
        // move to the bottom edge. When all data are at or below zero they go above the top edge
        // with BOTTOM alignment and h flipped upward.
        double y = 0.0;
        int alignment = TOP;
        float h = 8.0f * d_size;
        if (ymax <= 0.0) {
            y = ymax;
            alignment = BOTTOM;
            h = -h;
        } else {
            if (ymin > 0.0 || d_gridlines != 0) {
                y = ymin;
            }
        }
        // With a date format, each tick value becomes a Date in milliseconds, drawn in a smaller
        // font than numeric labels; the cast drops any fractional part.
        if (d_axisTimeFormat != null) {
            g.setFont(new Font("SansSerif", Font.PLAIN, (int) (10.0f * d_size)));
            for (int i = 0; i <= up; i++) {
                pt.x = xmin + i * xinc;
                pt.y = y;
                transform.transform(pt, pt);
                drawText(g, d_axisTimeFormat.format(new Date((long) (xmin + i * xinc))), (float) pt.x, (float) pt.y + h, alignment);
            }
        } else {
            g.setFont(new Font("SansSerif", Font.PLAIN, (int) (14.0f * d_size)));
            for (int i = 0; i <= up; i++) {
                pt.x = xmin + i * xinc;
                pt.y = y;
                transform.transform(pt, pt);
                drawText(g, Global.formatGraph(xmin + i * xinc), (float) pt.x, (float) pt.y + h, alignment);
            }
        }
        // Y labels are right-aligned by default, 10*d_size left of the Y axis; when all X values
        // are negative they move to the right of the xmax edge, left-aligned.
        up = (int) ((ymax - ymin) / yinc);
        double x = 0.0;
        alignment = RIGHT;
        h = -10.0f * d_size;
        if (xmax < 0.0) {
            x = xmax;
            alignment = LEFT;
            h = -h;
        } else {
            if (xmin > 0.0 || d_gridlines != 0) {
                x = xmin;
            }
        }
        for (int i = 0; i <= up; i++) {
            pt.x = x;
            pt.y = ymin + i * yinc;
            transform.transform(pt, pt);
            drawText(g, Global.formatGraph(ymin + i * yinc), (float) pt.x + h, (float) pt.y, alignment);
        }
        pt.x = (xmin + xmax) / 2.0;
        pt.y = ymin;
        transform.transform(pt, pt);
        g.setFont(new Font("SansSerif", Font.PLAIN, (int) (18.0f * d_size)));
        // The X title is centred 25*d_size below the bottom edge.
        drawText(g, d_xTitle, (float) pt.x, (float) pt.y + 25.0f * d_size, TOP);
        pt.y = (ymin + ymax) / 2.0;
        pt.x = xmin;
        transform.transform(pt, pt);
        // Rotating -90 degrees about the midpoint of the left edge makes the text read bottom to
        // top. In the rotated frame, the -75*d_size Y offset moves the title 75*d_size left of the
        // edge. The saved transform is restored so later text stays upright.
        AffineTransform saved = g.getTransform();
        AffineTransform current = (AffineTransform) saved.clone();
        current.rotate(-Math.PI / 2.0, pt.x, pt.y);
        g.setTransform(current);
        drawText(g, d_yTitle, (float) pt.x, (float) (pt.y - 75.0f * d_size), BOTTOM);
        g.setTransform(saved);
    }

    private void drawText(Graphics2D g, String text, float x, float y, int alignment) {
        FontMetrics fm = g.getFontMetrics();
        int height = fm.getAscent();
        int length = fm.stringWidth(text);
        // TOP centres the text horizontally and hangs it below the anchor by adding the ascent.
        // LEFT starts the text at x, vertically centred on y; RIGHT ends it at x, vertically
        // centred. BOTTOM centres it horizontally with the baseline at y. Any other code uses x,y
        // as the baseline start.
        switch (alignment) {
            case TOP:
                x = (int) (x - length / 2.0);
                y += height;
                break;
            case LEFT:
                y += (int) (height / 2.0);
                break;
            case RIGHT:
                x -= length;
                y += (int) (height / 2.0);
                break;
            case BOTTOM:
                x -= (int) (length / 2.0);
                break;

        }
        g.drawString(text, x, y);
    }

    /**
     * Draw an annotation to a graphics context in image space.
     *
     * @param g graphics context to draw to
     * @param annotation contains the text
     */
    public void drawAnnotation(Graphics2D g, Annotation annotation) {
        // No inverse exists before the first paint or when the panel has no size, so nothing is
        // drawn.
        if (inverse == null) {
            return;
        }
        double x = annotation.point.getX();
        double y = annotation.point.getY();
        final double outerRadius = 6.0;
        // Pixel radii of 6 and 4 are converted to data units through the inverse scale, so after
        // g.transform(transform) below the dots come out at those pixel sizes at any zoom; at 57.1
        // pixels per unit, rx ≈ 0.105.
        double rx = Math.abs(inverse.getScaleX() * outerRadius);
        double ry = Math.abs(inverse.getScaleY() * outerRadius);
        Arc2D.Double outer = new Arc2D.Double(x - rx, y - ry, 2 * rx, 2 * ry, 0.0, 360.0, Arc2D.OPEN);
        final double innerRadius = 4.0;
        rx = Math.abs(inverse.getScaleX() * innerRadius);
        ry = Math.abs(inverse.getScaleY() * innerRadius);
        Arc2D.Double inner = new Arc2D.Double(x - rx, y - ry, 2 * rx, 2 * ry, 0.0, 360.0, Arc2D.OPEN);
        // The outer disc in the window colour forms a halo around the inner disc in the annotation
        // colour; the transform is restored before the text so glyphs are not scaled or flipped.
        AffineTransform save1 = new AffineTransform(g.getTransform());
        g.transform(transform);
        g.setColor(SystemColor.window);
        g.fill(outer);
        g.setColor(annotation.color);
        g.fill(inner);
        g.setTransform(save1);
        // Font size is capped at 14 (18*0.8) on wide panels and shrinks when d_size is below 0.8.
        Font font = new Font("Monospaced", Font.PLAIN, (int) (18.0 * Math.min(0.8, d_size)));
        g.setFont(font);
        FontMetrics fontMetrics = g.getFontMetrics();
        Rectangle2D textBounds = fontMetrics.getStringBounds(annotation.text, g);
        g.setColor(SystemColor.windowText);
        Point2D txPt = new Point2D.Double(x, y);
        transform.transform(txPt, txPt);
        // Text is centred horizontally, with its baseline half a text height above the dot's
        // centre.
        g.drawString(annotation.text, (float) (txPt.getX() - textBounds.getWidth() / 2.0),
                (float) (txPt.getY() - textBounds.getHeight() / 2.0));
    }

    public void drawLegend(Graphics2D g) {
        // With no series, nothing is drawn.
        if (series.isEmpty()) {
            return;
        }
        int width = 0;
        Font font = new Font("Monospaced", Font.PLAIN, (int) (18.0 * Math.min(0.8, d_size)));
        g.setFont(font);
        FontMetrics fontMetrics = g.getFontMetrics();
        // The widest name sets the legend's left edge, so every name ends at most 12 pixels from
        // the panel's right edge.
        for (ISeries s : series) {
            width = Math.max(width, fontMetrics.stringWidth(s.getName()));
        }
        final int marginHeight = 12;
        final int lineSeparation = 6;
        int lineHeight = fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent() + lineSeparation;
        int x = getWidth() - marginHeight - width;
        // The first entry starts two line heights below 10*d_size, clear of the title.
        int y = (int) (10.0f * d_size) + 2 * lineHeight;
        final int legendLineWidth = 40;
        for (ISeries s : series) {
            Stroke seriesStroke = getStroke(s);
            Color color = s.getColor();
            if (color == null) {
                color = getAutoColor(s);
            }
            g.setColor(color);
            // A series with no line shows only its name.
            if (seriesStroke != null) {
                g.setStroke(seriesStroke);
                // The 40-pixel sample line starts at the names' left edge, half a line height
                // below the row's anchor.
                g.draw(new Line2D.Double(x, y + lineHeight / 2, x + legendLineWidth,
                        y + lineHeight / 2));
            }
            g.setColor(SystemColor.windowText);
            // LEFT alignment centres each name vertically on y.
            drawText(g, s.getName(), x, y, LEFT);
            y += lineHeight;
        }
    }

    @Override
    public void paint(Graphics g0) {
        // d_size and the transform are recomputed on every paint; a panel 400 wide gives d_size
        // 0.5.
        d_size = getWidth() / 800.0f;
        updateTransform();
        Graphics2D g = (Graphics2D) g0;
        g.addRenderingHints(AA_OFF);
        g.setColor(SystemColor.window);
        g.fill(new Rectangle(getSize()));
        // The axis box in data coordinates; its outline is drawn only when gridlines are on.
        Rectangle2D.Double bounds = new Rectangle2D.Double(xmin, ymin, xmax - xmin, ymax - ymin);
        g.setColor(SystemColor.windowText);
        Point2D.Double min = new Point2D.Double(xmin, ymin);
        transform.transform(min, min);
        min.x = xmax;
        min.y = ymax;
        transform.transform(min, min);
        if (d_gridlines != 0) {
            g.setPaint(Color.gray);
            drawGridlines(g);
            g.setPaint(Color.black);
            g.draw(transform.createTransformedShape(bounds));
        }
        // Axes and ticks are drawn 2 pixels wide without antialiasing.
        g.setStroke(new BasicStroke(2.0f));
        drawAxes(g);
        // Each series draws its line and then its markers, so markers sit on top of their own line
        // and later series cover earlier ones.
        g.addRenderingHints(AA_ON);
        g.setPaint(Color.blue);
        g.setStroke(new BasicStroke(1.0f));
        for (ISeries s : series) {
            drawSeries(g, s);
            drawMarkers(g, s);
        }
        // Labels, title, annotations and legend come last, so they are drawn over the data.
        g.addRenderingHints(AA_OFF);
        g.setPaint(Color.black);
        drawLabels(g);
        g.setFont(new Font("SansSerif", Font.PLAIN, (int) (24.0f * d_size)).deriveFont(Font.BOLD));
        // The title is centred across the panel, with its top 10*d_size below the top edge.
        drawText(g, d_title, (float) (getSize().width / 2.0), 10.0f * d_size, TOP);
        for (Annotation annotation : d_annotations) {
            drawAnnotation(g, annotation);
        }
        if (d_showLegend) {
            drawLegend(g);
        }
    }

    /**
     * Set a title for the main graph.
     *
     * @param title desired title
     */
    public void setTitle(String title) {
        d_title = title;
    }

    /**
     * Set the title for the x-axis.
     *
     * @param title desired title
     */
    public void setXTitle(String title) {
        d_xTitle = title;
    }

    /**
     * Set the title for the y-axis.
     *
     * @param title desired title
     */
    public void setYTitle(String title) {
        d_yTitle = title;
    }

    private void getAutoStyle(int i, Color c, int s, int w, int t) {
        int markerIndex = i % markers.length;
        c = colors[i % colors.length];
        s = styles[i / colors.length % styles.length];
        w = weights[i / colors.length / styles.length % weights.length];
        t = markers[markerIndex];
    }

    /**
     * The marker is id mod 8 in every mode; for example, id 9 gives DIAMOND.
     */
    private int getAutoMarkStyle(ISeries s) {
        return markers[s.getId() % markers.length];
    }

    /**
     * Under PATTERNS every series gets colors[0]; otherwise the colour is id mod 10, so id 13
     * gives green.
     */
    private Color getAutoColor(ISeries s) {
        if (d_autoMode == PATTERNS) {
            return colors[0];
        }
        return colors[s.getId() % colors.length];
    }

    /**
     * Under COLORS every line is solid; under PATTERNS the style is id mod 5; under both, the
     * style changes once per 10 ids, after the colours wrap, so id 23 gives DOT.
     */
    private int getAutoLineStyle(ISeries s) {
        if (d_autoMode == COLORS) {
            return SOLID;
        }
        if (d_autoMode == PATTERNS) {
            return styles[s.getId() % styles.length];
        }
        return styles[s.getId() / colors.length % styles.length];
    }

    /**
     * The weight flips between 1 and 3 after the tables in use have cycled: every 10 ids under
     * COLORS, every 5 under PATTERNS, every 50 under both. For example, id 57 under both is gray,
     * solid and weight 3.
     */
    private int getAutoWeight(ISeries s) {
        if (d_autoMode == COLORS) {
            return weights[s.getId() / colors.length % weights.length];
        }
        if (d_autoMode == PATTERNS) {
            return weights[s.getId() / styles.length % weights.length];
        }
        return weights[s.getId() / colors.length / styles.length % weights.length];
    }
    /**
     * Colors to rotate through.
     */
    private Color[] colors = {
        SystemColor.windowText,
        Color.blue,
        Color.red,
        Color.green,
        Color.magenta,
        Color.orange,
        Color.cyan,
        Color.gray,
        Color.pink,
        Color.yellow
    };
    /**
     * Line styles to rotate through.
     */
    private int[] styles = {
        SOLID,
        DASH,
        DOT,
        DASH_DOT,
        DASH_DOT_DOT,};
    /**
     * Markers to rotate through.
     */
    private int[] markers = {
        SQUARE,
        DIAMOND,
        TRIANGLE,
        CIRCLE,
        SQUARE_OUTLINE,
        DIAMOND_OUTLINE,
        TRIANGLE_OUTLINE,
        CIRCLE_OUTLINE};
    /**
     * Weights to rotate through.
     */
    private int[] weights = {1, 3};

    /**
     * Find the closest point on any series to the given coordinates.
     *
     * @param x horizontal image coordinate in graph
     * @param y vertical image coordinate in graph
     * @param maxPixels return false if no point is within this many pixels
     * @param val modified to provide location if a point is found
     * @return false if no point within allowable pixel distance
     */
    public boolean pickPoint(int x, int y, int maxPixels, PickPointVal val) {
        assert val != null;
        Point2D.Double pos = new Point2D.Double(x, y);
        Point2D.Double pick = new Point2D.Double();
        Point2D.Double limits = new Point2D.Double();
        try {
            // Converts the panel position to data coordinates; if no paint has produced an
            // inverse, the exception path returns false.
            inverse.transform(pos, pick);
            // maxPixels is converted to data units per axis, and the diagonal length of that box
            // is the threshold; 10 pixels at 57.1 pixels per unit on both axes gives about 0.175
            // per axis and 0.247 overall.
            limits.setLocation(inverse.getScaleX() * maxPixels, inverse.getScaleY() * maxPixels);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        final double distance[] = new double[1];
        distance[0] = limits.distance(0, 0);
        final ISeries bestSeries[] = {null};
        final int bestIndex[] = {-1};
        for (ISeries s : series) {
            final IntToDoubleFunction gx = s.getX(), gy = s.getY();
            s.getIndexes().sequential().forEachOrdered(i -> {
                // Distance is Euclidean in data units. With <=, a later point at equal distance
                // replaces an earlier one, and the threshold shrinks to each best distance found
                // so far.
                final double d = pick.distance(gx.applyAsDouble(i), gy.applyAsDouble(i));
                if (d <= distance[0]) {
                    distance[0] = d;
                    bestSeries[0] = s;
                    bestIndex[0] = i;
                }
            });
        }
        // val is written only on success; otherwise it keeps whatever it held.
        if (bestSeries[0] != null) {
            val.series = bestSeries[0];
            val.i = bestIndex[0];
            return true;
        }
        return false;
    }
}
