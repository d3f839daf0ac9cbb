/*
 * Receives a ManipEvent through manipChanged when a manipulator reports a change.
 */
package melvotra.scene3d.manip;

public interface IManipListener {
	void manipChanged(ManipEvent e);
}
