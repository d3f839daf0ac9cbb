/*
 * Describes how a face, edge or vertex is drawn: color, option bits, material, edge width, stipple
 * and point size. Every class shown keeps final fields, and each setter returns a new object.
 * AProps supplies defaults and value-based equality through the getters. Face, Edge and Vertex
 * each hold only the fields their primitive uses, and setting any other field widens to
 * GenericProps, which holds all of them. GenericProps.optimize narrows back to the small class.
 */
package melvotra.scene3d.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import melvotra.util.theUtil;

public interface IPrimProps extends Serializable {

	
	/**
	 * Packs length 1 with an all-ones mask into 0x0001FFFF; readObject also puts it in place of a
	 * stored stipple of 0.
	 */
	public static final int DEF_STIPPLE=Edge.makeStipple(1,(short)0xffff);
	
	/**
	 * Option bits; only the low 8 bits survive, because AProps stores options in a byte.
	 */
	public static final int OPT_SELECTED = 1;
	public static final int OPT_CULLFACE = 1<<1;
	/**
	 * These masks pick the option bits each primitive keeps when optimize narrows props; only
	 * faces keep OPT_CULLFACE.
	 */
	public static final int FACE_OPTIONS = OPT_CULLFACE|OPT_SELECTED;
	public static final int EDGE_OPTIONS = OPT_SELECTED;
	public static final int VERT_OPTIONS = OPT_SELECTED;
	
	int getOptions();
	
	boolean testOptions(int x);
	
	IPrimProps setOptions(int v);
	
	Color getColor();

	IPrimProps setColor(Color c);
	
	IMaterial  getMaterial();
	
	IPrimProps setMaterial(IMaterial m) ;
	
	double getEdgeWidth();
	
	IPrimProps setEdgeWidth(double d);
	
	int getEdgeStipple();
	
	IPrimProps setEdgeStipple(int x);
	
	double getPointSize();
	
	IPrimProps setPointSize(double d) ;
	
	int hashCode();
	
	boolean equals(Object o);
	
	/**
	 * Base for all props. It holds color and options and gives fixed defaults for the rest: no
	 * material, width 1, DEF_STIPPLE and point size 1. Its setters for material, width, stipple
	 * and point size build a GenericProps, so calling them on a narrow class widens it.
	 */
	abstract class AProps implements IPrimProps {
		static final long serialVersionUID = 1L;
		
		public final Color color;
		public final byte options;
				
		public AProps(Color color, int options){
			this.color=color;
			// The cast to byte drops the bits above 7, and a value with bit 7 set reads back
			// negative from getOptions.
			this.options=(byte)options;
		}
		
		
		/**
		 * Built from the same six getter values that equals compares, not from fields, so getters
		 * that a subclass overrides feed in.
		 */
		@Override
		public int hashCode() {
			return 5387087+theUtil.hashCode(getOptions())+theUtil.hashCode(getEdgeWidth())
					+theUtil.hashCode(getPointSize())+theUtil.hashCode(getColor())+theUtil.hashCode(getMaterial())
					+theUtil.hashCode(getEdgeStipple());
		}

		
		/**
		 * Compares through getters against any IPrimProps. A Face and a GenericProps with the same
		 * color, options and material, and default width, stipple and point size, are therefore
		 * equal. FlattenedProps.getUniformCount uses this equality to find runs.
		 */
		@Override
		public boolean equals(Object o) {
			if(o==this){
				return true;  
			}else if (o instanceof IPrimProps){
				final IPrimProps p=(IPrimProps)o;
				return
						getOptions()==p.getOptions() &&
						getEdgeWidth()==p.getEdgeWidth() &&
						getEdgeStipple()==p.getEdgeStipple() &&
						getPointSize()==p.getPointSize() &&
						theUtil.equal(getColor(), p.getColor()) &&
						theUtil.equal(getMaterial(), p.getMaterial())
						;
			}else{
				return false;
			}
			
		}
		
		@Override
		public int getOptions() {
			return options;
		}

		@Override
		public boolean testOptions(int x) {
			// True only when every bit of x is set. With options 1, testOptions(FACE_OPTIONS) is
			// false, and an x of 0 is always true.
			return (options&x)==x;
		}
		
