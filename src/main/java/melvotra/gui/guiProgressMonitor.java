/*
 * Shows a progress dialog for a TaskProgress once a delay has passed, doing all Swing work on the
 * event thread. begin() and end() pass their work through run(), which runs it at once on the
 * event thread and queues it from any other thread. Starting either shows the dialog at once or
 * arms a one-shot timer that shows it later. Ending hides any dialog and stops that timer, so a
 * show that is still pending does not happen. While the dialog is up, it polls the task on its own
 * timer and cancels the task when the window is closed.
 */
package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.UIManager;

import melvotra.util.TaskProgress;

public class guiProgressMonitor {
    private final Window d_parent;
    private final boolean d_modal;
    private final String d_title;
    private final TaskProgress d_progress;
    private MonitorDlg d_dialog;
    private boolean d_closed;
    private Timer d_showTimer;
    private int d_delayMS;

    /**
     * Uses a default popup delay of 500 milliseconds.
     */
    public guiProgressMonitor(final Window parent, final String title, final boolean modal, final TaskProgress progress) {
        this(parent, title, modal, progress, 500);
    }

    public guiProgressMonitor(final Window parent, final String title, final boolean modal, final TaskProgress progress, final int showDelayMS) {
        d_modal = modal;
        d_title = title;
        d_parent = parent;
        this.d_closed = false;
        d_progress = progress;
        d_delayMS = showDelayMS;
    }

    /**
     * Only takes effect if begin has not yet run on the event thread, because the timer is built
     * with the delay read at that moment.
     */
    public void setPopupDelay(final int delayMS) {
        d_delayMS = delayMS;
    }

    public int getPopupDelay() {
        return d_delayMS;
    }

    public void begin() {
        run(new Runnable() {
            public void run() {
                beginEventThread();
            }
        });
    }

    /**
     * The timer and dialog are never reset to null, so a begin after end is also ignored.
     */
    private void beginEventThread() {
        // ignore repeated calls once the monitor has been started
        if (d_showTimer != null || d_dialog != null) {
            return;
        }

        // A delay of zero or less skips the timer and shows the dialog at once.
        if (d_delayMS <= 0) {
            showDialog();
            return;
        }

        d_showTimer = new Timer(d_delayMS, new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                showDialog();
            }
        });

        d_showTimer.setRepeats(false);
        d_showTimer.start();
    }

    private void showDialog() {
        d_dialog = new MonitorDlg(d_parent, d_title, d_progress);
        if (d_modal) {
            d_dialog.doModal();
        } else {
            d_dialog.doModeless();
        }
    }

    public void end() {
        run(new Runnable() {
            public void run() {
                endEventThread();
            }
        });
    }

    private void endEventThread() {
        if (d_dialog != null) {
            if (!EventQueue.isDispatchThread()) {
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        d_dialog.setVisible(false);
                    }
                });
            } else {
                d_dialog.setVisible(false);
            }
        }
        // stop show timer if it is still running
        if (d_showTimer != null) {
            // Stopping after the dialog has appeared has no effect, but stopping earlier keeps the
            // dialog from ever appearing.
            d_showTimer.stop();
        }
    }


    /**
     * From a non-event thread, begin and end return before their work has run.
     */
    private void run(final Runnable r) {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(r);
        } else {
            r.run();
        }
    }


    private static class MonitorDlg extends guiDialog {
        private final guiLabel d_messageLbl;
        private final JProgressBar d_progBar;
        private final TaskProgress d_progress;

        public MonitorDlg(final Window parent, final String title, final TaskProgress progress) {
            super(parent, title, guiDialog.CANCEL);
            d_progress = progress;

            final Icon icon = UIManager.getIcon("OptionPane.informationIcon");
            final guiLabel iconLbl = new guiLabel(icon);
            d_messageLbl = new guiLabel();

            d_progBar = new JProgressBar();
            // Fixes the preferred width at 200 pixels and keeps the bar's own preferred height.
            d_progBar.setPreferredSize(new Dimension(200, (int) d_progBar.getPreferredSize().getHeight()));

            final guiPanel topPane = new guiPanel(new BorderLayout());
            topPane.add(iconLbl, BorderLayout.NORTH);

            final guiPanel workPane = new guiPanel();
            workPane.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));
            final GridBagHelper h = new GridBagHelper(workPane);
            h.addFilledRow(d_messageLbl);
            h.addFilledRow(d_progBar);

            final guiPanel dialogPane = getDialogPane();
            dialogPane.setLayout(new BorderLayout());
            dialogPane.add(topPane, BorderLayout.WEST);
            dialogPane.add(workPane, BorderLayout.CENTER);

            setResizable(true);

            // Polls the task about sixty times a second, and the first update call fills the bar
            // before the first tick.
            final Timer updateTimer = new Timer(16, e -> update());
            // windowClosed fires when the window is disposed, so hiding it through end() does not
            // trigger this listener.
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(final WindowEvent e) {
                    d_progress.cancel();
                    updateTimer.stop();
                }
            });

            updateTimer.start();
            update();
        }

        /**
         * A null result from getProgress means the total is unknown, and otherwise the array holds
         * the current value and then the maximum. For example, {3, 10} paints 30%. The message
         * label changes only in the determinate case.
         */
        public void update() {
            final int[] data = d_progress.getProgress();
            if (data == null) {
                // progress bar is indeterminate
                d_progBar.setStringPainted(false);
                d_progBar.setIndeterminate(true);
            } else {
                d_progBar.setStringPainted(true);
                d_progBar.setIndeterminate(false);
                // The maximum is set before the value because the bar clamps its value to the
                // current range. With an old maximum of 100 and data {150, 200}, setting the value
                // first would clamp it to 100.
                d_progBar.setMaximum(data[1]);
                d_progBar.setValue(data[0]);
                d_messageLbl.setText(d_progress.getMessage());
            }
            repaint();
        }
    }
}
