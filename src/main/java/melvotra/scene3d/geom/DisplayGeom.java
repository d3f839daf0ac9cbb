package melvotra.scene3d.geom;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.IGeom;

/**
 * Top level display items; the what, and how pairing of a IGeom object with IPrimProps for rendering.
 *
 */
public class DisplayGeom {
	
	public final IGeom geom;
	public final IPropsSrc props;
	/**
	 * texture coordinates, may be empty
	 */
	public final IUVObj texuv;
	
	public static final DisplayGeom EMPTY = new DisplayGeom(EmptyGeom.INSTANCE,new FlattenedProps());
	
		
	// SUPPRESS CHECKSTYLE ConstructorOverloads 8 IF 4
public DisplayGeom(	IGeom geom, IUVObj uv, IPropsSrc props){ //NO_UCD
		this.geom=geom;
		this.props=props;
		this.texuv=uv;
	}	
	
	public DisplayGeom(IGeom geom, IPropsSrc s){
		this(geom,UVEmpty.OBJ,s);
	}
	public DisplayGeom(IGeom geom, IPrimProps s){
		this(geom,new UniformProps(s));
	}
	public DisplayGeom(IGeom geom, IUVObj uv, IPrimProps s){
		this(geom,uv,new UniformProps(s));
	}
	
	public DisplayGeom(IGeom g, final IPrimProps...p){
	    this(g,new FlattenedProps(p));
	}
	
	public DisplayGeom(IGeom g,IUVObj uv ,IPrimProps...p){
	    this(g,uv,new FlattenedProps(p));
	}
	
}
