/*
 * Swing panel that draws a triangulation as filled, color-banded triangles with gray outlines,
 * plus Voronoi vertices (blue dots) and Voronoi polygon edges (red). The data comes either from a
 * TriangulatorInfo or, when none is given, from the files triangle.data and voronoi.data in the
 * working directory. While loading, clearMinMax and updateMinMax track the bounding box of the
 * triangle vertices. updateTransform then maps that box onto the panel with the y axis pointing
 * up. Pressing R reloads from the same source and repaints.
 */
package melvotra.delaunay;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.vecmath.Point2d;

import melvotra.gui.guiDialog;
import melvotra.io.IOUtil;

public class TriangulationViewer extends JPanel {

	/**
	 * Vertex list; Tri fields index into it.
	 */
	private Vector<Point2d> d_points = new Vector<Point2d>();
	private Vector<Edge> d_edges = new Vector<Edge>();
	private Vector<Tri> d_tris = new Vector<Tri>();

	/**
	 * Voronoi vertices; each int[] in d_voronoiPolys lists indices into this vector. Only readFile
	 * fills or clears these two lists.
	 */
	private Vector<Point2d> d_voronoiPts = new Vector<Point2d>();;
	private Vector<int[]> d_voronoiPolys = new Vector<int[]>();;

	/**
	 * Bounding box of the vertices used by triangles only, so points that no triangle uses do not
	 * widen the view.
	 */
	private double d_xmin;
	private double d_xmax;
	private double d_ymin;
	private double d_ymax;

	/**
	 * World-to-panel mapping, rebuilt from the bounding box and panel size on each paint and
	 * resize.
	 */
	private AffineTransform d_transform = new AffineTransform();

	/**
	 * Marker scale, width/800; an 800-pixel-wide panel gives 7-pixel circles. It stays 0 until
	 * setBounds first runs.
	 */
	private float d_size = 0;

	static boolean dirty = true;
	
