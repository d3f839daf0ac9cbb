/*
 * Callback contract through which a drawing reader streams materials, nested blocks and objects,
 * transforms and primitives into an importer. Materials are framed by beginMaterial/endMaterial,
 * geometry by beginBlock/endBlock and beginObj/endObj. setEntityInfo and the set-current calls
 * apply to the objects and primitives that follow them.
 */
package melvotra.teigha;

public interface IImportSession {
	void beginMaterial(int MatlId, String name, boolean useFaceUVs);
	// TODO brep and mesh data as well, with assembly metadata
	void setMatlChnlColor(int chnl, int r, int g, int b);
	void setMatlChnlMap(int chnl, double mix, int u, int v, String resPath);
	void setMatlChnlParams(int chnl, double... params);
	void endMaterial();
	void pushModelTransform(double[] values);
	void popModelTransform();
	void setEntityInfo(String layer, String name);
	/**
	 * In GeomImportSession, a false return means no object was opened.
	 */
	boolean beginObj(String type, boolean markEdgeVertices);
	void endObj();
	/**
	 * In GeomImportSession, a false return means geometry for this block name was already
	 * imported, yet the block is still open and needs endBlock.
	 */
	boolean beginBlock(String name, int color);
	void endBlock();
	void endSession();
	void setCurrentColor(int r, int g, int b, int a);
	void setCurrentMatl(int matlId);
	void polygonOut(double[] vertices, double[] vertexNormals, double[] vertexUVs);
	void polylineOut(double[] vertices);
	void shellProc(double[] vertices, int[] faceList, double[] vertexNormals, int[] faceNormals);
	void meshProc(int rows, int columns, double[] vertices);
	boolean circleProc(double[] center, double radius, double[] normal, double[] startVector);
	void metafileProc(double[] position, double[] xAxis, double[] yAxis);
	boolean circularArcProc(double[] center, double radius, double[] normal, double[] startVector, double sweepAngle, int numHint, double[] clampRadius);
	boolean circularArcProc(double[] start, double[] point, double[] end, int numHint, double[] clampRadii);
	boolean ellipticalArcProc(double[] center, double[] normal, double majorRadius, double[] startDirection, double majorMinorRatio, double[] sourceUnitDirection, double startAngle, double endAngle, double[] tangentDirections, int numHint, double[] clampRadii);
	boolean plineProc(double avgWidth, double[] normal, double[] points, double[] elevations, int[] bulgeIndices, double constantWidth, double[] bulges, boolean closed, double[] widthPairs, int numWidthPairs, int numBulges);
	boolean textProc(double[] position, double[] xAxis, double[] yAxis, String str, boolean raw, int style, double[] elevation);

	/**
	 * GeomImportSession maps the int chnl of the setMatlChnl calls onto this enum by ordinal, so
	 * reordering the constants changes every channel's meaning.
	 */
	public static enum MatlChannel {
		AMBIENT, DIFFUSE, NORMAL, BUMP, SPECULAR, REFLECTION, REFRACTION, OPACITY, ILLUMINATION
	}
}
