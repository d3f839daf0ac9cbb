/*
 * Reads primitive display properties stored before option bits and edge stipples existed. Java
 * serialization fills the old fields, then each class's readResolve returns a current
 * melvotra.scene3d.geom.IPrimProps object to take its place. The selected flag becomes option
 * bits, and the default stipple is supplied wherever the current form needs one.
 */
package melvotra.legacy.v7.scene3d.geom;

import java.awt.Color;
import java.io.ObjectStreamException;
import java.io.Serializable;

import melvotra.scene3d.geom.IMaterial;

/**
 * The forms of the melvotra.scene3d.geom.IPrimProps classes in files older than version 8,
 * before the option bits and edge stipples: a primitive was only selected or not.
 */
@Deprecated
public interface IPrimProps
{
	/**
	 * Holds the colour and selected flag shared by all four old forms; serialization matches
	 * stored fields by name and type, so these must not be renamed or retyped.
	 */
	abstract class AProps implements Serializable
	{
		/**
		 * Must stay 1L, or reading old streams fails with InvalidClassException.
		 */
		static final long serialVersionUID = 1L;

		protected Color color;
		protected boolean selected;

		protected int options()
		{
			// Selected gives exactly OPT_SELECTED, otherwise 0, so no other option bit can come
			// from an old file.
			return selected ? melvotra.scene3d.geom.IPrimProps.OPT_SELECTED : 0;
		}
	}

	static public class GenericProps extends AProps
	{
		static final long serialVersionUID = 1L;

		private IMaterial material;
		private double edgeWidth;
		private double pointSize;

		private Object readResolve() throws ObjectStreamException
		{
			// DEF_STIPPLE fills the edge-stipple argument, which the old form never stored.
			return new melvotra.scene3d.geom.IPrimProps.GenericProps(color, material, edgeWidth,
					melvotra.scene3d.geom.IPrimProps.DEF_STIPPLE, pointSize, options());
		}
	}

	static public class Face extends AProps
	{
		static final long serialVersionUID = 1L;

		private IMaterial material;

		private Object readResolve() throws ObjectStreamException
		{
			return new melvotra.scene3d.geom.IPrimProps.Face(color, material, options());
		}
	}

	static public class Edge extends AProps
	{
		static final long serialVersionUID = 1L;

		private double edgeWidth;

		private Object readResolve() throws ObjectStreamException
		{
			return new melvotra.scene3d.geom.IPrimProps.Edge(color, edgeWidth,
					melvotra.scene3d.geom.IPrimProps.DEF_STIPPLE, options());
		}
	}

	static public class Vertex extends AProps
	{
		static final long serialVersionUID = 1L;

		private double pointSize;

		private Object readResolve() throws ObjectStreamException
		{
			return new melvotra.scene3d.geom.IPrimProps.Vertex(color, pointSize, options());
		}
	}
}