	GeneralPath path;

	
	/**
	 * Uses the no-argument constructor, so data is read from the two files.
	 */
	public static void main(String[] args) {
		System.out.println("Triangle...");
		JFrame frame = new JFrame("Triangle");
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});

		frame.setLayout(new BorderLayout());
		frame.getContentPane().add(new TriangulationViewer());
		frame.pack();
		frame.setVisible(true);
	}
	
	public static void view( JDialog owner, TriangulatorInfo info ) {
		guiDialog d = new guiDialog( owner, "Triangle", guiDialog.OK );
		d.getDialogPane().setLayout( new BorderLayout() );
		d.getDialogPane().add( new TriangulationViewer( info ) );
		d.doModal();
	}
	
	public TriangulationViewer() {
		this( null );
	}
	
	/**
	 * The listener captures info, so R re-runs the same kind of load; setFocusable is needed for
	 * the panel to receive key events.
	 */
	public TriangulationViewer( final TriangulatorInfo info ) {
		addKeyListener( new KeyAdapter() {
			public void keyPressed( KeyEvent e ) {
				System.out.println( "key pressed" );
				if( e.getKeyCode() == KeyEvent.VK_R ) {
					init( info );
					repaint();
				}
			}
		} );
		init( info );
		setPreferredSize( new Dimension( 800, 800 ) );
		setFocusable( true );
	}
	
	private void init(  TriangulatorInfo info ) {
		if( info != null ) {
			initData( info );
		} else {
			readFile();
		}		
	}
	
	/**
	 * Uses -Double.MAX_VALUE for the maxima because Double.MIN_VALUE is the smallest positive
	 * double. This way the first point sets all four bounds.
	 */
	private void clearMinMax() {
		d_xmin = Double.MAX_VALUE;
		d_ymin = Double.MAX_VALUE;
		d_xmax = -Double.MAX_VALUE;
		d_ymax = -Double.MAX_VALUE;
	}
	
	private void updateMinMax( Point2d p ) {
		if( p.x < d_xmin ) d_xmin = p.x;
		if( p.x > d_xmax ) d_xmax = p.x;
		if( p.y < d_ymin ) d_ymin = p.y;
		if( p.y > d_ymax ) d_ymax = p.y;
	}
	
	/**
	 * info.triangles is a flat array of triplets: triangle k uses entries 3k..3k+2 and colors[k].
	 * For example, i=6 gives idx 2. A length that is not a multiple of 3 throws on the incomplete
	 * last triplet.
	 */
	private void initData( TriangulatorInfo info ) {
		assert( info.colors != null );
		
		d_points.clear();
		d_tris.clear();
		clearMinMax();
	
		d_points.addAll( Arrays.asList( info.points ) );
		
		for (int i = 0; i < info.triangles.length; i += 3) {
			int idx = i/3;
			int color = info.colors[idx];
			int p1 = info.triangles[i];
			int p2 = info.triangles[i+1];
			int p3 = info.triangles[i+2];
			updateMinMax( d_points.get( p1 ) );
			updateMinMax( d_points.get( p2 ) );
			updateMinMax( d_points.get( p3 ) );
			d_tris.add( new Tri( p1, p2, p3, color ) );
		}
	}
	
	/**
	 * triangle.data format: a count, that many "x,y" lines, a count, then that many "p1 p2 p3
	 * color" lines; any remaining lines are echoed to stdout. voronoi.data format: a count, "x y"
	 * lines, a count, then polygon lines whose first token is skipped and whose other tokens are
	 * vertex indices.
	 */
	private void readFile() {
		FileReader fr = null;
		
		d_points.clear();
		d_tris.clear();
		d_voronoiPts.clear();
		d_voronoiPolys.clear();
		clearMinMax();
		
		BufferedReader br = null;
		try {
			fr = new FileReader( "triangle.data" );
			br = new BufferedReader( fr );
			int n = Integer.parseInt( br.readLine() );

			for( int i = 0; i < n; i++ ) {
				String line = br.readLine();
				String tokens[] = line.split( "," );
				final double x = Double.parseDouble( tokens[0] );
				final double y = Double.parseDouble( tokens[1] );
				Point2d p = new Point2d( x, y );
				d_points.add( p );
			}

			n = Integer.parseInt( br.readLine() );
			
			for( int i = 0; i < n; i++ ) {
				String tokens[] = br.readLine().split( " " );
				int p1 = Integer.parseInt( tokens[0] );
				int p2 = Integer.parseInt( tokens[1] );
				int p3 = Integer.parseInt( tokens[2] );
				int color = Integer.parseInt( tokens[3] );
				updateMinMax( d_points.get( p1 ) );
				updateMinMax( d_points.get( p2 ) );
				updateMinMax( d_points.get( p3 ) );
				d_tris.add( new Tri( p1, p2, p3, color ) );
			}
			
			String line;
			while( ((line = br.readLine()) != null) ) {
				System.out.println( line );
			}			
		} catch( IOException e ) {
			e.printStackTrace();
		} finally {
			IOUtil.closeSilently( br );
		}
		
		br = null;
		
		try {
			fr = new FileReader( "voronoi.data" );
			br = new BufferedReader( fr );
			int n = Integer.parseInt( br.readLine() );
			
			for( int i = 0; i < n; i++ ) {
				String tokens[] = br.readLine().split( " " );
				final double x = Double.parseDouble( tokens[0] );
				final double y = Double.parseDouble( tokens[1] );
				Point2d p = new Point2d( x, y );
				d_voronoiPts.add( p );
			}

			n = Integer.parseInt( br.readLine() );
			
			for( int i = 0; i < n; i++ ) {
				String tokens[] = br.readLine().split( " " );
				// The first token is dropped, so the line "3 4 7 9" yields indices {4, 7, 9}.
				int indices[] = new int[tokens.length-1];
				for( int j = 1 ; j < tokens.length; j++ ) {
					indices[j-1] = Integer.parseInt( tokens[j] );
				}
				d_voronoiPolys.add( indices );
			}
		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			IOUtil.closeSilently( br );
		}
	}
	
	/**
	 * Painting order: background, transform, triangle fills, triangle outlines, Voronoi dots,
	 * Voronoi edges; later layers draw over earlier ones.
	 */
	public void paint( Graphics g ) {
		final Graphics2D g2 = (Graphics2D)g;
	
		g2.setColor( SystemColor.window );
		g2.fill( new Rectangle( this.getSize() ) );
		
		updateTransform();
		g2.setPaint( Color.LIGHT_GRAY );
		
		// color triangles
		path = new GeneralPath();
		// Colors cycle by tri.color % 4, so color 5 uses the second shade; a negative color gives
		// a negative index and throws.
		Color[] colors = { new Color( 207, 226, 172 ), new Color( 184, 211, 136 ), new Color( 161, 196, 104 ), new Color( 131, 177, 66 ) };
		for( Tri tri : d_tris ) {
			g2.setPaint( colors[ tri.color % colors.length ] );
			// The reset makes each fill cover only the current triangle.
			path.reset();
			
			Point2d p1 = d_points.get( tri.p1 );
			Point2d p2 = d_points.get( tri.p2 );
			Point2d p3 = d_points.get( tri.p3 );
			
			Point2D.Double a = new Point2D.Double( p1.x, p1.y );
			Point2D.Double b = new Point2D.Double( p2.x, p2.y );
			Point2D.Double c = new Point2D.Double( p3.x, p3.y );

			d_transform.transform( a, a );
			d_transform.transform( b, b );
			d_transform.transform( c, c );

			path.moveTo( (float)a.x, (float)a.y );
			path.lineTo( (float)b.x, (float)b.y );
			path.lineTo( (float)c.x, (float)c.y );
			path.lineTo( (float)a.x, (float)a.y );
			g2.fill(path);
		}
		
		// draw edges of triangles
		for( int i = 0; i < d_tris.size(); i++ ) {
			// The path is not reset here, so every outline accumulates in it and one draw call
			// strokes them all.
			dirty = false;
			Tri tri = d_tris.get(i);
			Point2d p1 = d_points.get( tri.p1 );
			Point2d p2 = d_points.get( tri.p2 );
			Point2d p3 = d_points.get( tri.p3 );
			
			Point2D.Double a = new Point2D.Double( p1.x, p1.y );
			Point2D.Double b = new Point2D.Double( p2.x, p2.y );
			Point2D.Double c = new Point2D.Double( p3.x, p3.y );
			
			d_transform.transform( a, a );
			d_transform.transform( b, b );
			d_transform.transform( c, c );

			path.moveTo( (float)a.x, (float)a.y );
			path.lineTo( (float)b.x, (float)b.y );
			path.lineTo( (float)c.x, (float)c.y );
			path.lineTo( (float)a.x, (float)a.y );
		}
		g2.setColor(Color.GRAY);
		g2.draw(path);
		
		// draw voronoi vertices
		g2.setColor( Color.BLUE );
		for( int i = 0 ; i < d_voronoiPts.size() ; i++ ) {
			Point2d pt = d_voronoiPts.get(i);
			Point2D.Double p = new Point2D.Double( pt.x, pt.y );

			d_transform.transform( p, p );
			// Style 1 fills the circle.
			drawCircle( g2, p.x, p.y, 1 );
		}
		
		// draw voronoi polygons
		path = new GeneralPath();
		for( int i = 0; i < d_voronoiPolys.size() ; i++ ) {
			int[] indices = d_voronoiPolys.get(i);
			int n = indices.length;
			System.out.println( n );
			for( int j = 0 ; j < n ; j++ ) {
				Point2d p1 = d_voronoiPts.get(indices[j]);
				System.out.println( j + " " + ((j+1)%n) );
				Point2d p2 = d_voronoiPts.get( indices[(j+1)%n] );
				Point2D.Double q1 = new Point2D.Double( p1.x, p1.y );
				Point2D.Double q2 = new Point2D.Double( p2.x, p2.y );
				d_transform.transform( q1, q1 );
				d_transform.transform( q2, q2 );
				path.moveTo( (float)q1.x, (float)q1.y );
				path.lineTo( (float)q2.x, (float)q2.y );
			}
		}
		g2.setColor( Color.RED );
		g2.draw(path);
	}
	
	/*
	 * TODO: this can be cached and invalidated upon resize
	 */
	private void updateTransform() {
		final double xmin = d_xmin;
		final double xmax = d_xmax;
		final double ymin = d_ymin;
		final double ymax = d_ymax;
		final Dimension size = getSize();
		
		d_transform.setToIdentity();
		// The 1.4 factor reserves a 20% margin on each side of the box. With an 800-pixel width
		// and a box 100 wide, the x term is about 5.71, and the smaller of the two axis scales
		// wins so the box fits both ways.
		final double scale = Math.min( size.width/(xmax - xmin)/1.4, size.height/(ymax - ymin)/1.4 );
		
		// scale to "normalized" device coordinates
		d_transform.scale( scale, -scale );
		
		// translate to make scaled bounding box "centered"
		d_transform.translate( -(xmin - 0.2*(xmax-xmin)), -(ymax + 0.2*(ymax-ymin)) );
	}
	
	/**
	 * Overridden so that the transform and marker size follow every resize made by the layout.
	 */
	public void setBounds( int x, int y, int width, int height ) {
		super.setBounds( x, y, width, height );
		updateTransform();
		d_size = width / 800.0f;
	}
	
	/**
	 * Circle of diameter 7*d_size centered on (x, y); style 0 draws the outline, and any other
	 * style fills it.
	 */
	private void drawCircle( Graphics2D g2, double x, double y, int style ) {
		Arc2D.Double shape = new Arc2D.Double( x - 3.5f*d_size, y - 3.5f*d_size, 7*d_size, 7*d_size, 0.0, 360.0, Arc2D.OPEN );
		if( style == 0 ) {
			g2.draw( shape );
		} else {
			g2.fill( shape );
		}
	}

	private static class Edge {
		public int p1;
		public int p2;
		public Edge( int p1, int p2 ) {
			this.p1 = p1;
			this.p2 = p2;
		}
	}
	
	/**
	 * Vertex indices into d_points plus a color band that paint reduces modulo the palette size.
	 */
	private static class Tri {
		public int p1;
		public int p2;
		public int p3;
		public int color;
		public Tri( int p1, int p2, int p3, int color ) {
			this.p1 = p1;
			this.p2 = p2;
			this.p3 = p3;
			this.color = color;
		}
	}

}
