/*
 * Displays geometry supplied by an IDisplayableGeomSrc. Changing the source only marks native data
 * dirty. When data is written, the source is asked for a DisplayGeom under the shared display
 * props, and GeomWriter serializes it with the props' curve and face tolerances. Through
 * NativeOutput, each IMaterial met during writing is replaced by its NativeMaterial from the
 * props, so an unregistered material reaches the stream as null. Selection state is mirrored
 * through a single native method.
 */
package melvotra.scene3d.nativebuffered;

import java.io.IOException;
import java.io.ObjectOutput;

import melvotra.io.DataOutputProxy;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.GeomWriter;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IMaterial;

public class GeomDisplay extends ISceneObject {
	
	/*
	 * NATIVE METHODS
	 * =========================
	 */
	private static final int
		method_setSelected = 0;
	
	private boolean d_selected = false;
	private INativeDisplayProps d_dispProps;
	
	private IDisplayableGeomSrc d_source;
	
	public GeomDisplay(INativeDisplayProps dispProps, IDisplayableGeomSrc source) {
		d_dispProps = dispProps;
		d_source = source;
		// The native counterpart is registered only after both fields are set.
		nativeConstructed(GeomDisplay.class);
	}
	
	@Override
	public Class resolveNativeClass() {
		return GeomDisplay.class;
	}
	
	public IDisplayable[] getDisplayObjs() {
		return new IDisplayable[]{this};
	}
	
	public INativeDisplayProps getDisplayProps() {
		return d_dispProps;
	}
	
	public void setSelected(boolean selected) {
		if(d_selected == selected) return;
		d_selected = selected;
		Native.manager.execMethod(GeomDisplay.class, this, method_setSelected, selected);
	}
	
	public boolean isSelected() {
		return d_selected;
	}
	
	public IDisplayableGeomSrc getSource() {
		return d_source;
	}
	
	public void setSource(IDisplayableGeomSrc source) {
		d_source = source;
		update();
	}
	
	public void update() {
		markNativeDirty();
	}

	@Override
	public void writeNativeData(INativeStream s) {
		super.writeNativeData(s);
		// The source is queried on every write, so the output reflects its state at write time
		// rather than at setSource.
		DisplayGeom dGeom = d_source.getDisplayGeom(d_dispProps);
		try {
			GeomWriter.write(new NativeOutput(s),dGeom.geom,dGeom.props,dGeom.texuv,d_dispProps.getCurveError(),d_dispProps.getFaceError());
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Inner class so that writeObject can reach d_dispProps for the material substitution.
	 */
	private class NativeOutput extends DataOutputProxy implements ObjectOutput {
		public NativeOutput(INativeStream output) {
			super(output);
		}
		
		private INativeStream getNativeStream() {
			return (INativeStream)getOutput();
		}
		
		@Override
		public void writeObject(Object obj) throws IOException {
			if(obj instanceof IMaterial)
				obj = d_dispProps.getNativeMat((IMaterial)obj);
			getNativeStream().writeObject(obj);
		}

		@Override
		public void flush() throws IOException {
			getNativeStream().flush();
		}

		@Override
		public void close() throws IOException {
			getNativeStream().close();
		}
	}

}
