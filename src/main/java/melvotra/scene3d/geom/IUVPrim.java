/*
 * Declares UV generation into a Point2d list from a polygon, or from a mesh face, with props; Src
 * pairs the generating IUVObj with an int location.
 */
package melvotra.scene3d.geom;

import java.util.List;

import javax.vecmath.Point2d;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.Mesh;

public interface IUVPrim {
	
	
	void generate(IPolygon p,IPrimProps props,List<Point2d> uv);
	void generate(IFace f,IPrimProps props,Mesh mesh,List<Point2d> uv);
	
	Src getSource();

  public static class Src {
	  public final IUVObj srcObj;
	  public final int loc;
		public Src(IUVObj m,int l){
			srcObj=m;loc=l;
		}
	}


}
