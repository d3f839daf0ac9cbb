/*
 * Loads a point set and a list of index triangles from a text file and shows them in a Swing
 * window. The constructor reads the data once, main wraps the panel in a frame, and each paint
 * maps the points through an affine transform that fits the unit square, with y pointing up,
 * inside the panel. Triangles are filled in light gray, and the same path, extended with any
 * edges, is then stroked in red. Triangles and edges both refer to points by their index in
 * d_points.
 */
package melvotra.delaunay;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.vecmath.Point2d;

import melvotra.io.IOUtil;

public class Triangles extends JPanel
{
    public static void main (String[] args)
    {
System.out.println("Triangle...");
        JFrame window = new JFrame("Triangle");
        window.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                System.exit(0);
            }
        });
        window.setLayout(new BorderLayout());
        window.getContentPane().add(new Triangles());
        window.pack();
        window.setVisible(true);
    }

    /**
     * Every Tri and Edge refers to points by their position in this vector, so its order must
     * match the file.
     */
    private Vector<Point2d> d_points = new Vector<Point2d>();
    /**
     * Nothing in this class adds to it; each entry paints as a red segment.
     */
    private Vector<Edge> d_edges = new Vector<Edge>();
    private Vector<Tri> d_tris = new Vector<Tri>();
    /**
     * Rebuilt from the panel size on every paint and resize, and maps data coordinates to pixels.
     */
    private AffineTransform d_transform = new AffineTransform();
    /**
     * Marker scale relative to an 800-pixel-wide panel, for example 0.5 for a width of 400.
     */
    private float d_size = 0;

    public Triangles()
    {
        readFile();
        setPreferredSize(new Dimension(800,800));
    }

    /**
     * Expected layout: a point count, that many "x,y" lines, a triangle count, then that many
     * lines of three space-separated point indices. Any further lines are echoed to standard
     * output. The file name is relative to the working directory.
     */
    private void readFile()
    {
        d_points.clear();
        d_tris.clear();

        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader("triangle.data"));
            String strLine;
            strLine = br.readLine();
            // A missing line gives null here, and a malformed number throws NumberFormatException;
            // neither is caught by the IOException handler.
            int numPoints = Integer.parseInt(strLine);
            for(int i = 0; i < numPoints; i++)
            {
                strLine = br.readLine();
                String[] values = strLine.split(",");
                double x = Double.parseDouble(values[0]);
                double y = Double.parseDouble(values[1]);
                d_points.add(new Point2d(x,y));
            }

            strLine = br.readLine();
            int numTris = Integer.parseInt(strLine);
            for(int i= 0; i < numTris; i++)
            {
                strLine = br.readLine();
                // Fields are split on single spaces, so doubled spaces yield empty fields that
                // fail to parse.
                String[] values = strLine.split(" ");
                int p1 = Integer.parseInt(values[0]);
                int p2 = Integer.parseInt(values[1]);
                int p3 = Integer.parseInt(values[2]);
                d_tris.add(new Tri(p1,p2,p3));
            }

            while ((strLine = br.readLine()) != null)
            {
                System.out.println(strLine);
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            IOUtil.closeSilently(br);
        }
    }

    public void paint (Graphics graphics)
    {
        Graphics2D g2 = (Graphics2D)graphics;
        g2.setColor(SystemColor.window);
        g2.fill(new Rectangle(getSize()));

        // Recomputed here so the drawing follows the current size even if setBounds was not
        // called.
        updateTransform();


        // One path collects all triangles so that they fill in a single call.
        Path2D.Double path = new java.awt.geom.Path2D.Double();
        g2.setPaint(Color.LIGHT_GRAY);
        for(int idx = 0; idx < d_tris.size(); idx++)
        {
            Tri tri = d_tris.get(idx);
            Point2d p2d1 = d_points.get(tri.p1);
            Point2d p2d2 = d_points.get(tri.p2);
            Point2d p2d3 = d_points.get(tri.p3);

            Point2D p1 = new Point2D.Double(p2d1.x,p2d1.y);
            Point2D p2 = new Point2D.Double(p2d2.x,p2d2.y);
            Point2D p3 = new Point2D.Double(p2d3.x,p2d3.y);

            d_transform.transform(p1,p1);
            d_transform.transform(p2,p2);
            d_transform.transform(p3,p3);

            path.moveTo(p1.getX(),p1.getY());
            path.lineTo(p2.getX(),p2.getY());
            path.lineTo(p3.getX(),p3.getY());
            path.lineTo(p1.getX(),p1.getY());

        }
        g2.fill(path);

        // The path is not reset, so stroking it also outlines every triangle in red, not only the
        // edges.
        g2.setColor(Color.RED);
        for(int idx = 0; idx < d_edges.size(); idx++)
        {
            Edge edge = d_edges.get(idx);
            Point2d p2d1 = d_points.get(edge.p1);
            Point2d p2d2 = d_points.get(edge.p2);

            Point2D p1 = new Point2D.Double(p2d1.x,p2d1.y);
            Point2D p2 = new Point2D.Double(p2d2.x,p2d2.y);

            d_transform.transform(p1,p1);
            d_transform.transform(p2,p2);

            path.moveTo(p1.getX(),p1.getY());
            path.lineTo(p2.getX(),p2.getY());
        }
        g2.draw(path);
    }

    /**
     * The bounds (mx to xx, my to xy) are fixed to the unit square, and the 1.4 divisor leaves a
     * 0.2 margin on each side. For 800x800 the scale is 800/1.4 ≈ 571.4. The translation is
     * applied to a point first, so (0,0) becomes (0.2,-1.2) and then (114.3, 685.7) in pixels,
     * while (1,1) ends at (685.7, 114.3).
     */
    private void updateTransform()
    {
        double mx = 0;
        double xx = 1;
        double my = 0;
        double xy = 1;
        Dimension size = getSize();
        d_transform.setToIdentity();
        double scale = Math.min(size.width/(xx - mx)/1.4,size.height/(xy - my)/1.4);
        // The negative y scale flips the axis, so larger data y values appear higher on screen.
        d_transform.scale(scale,-scale);
        d_transform.translate(-(mx - 0.2*(xx - mx)),-(xy + 0.2*(xy - my)));
    }

    /**
     * Keeps the transform and the marker size in step with layout changes.
     */
    public void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x,y,width,height);
        updateTransform();
        d_size = ((float)width)/800f;
    }

    /**
     * Draws a circle of diameter 7*d_size centred on (x, y), outlined when fill is 0 and solid
     * otherwise.
     */
    private void drawCircle(Graphics2D g2, double x, double y, int fill)
    {
        Arc2D.Double arc = new Arc2D.Double(x - 3.5f*d_size,y - 3.5f*d_size,7*d_size,7*d_size,0,360,Arc2D.OPEN);
        if (fill == 0)
        {
            g2.draw(arc);
        }
        else
        {
            g2.fill(arc);
        }
    }

    /**
     * A triangle as three indices into d_points.
     */
    private static class Tri
    {
        public int p1, p2, p3;
        public Tri(int p1, int p2, int p3)
        {
            this.p1 = p1;
            this.p2 = p2;
            this.p3 = p3;
        }
    }

    /**
     * A segment as two indices into d_points.
     */
    private static class Edge
    {
        public int p1, p2;
        public Edge(int p1, int p2)
        {
            this.p1 = p1;
            this.p2 = p2;
        }
    }
}
