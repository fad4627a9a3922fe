/*
 * Holds the application's Swing styling: a mutable static palette, fixed fonts, and helpers that
 * apply them to components. applyMode resolves light or dark (SYSTEM asks the operating system),
 * fills every colour field, sets the look and feel and then writes UIManager defaults from those
 * fields. styleComponent walks a component tree and sets colours directly from the current fields;
 * for buttons it also stores the chosen colours in client properties that RoundedButtonUI reads at
 * paint time. refreshAllWindows reruns all of this on open windows after a mode change. The colour
 * fields are null until applyMode or useLightTheme runs, and isDarkMode dereferences bgDark, so
 * one of those must run before any styling helper.
 */
package com.pritelor.fin360.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.RoundRectangle2D;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

/**
 * Tema visual compartido. Define paleta, superficies y utilidades de estilo de la interfaz.
 */
public final class Theme {

    /**
     * Only static members; never instantiated.
     */
    private Theme() {}

    /**
     * SYSTEM is resolved once, inside applyMode; a later change of the operating system theme is
     * not picked up until applyMode runs again.
     */
    public enum Mode { LIGHT, DARK, SYSTEM }

    /**
     * Stores the requested mode, not the resolved one, so after applyMode(SYSTEM) getMode still
     * returns SYSTEM whether light or dark was chosen.
     */
    private static Mode currentMode = Mode.LIGHT;

    /**
     * The palette fields are public and reassigned on every applyPalette call. Components styled
     * earlier keep the Color objects they were given until they are styled again, which
     * refreshAllWindows does for every displayable window.
     */
    public static Color primaryText;
    public static Color primaryBlue;
    public static Color primaryBlueDark;
    public static Color accentCyan;
    public static Color purpleAccent;
    public static Color bgDark;
    public static Color panelBg;
    public static Color bgSurface;
    public static Color textLight;
    public static Color textSecondary;
    public static Color textDisabled;
    public static Color textMuted;
    public static Color borderColor;
    public static Color successGreen;
    public static Color successBg;
    public static Color warningYellow;
    public static Color warningBg;
    public static Color errorRed;
    public static Color errorBg;
    public static Color infoBg;
    public static Color sidebarBg;
    public static Color rowAlt;
    public static Color inputBg;
    public static Color menuSelected;
    public static Color tableHeaderBg;
    public static Color selectionBg;
    public static Color selectionFg;
    public static Color readOnlyBg;
    public static Color disabledBg;
    public static Color focusBorder;
    // Other names the pages use for the palette colours above; set in applyPalette.
    public static Color mutedText;
    public static Color muted;
    public static Color textColor;
    public static Color primaryAccent;
    public static Color accentColor;
    public static Color infoColor;
    public static Color successColor;
    public static Color warningColor;
    public static Color dangerColor;
    public static Color dangerBackground;
    public static Color workingBackground;
    public static Color cardBackground;
    public static Color panelBackground;
    public static Color surfaceBackground;
    public static Color selectedBackground;

    /**
     * Fonts do not depend on the mode. AWT falls back to a default family when a named one is not
     * installed, so these never fail to construct.
     */
    public static final Font FONT_BODY = new Font("Segoe UI", Font.PLAIN, 12);
    public static final Font FONT_BODY_BOLD = new Font("Segoe UI Semibold", Font.PLAIN, 12);
    public static final Font FONT_MENU = new Font("Segoe UI", Font.PLAIN, 12);
    public static final Font FONT_DISPLAY = new Font("Segoe UI Semibold", Font.PLAIN, 20);
    /**
     * These aliases refer to the same Font instances as the constants above.
     */
    public static final Font bodyFont = FONT_BODY;
    public static final Font semiboldFont = FONT_BODY_BOLD;
    public static final Font menuFont = FONT_MENU;
    /**
     * Passed as both arc width and arc height for button corners and for the dialog shell and its
     * border.
     */
    public static final int RADIUS = 12;

    public static void useLightTheme() {
        applyMode(Mode.LIGHT);
    }

    public static void applyMode(Mode mode) {
        // A null mode falls back to LIGHT, and that fallback is what currentMode stores.
        currentMode = mode != null ? mode : Mode.LIGHT;
        // For SYSTEM this calls isSystemDarkMode on every invocation, so on Windows applyMode can
        // block for up to two seconds.
        boolean dark = currentMode == Mode.DARK
                || (currentMode == Mode.SYSTEM && isSystemDarkMode());
        // The palette must be filled first: installDefaults, and the isDarkMode calls inside it,
        // read the fields just assigned. Existing components are not restyled here; call
        // refreshAllWindows afterwards.
        applyPalette(dark);
        installLookAndFeel();
        installDefaults();
    }

