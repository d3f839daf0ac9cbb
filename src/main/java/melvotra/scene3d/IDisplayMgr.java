package melvotra.scene3d;

import java.util.Collection;

/**
 * Keeps the displays of the program's objects: creates, updates and removes
 * them, and shows or hides them in the scene.
 */
public interface IDisplayMgr<T> {

	void addDisplays(Collection<? extends T> objs);

	void removeDisplays(Collection<? extends T> objs);

	void updateDisplays(Collection<? extends T> objs);

	void addToScene(Collection<? extends T> objs);

	void removeFromScene(Collection<? extends T> objs);
}
