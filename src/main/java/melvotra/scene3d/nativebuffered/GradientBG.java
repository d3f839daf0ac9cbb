/*
 * Background filled with a two-color gradient; orientation and stripe location take the GBORIENT
 * and GBLOC constants. Color changes only mark native data dirty. writeNativeData sends both
 * colors as floats followed by the two ints, and visibility goes through a native method indexed
 * by the Methods enum ordinal.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;

public class GradientBG extends ARenderComponent {
	public static final int
		GBORIENT_HORIZONTAL = 0,
		GBORIENT_VERTICAL = 1;
	
	public static final int
		GBLOC_SIDE = 0,
		GBLOC_MIDDLE = 1;
	
	private Color d_c1, d_c2;
	private int d_orientation;
	private int d_stripeLoc;
	private float d_variation;
	
	public GradientBG(float variation) {
		this(GBORIENT_VERTICAL,GBLOC_MIDDLE,variation);
	}
	
	/**
	 * creates a white background with a variation value.
	 * setColor() derives the second color from the first one
	 * by subtracting the variation from its color components.
	 */
	public GradientBG(int orientation, int loc, float variation) {
		// The chained constructor sets d_variation to 0, so the variation must be assigned after
		// it returns.
		this(Color.WHITE,Color.WHITE,orientation,loc);
		d_variation = variation;
	}
	
	/**
	 * creates background from two colors. <br>
	 */
	public GradientBG(Color c1, Color c2, int orientation, int loc) {
		d_c1 = c1;
		d_c2 = c2;
		d_variation = 0f;
		d_orientation = orientation;
		d_stripeLoc = loc;
		nativeConstructed(resolveNativeClass());
	}
	
	@Override
	public Class resolveNativeClass() {
		return GradientBG.class;
	}
	
	private static float getBGComp(float val, float var) {
		// The absolute difference keeps the result in 0 to 1 for var in that range; for example,
		// 1.0 with var 0.1 gives 0.9, and 0.0 gives 0.1.
		return Math.abs(val-var);
	}
	
	public static Color getColor2(Color c, float var) {
		float[] comps = new float[4];
		c.getComponents(comps);
		// Alpha is copied unchanged; only RGB is shifted.
		return new Color(
				getBGComp(comps[0],var),
				getBGComp(comps[1],var),
				getBGComp(comps[2],var),
				comps[3]);
	}
	
	public void setColor(Color c) {
		d_c1 = c;
		d_c2 = getColor2(c,d_variation);
		markNativeDirty();
	}
	
	public void setColors(Color c1, Color c2) {
		d_c1 = c1;
		d_c2 = c2;
		markNativeDirty();
	}

	@Override
	public void writeNativeData(INativeStream s) {
		float[] val = new float[4];
		nb3dUtil.writeFloats(s, d_c1, val);
		nb3dUtil.writeFloats(s, d_c2, val);
		s.writeInts(d_orientation,d_stripeLoc);
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// The method code is setVisible's ordinal, 0, so reordering the enum changes the code
		// sent.
		Native.manager.execMethod(GradientBG.class, this, Methods.setVisible.ordinal(), visible);
	}
	
	
	/* NATIVE METHODS ===========================================*/
	private enum Methods {
		setVisible
	}
	
}
