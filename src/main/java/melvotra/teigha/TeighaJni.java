/*
 * Wraps a native CAD-import peer and forces every native call onto one worker thread shared by all
 * instances. Each public method wraps its native call in a Runnable or Callable and hands it to
 * run, call or runIO. These execute it directly when already on the worker and otherwise submit it
 * to a single-thread executor and block until it finishes. Native status codes from opening and
 * importing become CancellationException or IOException. importCad streams geometry through a
 * splitter to any number of IImportSession receivers.
 */
package melvotra.teigha;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import melvotra.Intl;
import melvotra.geometry.AABox;

public class TeighaJni{

	//	Must be shared across all class instances, if there happens to be more than
	//	one "TeighaJNI" - we need to run all commands in the same thread!
	private static volatile WeakReference< Thread > s_currThread = new WeakReference< Thread >( null );
	
	/**
	 * The factory records each thread it makes, so if the executor ever replaces its worker, the
	 * new one is still recognised by run, call and runIO.
	 */
	private static final ExecutorService s_executor = Executors.newSingleThreadExecutor( new ThreadFactory(){

		@Override
		public Thread newThread( Runnable r ) {
			Thread t = Executors.defaultThreadFactory().newThread( r );
			System.out.println( "Creating new teigha import thread: " + t );
			s_currThread = new WeakReference< Thread >( t ); 
			return t;
		}
		
	} );
	
	/**	Used by JNI to hold a pointer to the native peer object */
	private long d_peerObj;
	
	private native void create();
	private native void destroy();
		
	private native int jniOpen( String fnIn );
	private native int jniGetLengthUnit();
	private native int jniGetNumEntities();
	private native double[] jniGetModelBounds();
	private native int jniImportCad( IImportSession outputSession );
	private native void jniCancelImport();
	private native int jniSetTriangulationParams( double normalTol, int betweenKnots );
	
	/**
	 * Creates the native peer on the worker and waits for it. A failure is only printed by run, so
	 * the constructor still returns normally.
	 */
	public TeighaJni(){
		run( new Runnable(){

			@Override
			public void run() { create(); }
		
		});
	}
	
	/**
	 * Releases the peer when the object is collected. It goes through run, so the finalizer thread
	 * waits for the worker to execute destroy.
	 */
	@Override
	public void finalize() throws Throwable {
		freeData();
		super.finalize();
	}
	
	/**
	 * Destroys the native peer on the worker thread; errors are printed, not thrown.
	 */
	public void freeData(){
		run( new Runnable(){

			@Override
			public void run() { destroy(); }
		
		});
	}
	
	/**
	 * Runs inline when already on the worker, because submitting to the single-thread executor
	 * from its own thread and waiting on the future would never finish. Otherwise it submits and
	 * waits, and any failure, including interruption, is only printed.
	 */
	private void run( final Runnable runnable ){
		if ( Thread.currentThread() == s_currThread.get() )
		{
			runnable.run();
		}
		else
		{
			try { s_executor.submit( runnable ).get(); }
			catch ( Throwable err ){ err.printStackTrace(); }
		}
	}
	
	/**
	 * Same thread rule as run, but returns the callable's value and falls back to def on any
	 * exception. For example, getNumEntities returns 0 both for a native count of 0 and for a
	 * failed call.
	 */
	private < T > T call( T def, final Callable< T > callable ){
		try { 
			return ( Thread.currentThread() == s_currThread.get() )?
					callable.call() : s_executor.submit( callable ).get();
		} catch ( Throwable err ){ return def; }
	}

