/*
 * Holds the curve and face error tolerances used when geometry is written out, together with a
 * weakly keyed cache that maps each material to its NativeMaterial. registerMat and updateMat
 * create a cache entry the first time they see a material, and getNativeMat looks entries up
 * later.
 */
package melvotra.scene3d.nativebuffered;

import java.util.Map;
import java.util.WeakHashMap;

import melvotra.scene3d.geom.IMaterial;

public class DefNativeDisplayProps implements INativeDisplayProps {
	
	/**
	 * Weak keys let an entry disappear once its material is no longer referenced anywhere else;
	 * lookups use the material's equals and hashCode.
	 */
	private final Map<IMaterial,NativeMaterial> d_materials = new WeakHashMap<IMaterial,NativeMaterial>();
	private double d_curveError, d_faceError;
	
	public DefNativeDisplayProps() {
		// Defaults are a curve error of 0.01 and a face error of 0.1.
		this(0.01,0.1);
	}
	
	public DefNativeDisplayProps(double curveError, double faceError) {
		d_curveError = curveError;
		d_faceError = faceError;
	}
	
	public double getCurveError() {
		return d_curveError;
	}
	
	public void setCurveError(double error) {
		d_curveError = error;
	}
	
	public double getFaceError() {
		return d_faceError;
	}
	
	public void setFaceError(double error) {
		d_faceError = error;
	}
	
	// === materials ===
	
	public NativeMaterial registerMat(IMaterial mat) {
		return updateMat(mat,false);
	}
	
	public NativeMaterial updateMat(IMaterial mat) {
		return updateMat(mat,true);
	}
	
	/**
	 * On a miss, both public entry points create and store a new NativeMaterial; on a hit, only
	 * updateMat (update true) refreshes the existing entry, while registerMat returns it
	 * unchanged.
	 */
	private NativeMaterial updateMat(IMaterial mat, boolean update) {
		NativeMaterial nat = d_materials.get(mat);
		if(nat == null) {
			nat = new NativeMaterial(mat);
			d_materials.put(mat,nat);
		} else if(update) {
			nat.update();
		}
		return nat;
	}
	
	public void removeMat(IMaterial mat) {
		d_materials.remove(mat);
	}
	/**
	 * removes all native data associated with materials;
	 * this doesn't do anything beyond clearing
	 * the table used by getNativeMat() if the
	 * materials are cleaned up appropiately
	 */
	public void clearMaterials() {
		d_materials.clear();
	}
	
	/**
	 * Returns null for a material that was never registered, has been removed, or was dropped by
	 * the weak map.
	 */
	public NativeMaterial getNativeMat(IMaterial mat) {
		return d_materials.get(mat);
	}
	
}
