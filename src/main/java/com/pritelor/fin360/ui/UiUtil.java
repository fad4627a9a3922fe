/*
 * Shared Swing helpers for modal dialogs, data tables, form layouts, searchable combos, toasts and
 * error or info messages. showFormDialog wraps a component in a scrolling, resizable dialog. On
 * save it normalizes dates, checks fields whose label carries '*', and commits table edits.
 * fitDialog and showFormDialog size a dialog in the same order: a size capped to the screen, then
 * restoreSize applies the size saved under the dialog's title, then centerDialog fits and centers
 * it, and trackSize records later resizes. All messages go through showMessageOfType, which uses a
 * plain option pane for short single-line text and a scrolling text area otherwise.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.ErrorLogger;
import com.pritelor.fin360.service.ExcelExporter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

/**
 * Componentes y comportamiento comunes para una interfaz operacional consistente.
 */
public final class UiUtil {
    /**
     * Private constructor, so the class is used only through its static members.
     */
    private UiUtil() {}

    /**
     * Preferences node shared by restoreSize and trackSize; keys are prefsKey(dialog) plus ".w" or
     * ".h", so every dialog whose sanitized title matches reads and writes the same stored size.
     */
    private static final Preferences prefs =
            Preferences.userRoot().node("pritelor/controlfinanciero360/dialogs");

    /**
     * Gives the owner window for new dialogs: null for null, the component itself if it is a
     * Window, otherwise its window ancestor, which is null for a component not yet in a window.
     */
    private static Window windowOf(Component c) {
        return c == null ? null : (c instanceof Window w ? w : SwingUtilities.getWindowAncestor(c));
    }

    /**
     * Width is the larger of max(420, minW) and the packed preferred width, capped at the screen
     * width minus 36 but never below 420. For example, minW 300 and a preferred width of 500 on a
     * 1920-pixel screen give max(420, 500) = 500, then min(500, 1884) = 500. Height works the same
     * way with 180 and 48.
     */
    public static void fitDialog(JDialog dialog, Component parent, int minW, int minH) {
        Theme.decorateDialog(dialog, dialog.getTitle(), true);
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // pack runs before the preferred size is read so that the figure reflects the laid-out
        // content after decoration.
        dialog.pack();
        Dimension pf = dialog.getPreferredSize();
        int w = Math.min(Math.max(Math.max(420, minW), pf.width), Math.max(420, screen.width - 36));
        int h = Math.min(Math.max(Math.max(180, minH), pf.height), Math.max(180, screen.height - 48));
        dialog.setSize(w, h);
        Theme.styleComponent(dialog);
        // restoreSize replaces the computed size. It uses the saved size if one exists. Otherwise
        // it uses the computed w x h, raised to the dialog's minimum size.
        restoreSize(dialog, w, h);  // respeta el tamaño guardado por el usuario
        // Centering comes after restoreSize so the position is computed from the final size;
        // centerDialog also shrinks the dialog to the usable screen when the 420 or 180 floor made
        // it larger.
        centerDialog(dialog, parent);
        // Registered last; resize events fired while the dialog is not yet showing are dropped by
        // the isShowing check inside trackSize.
        trackSize(dialog);
    }

    /**
     * Each menu item takes its label from the action's text at creation time and clicks the action
     * only if it is enabled at that moment, so a disabled action shows in the menu but does
     * nothing. The popup is restyled on every open and shown just below the button.
     */
    public static JButton createActionsButton(JButton... actions) {
        JButton button = Theme.secondaryButton("Más acciones");
        JPopupMenu menu = new JPopupMenu();
        for (JButton action : actions) {
            JMenuItem item = new JMenuItem(action.getText());
            item.addActionListener(e -> { if (action.isEnabled()) action.doClick(); });
            menu.add(item);
        }
        button.addActionListener(e -> {
            Theme.styleComponent(menu);
            menu.show(button, 0, button.getHeight());
        });
        return button;
    }

