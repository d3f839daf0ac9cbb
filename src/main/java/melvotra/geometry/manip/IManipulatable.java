package melvotra.geometry.manip;

import java.util.Collection;

/** geometry that gives out drag handles to modify it */
public interface IManipulatable {
	Collection<? extends IHandle> generateManipHandles();
}