	/**
	 * Same thread rule, but keeps the two failure kinds callers handle. An IOException or
	 * CancellationException is rethrown as is, whether the callable threw it directly or the
	 * future wrapped it in ExecutionException. Any other cause becomes an IOException whose
	 * message comes from format.
	 */
	private void runIO( final Callable< ? > callable )
	throws IOException, CancellationException
	{
		try {
			if ( Thread.currentThread() == s_currThread.get() ){
				callable.call();
			}else{ s_executor.submit( callable ).get(); }
		}catch ( ExecutionException err ){
			if ( err.getCause() instanceof IOException ) throw ( IOException )err.getCause();
			else if ( err.getCause() instanceof CancellationException )
				throw ( CancellationException )err.getCause();
			else
				throw new IOException( format( err.getCause() ), err.getCause() );
		}catch ( IOException err ){ throw err; }
		catch ( CancellationException err ){ throw err; }
		catch ( Throwable err ){ throw new IOException( err ); }
	}
	
	/**
	 * A cause without a message gives text such as "NullPointerException: null", since a null
	 * message is concatenated as the word null.
	 */
	private static String format( Throwable err ){
		return err.getClass().getSimpleName() + ": " + err.getLocalizedMessage();
	}
	
	/**
	 * Status 0 is success and 1 becomes a CancellationException. Any other code, for example 7,
	 * becomes an IOException whose localized message has 7 inserted at %1$s.
	 */
	private static void checkError( int errorCode ) 
	throws IOException, CancellationException
	{
		switch ( errorCode ){
		case 0:
			return;
		case 1:
			throw new CancellationException();
		default:
			String msgFmt = Intl.intl( "[%1$s] Error During Import" );
			String msg = String.format( msgFmt, errorCode );
			throw new IOException( msg );
		}
	}
	
	/**
	 * Declared to throw only IOException, but a status of 1 still escapes as
	 * CancellationException, which is unchecked.
	 */
	public void openCad( final String fnIn ) throws IOException{
		
		runIO( new Callable< Object >(){

			@Override
			public Object call() throws Exception {
				checkError( jniOpen( fnIn ) );
				return null;
			}
		
		});
		
	}

	public int getLengthUnit(){
		return call( 0, new Callable< Integer >(){

			@Override
			public Integer call() throws Exception {
				return jniGetLengthUnit();
			}
		
		});
	}
	
	public int getNumEntities(){
		return call( 0, new Callable< Integer >(){

			@Override
			public Integer call() throws Exception {
				return jniGetNumEntities();
			}
		
		});
	}
	
	/**
	 * Reads six values in the order AABox's six-argument constructor takes them. A null or shorter
	 * array throws inside the callable, and the caller then gets a default AABox instead.
	 */
	public AABox getModelBounds(){
		return call( new AABox(), new Callable< AABox >(){

			@Override
			public AABox call() throws Exception {
				double[] b = jniGetModelBounds();
				return new AABox( b[ 0 ], b[ 1 ], b[ 2 ], b[ 3 ], b[ 4 ], b[ 5 ] );
			}
		
		});
	}
	
	/**
	 * Returns the native status, or 0 if the call itself fails.
	 */
	public int setTriangulationParams( final double normalTol, final int betweenKnots ){
		return call( 0, new Callable< Integer >(){

			@Override
			public Integer call() throws Exception {
				return jniSetTriangulationParams( normalTol, betweenKnots );
			}
		
		});
	}
	
	/**
	 * The whole import runs on the worker, so every receiver callback arrives on that thread, not
	 * the caller's.
	 */
	public void importCad( final IImportSession... callbackObjs )
	throws IOException, CancellationException{
		
		runIO( new Callable< Object >(){

			@Override
			public Object call() throws Exception {
				// A new splitter is built per import. It reverses callbackObjs in place, so an
				// array passed explicitly comes back reordered.
				IImportSession session = new ImportSessionSplitter( callbackObjs );
				checkError( jniImportCad( session ) );
				// Reached only when checkError accepts status 0; on cancellation or error the
				// exception skips endSession for all receivers.
				session.endSession();
				return null;
			}
			
		});
		
	}
	
