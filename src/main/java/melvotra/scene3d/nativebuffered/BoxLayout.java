/*
 * Java handle for a native box layout that places render components in a row or a column. Only the
 * orientation is serialized. Adding, spacing, removing and clearing are indexed native calls.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;

public class BoxLayout extends ANativelyMirrored implements ILayoutManager
{
	/**
	 * The ordinal is what writeNativeData sends: VERTICAL is 0 and HORIZONTAL is 1.
	 */
	public enum Orient
	{
		VERTICAL,
		HORIZONTAL;
	}

	/**
	 * Bit flags are combined with OR. FLAG_EXPAND is 0x3, and FLAG_EXPAND_HORIZONTAL |
	 * FLAG_ALIGN_TOP gives 0x11.
	 */
	public static final int
		FLAG_EXPAND_HORIZONTAL = 0x1,
		FLAG_EXPAND_VERTICAL = 0x2,
		FLAG_EXPAND = FLAG_EXPAND_HORIZONTAL | FLAG_EXPAND_VERTICAL,
		FLAG_ALIGN_LEFT = 0x4,
		FLAG_ALIGN_RIGHT = 0x8,
		FLAG_ALIGN_TOP = 0x10,
		FLAG_ALIGN_BOTTOM = 0x20;

	private Orient d_orient;


	public BoxLayout()
	{
		this(Orient.HORIZONTAL);
	}

	public BoxLayout(Orient orient)
	{
		// writeNativeData dereferences this field, so a null orient makes it throw
		// NullPointerException.
		d_orient = orient;
		nativeConstructed(resolveNativeClass());
	}

	@Override
	public Class resolveNativeClass() {
		return BoxLayout.class;
	}

	@Override
	public void writeNativeData(INativeStream xfer)
	{
		xfer.writeInt(d_orient.ordinal());
	}

	public void add(IRenderComponent component)
	{
		// Defaults to no flags and index 0, as the two-argument overload does for the index.
		add(component, 0);
	}

	public void add(IRenderComponent component, int flags)
	{
		add(component, flags, 0);
	}

	public void add(IRenderComponent component, int flags, int index)
	{
		Native.manager.execMethod(BoxLayout.class, this, Methods.add.ordinal(), component, flags, index);
	}

	public void addSpacer(int space)
	{
		Native.manager.execMethod(BoxLayout.class, this, Methods.addSpacer.ordinal(), space);
	}

	public void remove(IRenderComponent component)
	{
		Native.manager.execMethod(BoxLayout.class, this, Methods.remove.ordinal(), component);
	}

	public void clear()
	{
		Native.manager.execMethod(BoxLayout.class, this, Methods.clear.ordinal());
	}

    // ordinals identify the native-side methods
    private enum Methods
    {
    	add,
    	addSpacer,
    	remove,
    	clear;
    }

}
