/*
 * Adapts objects read from data written by older format versions. The constructor stores the
 * stream's version and registers old class names in a legacy dictionary, each tagged with the
 * version that introduced its replacement. resolveClass looks up each incoming class name in that
 * dictionary. resolveObject then swaps certain polygon objects from pre-version-4 and
 * pre-version-7 data for current polygon forms. One instance serves a single version, because both
 * the dictionary and the object checks depend on the version given at construction.
 */
package melvotra;

import java.io.IOException;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.GeneralPoly;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.NGon;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.Quad;
import melvotra.io.LegacyDictionary;
import melvotra.legacy.v1.util.LinkedIdentityHashMap;
import melvotra.legacy.v1.util.LinkedIdentityHashSet;
import melvotra.legacy.v1.util.ListSet;
import melvotra.legacy.v1.util.theHashMap;
import melvotra.legacy.v1.util.theHashSet;
import melvotra.legacy.v1.util.theLinkedHashMap;
import melvotra.legacy.v1.util.theLinkedHashSet;
import melvotra.legacy.v10.scene3d.geom.DefMaterial;
import melvotra.legacy.v11.scene3d.nativebuffered.CameraRecord;
import melvotra.legacy.v12.util.AcceptAllFilter;
import melvotra.legacy.v12.util.AcceptNoneFilter;
import melvotra.legacy.v12.util.Filters;
import melvotra.legacy.v4.geometry.objs.Mesh;
import melvotra.legacy.v5.geometry.objs.WallGeom;
import melvotra.legacy.v7.scene3d.geom.IPrimProps;
import melvotra.legacy.v8.io.StreamSources;
import melvotra.legacy.v9.image.Image;
import melvotra.util.theUtil;

public class TeciIO {
  
  public static final int VERSION_001 = 1,
                          VERSION_002 = 2,
                          VERSION_003 = 3,
                          VERSION_004 = 4,
                          VERSION_005 = 5,
                          VERSION_006 = 6,
                          VERSION_007 = 7,
                          VERSION_008 = 8,
                          VERSION_009 = 9,
                          VERSION_010 = 10,
                          VERSION_011 = 11,
                          VERSION_012 = 12,
                          VERSION_013 = 13;
    
  /**
   * The newest format version, equal to VERSION_013 (13).
   */
  public static final int CURR_VERSION = VERSION_013;
  
  /**
   * Version of the data being read, compared against the VERSION_ constants in resolveObject.
   */
  private final int d_version;
  
  private final LegacyDictionary d_legDictionary;
  
