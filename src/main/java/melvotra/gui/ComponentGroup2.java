package melvotra.gui;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;

/**
 * Components shown and enabled together.
 **/
public class ComponentGroup2<T extends Component>
{
	private final List<T> d_comps;

	@SafeVarargs
	public ComponentGroup2(T... comps) {
		d_comps = Arrays.asList(comps);
	}

	public void setEnabled(boolean enabled) {
		for(T c : d_comps)
			c.setEnabled(enabled);
	}

	public void setVisible(boolean visible) {
		for(T c : d_comps)
			c.setVisible(visible);
	}
}
