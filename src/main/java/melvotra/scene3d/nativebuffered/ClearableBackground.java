/*
 * Holds the clear settings for the color, depth and stencil buffers and serializes them for the
 * native side. Each setter changes one field and marks native state dirty, and setVisible also
 * forwards visibility as a native call.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;

public class ClearableBackground extends ARenderComponent implements IRenderComponent
{
    private Color d_clearColor = Color.BLACK;
    private double d_clearDepth = 0;
    private int d_clearStencil = 0;
    private boolean d_clearColorEnabled = false, d_clearDepthEnabled = false, d_clearStencilEnabled = false;
    
	/**
	 * Whatever the flags, the clear color becomes white and the clear depth 1.0, replacing the
	 * field defaults. Stencil clearing stays disabled, with value 0.
	 */
	public ClearableBackground(boolean colorEnabled, boolean depthEnabled)
	{
        setColorClearEnabled(colorEnabled); setClearColor(Color.WHITE);
        setDepthClearEnabled(depthEnabled); setClearDepth(1.0);
	}
    
    /**
     * Three enable flags, then four color floats in the Color's own color space with alpha last,
     * then depth as a double and stencil as an int.
     */
    @Override
    public void writeNativeData(INativeStream out)
    {
		out.writeBooleans(d_clearColorEnabled, d_clearDepthEnabled, d_clearStencilEnabled);
        
		float[] rgba = new float[4];
		d_clearColor.getComponents(rgba);
		out.writeFloats(rgba);
        
		out.writeDouble(d_clearDepth);
		out.writeInt(d_clearStencil);
    }
    
    @Override
    public Class resolveNativeClass() { return ClearableBackground.class; }
    
    public void setColorClearEnabled(boolean b) 
    { 
        d_clearColorEnabled = b; 
        
        markNativeDirty(); 
    }
    
    public void setDepthClearEnabled(boolean b) 
    { 
        d_clearDepthEnabled = b; 
        
        markNativeDirty(); 
    }
    
    public void setStencilClearEnabled(boolean b) 
    { 
        d_clearStencilEnabled = b; 
        
        markNativeDirty(); 
    }

    public void setClearColor(Color c) 
    { 
        d_clearColor = c; 
        
        markNativeDirty(); 
    }

    public void setClearDepth(double clearDepth) 
    { 
        d_clearDepth = clearDepth; 
        
        markNativeDirty(); 
    }
    
    public void setClearStencil(int clearStencil)
    { 
        d_clearStencil = clearStencil; 
        
        markNativeDirty(); 
    }
    
	public void setColor(Color c)
	{
		setClearColor(c);
	}
	
	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		// The native method index is this enum constant's ordinal.
		Native.manager.execMethod(ClearableBackground.class, this, Methods.setVisible.ordinal(), visible);
	}
	
	/**
	 * Ordinals serve as native method indices, so the order of the constants matters.
	 */
	private static enum Methods
	{
		setVisible;
	}
}