    private static void installLookAndFeel() {
        // Tries the cross-platform look and feel first and the system one only if that throws. If
        // both fail, the current look and feel stays in place.
        try { UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName()); }
        catch (Exception ignored) {
            try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
            catch (Exception ignoredAgain) { /* no-op */ }
        }
    }

    /**
     * Each branch assigns the same set of base fields, so no colour from the previous mode
     * survives a switch. In light mode textLight is a dark navy and serves as the main foreground;
     * the name does not describe its brightness.
     */
    private static void applyPalette(boolean dark) {
        if (dark) {
            // Modo oscuro.
            bgDark = hex("#031323");
            panelBg = hex("#071A2E");
            bgSurface = hex("#0A223B");
            sidebarBg = hex("#05172A");
            inputBg = hex("#0A2038");
            readOnlyBg = hex("#10263B");
            disabledBg = hex("#0B1727");
            tableHeaderBg = hex("#0B2744");
            textLight = hex("#F4F8FF");
            textSecondary = hex("#AFC0D5");
            textDisabled = hex("#73849A");
            borderColor = hex("#173A58");
            focusBorder = hex("#18CFF0");
            primaryText = textLight;

            primaryBlue = hex("#0D74FF");
            primaryBlueDark = hex("#0758C8");
            accentCyan = hex("#22D3EE");
            purpleAccent = hex("#C85CFF");
            menuSelected = hex("#0B3A69");
            infoBg = hex("#0B2A49");
            rowAlt = hex("#081E34");
            textMuted = hex("#B7C6D8");
            successGreen = hex("#20E49A");
            successBg = hex("#083B2D");
            warningYellow = hex("#F4B849");
            warningBg = hex("#3A2B0C");
            errorRed = hex("#F15B69");
            errorBg = hex("#451923");
            selectionBg = hex("#0B4B82");
            // Dark mode uses white selected text on the blue selection. Light mode uses the
            // regular foreground on a pale selection.
            selectionFg = Color.WHITE;
        } else {
            // Modo claro.
            bgDark = hex("#F5F8FC");
            panelBg = Color.WHITE;
            bgSurface = hex("#F8FBFF");
            sidebarBg = hex("#F7FAFE");
            inputBg = hex("#FCFDFF");
            readOnlyBg = hex("#F1F5F9");
            disabledBg = hex("#E8EEF5");
            tableHeaderBg = hex("#EDF4FB");
            textLight = hex("#17243D");
            textSecondary = hex("#667892");
            textDisabled = hex("#8B98AA");
            borderColor = hex("#D5E1EE");
            focusBorder = hex("#0B7CF6");
            primaryText = hex("#17243D");

            primaryBlue = hex("#0B78F6");
            primaryBlueDark = hex("#065FC5");
            accentCyan = hex("#33CFE6");
            purpleAccent = hex("#8657D9");
            menuSelected = hex("#DCEEFF");
            infoBg = hex("#F1F7FF");
            rowAlt = hex("#F8FBFE");
            textMuted = hex("#4F6078");
            successGreen = hex("#28C87B");
            successBg = hex("#E9FAF1");
            warningYellow = hex("#D8931E");
            warningBg = hex("#FFF6E5");
            errorRed = hex("#E44752");
            errorBg = hex("#FFF0F1");
            selectionBg = hex("#D9ECFF");
            selectionFg = textLight;
        }
        // The aliases copy references. They are reassigned after the branch on every call, so they
        // follow the new mode instead of keeping the previous palette's objects.
        mutedText = textMuted; muted = textMuted; textColor = textLight; primaryAccent = primaryBlue; accentColor = purpleAccent; infoColor = accentCyan;
        successColor = successGreen; warningColor = warningYellow; dangerColor = errorRed; dangerBackground = errorBg; workingBackground = infoBg;
        cardBackground = panelBg; panelBackground = panelBg; surfaceBackground = bgSurface; selectedBackground = selectionBg;
    }

    /**
     * Color.decode parses the "#RRGGBB" literals used here and throws NumberFormatException for
     * malformed input.
     */
    private static Color hex(String value) { return Color.decode(value); }

    /**
     * Values are wrapped in UIResource types. Swing treats those as look-and-feel defaults that a
     * UI change may replace, whereas plain colours set later by styleComponent stay on the
     * component through updateComponentTreeUI.
     */
    private static void installDefaults() {
        FontUIResource body = new FontUIResource(FONT_BODY);
        FontUIResource menu = new FontUIResource(FONT_MENU);
        ColorUIResource bg = new ColorUIResource(bgDark);
        ColorUIResource card = new ColorUIResource(panelBg);
        ColorUIResource input = new ColorUIResource(inputBg);
        ColorUIResource fg = new ColorUIResource(textLight);
        ColorUIResource disabledFg = new ColorUIResource(textDisabled);
        ColorUIResource line = new ColorUIResource(borderColor);
        ColorUIResource select = new ColorUIResource(selectionBg);
        ColorUIResource selectFg = new ColorUIResource(selectionFg);
        ColorUIResource header = new ColorUIResource(tableHeaderBg);

        // The loop writes shared keys for every family. The explicit puts after it then override
        // or extend particular keys, such as backgrounds, which the loop never sets.
        String[] families = {
                "Label", "Panel", "Viewport", "ScrollPane", "OptionPane", "SplitPane", "CheckBox", "RadioButton", "ToggleButton", "Button",
                "TextField", "FormattedTextField", "PasswordField", "TextArea", "TextPane", "EditorPane", "ComboBox",
                "List", "Table", "TableHeader", "Spinner", "ScrollBar", "Tree", "TabbedPane", "ToolTip",
                "MenuBar", "Menu", "MenuItem", "PopupMenu", "Separator"
        };
        for (String family : families) {
            // startsWith("Menu") matches MenuBar, Menu and MenuItem; PopupMenu does not start with
            // "Menu", so it gets the body font.
            UIManager.put(family + ".font", family.startsWith("Menu") ? menu : body);
            UIManager.put(family + ".foreground", fg);
            UIManager.put(family + ".disabledForeground", disabledFg);
            UIManager.put(family + ".selectionBackground", select);
            UIManager.put(family + ".selectionForeground", selectFg);
        }

        UIManager.put("Panel.background", bg);
        UIManager.put("Viewport.background", card);
        UIManager.put("ScrollPane.background", bg);
        UIManager.put("OptionPane.background", card);
        UIManager.put("OptionPane.messageForeground", fg);
        UIManager.put("Label.background", bg);
        UIManager.put("Label.foreground", fg);
        UIManager.put("Label.disabledForeground", disabledFg);
        UIManager.put("TextField.background", input);
        UIManager.put("FormattedTextField.background", input);
        UIManager.put("PasswordField.background", input);
        UIManager.put("TextArea.background", input);
        UIManager.put("TextPane.background", input);
        UIManager.put("EditorPane.background", input);
        UIManager.put("TextField.foreground", fg);
        UIManager.put("FormattedTextField.foreground", fg);
        UIManager.put("PasswordField.foreground", fg);
        UIManager.put("TextArea.foreground", fg);
        UIManager.put("TextPane.foreground", fg);
        UIManager.put("EditorPane.foreground", fg);
        UIManager.put("TextField.inactiveForeground", disabledFg);
        UIManager.put("FormattedTextField.inactiveForeground", disabledFg);
        UIManager.put("PasswordField.inactiveForeground", disabledFg);
        UIManager.put("TextArea.inactiveForeground", disabledFg);
        UIManager.put("ComboBox.background", new ColorUIResource(inputBg));
        UIManager.put("ComboBox.foreground", new ColorUIResource(textLight));
        UIManager.put("ComboBox.disabledBackground", disabledBg);
        UIManager.put("ComboBox.disabledForeground", new ColorUIResource(textDisabled));
        UIManager.put("List.background", card);
        UIManager.put("List.foreground", fg);
        UIManager.put("Table.background", card);
        UIManager.put("Table.foreground", fg);
        UIManager.put("Table.gridColor", line);
        UIManager.put("TableHeader.background", header);
        UIManager.put("TableHeader.foreground", fg);
        UIManager.put("Button.background", card);
        UIManager.put("Button.foreground", fg);
        UIManager.put("Button.disabledText", disabledFg);
        UIManager.put("ToggleButton.background", card);
        UIManager.put("ToggleButton.foreground", fg);
        UIManager.put("CheckBox.background", bg);
        UIManager.put("CheckBox.foreground", fg);
        UIManager.put("RadioButton.background", bg);
        UIManager.put("RadioButton.foreground", fg);
        UIManager.put("MenuBar.background", card);
        UIManager.put("MenuBar.foreground", fg);
        UIManager.put("Menu.background", card);
        UIManager.put("Menu.foreground", fg);
        UIManager.put("Menu.selectionBackground", menuSelected);
        UIManager.put("Menu.selectionForeground", fg);
        UIManager.put("MenuItem.background", card);
        UIManager.put("MenuItem.foreground", fg);
        UIManager.put("MenuItem.selectionBackground", menuSelected);
        UIManager.put("MenuItem.selectionForeground", fg);
        UIManager.put("PopupMenu.background", card);
        UIManager.put("PopupMenu.foreground", fg);
        UIManager.put("TabbedPane.background", card);
        UIManager.put("TabbedPane.foreground", fg);
        UIManager.put("TabbedPane.selected", menuSelected);
        UIManager.put("TabbedPane.contentAreaColor", card);
        UIManager.put("TabbedPane.highlight", line);
        UIManager.put("TabbedPane.shadow", line);
        UIManager.put("TabbedPane.darkShadow", line);
        // isDarkMode reads bgDark, which applyPalette has already replaced, so the scrollbar
        // colours match the new mode.
        UIManager.put("ScrollBar.thumb", new ColorUIResource(isDarkMode() ? hex("#145184") : hex("#B7CBE0")));
        UIManager.put("ScrollBar.track", new ColorUIResource(isDarkMode() ? hex("#06182B") : hex("#EEF4FA")));
        UIManager.put("control", card);
        UIManager.put("text", fg);
        UIManager.put("info", card);
        UIManager.put("controlText", fg);
        UIManager.put("inactiveControlText", disabledFg);
        UIManager.put("window", bg);
        UIManager.put("windowText", fg);
        UIManager.put("menu", card);
        UIManager.put("menuText", fg);
        UIManager.put("textText", fg);
        UIManager.put("textHighlight", select);
        UIManager.put("textHighlightText", selectFg);
        UIManager.put("TitledBorder.titleColor", fg);
        UIManager.put("ToolTip.background", bgSurface);
        UIManager.put("ToolTip.foreground", textLight);
        // Tooltips share the rounded SoftBorder used by other themed components, with a 9-pixel
        // corner arc.
        UIManager.put("ToolTip.border", new SoftBorder(borderColor, 1, 9));
    }

    /**
     * The "pritelor.dark" system property forces dark. Systems other than Windows always report
     * light. On Windows the registry query may block the caller for up to two seconds. A timeout
     * or any exception counts as light, and a timed-out process is killed. Output containing "0x0"
     * is read as AppsUseLightTheme set to zero.
     */
    private static boolean isSystemDarkMode() {
        // Boolean.getBoolean is true only when the property's value is "true", ignoring case; any
        // other value goes on to the operating system check.
        if (Boolean.getBoolean("pritelor.dark")) return true;
        if (!System.getProperty("os.name", "").toLowerCase().contains("windows")) return false;
        try {
            Process process = new ProcessBuilder("reg", "query",
                    "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
                    "/v", "AppsUseLightTheme").start();
            if (process.waitFor(2, TimeUnit.SECONDS)) {
                // Output is read only after the process has exited within the timeout, and it is
                // decoded with the platform's default charset.
                return new String(process.getInputStream().readAllBytes()).contains("0x0");
            }
            process.destroyForcibly();
        } catch (Exception ignored) { }
        return false;
    }

    /**
     * Returns the mode as requested, which may be SYSTEM; use isDarkMode to learn what is actually
     * painted.
     */
    public static Mode getMode() { return currentMode; }

    /**
     * Derives darkness from the page background instead of currentMode, so a resolved SYSTEM mode
     * is handled too. Dark bgDark #031323 has red 3, which is below 40; light #F5F8FC has red 245,
     * which is not.
     */
    public static boolean isDarkMode() { return bgDark.getRed() < 40; }

    /**
     * Window.getWindows also returns hidden windows; isDisplayable skips those that are disposed
     * or never realised.
     */
    public static void refreshAllWindows() {
        for (Window window : Window.getWindows()) {
            if (window.isDisplayable()) {
                // updateComponentTreeUI reinstalls the look and feel's delegates, which replaces
                // RoundedButtonUI and SoftTabbedPaneUI. styleComponent must run after it, because
                // styleButton and styleTabbedPane put the custom delegates back when they find
                // another UI.
                SwingUtilities.updateComponentTreeUI(window);
                styleComponent(window);
                // Fonts, borders and insets may have changed size, so the window is laid out again
                // before it repaints.
                window.invalidate(); window.validate(); window.repaint();
            }
        }
    }

    /**
     * Only the first matching branch runs, so the order matters. JTextComponent and JTable come
     * first. JMenuItem, which includes JMenu, is tested before AbstractButton so menu items are
     * not turned into rounded buttons. Checkboxes, radio buttons and plain buttons reach
     * styleButton. Any component with no specific branch gets only a foreground for its enabled
     * state.
     */
    public static void styleComponent(Component component) {
        if (component == null) return;
        if (component instanceof JTextComponent text) styleTextComponent(text);
        else if (component instanceof JTable table) styleTable(table);
        else if (component instanceof JTableHeader header) {
            // A JTable's header is not one of its children. It is reached through recursion when
            // the table sits in a JScrollPane, whose column header viewport contains it.
            header.setBackground(tableHeaderBg); header.setForeground(textLight); header.setFont(FONT_BODY_BOLD);
            header.setBorder(new SoftBorder(borderColor, 1, 8));
        } else if (component instanceof JList<?> list) {
            list.setBackground(panelBg); list.setForeground(textLight); list.setSelectionBackground(selectionBg); list.setSelectionForeground(selectionFg);
        } else if (component instanceof JComboBox<?> combo) styleComboBox(combo);
        else if (component instanceof JSpinner spinner) {
            spinner.setBackground(inputBg); spinner.setForeground(textLight); styleSpinner(spinner);
            spinner.setBorder(new SoftBorder(borderColor, 1, 9));
        } else if (component instanceof JScrollPane scroll) {
            scroll.setBackground(bgDark); scroll.getViewport().setBackground(panelBg); scroll.setBorder(new SoftBorder(borderColor, 1, 10));
        } else if (component instanceof JMenuBar bar) {
            bar.setBackground(panelBg); bar.setForeground(textLight); bar.setFont(FONT_MENU); bar.setBorder(new MatteBorder(0, 0, 1, 0, borderColor));
        } else if (component instanceof JMenuItem item) {
            item.setBackground(panelBg); item.setForeground(item.isEnabled() ? textLight : textDisabled); item.setFont(FONT_MENU);
        } else if (component instanceof AbstractButton button) styleButton(button);
        else if (component instanceof JLabel label) {
            label.setForeground(label.isEnabled() ? textLight : textDisabled);
            // Keeps any font already set. FONT_BODY applies only when the label has none.
            if (label.getFont() == null) label.setFont(FONT_BODY);
        } else if (component instanceof JPanel panel) {
            // RoundedPanel is non-opaque and paints its own fill, so its fill is changed instead
            // of its background. The "theme.card" property selects panelBg for cards and bgDark
            // for page areas. Non-opaque plain panels are left alone so their parent shows
            // through.
            if (panel instanceof RoundedPanel rounded) rounded.setFill(Boolean.TRUE.equals(rounded.getClientProperty("theme.card")) ? panelBg : bgDark);
            else if (panel.isOpaque()) panel.setBackground(Boolean.TRUE.equals(panel.getClientProperty("theme.card")) ? panelBg : bgDark);
        } else if (component instanceof JTabbedPane tabs) styleTabbedPane(tabs);
        else if (component instanceof JPopupMenu popup) { popup.setBackground(panelBg); popup.setForeground(textLight); popup.setBorder(new SoftBorder(borderColor, 1, 10)); }
        else component.setForeground(component.isEnabled() ? textLight : textDisabled);
        // Runs whichever branch matched, so any component with a TitledBorder gets the current
        // title colour and bold font.
        if (component instanceof JComponent jc && jc.getBorder() instanceof TitledBorder tb) { tb.setTitleColor(textLight); tb.setTitleFont(FONT_BODY_BOLD); }
        // Recurses into every child, so styling the window styles the whole tree.
        if (component instanceof Container ct) for (Component child : ct.getComponents()) styleComponent(child);
        // A JMenu's items live in its popup and are not returned by getComponents, so they are
        // walked separately here.
        if (component instanceof JMenu menu) for (Component child : menu.getMenuComponents()) styleComponent(child);
    }

    /**
     * Reads the enabled and editable state at call time. A later setEditable or setEnabled does
     * not restyle the component until styleComponent runs again, for example on a focus change or
     * a refresh.
     */
    private static void styleTextComponent(JTextComponent text) {
        boolean enabled = text.isEnabled();
        boolean editable = text.isEditable();
        // Disabled wins over read-only: disabled gives disabledBg, enabled but not editable gives
        // readOnlyBg, and editable gives inputBg.
        text.setBackground(!enabled ? disabledBg : (editable ? inputBg : readOnlyBg));
        text.setForeground(!enabled ? textDisabled : textLight);
        text.setCaretColor(textLight); text.setDisabledTextColor(textDisabled); text.setSelectionColor(selectionBg); text.setSelectedTextColor(selectionFg);
        text.setFont(FONT_BODY);
        // Only single-line fields get the rounded, focus-aware border; text areas and text panes
        // keep the border they already have.
        if (text instanceof JTextField || text instanceof JPasswordField || text instanceof JFormattedTextField) {
            // A focused field gets a 2-pixel focusBorder outline, otherwise a 1-pixel borderColor
            // one, inside 5/8-pixel padding. Total top inset is 2+5=7 when focused and 1+5=6 when
            // not, so the text area changes by one pixel per side on focus.
            text.setBorder(new CompoundBorder(new SoftBorder(text.hasFocus() ? focusBorder : borderColor, text.hasFocus() ? 2 : 1, 8), new EmptyBorder(5, 8, 5, 8)));
            // The focus listener calls styleComponent again, which rebuilds this border with the
            // colour and thickness for the new focus state.
            installFocusRepaint((JComponent) text);
        }
    }

    private static void styleComboBox(JComboBox<?> combo) {
        combo.setBackground(combo.isEnabled() ? inputBg : disabledBg);
        combo.setForeground(combo.isEnabled() ? textLight : textDisabled);
        combo.setFont(FONT_BODY);
        combo.setBorder(new SoftBorder(borderColor, 1, 9));
        // The combo box is explicitly made focusable each time it is styled.
        combo.setFocusable(true);
    }

    private static void styleTabbedPane(JTabbedPane tabs) {
        tabs.setBackground(panelBg);
        tabs.setForeground(textLight);
        tabs.setFont(FONT_BODY);
        // The delegate is replaced only when it is not already a SoftTabbedPaneUI, which avoids
        // reinstalling it on every refresh while restoring it after updateComponentTreeUI.
        if (!(tabs.getUI() instanceof SoftTabbedPaneUI)) tabs.setUI(new SoftTabbedPaneUI());
    }

    private static void styleButton(AbstractButton button) {
        if (button instanceof JCheckBox || button instanceof JRadioButton) {
            // Checkboxes and radio buttons keep their look-and-feel delegate; they only become
            // transparent and take the text colour for their state.
            button.setOpaque(false); button.setForeground(button.isEnabled() ? textLight : textDisabled); button.setFont(FONT_BODY); return;
        }
        // Stops here when styleButton is called directly with a menu item; styleComponent already
        // routes menu items to their own branch.
        if (button instanceof JMenuItem) return;
        String role = buttonRole(button);
        Color bg = panelBg; Color fg = textLight; Color border = borderColor;
        switch (role) {
            case "primary" -> { bg = primaryBlue; fg = Color.WHITE; border = primaryBlueDark; }
            case "success" -> { bg = successGreen; fg = isDarkMode() ? hex("#031923") : hex("#06371F"); border = successGreen; }
            case "info" -> { bg = accentCyan; fg = isDarkMode() ? hex("#031923") : hex("#063548"); border = accentCyan; }
            case "accent" -> { bg = isDarkMode() ? bgSurface : panelBg; fg = isDarkMode() ? hex("#F4E6FF") : purpleAccent; border = purpleAccent; }
            case "danger" -> { bg = errorBg; fg = errorRed; border = errorRed; }
            case "warning" -> { bg = warningBg; fg = warningYellow; border = warningYellow; }
            case "sidebar" -> { bg = sidebarBg; fg = textLight; border = sidebarBg; }
            default -> { bg = isDarkMode() ? hex("#10263C") : Color.WHITE; fg = textLight; border = borderColor; }
        }
        // A disabled button ignores its role colours completely.
        if (!button.isEnabled()) { bg = disabledBg; fg = textDisabled; border = borderColor; }
        // RoundedButtonUI reads these three properties at paint time. setBackground and
        // setForeground are also called so that code which reads the button's colours sees the
        // same values.
        button.putClientProperty("theme.bg", bg); button.putClientProperty("theme.fg", fg); button.putClientProperty("theme.border", border);
        button.setBackground(bg); button.setForeground(fg); button.setFont("sidebar".equals(role) ? FONT_BODY : FONT_BODY_BOLD);
        // The basic delegate must not paint its rectangular fill, focus ring or border.
        // RoundedButtonUI draws the rounded fill and outline, and non-opacity lets the parent show
        // at the corners.
        button.setOpaque(false); button.setContentAreaFilled(false); button.setFocusPainted(false); button.setBorderPainted(false);
        // The 6/10 empty border only provides padding. The hand cursor reflects the enabled state
        // at call time, not later changes.
        button.setBorder(new EmptyBorder(6, 10, 6, 10)); button.setCursor(button.isEnabled() ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
        if (!(button.getUI() instanceof RoundedButtonUI)) button.setUI(new RoundedButtonUI());
        // Hover is tracked through a client property that RoundedButtonUI reads.
        installHoverEffect(button);
    }

    /**
     * Keywords in the button's text are checked before the explicit "theme.role" property, so the
     * text decides whenever it matches. For example, primaryButton("Guardar cambios") paints as
     * "success", and "Nuevo PDF" is "info" because the pdf check comes before the "nuevo" check.
     */
    private static String buttonRole(AbstractButton button) {
        Object explicit = button.getClientProperty("theme.role");
        // String.valueOf turns a missing property into the text "null"; the last line treats that
        // text as "no role". A role value not listed in styleButton's switch gets the default
        // colours.
        String role = String.valueOf(explicit);
        String text = button.getText() == null ? "" : button.getText().trim().toLowerCase();
        if (text.contains("enviar") || text.contains("comunicar") || text.startsWith("aprobar")
                || text.startsWith("cobrar") || text.startsWith("registrar pago") || text.startsWith("guardar")) return "success";
        if (text.contains("ride pdf") || text.contains("vista preliminar") || text.contains("pdf")) return "info";
        if (text.contains("más acciones") || text.contains("mas acciones")) return "accent";
        if (text.startsWith("+ ") || text.startsWith("nuevo") || text.startsWith("nueva")
                || text.contains("buscar") || text.contains("procesar sri")) return "primary";
        if (text.contains("quitar") || text.contains("eliminar") || text.contains("reversar")) return "danger";
        if (text.contains("devolver") || text.contains("programar")) return "warning";
        // With no keyword match and no role set, the result is "secondary", which styleButton
        // paints with its default colours.
        return role != null && !"null".equals(role) ? role : "secondary";
    }

    private static void installHoverEffect(AbstractButton button) {
        // styleButton runs on every refresh and focus change. Without this flag each run would add
        // another mouse listener to the same button.
        if (Boolean.TRUE.equals(button.getClientProperty("theme.hoverInstalled"))) return;
        button.putClientProperty("theme.hoverInstalled", Boolean.TRUE);
        button.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent event) { button.putClientProperty("theme.hover", Boolean.TRUE); button.repaint(); }
            @Override public void mouseExited(MouseEvent event) { button.putClientProperty("theme.hover", Boolean.FALSE); button.repaint(); }
        });
    }

    private static void installFocusRepaint(JComponent component) {
        // Guarded like the hover listener, because the listener itself calls styleComponent, which
        // reaches styleTextComponent and this method again.
        if (Boolean.TRUE.equals(component.getClientProperty("theme.focusInstalled"))) return;
        component.putClientProperty("theme.focusInstalled", Boolean.TRUE);
        component.addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent event) { styleComponent(component); component.repaint(); }
            @Override public void focusLost(FocusEvent event) { styleComponent(component); component.repaint(); }
        });
    }

    /**
     * Styles the spinner's editor subtree. Any exception thrown while doing so is swallowed, so
     * the spinner's own styling still stands.
     */
    private static void styleSpinner(JSpinner spinner) { try { styleComponent(spinner.getEditor()); } catch (Exception ignored) { } }

    /**
     * Sets only colours and the border. The header is checked for null because a table may have
     * had its header removed.
     */
    public static void styleTable(JTable table) {
        table.setBackground(panelBg); table.setForeground(textLight); table.setGridColor(borderColor);
        table.setSelectionBackground(selectionBg); table.setSelectionForeground(selectionFg); table.setBorder(new SoftBorder(borderColor, 1, 9));
        if (table.getTableHeader() != null) { table.getTableHeader().setBackground(tableHeaderBg); table.getTableHeader().setForeground(textLight); }
    }

    /**
     * setUndecorated throws IllegalComponentStateException once a dialog is displayable, so this
     * must run before pack or setVisible; later calls return silently. The root-pane marker keeps
     * a second call from wrapping the content again.
     */
    public static void decorateDialog(JDialog dialog, String title, boolean closable) {
        if (dialog == null || dialog.isDisplayable()
                || Boolean.TRUE.equals(dialog.getRootPane().getClientProperty("pritelor.decorated"))) return;
        Container originalContent = dialog.getContentPane();
        dialog.setUndecorated(true);
        dialog.setResizable(true);
        // Marked as a card so styleComponent refills it with panelBg on refresh instead of bgDark.
        RoundedPanel shell = new RoundedPanel(new BorderLayout(), panelBg, RADIUS);
        shell.putClientProperty("theme.card", Boolean.TRUE);
        shell.setBorder(new SoftBorder(borderColor, 1, RADIUS));

        JPanel titleBar = new JPanel(new BorderLayout(8, 0));
        titleBar.putClientProperty("theme.card", Boolean.TRUE);
        titleBar.setBackground(tableHeaderBg);
        titleBar.setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, borderColor), new EmptyBorder(6, 9, 6, 7)));
        // A null title falls back to a fixed caption.
        JLabel label = new JLabel(title == null ? "FACTIVA 360" : title);
        label.setForeground(textLight); label.setFont(FONT_BODY_BOLD); titleBar.add(label, BorderLayout.CENTER);

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        controls.setOpaque(false);
        JButton minimize = createIconButton("—", "Plegar / restaurar");
        JButton maximize = createIconButton("□", "Maximizar / restaurar");
        JButton close = createIconButton("×", "Cerrar");
        // Lambdas may only capture effectively final variables, so the mutable state sits in
        // one-element arrays. restoreBounds being non-null means the dialog is currently
        // maximized.
        Rectangle[] restoreBounds = { null };
        Dimension[] restoreSize = { null };
        minimize.addActionListener(e -> {
            // Collapsing keeps only a 48-pixel strip with the title bar; any height of 55 or less
            // counts as collapsed. For example, a height of 400 is saved and replaced by 48, and
            // the next click restores 400. A dialog already 55 or less with nothing saved is left
            // unchanged.
            if (dialog.getHeight() > 55) { restoreSize[0] = dialog.getSize(); dialog.setSize(dialog.getWidth(), 48); }
            else if (restoreSize[0] != null) dialog.setSize(restoreSize[0]);
        });
        maximize.addActionListener(e -> {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            // getMaximumWindowBounds covers the default screen minus areas such as the taskbar.
            Rectangle maxBounds = ge.getMaximumWindowBounds();
            if (restoreBounds[0] == null) { restoreBounds[0] = dialog.getBounds(); dialog.setBounds(maxBounds); }
            else { dialog.setBounds(restoreBounds[0]); restoreBounds[0] = null; }
        });
        // The close button is always created, but it is added to the bar only when closable is
        // true.
        close.addActionListener(e -> dialog.dispose());
        controls.add(minimize); controls.add(maximize); if (closable) controls.add(close);
        titleBar.add(controls, BorderLayout.EAST);

        Point[] dragOrigin = { null };
        titleBar.addMouseListener(new MouseAdapter() {
            // Stores where the pointer went down, relative to the title bar.
            @Override public void mousePressed(MouseEvent event) { dragOrigin[0] = event.getPoint(); }
            // A double-click runs the same maximize and restore toggle as the button.
            @Override public void mouseClicked(MouseEvent event) { if (event.getClickCount() == 2) maximize.doClick(); }
        });
        titleBar.addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseDragged(MouseEvent event) {
                // Dragging is ignored while maximized. The dialog moves so that the pointer keeps
                // its original offset: pressed at (30,10), a pointer at screen (530,210) puts the
                // dialog at (500,200).
                if (dragOrigin[0] != null && restoreBounds[0] == null) {
                    Point screen = event.getLocationOnScreen();
                    dialog.setLocation(screen.x - dragOrigin[0].x, screen.y - dragOrigin[0].y);
                }
            }
        });

        shell.add(titleBar, BorderLayout.NORTH);
        // The dialog's existing content pane, with all its children, moves into the centre of the
        // shell.
        shell.add(originalContent, BorderLayout.CENTER);
        dialog.setContentPane(shell);
        dialog.getRootPane().putClientProperty("pritelor.decorated", Boolean.TRUE);
    }

    private static JButton createIconButton(String text, String tooltip) {
        JButton button = new JButton(text);
        // Not focusable, so clicking a title-bar control does not take focus from the dialog's
        // fields.
        button.setFocusable(false);
        button.setToolTipText(tooltip);
        button.putClientProperty("theme.role", "secondary");
        styleButton(button);
        return button;
    }

    /**
     * Text keywords still take precedence over the role stored here, as in buttonRole.
     */
    private static JButton setButtonRole(JButton button, String role) {
        button.putClientProperty("theme.role", role);
        styleButton(button);
        return button;
    }

    /**
     * The card's content sits 11 pixels from each edge: a 1-pixel outline plus 10 pixels of
     * padding. Its 14-pixel fill arc matches the border arc.
     */
    public static JPanel createCard(java.awt.LayoutManager layout) {
        JPanel card = new RoundedPanel(layout, panelBg, 14);
        card.putClientProperty("theme.card", Boolean.TRUE);
        card.setBorder(new CompoundBorder(new SoftBorder(borderColor, 1, 14), new EmptyBorder(10, 10, 10, 10)));
        return card;
    }

    /**
     * Same as createCard but with 8/9-pixel padding, giving 9 pixels top and bottom and 10 at the
     * sides.
     */
    public static JPanel createCompactCard(java.awt.LayoutManager layout) {
        JPanel card = new RoundedPanel(layout, panelBg, 14);
        card.putClientProperty("theme.card", Boolean.TRUE);
        card.setBorder(new CompoundBorder(new SoftBorder(borderColor, 1, 14), new EmptyBorder(8, 9, 8, 9)));
        return card;
    }

    /**
     * The role is stored before styleButton so buttonRole can fall back to it when no text keyword
     * matches.
     */
    private static JButton createRoleButton(String text, String role) {
        JButton button = new JButton(text);
        button.putClientProperty("theme.role", role);
        styleButton(button);
        return button;
    }
    public static JButton primaryButton(String text) { return createRoleButton(text, "primary"); }
    public static JButton secondaryButton(String text) { return createRoleButton(text, "secondary"); }
    public static JButton successButton(String text) { return createRoleButton(text, "success"); }
    public static JButton infoButton(String text) { return createRoleButton(text, "info"); }
    public static JButton accentButton(String text) { return createRoleButton(text, "accent"); }
    public static JButton warningButton(String text) { return createRoleButton(text, "warning"); }
    public static JButton dangerButton(String text) { return createRoleButton(text, "danger"); }
    /**
     * styleButton already gives sidebar buttons the body font; the button is additionally
     * left-aligned for menu-like lists.
     */
    public static JButton sidebarButton(String text) { JButton b = createRoleButton(text, "sidebar"); b.setHorizontalAlignment(SwingConstants.LEFT); b.setFont(FONT_BODY); return b; }
    public static JLabel titleLabel(String text) { JLabel label = new JLabel(text); label.setForeground(textLight); label.setFont(FONT_DISPLAY); return label; }
    public static JLabel mutedLabel(String text) { JLabel label = new JLabel(text); label.setForeground(textSecondary); label.setFont(FONT_BODY); return label; }

    /**
     * Shows horizontal lines only, and a 0x1 intercell spacing leaves a 1-pixel gridline between
     * 30-pixel rows. Setting the renderer for Number as well as Object replaces the table's
     * built-in right-aligned number renderer, so this class decides alignment by column name.
     */
    public static void styleDataTable(JTable table) {
        table.setRowHeight(30); table.setShowVerticalLines(false); table.setShowHorizontalLines(true); table.setIntercellSpacing(new Dimension(0, 1));
        table.setGridColor(borderColor); table.setBackground(panelBg); table.setForeground(textLight); table.setFillsViewportHeight(true);
        table.setAutoCreateRowSorter(true); table.setSelectionBackground(selectionBg); table.setSelectionForeground(selectionFg);
        JTableHeader header = table.getTableHeader(); header.setBackground(tableHeaderBg); header.setForeground(textLight); header.setFont(FONT_BODY_BOLD);
        header.setPreferredSize(new Dimension(0, 32)); header.setBorder(new SoftBorder(borderColor, 1, 8));
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
            @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
                super.getTableCellRendererComponent(table, value, selected, focus, row, column);
                // Stripes alternate by view row index: row 0 panelBg, row 1 rowAlt. Selected rows
                // keep the selection background set by the superclass.
                if (!selected) setBackground(row % 2 == 0 ? Theme.panelBg : Theme.rowAlt);
                setForeground(selected ? Theme.selectionFg : Theme.textLight);
                setBorder(new EmptyBorder(4, 9, 4, 9));
                // For example, a column named "Valor Total" contains "valor" and "total", so its
                // cells are right-aligned in a monospaced font; a column named "Cliente" is
                // left-aligned.
                String name = table.getColumnName(column).toLowerCase();
                boolean right = name.contains("total") || name.contains("valor") || name.contains("saldo")
                        || name.contains("precio") || name.contains("iva") || name.contains("cantidad") || name.contains("stock");
                setHorizontalAlignment(right ? SwingConstants.RIGHT : SwingConstants.LEFT);
                setFont(new Font(right ? "Monospaced" : "Segoe UI", Font.PLAIN, 12));
                return this;
            }
        };
        table.setDefaultRenderer(Object.class, renderer); table.setDefaultRenderer(Number.class, renderer);
    }

    /**
     * The checks run in order and the first match wins. "AUTORIZADO" is green. "NO AUTORIZADO"
     * contains "AUTORIZ" but is excluded by the first test, so it falls to the red group. "EN
     * PROCESO" is amber and "TRABAJANDO" blue. ACTIVO, VIGENTE and PAGADO must match exactly, so
     * "INACTIVO" falls through to the grey default.
     */
    public static TableCellRenderer statusCellRenderer() {
        return new DefaultTableCellRenderer() {
            @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, selected, focus, row, column);
                String status = value == null ? "" : value.toString().toUpperCase();
                Color fg = Theme.textSecondary, bg = Theme.bgSurface;
                if ((status.contains("AUTORIZ") && !status.contains("NO AUTORIZ")) || status.equals("ACTIVO") || status.equals("VIGENTE") || status.equals("PAGADO")) { fg = Theme.successGreen; bg = Theme.successBg; }
                else if (status.contains("NO AUTORIZ") || status.contains("DEVUEL") || status.contains("ERROR") || status.contains("RECHAZ") || status.contains("VENCIDO")) { fg = Theme.errorRed; bg = Theme.errorBg; }
                else if (status.contains("PEND") || status.contains("RECIB") || status.contains("PROCES")) { fg = Theme.warningYellow; bg = Theme.warningBg; }
                else if (status.contains("TRABAJ")) { fg = Theme.primaryBlue; bg = Theme.infoBg; }
                // The spaces add width around the text. The original value is shown, not the
                // upper-cased copy used for matching.
                label.setText("  " + (value == null ? "" : value) + "  ");
                label.setForeground(selected ? Theme.selectionFg : fg);
                label.setBackground(selected ? Theme.selectionBg : bg);
                // The label is forced opaque so the status background shows even though the
                // table's cell renderer may not paint one.
                label.setOpaque(true); label.setHorizontalAlignment(SwingConstants.CENTER);
                label.setBorder(new EmptyBorder(4, 7, 4, 7));
                // deriveFont(11f) keeps the bold face and family of FONT_BODY_BOLD but shrinks it
                // to 11 points.
                label.setFont(Theme.FONT_BODY_BOLD.deriveFont(11f));
                return label;
            }
        };
    }

    /**
     * Stays non-opaque, so the area outside the rounded corners shows the parent.
     * super.paintComponent then skips the rectangular background fill that opaque panels get.
     */
    private static final class RoundedPanel extends JPanel {
        private Color fill;
        private final int radius;
        RoundedPanel(java.awt.LayoutManager layout, Color fill, int radius) { super(layout); this.fill = fill; this.radius = radius; setOpaque(false); }
        void setFill(Color fill) { this.fill = fill; repaint(); }
        @Override protected void paintComponent(Graphics graphics) {
            // Draws on a copy of the graphics so the antialiasing hint does not affect the
            // children painted later; the copy is released in finally.
            Graphics2D g2 = (Graphics2D) graphics.create();
            try { g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); g2.setColor(fill); g2.fillRoundRect(0, 0, getWidth(), getHeight(), radius, radius); }
            finally { g2.dispose(); }
            super.paintComponent(graphics);
        }
    }

    /**
     * The insets equal the stroke thickness on every side. The rounded corners are not inset, so
     * content can reach into them.
     */
    private static final class SoftBorder extends AbstractBorder {
        private final Color color; private final int thickness; private final int radius;
        SoftBorder(Color color, int thickness, int radius) { this.color = color; this.thickness = thickness; this.radius = radius; }
        @Override public Insets getBorderInsets(Component component) { return new Insets(thickness, thickness, thickness, thickness); }
        @Override public Insets getBorderInsets(Component component, Insets insets) { insets.set(thickness, thickness, thickness, thickness); return insets; }
        @Override public void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            // The stroke is centred on the path, so shifting by half the thickness keeps it inside
            // the bounds. With thickness 2 the rectangle starts at offset 1 and is width-2 wide.
            try { g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); g2.setColor(color); g2.setStroke(new BasicStroke(thickness)); float offset = thickness / 2f; g2.draw(new RoundRectangle2D.Float(x + offset, y + offset, width - thickness, height - thickness, radius, radius)); }
            finally { g2.dispose(); }
        }
    }

    /**
     * Draws the rounded fill and outline from the colours styleButton stored; it falls back to
     * panelBg and borderColor when they are absent. super.paint then draws the text and icon on
     * top.
     */
    private static final class RoundedButtonUI extends BasicButtonUI {
        @Override public void paint(Graphics graphics, JComponent component) {
            AbstractButton button = (AbstractButton) component; Graphics2D g2 = (Graphics2D) graphics.create();
            // Pressed takes precedence over hover. For example, light primaryBlue #0B78F6
            // (11,120,246) under hover blends 16% toward white, giving about (50,141,247).
            try { g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); Color bg = (Color) button.getClientProperty("theme.bg"); Color border = (Color) button.getClientProperty("theme.border"); if (bg == null) bg = panelBg; if (border == null) border = borderColor; boolean hover = Boolean.TRUE.equals(button.getClientProperty("theme.hover")); g2.setColor(button.getModel().isPressed() ? blend(bg, Color.BLACK, isDarkMode() ? 0.18f : 0.08f) : (hover ? blend(bg, Color.WHITE, isDarkMode() ? 0.12f : 0.16f) : bg)); g2.fillRoundRect(0, 0, component.getWidth() - 1, component.getHeight() - 1, RADIUS, RADIUS); g2.setColor(border); g2.drawRoundRect(0, 0, component.getWidth() - 1, component.getHeight() - 1, RADIUS, RADIUS); }
            finally { g2.dispose(); }
            super.paint(graphics, component);
        }
    }

    private static final class SoftTabbedPaneUI extends BasicTabbedPaneUI {
        /**
         * The insets are set after super.installDefaults so they override the values the basic UI
         * loads.
         */
        @Override protected void installDefaults() { super.installDefaults(); tabAreaInsets = new Insets(4, 5, 0, 5); selectedTabPadInsets = new Insets(1, 1, 1, 1); contentBorderInsets = new Insets(1, 1, 1, 1); }
        @Override protected void paintTabBackground(Graphics graphics, int placement, int index, int x, int y, int width, int height, boolean selected) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            // Selected tabs use menuSelected. Unselected tabs use bgSurface in dark mode and a
            // fixed pale tint in light mode.
            try { g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); g2.setColor(selected ? menuSelected : (isDarkMode() ? bgSurface : hex("#F7FAFD"))); g2.fillRoundRect(x + 2, y + 2, width - 4, height - 2, 10, 10); }
            finally { g2.dispose(); }
        }
        /**
         * The selected tab is outlined in focusBorder and the others in borderColor, along the
         * same rounded rectangle the background fills.
         */
        @Override protected void paintTabBorder(Graphics graphics, int placement, int index, int x, int y, int width, int height, boolean selected) { graphics.setColor(selected ? focusBorder : borderColor); graphics.drawRoundRect(x + 2, y + 2, width - 4, height - 2, 10, 10); }
        @Override protected void paintContentBorder(Graphics graphics, int placement, int selectedIndex) {
            // The outline starts one pixel above the bottom of the tab area, measured from the
            // pane's top edge, and covers the remaining height.
            graphics.setColor(borderColor); graphics.drawRoundRect(0, calculateTabAreaHeight(placement, runCount, maxTabHeight) - 1, tabPane.getWidth() - 1, tabPane.getHeight() - calculateTabAreaHeight(placement, runCount, maxTabHeight), 10, 10);
        }
        /**
         * Left empty so the basic UI draws no dotted focus rectangle inside tabs.
         */
        @Override protected void paintFocusIndicator(Graphics graphics, int placement, Rectangle[] rects, int index, Rectangle iconRect, Rectangle textRect, boolean selected) { }
    }

    /**
     * Linear interpolation per channel with the amount clamped to 0..1. The int cast truncates,
     * and the result keeps a's alpha.
     */
    private static Color blend(Color a, Color b, float amount) {
        float t = Math.max(0f, Math.min(1f, amount));
        return new Color((int) (a.getRed() * (1 - t) + b.getRed() * t), (int) (a.getGreen() * (1 - t) + b.getGreen() * t), (int) (a.getBlue() * (1 - t) + b.getBlue() * t), a.getAlpha());
    }
}