    /**
     * Blocks the caller behind a modal indeterminate progress dialog until work finishes. work
     * runs on a SwingWorker background thread, so it must follow the Swing threading rule for any
     * component it touches. done() then runs on the event thread, closes the dialog and reports
     * any failure through showError.
     */
    public static void runWithProgress(Component parent, String title, Runnable work) {
        JDialog dialog = new JDialog(windowOf(parent), title, Dialog.ModalityType.APPLICATION_MODAL);
        JProgressBar progress = new JProgressBar();
        progress.setIndeterminate(true);
        progress.setStringPainted(true);
        progress.setString("Procesando…");
        JPanel content = Theme.createCard(new BorderLayout(8, 8));
        content.add(progress, BorderLayout.CENTER);
        dialog.setContentPane(content);
        Theme.decorateDialog(dialog, title, false);
        dialog.setSize(460, 120);
        centerDialog(dialog, parent);
        // The user cannot close the dialog; only done() disposes it.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // The worker is started before setVisible because setVisible on a modal dialog does not
        // return until the dialog is disposed.
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                work.run();
                return null;
            }
            @Override
            protected void done() {
                dialog.dispose();
                // get() rethrows a failure of work wrapped in an ExecutionException; showError
                // walks the cause chain, so a validation message from work still reaches the user
                // unchanged.
                try {
                    get();
                } catch (Exception e) {
                    showError(parent, e);
                }
            }
        }.execute();
        Theme.styleComponent(dialog);
        dialog.setVisible(true);
    }

    /**
     * Plain-message form of showFormDialog, with no icon.
     */
    public static int showDialog(Component parent, Object message, String title, int optionType) {
        return showFormDialog(parent, message, title, optionType, JOptionPane.PLAIN_MESSAGE);
    }
    public static int showPanelDialog(Component parent, JPanel panel, String title, int optionType) { return showDialog(parent, panel, title, optionType); }

    /**
     * Messages that are not components fall back to a standard confirm dialog that uses
     * optionType. For a component body the dialog always shows Guardar and Cancelar. It returns
     * OK_OPTION only after a save passes every check. Cancel, Esc and closing the window leave the
     * initial CANCEL_OPTION.
     */
    public static int showFormDialog(Component parent, Object message, String title, int optionType, int messageType) {
        if (!(message instanceof JComponent body)) {
            return JOptionPane.showConfirmDialog(parent, message, title, optionType, messageType);
        }
        DatePicker.attachCalendars(body);
        Theme.styleComponent(body);
        // A one-element array lets the save lambda write the result that is returned once the
        // modal dialog closes.
        int[] value = {JOptionPane.CANCEL_OPTION};
        JDialog dialog = new JDialog(windowOf(parent), title, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel content = new JPanel(new BorderLayout(0, 0));
        content.setBackground(Theme.panelBackground);
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel north = new JPanel(new BorderLayout(8, 8));
        north.setOpaque(false);
        JPanel south = new JPanel(new BorderLayout(8, 8));
        south.setOpaque(false);
        JLabel status = new JLabel("Sin cambios");
        status.setForeground(Theme.mutedText);

        // Promueve el encabezado de datos al borde superior para que quede fijo
        // mientras el área central se desplaza.
        if (body instanceof JPanel bodyPanel && bodyPanel.getLayout() instanceof BorderLayout bl) {
            // The header moves out of the scrolling area only when the body sets the client
            // property to Boolean.TRUE. Once moved, it is outside body, so save normalizes and
            // validates north separately, and markDirtyOnChange, which walks only body, does not
            // track it.
            if (Boolean.TRUE.equals(bodyPanel.getClientProperty("pritelor.fixedHeader"))) {
                Component header = bl.getLayoutComponent(BorderLayout.NORTH);
                if (header != null) {
                    bodyPanel.remove(header);
                    north.add(header, BorderLayout.CENTER);
                    content.add(north, BorderLayout.NORTH);
                }
            }
            // Whenever the body is a BorderLayout panel, its SOUTH component moves above the
            // status and buttons without any property. That footer is then outside body and north,
            // so save neither validates nor normalizes it, and changes to it are not tracked.
            Component footer = bl.getLayoutComponent(BorderLayout.SOUTH);
            if (footer != null) {
                bodyPanel.remove(footer);
                south.add(footer, BorderLayout.NORTH);
            }
        }

        // A zero minimum size lets the layout shrink the form and scroll pane instead of forcing
        // the dialog to grow.
        body.setMinimumSize(new Dimension(0, 0));
        // The body is wrapped in FormViewport so that it follows the viewport width and scrolls
        // mostly vertically.
        JScrollPane pane = new JScrollPane(new FormViewport(body));
        pane.setMinimumSize(new Dimension(0, 0));
        pane.setBorder(BorderFactory.createLineBorder(Theme.borderColor));
        pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        pane.getVerticalScrollBar().setUnitIncrement(24);
        content.add(pane, BorderLayout.CENTER);

        JButton save = Theme.primaryButton("Guardar");
        JButton cancel = Theme.secondaryButton("Cancelar");
        cancel.setToolTipText("Cerrar sin guardar (Esc)");
        save.setToolTipText("Guardar / aceptar (Ctrl+Enter)");
        // Steps run in order: normalize dates, check required fields, then commit in-progress
        // table edits. A missing required field throws IllegalArgumentException, which showError
        // displays while the dialog stays open. A table editor that refuses stopCellEditing makes
        // the handler return silently with the dialog still open.
        save.addActionListener(e -> {
            try {
                DatePicker.normalizeDates(north);
                DatePicker.normalizeDates(body);
                validateRequired(north);
                validateRequired(body);
                for (Component c : findTables(body))
                    if (c instanceof JTable table && table.isEditing()
                            && !table.getCellEditor().stopCellEditing()) return;
                status.setText("Guardado correctamente");
                status.setForeground(Theme.successColor);
                value[0] = JOptionPane.OK_OPTION;
                dialog.dispose();
            } catch (Exception ex) { showError(dialog, ex); }
        });
        cancel.addActionListener(e -> dialog.dispose());
        south.add(status, BorderLayout.WEST);
        south.add(flowPanel(cancel, save), BorderLayout.SOUTH);
        content.add(south, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        // Edición de formularios largos: se puede ampliar a pantalla completa.
        dialog.setResizable(true);
        Theme.decorateDialog(dialog, title, true);
        // Any edit switches the status label to the pending-changes text; the label is never set
        // back to "Sin cambios" afterwards.
        markDirtyOnChange(body, status);

        // Los diálogos de formulario crecen con el contenido hasta casi todo el escritorio.
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // For example, a body preferring 900x1200 on a 1920x1040 work area gives preferred
        // 950x1300, then w = min(950, 1884) = 950 and h = min(1300, 992) = 992.
        Dimension pf = body.getPreferredSize();
        int preferredW = Math.max(680, pf.width + 50);
        int preferredH = Math.max(390, pf.height + 100);
        int w = Math.min(preferredW, Math.max(680, screen.width - 36));
        int h = Math.min(preferredH, Math.max(390, screen.height - 48));
        dialog.setSize(w, h);
        // The minimum size must be set before restoreSize, which reads it as the lower bound for
        // the saved size.
        dialog.setMinimumSize(new Dimension(Math.min(540, screen.width - 30), Math.min(330, screen.height - 40)));
        // Enter in ordinary fields triggers Guardar; combos set up by makeSearchable override
        // Enter so that it only closes their list.
        dialog.getRootPane().setDefaultButton(save);
        dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.getRootPane().registerKeyboardAction(e -> save.doClick(), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // F11 fills the maximum window bounds; because the dialog is showing, trackSize then
        // stores that size for next time.
        dialog.getRootPane().registerKeyboardAction(e -> dialog.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds()), KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Revalidating on every resize lets content such as WrapLayout rows reflow to the new
        // width.
        dialog.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) {
                body.revalidate();
                body.repaint();
            }
        });
        Theme.styleComponent(dialog);
        restoreSize(dialog, w, h);   // tamaño que el usuario le dio la última vez
        centerDialog(dialog, parent);
        trackSize(dialog);
        // The outer task moves focus to the first editable field. The inner task is queued only
        // after that focus request, so it runs afterwards and puts both scroll bars back at the
        // start, undoing any scroll caused by focusing a field lower down.
        SwingUtilities.invokeLater(() -> {
            Component focus = firstFocusable(body);
            if (focus != null) focus.requestFocusInWindow();
            SwingUtilities.invokeLater(() -> {
                pane.getVerticalScrollBar().setValue(0);
                pane.getHorizontalScrollBar().setValue(0);
            });
        });
        // Blocks here until save or cancel disposes the dialog; only then is value[0] read.
        dialog.setVisible(true);
        return value[0];
    }

    /**
     * When the owner is showing, it uses the owner's screen minus its insets, such as a taskbar;
     * otherwise it uses the default maximum window bounds. The dialog is shrunk to fit, then
     * centered. For example, bounds x=1920, width 1920, height 1040 and a dialog of 800x600 give x
     * = 1920 + 560 = 2480 and y = 220. Math.max keeps the top-left corner inside the area.
     */
    public static void centerDialog(JDialog dialog, Component parent) {
        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Window owner = windowOf(parent);
        if (owner != null && owner.isShowing()) {
            GraphicsConfiguration gc = owner.getGraphicsConfiguration();
            if (gc != null) {
                Rectangle raw = gc.getBounds();
                Insets in = Toolkit.getDefaultToolkit().getScreenInsets(gc);
                bounds = new Rectangle(raw.x + in.left, raw.y + in.top,
                        raw.width - in.left - in.right, raw.height - in.top - in.bottom);
            }
        }
        int width = Math.min(dialog.getWidth(), bounds.width);
        int height = Math.min(dialog.getHeight(), bounds.height);
        dialog.setSize(width, height);
        int x = bounds.x + (bounds.width - width) / 2;
        int y = bounds.y + (bounds.height - height) / 2;
        dialog.setLocation(Math.max(bounds.x, x), Math.max(bounds.y, y));
    }

    private static String prefsKey(JDialog dialog) {
        // Every character outside A-Z, a-z, 0-9, '_' and '-' becomes '_', so "Nuevo cliente" maps
        // to "Nuevo_cliente", and titles differing only in accented letters or punctuation share
        // one key; a null title uses "dialog".
        String t = dialog.getTitle() == null ? "dialog" : dialog.getTitle();
        return t.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    /** Restaura el último tamaño que el usuario dejó para este diálogo (por título). */
    private static void restoreSize(JDialog dialog, int defW, int defH) {
        try {
            String k = prefsKey(dialog);
            // Falls back to the computed default when no size was saved; the result is clamped
            // between the dialog's minimum size and the screen. For example, a saved 2000x500 with
            // a 540x330 minimum on a 1920x1040 screen becomes 1920x500.
            int w = prefs.getInt(k + ".w", defW);
            int h = prefs.getInt(k + ".h", defH);
            Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            int minW = dialog.getMinimumSize().width, minH = dialog.getMinimumSize().height;
            dialog.setSize(Math.min(Math.max(minW, w), screen.width),
                           Math.min(Math.max(minH, h), screen.height));
        } catch (Exception ignored) { /* preferencias no disponibles: usar tamaño por defecto */ }
    }

    /** Guarda el tamaño cada vez que el usuario lo cambia, para reabrir igual la próxima vez. */
    private static void trackSize(JDialog dialog) {
        // Adds a listener on each call, so a dialog passed in twice saves twice per resize.
        dialog.addComponentListener(new ComponentAdapter() {
            private void save() {
                if (!dialog.isShowing()) return;
                Dimension d = dialog.getSize();
                // Sizes of 300x160 or smaller are never stored, so a collapsed or transient size
                // is not restored later.
                if (d.width <= 300 || d.height <= 160) return;
                String k = prefsKey(dialog);
                prefs.putInt(k + ".w", d.width);
                prefs.putInt(k + ".h", d.height);
            }
            @Override public void componentResized(ComponentEvent e) { save(); }
        });
    }

    /**
     * Scrollable wrapper for the form: it follows the viewport width, so the form is reflowed
     * instead of scrolled sideways, but not its height, so a taller form scrolls vertically.
     */
    private static final class FormViewport extends JPanel implements Scrollable {
        FormViewport(JComponent form) {
            super(new BorderLayout());
            setBackground(Theme.panelBackground);
            add(form);
        }

        /**
         * The viewport's preferred size is simply the wrapped form's preferred size.
         */
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 24;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            int visible = orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
            // One page minus a 24-pixel overlap, never below 24; for example, a 500-pixel visible
            // height scrolls 476 per page.
            return Math.max(24, visible - 24);
        }

        @Override public boolean getScrollableTracksViewportWidth() { return true; }

        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /**
     * Walks the tree depth-first and looks only inside GridBagLayout panels, as built by formGrid.
     * There a JLabel whose text contains '*' must be followed directly, in component order, by its
     * field. The first blank field found gets a red border and focus, and the method throws. For
     * example, "RUC *" gives "RUC: campo obligatorio."
     */
    private static void validateRequired(Container parent) {
        for (Component c : parent.getComponents()) {
            if (c instanceof JPanel panel && panel.getLayout() instanceof GridBagLayout) {
                Component[] row = panel.getComponents();
                for (int i = 0; i + 1 < row.length; i++) {
                    if (row[i] instanceof JLabel label && label.getText() != null
                            && label.getText().contains("*")
                            && isBlankField(row[i + 1])) {
                        if (row[i + 1] instanceof JComponent field) {
                            field.setBorder(BorderFactory.createLineBorder(Theme.dangerColor, 1, true));
                            field.requestFocusInWindow();
                        }
                        throw new IllegalArgumentException(label.getText().replace("*", "").trim() + ": campo obligatorio.");
                    }
                }
            }
            // Recursion also enters the GridBag panels themselves, so forms nested inside other
            // forms are checked as well.
            if (c instanceof Container child) validateRequired(child);
        }
    }

    /**
     * Text components and combos count as blank when empty or whitespace only, and a scroll pane
     * counts when its view is such a text component. For any other container, its first input-like
     * child decides, such as the field inside fieldWithButton; with no such child, or for any
     * other component, the field is not blank.
     */
    private static boolean isBlankField(Component component) {
        if (component instanceof JTextComponent text)
            return text.getText() == null || text.getText().trim().isBlank();
        if (component instanceof JComboBox<?> combo)
            return combo.getSelectedItem() == null || String.valueOf(combo.getSelectedItem()).trim().isBlank();
        if (component instanceof JScrollPane scroll
                && scroll.getViewport().getView() instanceof JTextComponent text)
            return text.getText() == null || text.getText().trim().isBlank();
        if (component instanceof Container container) {
            for (Component child : container.getComponents())
                if (child instanceof JTextComponent || child instanceof JComboBox<?>
                        || child instanceof JScrollPane) return isBlankField(child);
                else if (child instanceof Container nested && hasInputField(nested)) return isBlankField(nested);
        }
        return false;
    }

    /**
     * Unlike isBlankField, a JScrollPane alone does not count here; only a text component or combo
     * at some depth does.
     */
    private static boolean hasInputField(Container container) {
        for (Component child : container.getComponents()) {
            if (child instanceof JTextComponent || child instanceof JComboBox<?>) return true;
            if (child instanceof Container nested && hasInputField(nested)) return true;
        }
        return false;
    }

    /**
     * Document edits, combo actions and actions of buttons other than JButton, such as check boxes
     * or radio buttons, mark the status as pending. A listener is also added to plain JButtons,
     * but it never changes the label. The walk recurses into every container.
     */
    private static void markDirtyOnChange(Container parent, JLabel status) {
        for (Component component : parent.getComponents()) {
            if (component instanceof JTextComponent text) {
                text.getDocument().addDocumentListener(new DocumentListener() {
                    private void dirty() { status.setText("● Cambios pendientes"); status.setForeground(Theme.warningColor); }
                    @Override public void insertUpdate(DocumentEvent e) { dirty(); }
                    @Override public void removeUpdate(DocumentEvent e) { dirty(); }
                    @Override public void changedUpdate(DocumentEvent e) { dirty(); }
                });
            } else if (component instanceof JComboBox<?> combo) {
                combo.addActionListener(e -> {
                    status.setText("● Cambios pendientes");
                    status.setForeground(Theme.warningColor);
                });
            } else if (component instanceof AbstractButton button) {
                button.addActionListener(e -> {
                    if (!(button instanceof JButton)) {
                        status.setText("● Cambios pendientes");
                        status.setForeground(Theme.warningColor);
                    }
                });
            }
            if (component instanceof Container child) markDirtyOnChange(child, status);
        }
    }

    /**
     * Collects every JTable at any depth, in depth-first order, so save can commit edits in each
     * one.
     */
    private static List<Component> findTables(Container parent) {
        List<Component> out = new ArrayList<>();
        for (Component component : parent.getComponents()) {
            if (component instanceof JTable) out.add(component);
            if (component instanceof Container child) out.addAll(findTables(child));
        }
        return out;
    }

    /**
     * Depth-first in component order, it returns the first enabled, editable, focusable text
     * component or the first enabled, focusable combo; null when there is none.
     */
    private static Component firstFocusable(Container parent) {
        for (Component component : parent.getComponents()) {
            if (component instanceof JTextComponent text && text.isEnabled() && text.isEditable() && text.isFocusable()) return component;
            if (component instanceof JComboBox<?> combo && combo.isEnabled() && combo.isFocusable()) return component;
            if (component instanceof Container child) {
                Component nested = firstFocusable(child);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    /**
     * Formateador global de cantidades monetarias con formato Locale.US y
     * siempre dos decimales, independientemente de la configuración regional
     * del operador.
     */
    public static final NumberFormat currencyFormat =
            NumberFormat.getCurrencyInstance(Locale.US);
    /**
     * Same instance as currencyFormat, so settings apply to both names; NumberFormat is not
     * synchronized, so concurrent use from several threads needs outside coordination.
     */
    public static final NumberFormat money = currencyFormat;

    static {
        // Runs after the field initializers; with these settings 1234.5 formats as "$1,234.50".
        currencyFormat.setMaximumFractionDigits(2);
        currencyFormat.setMinimumFractionDigits(2);
    }

    public static DefaultTableModel createTableModel(String... columns) {
        // Every cell reports itself as not editable, so JTable never starts a user edit on this
        // model.
        return new DefaultTableModel(columns, 0) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        };
    }

    public static DefaultTableModel tableModel(String... columns) { return createTableModel(columns); }
    public static JScrollPane scroll(JTable table) { return scrollableTable(table); }

    /**
     * Auto row sorting means view rows can differ from model rows; the copy actions read
     * getValueAt with view indices, so they copy what the user sees. fillsViewportHeight stretches
     * the table over the empty area below the rows, so a right-click there still reaches the
     * table's popup.
     */
    public static JScrollPane scrollableTable(JTable table) {
        table.setAutoCreateRowSorter(true);
        table.setFillsViewportHeight(true);
        Theme.styleDataTable(table);
        addTableMenu(table);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(BorderFactory.createLineBorder(Theme.borderColor));
        scroll.getViewport().setBackground(Theme.cardBackground);
        return scroll;
    }

    private static void addTableMenu(JTable table) {
        // An existing popup is kept, so a screen that sets its own menu before calling
        // scrollableTable keeps it.
        if (table.getComponentPopupMenu() != null) return;
        JPopupMenu menu = new JPopupMenu();
        JMenuItem copyCell = new JMenuItem("Copiar celda");
        JMenuItem copyRow = new JMenuItem("Copiar fila");
        JMenuItem exportExcel = new JMenuItem("Exportar vista a Excel");
        copyCell.addActionListener(e -> {
            // Copies the lead selected cell as text, with null becoming an empty string; with no
            // selection nothing is copied.
            int row = table.getSelectedRow(), col = table.getSelectedColumn();
            if (row >= 0 && col >= 0) Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(toText(table.getValueAt(row, col))), null);
        });
        // Copies the selected row's cells in the current view column order, separated by tabs.
        copyRow.addActionListener(e -> {
            int row = table.getSelectedRow(); if (row < 0) return;
            StringBuilder text = new StringBuilder();
            for (int c = 0; c < table.getColumnCount(); c++) {
                if (c > 0) text.append('\t');
                text.append(toText(table.getValueAt(row, c)));
            }
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text.toString()), null);
        });
        exportExcel.addActionListener(e -> {
            try {
                // When the exporter returns null, no message is shown.
                Path file = ExcelExporter.chooseAndExport(table, table, "Nortia_export");
                if (file != null) showInfo(table, "Excel generado: " + file);
            } catch (Exception ex) { showError(table, ex); }
        });
        menu.add(copyCell); menu.add(copyRow); menu.addSeparator(); menu.add(exportExcel);
        table.setComponentPopupMenu(menu);
        // Selecciona la fila bajo el cursor antes de abrir el menú contextual.
        table.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { selectRow(e); }
            @Override public void mouseReleased(MouseEvent e) { selectRow(e); }
            private void selectRow(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    int row = table.rowAtPoint(e.getPoint());
                    if (row >= 0 && !table.isRowSelected(row)) table.setRowSelectionInterval(row, row);
                }
            }
        });
    }

    /** Permite reemplazar el popup genérico por acciones específicas de una pantalla. */
    public static void setTablePopup(JTable table, JPopupMenu menu) { table.setComponentPopupMenu(menu); }

    /** Formulario vertical: pares etiqueta/control con GridBagLayout. */
    public static JPanel formGrid(Object... pairs) {
        // Pairs are read two at a time; a trailing odd element is ignored. Entries that are not
        // components become JLabels via String.valueOf. Each label is added immediately before its
        // field, and validateRequired depends on that order.
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createEmptyBorder(5, 6, 5, 6));
        GridBagConstraints labelC = new GridBagConstraints();
        GridBagConstraints fieldC = new GridBagConstraints();
        labelC.gridx = 0; labelC.weightx = 0; labelC.fill = GridBagConstraints.NONE;
        labelC.anchor = GridBagConstraints.WEST; labelC.insets = new Insets(5, 2, 5, 12);
        fieldC.gridx = 1; fieldC.weightx = 1; fieldC.fill = GridBagConstraints.HORIZONTAL;
        fieldC.anchor = GridBagConstraints.NORTHWEST; fieldC.insets = new Insets(5, 2, 5, 2);
        int row = 0;
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            Object left = pairs[i]; Object right = pairs[i + 1];
            labelC.gridy = row; fieldC.gridy = row++;
            JComponent label = left instanceof JComponent c ? c : new JLabel(String.valueOf(left));
            JComponent field = right instanceof JComponent c ? c : new JLabel(String.valueOf(right));
            // Only JLabel labels get the muted color and semibold font; other label components
            // keep their own style.
            if (label instanceof JLabel l) { l.setForeground(Theme.mutedText); l.setFont(Theme.semiboldFont); }
            panel.add(label, labelC); panel.add(field, fieldC);
        }
        // The final glue row takes all extra vertical space, so the form rows stay at the top.
        GridBagConstraints glue = new GridBagConstraints();
        glue.gridx = 0; glue.gridy = row; glue.gridwidth = 2; glue.weighty = 1; glue.fill = GridBagConstraints.VERTICAL;
        panel.add(Box.createVerticalGlue(), glue);
        return panel;
    }

    public static JPanel twoColumnForm(Object... pairs) {
        // The left column gets the larger half of the pairs. For example, five pairs give total 5
        // and left 3, so first takes 6 elements and second 4. With one pair, second is empty and
        // the grid has a single column.
        int total = pairs.length / 2; int left = (total + 1) / 2;
        Object[] first = new Object[left * 2]; Object[] second = new Object[(total - left) * 2];
        System.arraycopy(pairs, 0, first, 0, first.length);
        if (second.length > 0) System.arraycopy(pairs, first.length, second, 0, second.length);
        // GridLayout gives both columns the same width whatever their contents.
        JPanel grid = new JPanel(new GridLayout(1, second.length == 0 ? 1 : 2, 18, 0));
        grid.setOpaque(false);
        grid.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        grid.add(formGrid(first));
        if (second.length > 0) grid.add(formGrid(second));
        return grid;
    }

    /** Limita el ancho preferido del componente y lo alinea arriba a la izquierda. */
    public static JPanel constrainedWidth(JComponent component, int maxWidth) {
        JPanel holder = new JPanel(new GridBagLayout());
        holder.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0; c.gridy = 0; c.weightx = 0; c.weighty = 1;
        c.anchor = GridBagConstraints.NORTHWEST; c.fill = GridBagConstraints.NONE;
        // Preferred width becomes min(maxWidth, max(520, current)): 300 rises to 520 and 1000
        // falls to 800 when maxWidth is 800, and maxWidth wins when it is below 520. This fixes
        // the component's preferred size for good.
        component.setPreferredSize(new Dimension(Math.min(maxWidth, Math.max(520, component.getPreferredSize().width)), component.getPreferredSize().height));
        holder.add(component, c);
        GridBagConstraints filler = new GridBagConstraints();
        filler.gridx = 1; filler.gridy = 0; filler.weightx = 1; filler.fill = GridBagConstraints.HORIZONTAL;
        // The filler takes all extra width, so the component stays at the left at its own width.
        holder.add(Box.createHorizontalGlue(), filler);
        return holder;
    }

    /** Campo con un botón de acción a la derecha. */
    public static JPanel fieldWithButton(JComponent field, JButton button) {
        // The field stretches and the button keeps its preferred width; isBlankField reaches the
        // field through this panel.
        JPanel panel = new JPanel(new BorderLayout(8, 0));
        panel.setOpaque(false); panel.add(field, BorderLayout.CENTER); panel.add(button, BorderLayout.EAST); return panel;
    }

    /** Grupo de acciones que se ajusta en varias líneas según el ancho real. */
    public static JPanel wrapPanel(Component... components) {
        // WrapLayout lets the actions continue on further lines when the panel is narrower than
        // one row.
        JPanel panel = new JPanel(new WrapLayout(FlowLayout.LEFT, 8, 5));
        panel.setOpaque(false);
        for (Component component : components) panel.add(component);
        return panel;
    }
    public static JPanel toolbar(Component... components) { return wrapPanel(components); }

    /** Panel simple con los componentes alineados a la derecha. */
    public static JPanel flowPanel(Component... components) {
        // Buttons are right-aligned with 8-pixel gaps, as used for the Cancelar and Guardar pair.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        panel.setOpaque(false);
        for (Component component : components) panel.add(component);
        return panel;
    }

    public static void setColumnRenderer(JTable table, int column) {
        // The index is a view column index from the column model; an out-of-range index is
        // silently ignored.
        if (column >= 0 && column < table.getColumnCount())
            table.getColumnModel().getColumn(column).setCellRenderer(Theme.statusCellRenderer());
    }

    /** Permite buscar un elemento del combo escribiendo parte de su texto. */
    public static void makeSearchable(JComboBox<?> combo) { makeSearchable(combo, item -> String.valueOf(item)); }

    public static <T> void makeSearchable(JComboBox<T> combo, Function<T, String> searchText) {
        // Editable so the user can type a query in the combo's text field.
        combo.setEditable(true);
        combo.setEditor(new BasicComboBoxEditor() {
            private Object selected;
            // Remembers the object being shown and displays its search text; if searchText throws,
            // it shows String.valueOf of the object instead.
            @Override public void setItem(Object value) { selected = value; String text = ""; if (value != null) try { text = String.valueOf(searchText.apply((T) value)); } catch (Exception ignored) { text = String.valueOf(value); } super.setItem(text); }
            // Returns the remembered object only while the text still equals its search text.
            // Otherwise it returns the typed String, so the combo's selected item can be a String
            // rather than a T.
            @Override public Object getItem() { String typed = editor.getText(); if (selected != null) try { String current = String.valueOf(searchText.apply((T) selected)); return current.equals(typed) ? selected : typed; } catch (Exception ignored) { return typed; } return typed; }
        });
        if (combo.getEditor().getEditorComponent() instanceof JTextField field) {
            // The hint only describes the Enter search added below; nothing enforces the kinds of
            // text typed.
            field.setToolTipText("Escriba RUC, identificación o parte del nombre y presione Enter");
            field.addActionListener(e -> {
                // Enter selects the first item whose search text contains the query, ignoring case
                // under Locale.ROOT, and shows its text, so the item stays picked even when it was
                // already selected. A blank query does nothing, and no match beeps.
                String query = field.getText().trim().toLowerCase(Locale.ROOT); if (query.isBlank()) return;
                // Matching is a substring test on lowercased text. For example, items "alfa" and
                // "beta sur" with the query "sur" select index 1, and setItem shows "beta sur".
                // Unlike the editor, an exception from searchText here is not caught.
                for (int i = 0; i < combo.getItemCount(); i++) { Object item = combo.getItemAt(i); String text = item == null ? "" : String.valueOf(searchText.apply((T) item)).toLowerCase(Locale.ROOT); if (text.contains(query)) { combo.setSelectedIndex(i); combo.getEditor().setItem(item); return; } }
                Toolkit.getDefaultToolkit().beep();
            });
        }
        // The combo's own Enter action would pass the key on to the dialog's default button (e.g.
        // "Guardar" of showFormDialog). Here Enter only closes the list.
        combo.getActionMap().put("enterPressed", new AbstractAction() { @Override public void actionPerformed(ActionEvent e) { combo.setPopupVisible(false); } });
    }

    /** Muestra cada elemento del combo con el texto que da la función. */
    public static <T> void setItemLabeler(JComboBox<T> combo, Function<T, String> label) {
        // Changes only how items are drawn in the list, with null shown blank; the text in an
        // editable combo's field comes from its editor, not from this function.
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                return super.getListCellRendererComponent(list, value == null ? "" : label.apply((T) value), index, selected, focus);
            }
        });
    }

    /** Muestra un aviso breve que se cierra solo. */
    public static void showToast(Component parent, String message) {
        // The toast sits 20 pixels below the parent's top edge and 20 pixels from its right edge,
        // at least 10 in. For example, a parent at (100, 50), 800 wide, and a toast 200 wide give
        // x = 100 + 580 = 680 and y = 70. When the parent is not on screen, getLocationOnScreen
        // throws and the toast is placed relative to it instead.
        Window owner = SwingUtilities.getWindowAncestor(parent); JWindow toast = new JWindow(owner);
        JLabel label = new JLabel(message); label.setOpaque(true);
        label.setBackground(Theme.isDarkMode() ? Theme.surfaceBackground : Theme.primaryText);
        label.setForeground(Color.WHITE); label.setBorder(BorderFactory.createEmptyBorder(11, 15, 11, 15));
        toast.add(label); toast.pack();
        try { Point p = parent.getLocationOnScreen(); toast.setLocation(p.x + Math.max(10, parent.getWidth() - toast.getWidth() - 20), p.y + 20); }
        catch (Exception ignored) { toast.setLocationRelativeTo(parent); }
        toast.setVisible(true);
        // One-shot timer: after 2600 ms it hides and disposes the toast on the event thread.
        Timer timer = new Timer(2600, e -> { toast.setVisible(false); toast.dispose(); }); timer.setRepeats(false); timer.start();
    }

    /**
     * Muestra errores de forma útil para el operador: los errores de validación
     * conservan su mensaje; los demás se registran y se muestran con un código de soporte.
     */
    public static void showError(Component parent, Throwable ex) {
        if (ex == null) { showMessageOfType(parent, "No se pudo completar la operación.", JOptionPane.ERROR_MESSAGE); return; }
        // Walks to the deepest cause; the self-reference check stops a cause that points back to
        // itself.
        Throwable root = ex; while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        // Los errores esperados se muestran tal cual, sin códigos de soporte.
        if (root instanceof IllegalArgumentException || root instanceof SecurityException
                || (root instanceof IllegalStateException && root.getMessage() != null && root.getMessage().length() < 180)) {
            // Expected errors are not logged. A null message becomes an empty string in
            // showMessageOfType.
            showMessageOfType(parent, root.getMessage(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The original exception, not just its root cause, goes to the log; the returned code is
        // shown so the user can report it.
        String supportCode = ErrorLogger.logError(ex, "UI");
        showMessageOfType(parent, "No pudimos completar la operación.\n\nRevise los datos e inténtelo nuevamente. Si el problema continúa, contacte al administrador e indique el código de soporte: " + supportCode + ".\n\nEl detalle técnico fue guardado automáticamente en el registro de soporte.", JOptionPane.ERROR_MESSAGE);
    }

    public static void showInfo(Component parent, String msg) { showMessageOfType(parent, msg, JOptionPane.INFORMATION_MESSAGE); }
    public static void showMessage(Component parent, String msg) { showInfo(parent, msg); }

    private static void showMessageOfType(Component parent, String msg, int type) {
        String text = msg == null ? "" : msg;
        // Text of at most 220 characters, with no newline and no " | ", uses a plain option pane;
        // anything longer goes into a read-only wrapped text area.
        if (text.length() <= 220 && !text.contains("\n") && !text.contains(" | ")) {
            JOptionPane.showMessageDialog(parent, text, "Gestor Nortia", type); return;
        }
        // Rows are the line count plus 2, clamped to 5 through 16. For example, 3 lines give 5
        // rows and a scroll height of min(360, 140 + 60) = 200, while 20 lines give 16 rows and a
        // height of min(360, 332) = 332.
        JTextArea area = new JTextArea(text, Math.min(16, Math.max(5, text.split("\n", -1).length + 2)), 78);
        area.setEditable(false); area.setLineWrap(true); area.setWrapStyleWord(true); area.setCaretPosition(0);
        area.setBackground(Theme.cardBackground); area.setForeground(Theme.textColor); area.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JScrollPane scroll = new JScrollPane(area); scroll.setPreferredSize(new Dimension(720, Math.min(360, 140 + area.getRows() * 12)));
        JOptionPane.showMessageDialog(parent, scroll, "Gestor Nortia", type);
    }

    public static boolean confirm(Component parent, String msg) {
        // Closing the dialog or choosing No both return false.
        return JOptionPane.showConfirmDialog(parent, msg, "Gestor Nortia", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
    }
    public static String toText(Object value) { return value == null ? "" : String.valueOf(value); }

    public static JLabel createHeaderLabel(String title, String subtitle) {
        // Renders as HTML, with the title in bold and the subtitle on a second line at 16 pixels.
        JLabel label = new JLabel("<html><b>" + title + "</b><br><span style='font-size:16px'>" + subtitle + "</span></html>");
        label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Theme.borderColor), BorderFactory.createEmptyBorder(10, 12, 10, 12))); label.setOpaque(true); label.setBackground(Theme.cardBackground); label.setForeground(Theme.textColor); return label;
    }

    /** FlowLayout con ajuste de línea. */
    private static final class WrapLayout extends FlowLayout {
        /**
         * Unlike FlowLayout, whose preferred size is always one row, this measures rows wrapped at
         * the container's current width, so the parent reserves enough height for every line.
         */
        WrapLayout(int align, int hgap, int vgap) { super(align, hgap, vgap); }
        @Override public Dimension preferredLayoutSize(Container target) { return layoutSize(target, true); }
        /**
         * The reported minimum width is slightly below the content width, so the panel reports
         * that it can be made narrower than its content.
         */
        @Override public Dimension minimumLayoutSize(Container target) { Dimension d = layoutSize(target, false); d.width -= getHgap() + 1; return d; }
        private Dimension layoutSize(Container target, boolean preferred) {
            synchronized (target.getTreeLock()) {
                // Before the container has a width (0), no limit applies and every component
                // counts as one row.
                int max = target.getSize().width; if (max <= 0) max = Integer.MAX_VALUE;
                Insets in = target.getInsets(); int width = max - (in.left + in.right + getHgap() * 2);
                Dimension result = new Dimension(0, 0); int rowW = 0, rowH = 0;
                for (Component c : target.getComponents()) if (c.isVisible()) {
                    Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                    // A row breaks when the next component would pass the usable width. For
                    // example, with a usable width of 400, 150-pixel buttons and hgap 8, the first
                    // two make 308, and the third would reach 458, so it starts a new row.
                    if (rowW + d.width > width) { addRow(result, rowW, rowH); rowW = 0; rowH = 0; }
                    if (rowW != 0) rowW += getHgap(); rowW += d.width; rowH = Math.max(rowH, d.height);
                }
                // The last open row is added, then insets plus two gaps on each axis, matching
                // FlowLayout's outer margins.
                addRow(result, rowW, rowH); result.width += in.left + in.right + getHgap() * 2; result.height += in.top + in.bottom + getVgap() * 2;
                return result;
            }
        }
        /**
         * Width is the widest row; each row after the first adds one vertical gap before its
         * height.
         */
        private void addRow(Dimension d, int w, int h) { d.width = Math.max(d.width, w); if (d.height > 0) d.height += getVgap(); d.height += h; }
    }
}
