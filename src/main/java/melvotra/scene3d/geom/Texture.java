package melvotra.scene3d.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import melvotra.image.Image;
import melvotra.util.IPropertySet;
import melvotra.util.theUtil;

/** A texture image and the details of its sampling. */
public class Texture implements Serializable {
    static final long serialVersionUID = 1L;

    /** Sets whether the image contained in the texture should be cached if the texture is being written to a stream.
     * <p>This property will only be used if the stream implements IPropertySet.</p> */
    public static final IPropertySet.Prop<Boolean> PROP_CACHE_IN_STREAM = new IPropertySet.Prop<Boolean>("Texture.CACHE_IN_STREAM", false);


    /** A methods for combining the associated fragment color and the (sampled) texture colors. */
    public static enum Mode {
        /** The fragment color is multiplied by the source color. */
        MODULATE,
        /** Replace the fragment color with the texture color if the texture is opaque or blend it otherwise. */
        REPLACE,
        /** The texture color doesn't affect the alpha and is used as the fragment color directly. */
        DECAL,

        /** Take into account (but not always expect) the texture's alpha. */
        BLEND
    }

    /** How the texture image is sampled outside of the 0..1 range. */
    public static enum Wrap {
        /** Clamp to border, i.e. use the border color. */
        CLAMP(true),
        /** Clamp to outside edge. */
        CLAMP_TO_EDGE(false),
        /** Infinitely repeat the image. */
        REPEAT(false);

        public boolean requiresBorderColor;

        private Wrap(boolean reqBorder) {
            requiresBorderColor = reqBorder;
        }
    }

    public final Image image;
    public final Mode mode;
    public final Wrap wrap;
    public final Color borderColor;

    public Texture(Image image, Mode mode, Wrap wrap, Color borderColor) {
        assert !wrap.requiresBorderColor || borderColor != null;

        this.mode = mode;
        this.image = image;
        this.wrap = wrap;
        this.borderColor=borderColor;
    }

    /** Creates a texture that clamps to the edge color. */
    public static Texture clampedToEdge(Image img, Mode mode) {
        return new Texture(img, mode, Wrap.CLAMP_TO_EDGE, null);
    }

    /** Creates a texture that clamps to the edge color. */
    public static Texture clampedToEdge(Image img) {
        return clampedToEdge(img, Mode.MODULATE);
    }

    /** Creates a texture that clamps to the border color. */
    public static Texture clampedToBorder(Image img, Mode mode, Color border) {
        return new Texture(img, mode, Wrap.CLAMP, border);
    }

    /** Creates a texture that clamps to the border color. */
    public static Texture clampedToBorder(Image img, Color border) {
        return clampedToBorder(img, Mode.MODULATE, border);
    }

    /** Creates a texture that repeats in every direction. */
    public static Texture repeated(Image img, Mode mode) {
        return new Texture(img, mode, Wrap.REPEAT, null);
    }

    /** Creates a texture that repeats in every direction. */
    public static Texture repeated(Image img) {
        return repeated(img, Mode.MODULATE);
    }

    /**
     * Same as equals() but compares image pseudo-equality instead of equality.
     */
    public boolean pseudoEquals(Texture o) {
        return o == this ||
                (o != null && mode == o.mode && wrap == o.wrap && borderColorsEqual(this, o) &&  image.pseudoEquals(o.image));
    }

    /**
     * @see #pseudoEquals
     */
    public int pseudoHashCode() {
        return mode.hashCode() + wrap.hashCode() + borderColorHash(this) + image.pseudoHashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o == this ||
                (o instanceof Texture && ((Texture) o).image.equals(image) &&
                ((Texture) o).mode == mode && ((Texture) o).wrap == wrap && borderColorsEqual(this, (Texture) o));
    }

    @Override
    public int hashCode() {
        return 107099379 + image.hashCode() + mode.hashCode() + wrap.hashCode() + borderColorHash(this);
    }


    private static boolean borderColorsEqual(Texture a, Texture b) {
        return !a.wrap.requiresBorderColor || theUtil.equal(a.borderColor, b.borderColor);
    }

    private static int borderColorHash(Texture t) {
        return !t.wrap.requiresBorderColor ? 0 : theUtil.hashCode(t.borderColor);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(0);
        out.writeObject(mode);
        out.writeObject(wrap);
        out.writeObject(borderColor);
        out.writeObject((
                out instanceof IPropertySet &&
                ((IPropertySet) out).get(PROP_CACHE_IN_STREAM).booleanValue()) ? image.cacheImage() : image);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.readInt();

        try {
            theUtil.assignFinalField(this, "mode", in.readObject());
            theUtil.assignFinalField(this, "wrap", in.readObject());
            theUtil.assignFinalField(this, "borderColor", in.readObject());
            theUtil.assignFinalField(this, "image", in.readObject());
        } catch (IllegalAccessException e) {
            throw new IOException(e.getCause());
        } catch (NoSuchFieldException e) {
            throw new IOException(e.getCause());
        }
    }
}
