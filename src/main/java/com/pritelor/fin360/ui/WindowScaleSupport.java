/*
 * Installs a single JVM-wide AWT listener that scales each window when it opens, using the first
 * UIScaleManager passed in. Later calls and null managers are ignored because of the static flag,
 * which is checked and set under the class lock. Scaling runs later on the event dispatch thread.
 * Large dialogs are then made resizable and kept within the usable screen area, and any exception
 * thrown during this step is swallowed.
 */
package com.pritelor.fin360.ui;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public final class WindowScaleSupport {
    private static boolean listenerInstalled;

    private WindowScaleSupport() {
    }

    public static synchronized void install(UIScaleManager scaleManager) {
        if (listenerInstalled || scaleManager == null) {
            return;
        }
        listenerInstalled = true;
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            if (!(event instanceof WindowEvent windowEvent) || windowEvent.getID() != WindowEvent.WINDOW_OPENED) {
                return;
            }
            Window window = windowEvent.getWindow();
            // Deferring the work puts it in a later event-dispatch-thread task, after the open
            // event has been handled.
            SwingUtilities.invokeLater(() -> {
                try {
                    scaleManager.applyScaling(window);
                    if (window instanceof JDialog dialog) {
                        Dimension preferred = dialog.getPreferredSize();
                        // Only dialogs at least 500 wide or 300 tall are made resizable and
                        // size-limited.
                        if (preferred != null && (preferred.width >= 500 || preferred.height >= 300)) {
                            dialog.setResizable(true);
                            Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
                            // The minimum size is 520x320, reduced to the usable screen area minus
                            // a 30x40 margin on smaller screens.
                            dialog.setMinimumSize(new Dimension(Math.min(520, bounds.width - 30), Math.min(320, bounds.height - 40)));
                            if (dialog.getWidth() > bounds.width || dialog.getHeight() > bounds.height) {
                                // A dialog larger than the work area is cut down to the work area
                                // minus 24x36.
                                dialog.setSize(Math.min(dialog.getWidth(), bounds.width - 24), Math.min(dialog.getHeight(), bounds.height - 36));
                            }
                            UiUtil.centerDialog(dialog, dialog.getOwner());
                        }
                    }
                    // Validation lays the window out again with the newly scaled preferred sizes.
                    window.validate();
                    window.repaint();
                } catch (Exception ignore) {
                }
            });
        }, AWTEvent.WINDOW_EVENT_MASK);
    }
}