	/**
	 *	Asks the native importer to cancel the current import. 
	 */
	public void cancel(){
		run( new Runnable(){

			@Override
			public void run() {
				jniCancelImport();
			}
		
		});
	}
	
	//***************************************
	//All methods assume 'run' is used
	//***************************************
	
	private static class ImportSessionSplitter implements IImportSession{

		/**
		 * Holds the caller's array itself after the constructor reverses it, so importCad(a, b)
		 * calls b before a for every callback.
		 */
		private IImportSession[] d_recipients;
		
		public ImportSessionSplitter( IImportSession[] callbackObjs ){
			
			d_recipients = callbackObjs;
			
			// Swaps ends inward over half the length. Length 3 swaps indexes 0 and 2 and leaves 1
			// in place; length 0 or 1 changes nothing.
			for ( int ii = 0; ii < callbackObjs.length / 2; ++ii ){
				int jj = callbackObjs.length - ( ii + 1 );
				IImportSession swap = callbackObjs[ ii ]; 
				callbackObjs[ ii ] = callbackObjs[ jj ];
				callbackObjs[ jj ] = swap;
			}
		}

		@Override
		public void beginMaterial( int matlId, String name, boolean useFaceUVs ) {
			for ( IImportSession r : d_recipients )
				r.beginMaterial( matlId, name, useFaceUVs );
		}

		@Override
		public void endMaterial() {
			for ( IImportSession r : d_recipients )
				r.endMaterial();
		}
		
		@Override
		public void setMatlChnlColor( int chnl, int red, int green, int blue ) {
			for ( IImportSession r : d_recipients )
				r.setMatlChnlColor( chnl, red, green, blue );
		}

		@Override
		public void setMatlChnlMap( int chnl, double mix, int u, int v, String resPath ) {
			for ( IImportSession r : d_recipients )
				r.setMatlChnlMap( chnl, mix, u, v, resPath );
		}
		
		@Override
		public void setMatlChnlParams( int chnl, double... parms ) {
			for ( IImportSession r : d_recipients )
				r.setMatlChnlParams( chnl, parms );
		}

		@Override
		public void pushModelTransform( double[] data ) {
			for ( IImportSession r : d_recipients )
				r.pushModelTransform( data );
		}

		@Override
		public void popModelTransform() {
			for ( IImportSession r : d_recipients )
				r.popModelTransform();
		}
		
		@Override
		public boolean beginBlock( String name, int color ) {
			// Every recipient is asked, but only the answer from the last one in d_recipients is
			// kept. After the reversal that is the first object passed to importCad. With no
			// recipients the result is false.
			boolean retval = false;
			for ( IImportSession r : d_recipients )
				retval = r.beginBlock( name, color );
			return retval;
		}

		@Override
		public void endBlock() {
			for ( IImportSession r : d_recipients )
				r.endBlock();
		}
		
		@Override
		public boolean beginObj( String type, boolean markEdgeVertices ) {
			// Same rule as beginBlock: the first receiver passed to importCad decides, and no
			// receivers gives false.
			boolean retval = false;
			for ( IImportSession r : d_recipients )
				retval = r.beginObj( type, markEdgeVertices );
			return retval;
		}

		@Override
		public void endObj() {
			for ( IImportSession r : d_recipients )
				r.endObj();
		}
		
		@Override
		public void endSession() {
			for ( IImportSession r : d_recipients )
				r.endSession();
		}

		@Override
		public void setEntityInfo( String layer, String name ) {
			for ( IImportSession r : d_recipients )
				r.setEntityInfo( layer, name );
		}

		@Override
		public void setCurrentColor( int R8, int G8, int B8, int A8 ) {
			for ( IImportSession r : d_recipients )
				r.setCurrentColor( R8, G8, B8, A8 );	
		}

		@Override
		public void setCurrentMatl( int matlIndex ) {
			for ( IImportSession r : d_recipients )
				r.setCurrentMatl( matlIndex );		
		}

