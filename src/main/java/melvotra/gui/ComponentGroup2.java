package melvotra.gui;

import java.awt.Component;

/**
 * A group of components (see guiUtil.group()).
 **/
public class ComponentGroup2<T extends Component>
{
	@SafeVarargs
	public ComponentGroup2(T... comps) {
	}
}
