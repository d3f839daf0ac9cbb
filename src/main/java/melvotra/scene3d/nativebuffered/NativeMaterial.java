/*
 * Mirrors an IMaterial to the native side. The constructor stores the material, registers the
 * mirror and calls update. update looks up a NativeImage for each of the diffuse, specular and
 * normal textures and marks the mirror dirty. writeNativeData then writes the material using those
 * cached images. Diffuse and specular are each written as an RGBA color, a texture record and a
 * fade float, while normal gets only a texture record, so the images written are the ones found at
 * the last update call.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.util.Keyable;

public class NativeMaterial extends ANativelyMirrored
{
    private IMaterial d_material;
    private NativeImage d_diffuseImg;
    private NativeImage d_normalImg;
    private NativeImage d_specularImg;

    public NativeMaterial(IMaterial material)
    {
        // Must be assigned before update runs, since getNativeImg reads the material's attributes.
        d_material = material;

        nativeConstructed(NativeMaterial.class);

        update();
    }

    @Override
    public Class resolveNativeClass()
    {
        return NativeMaterial.class;
    }

    public IMaterial getObject()
    {
        return d_material;
    }

    /**
     * Equality and hashing go by the wrapped material, so two mirrors of equal materials count as
     * equal; the constant XOR keeps hashCode consistent with that.
     */
    public boolean equals(Object o)
    {
        return o == this
                || (o instanceof NativeMaterial
                    && ((NativeMaterial) o).d_material.equals(d_material));
    }

    public int hashCode()
    {
        return 0x33f8ffa ^ d_material.hashCode();
    }

    public NativeImage getNativeImage(MatChannel ch)
    {
        switch (ch)
        {
            case DIFFUSE:
                return d_diffuseImg;
            case SPECULAR:
                return d_specularImg;
            case NORMAL:
                return d_normalImg;
            default:
                return null;
        }
    }

    public void writeNativeData(INativeStream stream)
    {
        writeChannel(stream, MatChannel.DIFFUSE, d_diffuseImg);
        writeChannel(stream, MatChannel.SPECULAR, d_specularImg);

        // The normal channel carries no color or fade, only the texture record.
        write(stream, d_material.getAttributes().getTexture(MatChannel.NORMAL), d_normalImg);
    }

    private void writeChannel(INativeStream stream, MatChannel ch, NativeImage img)
    {
        write(stream, d_material.getAttributes().getColor(ch));
        write(stream, d_material.getAttributes().getTexture(ch), img);
        stream.writeFloat((float) d_material.getAttributes().getFade(ch));
    }

    private static void write(INativeStream stream, Color color)
    {
        // Each 0–255 component is cast to a byte, which keeps its bit pattern: 200 becomes -56,
        // which is 0xC8.
        stream.writeBytes(
                (byte) color.getRed(),
                (byte) color.getGreen(),
                (byte) color.getBlue(),
                (byte) color.getAlpha()
        );
    }

    private static void write(INativeStream stream, Texture texture, NativeImage img)
    {
        // A texture that is absent or whose image did not resolve is written as a single null
        // reference, with no mode, wrap or border fields after it.
        if (texture == null || img == null)
        {
            stream.write((Keyable) null);
        }
        else
        {
            stream.write(img);
            // Enum ordinals are written, so reordering the constants of the mode or wrap enums
            // changes the values sent.
            stream.writeInt(texture.mode.ordinal());
            stream.writeInt(texture.wrap.ordinal());

            // The border color follows only for wrap modes whose requiresBorderColor flag is set,
            // so the record length depends on that flag.
            if (texture.wrap.requiresBorderColor)
                write(stream, texture.borderColor);
        }
    }

    /**
     * Rebuilds the copy of the material on the native side.
     */
    public void update() {
        d_diffuseImg  = getNativeImg(MatChannel.DIFFUSE);
        d_specularImg = getNativeImg(MatChannel.SPECULAR);
        d_normalImg   = getNativeImg(MatChannel.NORMAL);

        markNativeDirty();
    }

    private NativeImage getNativeImg(MatChannel channel) {
        Texture tex = d_material.getAttributes().getTexture(channel);
        // A channel without a texture yields a null image, which write later turns into a null
        // reference.
        return tex != null ? NativeImageMgr.getImage(tex.image) : null;
    }
}
