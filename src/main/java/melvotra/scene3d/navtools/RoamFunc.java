package melvotra.scene3d.navtools;

import java.awt.AWTException;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.Icon;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.Intl;
import melvotra.geometry.AABox;
import melvotra.gui.guiUtil;
import melvotra.scene3d.nativebuffered.Camera;

public class RoamFunc<T extends CursorTool> extends AToolFunction<T> {
    public final static Cursor CURSOR = guiUtil.createTeciCursor("Freelook", "blank16.gif", 15, 16);
    public final static Icon ICON = guiUtil.loadTeciIcon("running_man.gif");
    private final ISelector<T> d_selectionTool;
    private Robot d_robot = null;
    private Point d_lastMouseLocation;
    private boolean d_roamMode = false;
    private AABox d_modelBounds;

    //camera navigation stuff
    private double d_rotX = 0.0;
    private double d_rotZ = 0.0;
    private double d_speedFactor = 0.001;

    public RoamFunc(ISelector<T> selectionTool) {
        d_selectionTool = selectionTool;
        try {
            d_robot = new Robot();
        } catch (AWTException ex) {
            //no robot available; roam mode stays off
        }
    }

    public void setModelBounds(AABox modelBounds) {
        d_modelBounds = modelBounds;
    }

    protected double getMovementSpeed(T tool) {
        if (d_modelBounds == null) {
            // With no bounds, the default factor gives 0.05 units per pixel.
            return d_speedFactor * 50;
        } else {
            // Speed scales with the model diagonal; a 200-unit diagonal at the default 0.001 moves
            // 0.2 units per pixel.
            return d_speedFactor * d_modelBounds.getMin().distance(d_modelBounds.getMax());
        }
    }

    @Override
    public boolean isAltMenuAccessEnabled() {
        return false;
    }

    @Override
    public boolean isDrawable(T tool) {
        return false;
    }

    @Override
    public boolean enableZoomAboutPoint(T tool) {
        return false;
    }

    @Override
    public Cursor getCursor(T tool) {
        // The roam cursor is set directly on the component instead.
        return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    }

    @Override
    public void keyReleased(T tool, KeyEvent evt) {
        switch (evt.getKeyCode()) {
            case KeyEvent.VK_ESCAPE:
                tool.restoreSystemCursor();
                d_roamMode = false;
                tool.repaintSurface();
                break;
        }

    }

    @Override
    public void mouseWheelMoved(T tool, MouseWheelEvent evt) {
        if (tool.getPressedKeys().contains(KeyEvent.VK_CONTROL)) {
            //adjust movement speed exponentially with the wheel rotation
            double clicks = -evt.getPreciseWheelRotation();
            // Each wheel click scales the factor by 2^0.2, about 1.149, so five clicks double or
            // halve it. The factor never reaches zero or changes sign.
            d_speedFactor *= Math.pow(2, clicks * 0.2);
            tool.updateStatusMessage();
        } else {
            super.mouseWheelMoved(tool, evt);
        }
    }

    @Override
    public void mousePressed(T tool, MouseEvent evt) {
    }

    @Override
    public void mouseDragged(T tool, MouseEvent evt) {
        respondToMouse(tool, evt);
    }

    @Override
    public void mouseMoved(T tool, MouseEvent evt) {
        if (!d_roamMode) {
            return;
        }
        tool.getAttachedComponent().setCursor(CURSOR);
        respondToMouse(tool, evt);
    }

    @Override
    public void mouseReleased(T tool, MouseEvent evt) {
        // A button 2 click toggles roam mode and any other click selects; a release after a drag
        // does neither.
        if (!tool.dragAboveTolerance(0)) {
            if (evt.getButton() == MouseEvent.BUTTON2) {
                //toggle roam mode

                if (d_roamMode) {
                    tool.restoreSystemCursor();
                } else {
                    tool.getAttachedComponent().setCursor(CURSOR);
                }

                d_roamMode = !d_roamMode;
            }


            if (!d_roamMode) {
                //not roaming: selection

                d_selectionTool.select(tool, evt);
            }
        }

        // Clearing this makes the next motion event start with a zero delta.
        d_lastMouseLocation = null;
    }