		@Override
		public void polygonOut( double[] vertices, double[] vertexNormals, double[] vertexUVs ) {
			for ( IImportSession r : d_recipients )
				r.polygonOut( vertices, vertexNormals, vertexUVs );		
		}

		@Override
		public void polylineOut( double[] pts ) {
			for ( IImportSession r : d_recipients )
				r.polylineOut( pts );		
		}

		@Override
		public void shellProc( double[] vertices, int[] faceList, double[] vertexNormals, int[] faceNormals ) {
			for ( IImportSession r : d_recipients )
				r.shellProc( vertices, faceList, vertexNormals, faceNormals );		
		}

		@Override
		public void meshProc( int M, int N, double[] vertices ) {
			for ( IImportSession r : d_recipients )
				r.meshProc( M, N, vertices );	
		}
		
		@Override
		public boolean circleProc( double[] center, double radius,
											 double[] normal, double[] primaryAxis ){
			// Same last-answer rule as beginBlock. The same rule holds for plineProc, both
			// circularArcProc overloads, ellipticalArcProc and textProc.
			boolean retval = false;
			for ( IImportSession r : d_recipients )
				retval = r.circleProc( center, radius, normal, primaryAxis );
			return retval;
		}
		
		@Override
		public boolean plineProc( double avgWidth, double[] normal,
			     	   					    double[] points, double[] elevations,
			     			   			    int[] bulgeIndices, double constantWidth, double[] bulges,
			     			   			    boolean closed, double[] widthPairs, int numWidthPairs, final int numBulges ){
			boolean retval = false;
			for ( IImportSession r : d_recipients )
				retval = r.plineProc( avgWidth, normal, points,
									  elevations, bulgeIndices, constantWidth, bulges,
									  closed, widthPairs, numWidthPairs, numBulges );
			return retval;
		}
		
		/**
		 * Forwards the same arrays to every recipient, so any change one makes is seen by those
		 * called after it.
		 */
		public void metafileProc( double[] position, double[] xAxis, double[] yAxis ){
			for ( IImportSession r : d_recipients )
				r.metafileProc(  position, xAxis, yAxis );
		}
		
		
		public boolean circularArcProc( double[] center, double radius,
									    double[] normal, double[] startVector,
									    double sweepAngle, int numHint, double[] clampRadius ){
			boolean retval = false;
			for ( IImportSession r : d_recipients )
				retval = r.circularArcProc( center, radius, normal, startVector, sweepAngle, 
												   numHint, clampRadius );
			return retval;
		
		}
		
		public boolean circularArcProc( double[] start, double[] point, double[] end,
									    int numHint, double[] clampRadii ){
			boolean retval = false;
			for ( IImportSession r : d_recipients )
				retval = r.circularArcProc( start, point, end, numHint, clampRadii );
			return retval;
		
		}
		
		public boolean ellipticalArcProc( double[] center, double[] normal, 
										  double majorRadius,
			     					   	  double[] startDirection, double majorMinorRatio, 
			     					   	  double[] sourceUnitDirection, double startAngle, 
			     					   	  double endAngle, double[] tangentDirections, 
			     					   	  int numHint, double[] clampRadii ){
			boolean retval = false;
			for ( IImportSession r : d_recipients )
				retval = r.ellipticalArcProc( center, normal, majorRadius, startDirection,
												  majorMinorRatio, sourceUnitDirection, startAngle, endAngle, tangentDirections,
												  numHint, clampRadii);
			return retval;
		
		}
		
		public boolean textProc( final double[] position, 
				  						   final double[] xAxis,
				  						   final double[] yAxis,
				  						   final String  str,
				  						   final boolean raw,
				  						   final int style,
				  						   final double[] elevation ){
			boolean retval = false;
			for ( IImportSession r : d_recipients )
				retval = r.textProc( position, xAxis, yAxis, str, raw, style, elevation );
			return retval;
		}

	}
	
}
