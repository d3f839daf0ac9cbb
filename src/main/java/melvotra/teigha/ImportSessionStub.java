package melvotra.teigha;

public class ImportSessionStub implements IImportSession {

	@Override public void beginMaterial( int handle, String name, boolean def ) {}
	@Override public void endMaterial() {}

	@Override
	public void setMatlChnlColor( int chnl, int color, int flags, int handle ){}	

	@Override
	public void setMatlChnlMap( int chnl, double val, int blend, int handle, String fn ) {}

	@Override
	public void setMatlChnlParams( int chnl, double... parms ) {}

	@Override public void pushModelTransform( double[] transform ) {}
	@Override public void popModelTransform() {}

	@Override public boolean beginBlock( String name, int color ){ return true; }
	@Override public void endBlock() {}

	@Override
	public boolean beginObj( String type, boolean block ){ return true; }

	@Override public void endObj() {}
	@Override public void endSession() {}
	@Override public void setEntityInfo( String key, String val ) {}
	@Override public void setCurrentColor( int r, int g, int b, int a ) {}
	@Override public void setCurrentMatl( int handle ) {}

	@Override
	public void polygonOut( double[] normals, double[] vertex,
							double uv[] ) {}

	@Override public void polylineOut( double[] pt ) {}

	@Override
	public void shellProc( double[] vertices, int[] triangles, 
						   double[] normals, int[] normalIndex ) {}

	@Override public void meshProc( int M, int N, double[] vertices ) {}

	@Override
	public boolean circleProc( double[] center, double radius, 
							   double[] normal, double[] primaryAxis ){
		return true;
	}

	@Override
	public boolean ellipticalArcProc( double[] center, double[] major, double axisratio,
									  double[] normalV, double starta, 
									  double[] minor, double enda, double endp, 
									  double[] startp, int plarAngle, double[] normal ){
		return true;
	}

	@Override
	public void metafileProc( double[] origin, double[] raw, 
							  double[] dir ) {}

	@Override
	public boolean circularArcProc( double[] center, double radius, 
									double[] normal, double[] startVec,
									double sweepAngle, int arcType, double[] startPt ){
		return true;
	}

	@Override
	public boolean circularArcProc( double[] cntr, double[] a, double[] b,
									int angleSign, double[] delta ){
		return true;
	}
	
	@Override
	public boolean plineProc( double plineElevation, double[] vertexData, 
							  double[] extraData, double[] widthData, 
							  int[] geomData, double fillType, double[] bbox, 
							  boolean polyType, double[] normal, int numVerts, 
							  final int n ){
		return true;
	}
	

	@Override
	public boolean textProc( final double[] normal, 
							 final double[] dir,
							 final double[] loc,
							 final String  text,
							 final boolean is8bit,
							 final int FontIndex,
							 final double[] min 		
						   ){
		return true;
	}

}