  public TeciIO(int version) {
    d_version = version;
    // The dictionary gets the same version, so class lookups and object replacement work from one
    // version value.
    d_legDictionary = new LegacyDictionary(version);
    
    /* Old serialized class names mapped to their legacy replacements, by the version that introduced them */
    map(VERSION_002,"melvotra.util.LinkedIdentityHashMap",LinkedIdentityHashMap.class);
    map(VERSION_002,"melvotra.util.LinkedIdentityHashSet",LinkedIdentityHashSet.class);
    map(VERSION_002,"melvotra.util.ListSet",ListSet.class);
    map(VERSION_002,"melvotra.util.theHashMap",theHashMap.class);
    map(VERSION_002,"melvotra.util.theHashSet",theHashSet.class);
    map(VERSION_002,"melvotra.util.theLinkedHashMap",theLinkedHashMap.class);
    map(VERSION_002,"melvotra.util.theLinkedHashSet",theLinkedHashSet.class);
    
    // This entry and the VERSION_010 one map two different old names onto the same Image class.
    map(VERSION_003,"melvotra.scene3d.nativebuffered.Image",Image.class);
    
    map(VERSION_005,"melvotra.geometry.objs.Mesh",Mesh.class);
    
    map(VERSION_006,"melvotra.geometry.objs.WallGeom",WallGeom.class);
    
    map(VERSION_008,"melvotra.scene3d.geom.IPrimProps$AProps",IPrimProps.AProps.class);
    map(VERSION_008,"melvotra.scene3d.geom.IPrimProps$GenericProps",IPrimProps.GenericProps.class);
    map(VERSION_008,"melvotra.scene3d.geom.IPrimProps$Face",IPrimProps.Face.class);
    map(VERSION_008,"melvotra.scene3d.geom.IPrimProps$Edge",IPrimProps.Edge.class);
    map(VERSION_008,"melvotra.scene3d.geom.IPrimProps$Vertex",IPrimProps.Vertex.class);
    
    map(VERSION_009,"melvotra.io.StreamSources$FileSrc",StreamSources.FileSrc.class);
    map(VERSION_009,"melvotra.io.StreamSources$ByteArraySrc",StreamSources.ByteArraySrc.class);
    map(VERSION_009,"melvotra.io.StreamSources$ByteBufferSrc",StreamSources.ByteBufferSrc.class);
    map(VERSION_009,"melvotra.io.StreamSources$DecryptSrc",StreamSources.DecryptSrc.class);
    
    map(VERSION_010,"melvotra.image.Image",Image.class);
    
    map(VERSION_011,"melvotra.scene3d.geom.DefMaterial",DefMaterial.class);
    
    map(VERSION_012,"melvotra.scene3d.nativebuffered.CameraRecord",CameraRecord.class);
    
    map(VERSION_013,"melvotra.util.Filters$Logic",Filters.Logic.class);
    map(VERSION_013,"melvotra.util.Filters$InvertFilter",Filters.InvertFilter.class);
    map(VERSION_013,"melvotra.util.Filters$CompoundFilter",Filters.CompoundFilter.class);
    map(VERSION_013,"melvotra.util.Filters$MultiCompoundFilter",Filters.MultiCompoundFilter.class);
    map(VERSION_013,"melvotra.util.Filters$CachedFilter",Filters.CachedFilter.class);
    map(VERSION_013,"melvotra.util.AcceptAllFilter",AcceptAllFilter.class);
    map(VERSION_013,"melvotra.util.AcceptNoneFilter",AcceptNoneFilter.class);
  }
  
  /**
   * Forwards to the dictionary, passing the version that introduced the mapping as the first
   * argument.
   */
  private void map(final int legacyVersion, final String className, final Class clazz) {
    d_legDictionary.addLegClass(legacyVersion,className,clazz);
  }
  
  /**
   * Only the descriptor's class name is used. What comes back for an unmapped name depends
   * entirely on LegacyDictionary.resolveClass.
   */
  public Class resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException {
    String name = osc.getName();
    return d_legDictionary.resolveClass(name);
  }
  
  /**
   * The NGon check comes first, so data from version 1 to 3 converts NGons. Data from version 1 to
   * 6 turns Quads into a four-corner polygon. From version 7 on, or for any other type, the object
   * is returned unchanged.
   */
  public Object resolveObject(Object obj) {
    if((d_version < VERSION_004) && (obj instanceof NGon)) { /* Pre - version 4 */
      return resolvePre4NGon((NGon)obj);
    } else if((d_version < VERSION_007) && (obj instanceof Quad)) {
      Quad elem = (Quad)obj;
      return PolyUtil.newPoly(new Point3d[] {elem.p1,elem.p2,elem.p3,elem.p4});
    } else {
      return obj;
    }
  }
  
  /**
   * Splits a flat point array into loops, where each loop ends when its first point appears again.
   * For A B C A D E F D, the scan records start 0, stops after the second A at index 3, then
   * records start 4 and stops after the second D at index 7. That gives loop starts [0, 4]. The
   * duplicate closing points stay in the array passed to GeneralPoly.
   */
  private static IPolygon resolvePre4NGon(NGon elem) {
    Point3d[] verts = elem.points;
    List loopStarts = new ArrayList();
    // The inner loop increments idx before the break, so the next loop starts just past the
    // closing duplicate.
    int idx = 0; while(idx < verts.length) {
      Point3d vert = verts[idx]; loopStarts.add(idx);
      idx++; while(idx < verts.length) {
        if(vert.equals(verts[idx++])) break; /* Found our dup */
      }
    }
    
    // With zero points (no starts) or a single loop (start 0 only), the original NGon is returned
    // as is.
    if(loopStarts.size() <= 1) return elem;
    
    // loopStarts holds boxed integers, so it is converted to an int array of start offsets for
    // GeneralPoly.
    int[] loopOffsets = theUtil.toIntArray(loopStarts);
    return new GeneralPoly(verts,loopOffsets);
  }
}
