/*
 * Implements every import-session callback as a no-op, so it can be passed wherever an
 * IImportSession is expected when no geometry needs to be kept. The void methods ignore their
 * arguments. Every boolean method returns true.
 */
package melvotra.teigha;

public class ImportSessionStub implements IImportSession {

	@Override public void beginMaterial( int matlId, String name, boolean useFaceUVs ) {}
	@Override public void endMaterial() {}

	@Override
	public void setMatlChnlColor( int chnl, int r, int g, int b ){}	

	@Override
	public void setMatlChnlMap( int chnl, double mix, int u, int v, String resPath ) {}

	@Override
	public void setMatlChnlParams( int chnl, double... parms ) {}

	@Override public void pushModelTransform( double[] transform ) {}
	@Override public void popModelTransform() {}

	/**
	 * This true is what a splitter in TeighaJni reports when the stub is the first object given to
	 * importCad. The splitter reverses its recipients and keeps only the last answer.
	 */
	@Override public boolean beginBlock( String name, int color ){ return true; }
	@Override public void endBlock() {}

	/**
	 * Returns true for every object type, so it never asks the caller to skip an object.
	 */
	@Override
	public boolean beginObj( String type, boolean markEdgeVertices ){ return true; }

	@Override public void endObj() {}
	/**
	 * Through TeighaJni.importCad this is reached only after the native import returns status 0.
	 */
	@Override public void endSession() {}
	@Override public void setEntityInfo( String layer, String name ) {}
	@Override public void setCurrentColor( int r, int g, int b, int a ) {}
	@Override public void setCurrentMatl( int matlId ) {}

	@Override
	public void polygonOut( double[] vertices, double[] vertexNormals,
							double vertexUVs[] ) {}

	@Override public void polylineOut( double[] pt ) {}

	@Override
	public void shellProc( double[] vertices, int[] faceList, 
						   double[] vertexNormals, int[] faceNormals ) {}

	@Override public void meshProc( int M, int N, double[] vertices ) {}

	@Override
	public boolean circleProc( double[] center, double radius, 
							   double[] normal, double[] primaryAxis ){
		return true;
	}

	@Override
	public boolean ellipticalArcProc( double[] center, double[] normal, double majorRadius,
									  double[] startDirection, double majorMinorRatio, 
									  double[] sourceUnitDirection, double startAngle, double endAngle, 
									  double[] tangentDirections, int numHint, double[] clampRadii ){
		return true;
	}

	@Override
	public void metafileProc( double[] position, double[] xAxis, 
							  double[] yAxis ) {}

	@Override
	public boolean circularArcProc( double[] center, double radius, 
									double[] normal, double[] startVector,
									double sweepAngle, int numHint, double[] clampRadius ){
		return true;
	}

	@Override
	public boolean circularArcProc( double[] start, double[] point, double[] end,
									int numHint, double[] clampRadii ){
		return true;
	}
	
	@Override
	public boolean plineProc( double avgWidth, double[] normal, 
							  double[] points, double[] elevations, 
							  int[] bulgeIndices, double constantWidth, double[] bulges, 
							  boolean closed, double[] widthPairs, int numWidthPairs, 
							  final int numBulges ){
		return true;
	}
	

	/**
	 * The text arrays and style are ignored; the true result follows the same rule as the other
	 * boolean callbacks.
	 */
	@Override
	public boolean textProc( final double[] position, 
							 final double[] xAxis,
							 final double[] yAxis,
							 final String  str,
							 final boolean raw,
							 final int style,
							 final double[] elevation 		
						   ){
		return true;
	}

}
