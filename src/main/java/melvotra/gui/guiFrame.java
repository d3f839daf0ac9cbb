package melvotra.gui;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * The application's frame.  It remembers its last normal bounds and state
 * (saved with the preferences), runs its close command when the user closes
 * it, and has a wait cursor manager.
 */
public class guiFrame extends JFrame {

    /** The frame's bounds when last in the normal state, and its last state. */
    public static class FrameProps {
        public Rectangle lastBounds;
        public int lastExtendedState = NORMAL;
    }

    private final FrameProps d_frameProps = new FrameProps();
    private final WaitCursorMgr d_waitCursorMgr;
    private Command d_closeCommand;
    private View d_view;

    public guiFrame() {
        d_waitCursorMgr = new WaitCursorMgr(this);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent e) {
                updateFrameProps();
            }

            @Override
            public void componentResized(ComponentEvent e) {
                updateFrameProps();
            }
        });
        addWindowStateListener((e) -> updateFrameProps());
    }

    /** The command run when the frame is closed; null closes just this frame. */
    public void setCloseCommand(Command cmd) {
        d_closeCommand = cmd;
    }

    /** Sizes the frame to a ratio of the virtual desktop. */
    public void setSize(double ratio) {
        Rectangle vRect = Application.getVirtualBounds();
        setSize((int)(vRect.width * ratio), (int)(vRect.height * ratio));
    }

    /** Centers the frame on the screen. */
    public void center() {
        setLocationRelativeTo(null);
    }

    public FrameProps getFrameProps() {
        updateFrameProps();
        return d_frameProps;
    }

    private void updateFrameProps() {
        int state = getExtendedState() & ~ICONIFIED;
        d_frameProps.lastExtendedState = state;
        if (state == NORMAL && isShowing())
            d_frameProps.lastBounds = getBounds();
    }

    public View getView() {
        return d_view;
    }

    public void setView(View view) {
        d_view = view;
    }

    public WaitCursorMgr getWaitCursorMgr() {
        return d_waitCursorMgr;
    }

    /**
     * Closes the frame: runs the close command if there is one, otherwise
     * disposes of the frame.
     * @return false if the close was refused
     */
    public boolean close() {
        if (d_closeCommand instanceof ActionListener) {
            ((ActionListener)d_closeCommand).actionPerformed(
                    new ActionEvent(this, ActionEvent.ACTION_PERFORMED, d_closeCommand.name()));
            return true;
        }
        if (d_closeCommand instanceof AbstractCommand) {
            AbstractCommand cmd = (AbstractCommand)d_closeCommand;
            cmd.perform();
            return !cmd.d_breakCommandChain;
        }
        Application app = Application.getApp();
        if (app != null)
            app.removeFrame(this);
        dispose();
        return true;
    }
}