    /**
     * handles mouse drag/movement
     * 
     * @param evt
     */
    public void respondToMouse(T tool, MouseEvent evt) {
        //if the java.awt.Robot couldn't be created, roam mode isn't possible

        if (d_robot == null) {
            // Roam mode is forced off on every event while no Robot exists, since the pointer
            // cannot be warped back.
            d_roamMode = false;
        }

        // The angles are re-derived from the camera on every event, so pitch and yaw always
        // continue from the camera's current orientation, including any change made by moving.
        calculateRotation(tool);

        //the first event doesn't have a change

        if (d_lastMouseLocation == null) {
            d_lastMouseLocation = evt.getPoint();
        }

        int dx = evt.getX() - d_lastMouseLocation.x;
        int dy = evt.getY() - d_lastMouseLocation.y;

        //if a move combination is held, move; otherwise, look

        int MASK1 = 0, MASK2 = 0, MASK3 = 0, MASK4 = 0, MASK5 = 0, MASK6 = 0, MASK7 = 0;

        if (d_roamMode) {
            Point location = tool.getAttachedComponent().getLocationOnScreen();

            //keep the mouse from moving outside our bounds by locking the OS pointer in place
            d_robot.mouseMove(location.x + d_lastMouseLocation.x, location.y + d_lastMouseLocation.y);

            MASK1 = MouseEvent.ALT_DOWN_MASK;
            MASK2 = MouseEvent.BUTTON3_DOWN_MASK;
            MASK3 = MouseEvent.CTRL_DOWN_MASK;
            MASK4 = MouseEvent.BUTTON1_DOWN_MASK;
            // With these masks leftRightDown always equals upDownDown, so forward and sideways
            // movement happen together.
            MASK5 = MASK3;
            MASK6 = MASK4;
        } else {
            // The masks are distinct bits, so adding them is the same as OR-ing them.
            MASK1 = MouseEvent.BUTTON1_DOWN_MASK + MouseEvent.ALT_DOWN_MASK;
            MASK2 = MASK1;
            MASK3 = MouseEvent.BUTTON1_DOWN_MASK + MouseEvent.CTRL_DOWN_MASK;
            MASK4 = MASK3;
            MASK5 = MASK3;
            MASK6 = MASK5;
        }

        boolean ctrlDown = ((evt.getModifiersEx() & MASK1) == MASK1 || (evt.getModifiersEx() & MASK2) == MASK2);
        boolean leftRightDown = ((evt.getModifiersEx() & MASK3) == MASK3 || (evt.getModifiersEx() & MASK4) == MASK4);
        boolean upDownDown = ((evt.getModifiersEx() & MASK5) == MASK5 || (evt.getModifiersEx() & MASK6) == MASK6);

        // MASK7 stays 0, so the look-around branch runs whenever no move combination matches.
        boolean doingCameraMove = ctrlDown || leftRightDown || upDownDown;

        //look around if no move combination is held

        boolean roaming = !doingCameraMove && ((evt.getModifiersEx() & MASK7) == MASK7);
        Camera camera = tool.getView().getCamera();

        if (doingCameraMove) {
            double speed = getMovementSpeed(tool);
            double xSpeed = dx * speed;
            // The sign is flipped because screen y grows downward, so moving the mouse up gives a
            // positive value.
            double ySpeed = dy * -speed;
            //move

            if (ctrlDown) {
                camera.translateWorld(new Vector3d(0, 0, ySpeed), true);
            }
            if (leftRightDown) {
                //forward direction in the xy plane: <0,0,1> cross right vector, normalized, then direct world translation

                Vector3d right = camera.getRightVector();

                Vector3d fwd = new Vector3d();
                // Crossing world z with the right vector keeps forward motion horizontal, whatever
                // the pitch.
                fwd.cross(new Vector3d(0, 0, 1), right);
                fwd.normalize();
                fwd.scale(ySpeed);

                camera.translateWorld(fwd, true);

            }

            if (upDownDown) {
                camera.translateEye(xSpeed, 0, 0, true);
            }
        }

        if (roaming) {
            //pan around
            d_rotX -= dy * 0.175;
            d_rotZ -= dx * 0.175;

            double revs = 0;
            //get rid of extra revolutions
            revs = d_rotX / 360.0;
            // Only whole extra turns are removed, keeping the sign; for example, 450 becomes 90
            // and -450 becomes -90.
            if (revs > 1) {
                d_rotX = (revs - Math.floor(revs)) * 360.0;
            } else if (revs < -1) {
                d_rotX = (revs - Math.ceil(revs)) * 360.0;
            }

            revs = d_rotZ / 360.0;
            if (revs > 1) {
                d_rotZ = (revs - Math.floor(revs)) * 360.0;
            } else if (revs < -1) {
                d_rotZ = (revs - Math.ceil(revs)) * 360.0;
            }

            // Pitch stays short of straight up or down.
            if (d_rotX > 89) {
                d_rotX = 89;
            } else if (d_rotX < -89) {
                d_rotX = -89;
            }

            // Pitch is applied before yaw; swapping these calls would tilt the camera around the
            // wrong axis.
            camera.resetRotation();
            camera.rotate(d_rotX, 1, 0, 0);
            camera.rotate(d_rotZ, 0, 0, 1);
        }

        tool.repaintSurface();

        //update last mouse location if we're not in roam mode

        if (!d_roamMode) {
            // In roam mode the pointer is warped back to this anchor on every event, so dx and dy
            // stay measured from a fixed point and the anchor must not move.
            d_lastMouseLocation = evt.getPoint();
        }
    }

