/*
 * Logs each import callback to standard output as one line, so the stream of events sent through
 * IImportSession reads as an indented tree. Every callback goes through trace, which prints spaces
 * for the current depth, the name of the callback that called it, and its labelled arguments.
 * beginBlock and beginObj print their line and then deepen the indent by three, while endBlock and
 * endObj undo it without printing. Begin and end calls must therefore be paired for the indent to
 * return to zero. Geometry callbacks log only their names, and those returning a boolean return
 * false.
 */
package melvotra.teigha;

import java.util.Arrays;
import java.util.HashSet;

public class ConsoleImportSession implements IImportSession {
	/**
	 * Number of spaces before each trace line, changed in steps of three, so two open blocks give
	 * six; if pops outnumber pushes it goes negative and trace prints no spaces.
	 */
	private int d_indent = 0;
	@SuppressWarnings("unused")
	private HashSet<String> d_blocksVisited = new HashSet<String>();



	public ConsoleImportSession push() {
		d_indent += 3;
		return this;
	}

	public ConsoleImportSession pop() {
		d_indent -= 3;
		return this;
	}

	// Prints the calling method's name and the given parameters at the current indent.
	private ConsoleImportSession trace(final String ...parms) {
		for(int i = 0; i < d_indent; ++i)
			System.out.print(" ");

		// Index 0 is trace itself, so index 1 is the callback that called it; every callback must
		// call trace directly for its own name to appear.
		final StackTraceElement stack[] = (new Throwable()).getStackTrace();
		System.out.print(stack[1].getMethodName());
		// With no arguments only the name is printed; otherwise Arrays.toString appends the list,
		// so setCurrentMatl(7) prints "setCurrentMatl[id=7]".
		final String parmsStr = 0 < parms.length ? Arrays.toString(parms) : "";
		System.out.println(parmsStr);
		return this;
	}








	@Override
	public void beginMaterial(final int material, final String name, final boolean twoSided) {
		trace("id="+material, "name="+name, "twoSided="+twoSided);
	}
	@Override
	public void endMaterial() {
		trace();
	}
	@Override
	public void setMatlChnlColor(int channel, int r, int g, int b) {
		// Each channel prints in hexadecimal at width two, so 255 becomes ff and 10 becomes a
		// space followed by a.
		trace("chnl="+channel, String.format("rgb=%2x,%2x,%2x", r, g, b));

	}
	@Override
	public void setMatlChnlMap(int channel, double blendFactor, int u, int v, String fileName) {
		trace("chnl="+channel, "blendFactor="+blendFactor, "uTiling="+u, "vTiling="+v, "filename="+fileName);
	}

	@Override
	public void setMatlChnlParams(int channel, double ...params) {
		trace("chnl="+channel, "num_params="+params.length);

	}
	@Override
	public void pushModelTransform(double[] xform) {
		trace();
	}
	@Override
	public void popModelTransform() {
		trace();
	}
	@Override
	public boolean beginBlock(String name, int flags) {
		// Printing before push keeps the block's own line at the outer depth while its contents
		// appear three spaces further in.
		trace("blockName="+name).push();
		return true;
	}
	@Override
	public void endBlock() {
		pop();
	}
	@Override
	public boolean beginObj(String name, boolean hasDrawable) {
		trace("type="+name, "solid="+hasDrawable).push();
		return true;
	}
	@Override
	public void endObj() {
		pop();
	}
	@Override
	public void endSession() {
		// Prints with no indent and leaves d_indent as it is.
		System.out.println("*****");
	}


	@Override
	public void setEntityInfo(String layer, String etype) {
		trace("layer="+layer, "name="+etype);

	}
	@Override
	public void setCurrentColor(int r, int g, int b, int a) {
		trace("r="+r, "g="+g, "b="+b, "a="+a);

	}
	@Override
	public void setCurrentMatl(int mat) {
		trace("id="+mat);

	}
	@Override
	public void polygonOut(double[] vertexData, double[] normal, double[] color) {
		trace();

	}
	@Override
	public void polylineOut(double[] pointData) {
		trace();

	}
	@Override
	public void shellProc(double[] vertList, int[] faceList, double[] edgeDataIn,
			int[] faceDataIn) {
		trace();

	}
	@Override
	public void meshProc(int rows, int columns, double[] pointData) {
		trace();

	}
	@Override
	public boolean circleProc(double[] centerData, double radius,
			double[] normalData, double[] weights) {
		trace();
		return false;
	}
	@Override
	public void metafileProc(double[] xform, double[] box, double[] metafile) {
		trace();

	}
	@Override
	public boolean circularArcProc(double[] firstPoint,
			double[] secondPoint, double[] thirdPoint, int arcType, double[] normal) {
		trace();
		return false;
	}
	@Override
	public boolean circularArcProc(double[] centerData, double radius,
			double[] normalData, double[] startVector, double sweepAngle,
			int arcType, double[] weights) {
		trace();
		return false;
	}
	@Override
	public boolean ellipticalArcProc(double[] centerData, double[] normalData,
			double majorRadius, double[] majorAxisData, double minorRatio,
			double[] startVector, double startAngle, double endAngle,
			double[] sweepAngles, int arcType, double[] weights) {
		trace();
		return false;
	}
	@Override
	public boolean plineProc(double elevation, double[] points, double[] normal,
			double[] bulges, int[] types, double constantWidth,
			double[] widthsArray, boolean overrideStdWidths,
			double[] extrusionData, int numSegments, int numVertices) {
		trace();
		return false;
	}
	@Override
	public boolean textProc(double[] position, double[] udir, double[] vdir,
			String string, boolean raw, int options, double[] referenceRect) {
		trace();
		return false;
	}

}