		@Override
		public Color getColor() {
			return color ;
		}

		@Override
		public IMaterial getMaterial() {
			return null;
		}

		@Override
		public double getEdgeWidth() {
			return 1;
		}

		@Override
		public int getEdgeStipple() {
			return DEF_STIPPLE;
		}

		@Override
		public double getPointSize() {
			return 1;
		}
		
		@Override
		public IPrimProps setMaterial(final IMaterial m) {
			return new GenericProps(color,m,
					getEdgeWidth(),getEdgeStipple(),getPointSize(),options);
		}
		
		@Override
		public IPrimProps setEdgeWidth(final double d) {
			return new GenericProps(color,getMaterial(),
					d, getEdgeStipple(), getPointSize(),options);
		}
		
		@Override
		public IPrimProps setEdgeStipple(final int x) {
			return new GenericProps(color,getMaterial(),
					getEdgeWidth(),x, getPointSize(),options);
		}
		
		@Override
		public IPrimProps setPointSize(final double d) {
			return new GenericProps(color,getMaterial(),
					getEdgeWidth(), getEdgeStipple(),d,options);
		}
		
	}
	
	static public class GenericProps extends IPrimProps.AProps {
		static final long serialVersionUID = 1L;
		
		public final IMaterial material;
		public final double edgeWidth;
		public final double pointSize;
		/** Bit stipple-- pattern length (high 16), cycle mask (low 16)								 */
		public final int edgeStipple ;
		