    /**
     * Derives the yaw/pitch angles from the camera's position and reference point
     */
    private void calculateRotation(T tool) {
        Camera camera = tool.getView().getCamera();

        final Point3d camPos = new Point3d(camera.getPosition());
        final Point3d camRef = new Point3d(camera.getReference());

        Vector3d dirvec = new Vector3d();
        dirvec.sub(camRef, camPos);

        //direction vector from camera position to reference point

        //first calculate the yaw rotation. this direction is in "y" direction

        Vector3d yDir = new Vector3d(0, 1, 0);
        //we want the angle from the y axis to the direction vector projected onto the xy plane
        Vector3d projdirvec = new Vector3d(dirvec.x, dirvec.y, 0);
        // angle() returns radians in [0, pi]; the cross product below supplies the sign. A
        // zero-length projection, when looking straight up or down, yields NaN.
        double angleZ = yDir.angle(projdirvec);

        //get vector perpendicular to yDir and projdirvec
        Vector3d vCross = new Vector3d();
        vCross.cross(yDir, projdirvec);
        if (vCross.z < 0) {
            angleZ = -angleZ;
        }

        if (Double.isNaN(angleZ)) {
            //if using "pan" movement, dirvec may be right on top of us
            angleZ = 0;
        }

        //rotate the angle by the yaw rotation matrix
        AxisAngle4d yawAxisAngle = new AxisAngle4d(0, 0, 1, -angleZ);
        // Undoing the yaw puts the direction in the y-z plane, so the pitch can be measured
        // against y.
        Matrix3d rotZ = new Matrix3d();
        rotZ.set(yawAxisAngle);
        rotZ.transform(dirvec);
        //dirvec is now the unrotated yaw direction

        //calculate the pitch rotation
        Vector3d projVecYaw = new Vector3d(0, dirvec.y, dirvec.z);
        double angleX = yDir.angle(projVecYaw);

        //get vector perpendicular to yDir and projVecYaw
        vCross = new Vector3d();
        vCross.cross(yDir, projVecYaw);
        if (vCross.x < 0) {
            angleX = -angleX;
        }

        if (Double.isNaN(angleX)) {
            angleX = 0;
        }

        //store in degrees

        d_rotZ = angleZ * 180.0 / Math.PI;
        // The angles are kept in degrees to match the 0.175 step per pixel and the rotate calls.
        d_rotX = angleX * 180.0 / Math.PI;
    }

    @Override
    public String getStatusMessage(T t) {
        return String.format(Intl.intl("Movement Speed Factor: %s (Ctrl+scroll wheel to change)"), t.format(getMovementSpeed(t)));
    }
}
