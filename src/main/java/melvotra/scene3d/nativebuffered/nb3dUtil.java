/*
 * Static helpers for the native-buffered 3D scene: they write a matrix or a color to an
 * INativeStream, find a concrete render surface in a set of surfaces, and capture a screenshot.
 * The screenshot path fills one shared direct byte buffer. A single RenderBuffer renders each
 * panel into a slice of that buffer at its viewport position. The bottom-up RGB rows are then
 * copied into a BufferedImage and written with ImageIO.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;
import javax.vecmath.Matrix4d;

import melvotra.io.nativexfer.INativeStream;

public class nb3dUtil
{
    /**
     * Writes the sixteen matrix elements in row order.
     */
    public static void write(INativeStream strm, Matrix4d mat)
    {
        // The stream receives m00..m03, then m10..m13, and so on, so a reader must take the 16
        // doubles back in that same order.
        strm.writeDoubles(mat.m00, mat.m01, mat.m02, mat.m03,
                            mat.m10, mat.m11, mat.m12, mat.m13,
                            mat.m20, mat.m21, mat.m22, mat.m23,
                            mat.m30, mat.m31, mat.m32, mat.m33);
    }
    
    /**
     * Writes the RGBA components of a color as floats.
     */
    public static void writeFloats(INativeStream strm, Color clr)
    {
        // A new four-element array is allocated on every call; callers writing many colors can
        // pass their own array to the three-argument overload.
        writeFloats(strm, clr, new float[4]);
    }
    
    /**
     * Writes the RGBA components of a color as floats, using the given array
     * as temporary storage.
     */
    public static void writeFloats(INativeStream strm, Color clr, float[] tempStorage)
    {
        // getComponents fills the array with the color-space components followed by alpha, as
        // floats in 0 to 1 (red, green, blue, alpha for an sRGB color), and the whole array is
        // then written.
        clr.getComponents(tempStorage);
        strm.writeFloats(tempStorage);
    }
    
    /**
     * Attempts to write a screen capture of the current view to a file. The
     * output format is determined by the extension on the file name.
     */
    public static boolean takeScreenshot(String filename,
                                            int widthPx,
                                            int heightPx,
                                            Color bgColor,
                                            IConcreteRenderSurface surfRenderer,
                                            List<? extends RenderPanel> viewPanels,
                                            List<Rectangle> viewportsBl) throws IOException
    {
        // Each panel is paired with the viewport at the same index, so lists of different sizes
        // return false before anything is rendered or written.
        if (viewPanels.size() != viewportsBl.size())
        {
            return false;
        }

        // The text after the last dot is passed to ImageIO as the format name, so "shot.png" gives
        // "png"; a name with no dot returns false.
        int extOffset = filename.lastIndexOf('.');
        if (extOffset == -1)
        {
            return false;
        }

        String format = filename.substring(extOffset + 1);
        // The hull grows from an empty rectangle at the origin and is mapped onto the full widthPx
        // by heightPx image.
        Rectangle hullViewport = new Rectangle();
        for (int k=0; k<viewPanels.size(); ++k)
        {
            hullViewport.add(viewportsBl.get(k));
        }

        // Three bytes per pixel with no row padding, so a 640 by 480 capture needs 921600 bytes.
        int bytesPerLine = widthPx * 3;
        int imageBytes = bytesPerLine * heightPx;
        // A direct buffer starts zeroed, so with a null bgColor any area no panel covers stays
        // black.
        ByteBuffer imageBuffer = ByteBuffer.allocateDirect(imageBytes)
                                           .order(ByteOrder.nativeOrder());

        if (bgColor != null)
        {
            for (int k=0; k<imageBytes; k+=3)
            {
                imageBuffer.put((byte) bgColor.getRed()  );
                imageBuffer.put((byte) bgColor.getGreen());
                imageBuffer.put((byte) bgColor.getBlue() );
            }
            imageBuffer.position(0);
        }

        RenderBuffer bufferRenderer = new RenderBuffer(surfRenderer);
        for (int k=0; k<viewPanels.size(); ++k)
        {
            RenderPanel thePanel = viewPanels.get(k);
            Rectangle viewportBl = viewportsBl.get(k);

            // Sizes and offsets are fractions of the hull: a hull 200 wide and a viewport at x=100
            // with width 100 give scaleX 0.5 and relOffsetX 0.5, so on an 800 px image the panel
            // renders 400 px wide starting at column 400.
            double scaleX = viewportBl.getWidth() / hullViewport.getWidth();
            double scaleY = viewportBl.getHeight() / hullViewport.getHeight();

            double relOffsetX = viewportBl.getMinX() / hullViewport.getWidth();
            // The Y offset is the gap between the viewport's top edge and the hull height, as a
            // fraction of that height: a hull 100 high and a viewport from y=0 to 40 give 0.6.
            double relOffsetY = (hullViewport.getHeight() - viewportBl.getMaxY()) / hullViewport.getHeight();

            double scaledSizeX = scaleX * widthPx;
            double scaledSizeY = scaleY * heightPx;

            double scaledOffsetX = relOffsetX * widthPx;
            double scaledOffsetY = relOffsetY * heightPx;

            bufferRenderer.setRootPanel(thePanel);
            bufferRenderer.setSize((int) scaledSizeX, (int) scaledSizeY);

            // The position is the row offset times the row stride plus three bytes per column, so
            // slice() starts the renderer at the panel's first pixel. The full stride is still
            // passed, so each rendered row lands in the correct row of the shared image.
            imageBuffer.position( ((int) scaledOffsetY) * bytesPerLine + 3 * (int) scaledOffsetX );
            bufferRenderer.setBuffer(imageBuffer.slice(), bytesPerLine);

            bufferRenderer.render();
        }

        imageBuffer.position(0);
        BufferedImage img = new BufferedImage(widthPx, heightPx, BufferedImage.TYPE_3BYTE_BGR);
        // rows in the buffer run bottom-up, so flip them into the image
        for (int r=0; r<heightPx; ++r)
        {
            for (int c=0; c<widthPx; ++c)
            {
                // The three get() calls run left to right, so consecutive bytes become red, green
                // and blue in that order, packed with full alpha.
                img.setRGB(c, heightPx-r-1,
                            0xFF000000 | (imageBuffer.get()&0xFF)<<16 | (imageBuffer.get()&0xFF)<<8 | (imageBuffer.get()&0xFF)
                          );
            }
        }

        ImageIO.write(img, format, new File(filename));
        return true;
    }
    /**
     * Gets the concrete render surface backing a render surface.
     * @return The backing concrete render surface, if there is one, or null.
     */
    public static IConcreteRenderSurface findRenderSurface(Collection<? extends IRenderSurface> surfaces)
    {
        // The first surface that is concrete, or that is virtual with a non-null backing surface,
        // is returned; a virtual surface without a backing surface is skipped, and null comes back
        // only when no surface qualifies.
        for (IRenderSurface rs : surfaces)
        {
            if (rs instanceof IConcreteRenderSurface)
            {
                return (IConcreteRenderSurface) rs;
            }

            if (rs instanceof VirtualRenderSurface)
            {
                IConcreteRenderSurface irs = ((VirtualRenderSurface) rs).getBackingSurface();
                if (irs != null)
                {
                    return irs;
                }
            }
        }
        return null;
    }
    
}