		public GenericProps(final Color color, final IMaterial material, 
				final double edgeWidth,  final int edgeStipple,final double pointSize, final int options){
			super(color,options);
			// This check runs only when assertions are enabled; otherwise a stipple of 0 is stored
			// as given.
			assert edgeStipple!=0;
			this.material=material;
			this.edgeWidth=edgeWidth;
			this.edgeStipple=edgeStipple;
			this.pointSize=pointSize;
		}
		
		
		/**
		 * A custom deserialization hook that rewrites the final field through
		 * theUtil.assignFinalField. Any exception is printed rather than thrown, so reading
		 * continues.
		 */
		private void readObject(ObjectInputStream in)
				throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			if(edgeStipple==0){
		    // a missing stipple falls back to the default pattern
	     		try {
					theUtil.assignFinalField(this,"edgeStipple",DEF_STIPPLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		@Override
		public IMaterial getMaterial() {
			return material ;
		}

		@Override
		public double getEdgeWidth() {
			return edgeWidth ;
		}

		@Override
		public int getEdgeStipple() {
			return edgeStipple;
		}

		@Override
		public double getPointSize() {
			return pointSize;
		}

		/**
		 * setColor and setOptions are declared here rather than in AProps, and each copies every
		 * field into a new GenericProps, so the wide form is kept.
		 */
		@Override
		public GenericProps setColor(Color c) {
			return new GenericProps(c,material,edgeWidth,edgeStipple,pointSize,options);
		}
		
		@Override
		public GenericProps setOptions(int x){
			return new GenericProps(color,material,edgeWidth,edgeStipple,pointSize,x);
		}
		
		/**
		 * Passes this as ref; because this is a GenericProps, a typ of 1, 2 or 4 always builds a
		 * new narrow object.
		 */
		public IPrimProps optimize(int typ) {
			return optimize(this, typ);
		}
		
		/** narrows props to the type for faces (1), edges (2) or vertices (4) */
		public static IPrimProps optimize(IPrimProps ref,int typ) {
			// Returns ref itself when it already has the target class or when typ is not 1, 2 or
			// 4. Otherwise it copies only the fields that class keeps and masks the options. For
			// example, a GenericProps with options 3 and typ 2 becomes an Edge with options 1 and
			// loses its material and point size, so the result need not equal ref.
			switch(typ){
			case 1:
				return (ref instanceof Face)?
						ref:
						new IPrimProps.Face(ref.getColor(),ref.getMaterial(),ref.getOptions()&FACE_OPTIONS);
			case 2:
				return (ref instanceof Edge)?
						ref:
						new IPrimProps.Edge(ref.getColor(),ref.getEdgeWidth(),ref.getEdgeStipple(), ref.getOptions()&EDGE_OPTIONS);
			case 4:
				return (ref instanceof Vertex)?
						ref:
						new IPrimProps.Vertex(ref.getColor(),ref.getPointSize(),ref.getOptions()&VERT_OPTIONS);
			default:
				return ref;
			}
		}
		
	}
	
	/**
	 * Face props hold color, options and material; width, stipple and point size stay at the
	 * AProps defaults, and setting any of them yields a GenericProps.
	 */
	static public class Face extends IPrimProps.AProps {
		static final long serialVersionUID = 1L;
		
		public final IMaterial material;
		
		public Face(final Color color,final IMaterial material,final  int options){
			super(color,options);
			this.material=material;
		}

		
		public IMaterial getMaterial(){
			return material;
		}

		@Override
		public IPrimProps.Face setMaterial(final IMaterial m) {
			return new Face(color,m,options);
		}
		
		@Override
		public Face setColor(Color c) {
			return new Face(c,material,options);
		}
		
		@Override
		public Face setOptions(int x){
			return new Face(color,material,x);
		}
		
	}
	
	/**
	 * Edge props hold width and stipple beside color and options; material and point size are
	 * fixed defaults, so setMaterial or setPointSize yields a GenericProps.
	 */
	static public class Edge extends IPrimProps.AProps {
		static final long serialVersionUID = 1L;

		public final double edgeWidth;
		/** Bit stipple-- pattern length (high 16), cycle mask (low 16)								 */
		public final int stipple; 
				
		public Edge(
				final Color color, 
				final double edgeWidth, 
				final int stipple, final int options){
			super(color,options);
			assert stipple!=0;
			this.stipple=stipple;
			this.edgeWidth=edgeWidth;
		}
		
		/**
		 * Applies the same stipple-of-0 recovery as GenericProps, here for the field named
		 * stipple.
		 */
		private void readObject(ObjectInputStream in)
				throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			if(stipple==0){
				try {
					theUtil.assignFinalField(this,"stipple",DEF_STIPPLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		public int getEdgeStipple(){
			return this.stipple;
		}
		
		public double getEdgeWidth(){
			return edgeWidth;
		}
		
		@Override
		public IPrimProps.Edge setEdgeWidth(final double d) {
			return new Edge(color, d,stipple,options);
		}
		
		public IPrimProps setEdgeStipple(final int x) {
			return new Edge(color, edgeWidth, x,options);
		}
		
		@Override
		public Edge setColor(Color c) {
			return new Edge(c,edgeWidth,stipple,options);
		}

		@Override
		public Edge setOptions(int x){
			return new Edge(color,edgeWidth,stipple,x);
		}
		
		/**
		 *  packs the pattern length (high 16 bits) and the stipple mask (low 16 bits)
		 */
		public static int makeStipple(int length,short mask){
			// The mask stops sign extension of the short: (short)0xffff is -1, and OR-ing an
			// unmasked -1 would also set every length bit. makeStipple(1,(short)0xffff) gives
			// 0x0001FFFF, and lengths above 0xFFFF lose their high bits to the shift.
			return (length<<16) | (mask&0xffff);
		}

		
	}
	
	
	/**
	 * Vertex props hold point size beside color and options; setters for the other fields widen to
	 * GenericProps.
	 */
	static public class Vertex extends IPrimProps.AProps {
		static final long serialVersionUID = 1L;
		
		public final double pointSize;
		
		public Vertex(final Color color,final double pointSize){
			// Starts with no option bits set.
			this(color,pointSize,0);
		}
		
		public Vertex(final Color color,final double pointSize, final int options){
			super(color,options);
			this.pointSize=pointSize;
		}

		
		public double getPointSize(){
			return this.pointSize;
		}
		
		@Override
		public Vertex setPointSize(final double d) {
			return new Vertex(color, d,options);
		}
		
		@Override
		public Vertex setColor(Color c) {
			return new Vertex(c,pointSize,options);
		}

		@Override
		public Vertex setOptions(int x){
			return new Vertex(color,pointSize,x);
		}
		
	}
	
	
	
}
