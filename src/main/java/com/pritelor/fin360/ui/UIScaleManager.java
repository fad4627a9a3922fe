/*
 * Scales fonts, preferred sizes, margins and row heights across a Swing component tree by a factor
 * taken either from a stored user setting or from the screen size and DPI. applyScaling reads the
 * factor once, walks the tree recursively and then revalidates and repaints the root. Before first
 * changing a component, the code caches its original font, margin, row height and preferred size
 * as client properties on that component. Later passes derive everything from those cached bases,
 * so calling applyScaling again with a new setting replaces the earlier scaling instead of
 * multiplying it. getLayoutDensity sorts the screen into compact, normal or wide, and the compact
 * case picks smaller fixed heights for combo boxes, text fields and spinners.
 */
package com.pritelor.fin360.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.table.JTableHeader;

public class UIScaleManager {
    private static final String SCALE_PREF_KEY = "visualScale";
    /**
     * The setting is stored per user in the preference node for this class's package, so it
     * persists across runs.
     */
    private final Preferences preferences = Preferences.userNodeForPackage(UIScaleManager.class);
    private String scaleSetting;

    public UIScaleManager() {
        // Falls back to "AUTO" when nothing has been stored yet.
        this.scaleSetting = preferences.get(SCALE_PREF_KEY, "AUTO");
    }

    public String getScaleSetting() {
        return scaleSetting;
    }

    public void setScaleSetting(String scaleSetting) {
        // A null setting becomes "AUTO" and is written straight back to preferences, so memory and
        // storage stay in step.
        this.scaleSetting = scaleSetting != null ? scaleSetting : "AUTO";
        preferences.put(SCALE_PREF_KEY, this.scaleSetting);
    }

    public double getScaleFactor() {
        // A manual setting such as "125%" or "125" returns 1.25 directly, without the clamping
        // applied to the automatic factor below; a setting that does not parse falls through to
        // the automatic calculation.
        if (!"AUTO".equals(scaleSetting)) {
            try {
                return Integer.parseInt(scaleSetting.replace("%", "")) / 100.0;
            } catch (Exception ignore) {
            }
        }

        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // The DPI factor is relative to 96 dpi, so 120 dpi gives 1.25.
        double dpiFactor = Toolkit.getDefaultToolkit().getScreenResolution() / 96.0;
        double factor;
        // Because each test uses "||", a screen enters a tier when either dimension is small:
        // 3840x1080 lands in the 1.0 tier because its height is at most 1080.
        if (screen.width <= 1600 || screen.height <= 900) {
            factor = 1.0;
        } else if (screen.width <= 1920 || screen.height <= 1080) {
            factor = 1.0;
        } else if (screen.width <= 2560 || screen.height <= 1440) {
            factor = 1.1;
        } else {
            factor = 1.2;
        }
        // The DPI factor is held to 0.98–1.08 and the result to 0.8–1.4; for example 2560x1440 at
        // 120 dpi gives 1.1 × 1.08 ≈ 1.188.
        return Math.max(0.8, Math.min(1.4, factor * Math.max(0.98, Math.min(1.08, dpiFactor))));
    }

    public String getLayoutDensity() {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // For example 1920x1080 passes the first two tests and fails the 2200x1200 test, so it is
        // "NORMAL", while 2560x1440 is "AMPLIA".
        if (screen.width <= 1366 || screen.height <= 768) {
            return "COMPACTA";
        }
        if (screen.width <= 1600 || screen.height <= 900) {
            return "NORMAL";
        }
        if (screen.width >= 2200 && screen.height >= 1200) {
            return "AMPLIA";
        }
        return "NORMAL";
    }

    public boolean isCompactLayout() {
        return "COMPACTA".equals(getLayoutDensity());
    }

    public void applyScaling(Component component) {
        double factor = getScaleFactor();
        scaleComponent(component, factor);
        component.revalidate();
        component.repaint();
    }

    // Original values are cached as client properties so repeated scaling does not compound.
    private void scaleComponent(Component component, double factor) {
        // Table headers skip this generic pass; each header is scaled through its table so that it
        // gets the bold font and its own height minimum.
        if (component instanceof JComponent jcomp && !(component instanceof JTableHeader)) {
            Font font = jcomp.getFont();
            if (font != null) {
                Font baseFont = (Font) jcomp.getClientProperty("pritelor.baseFont");
                if (baseFont == null) {
                    baseFont = font;
                    jcomp.putClientProperty("pritelor.baseFont", baseFont);
                }
                // Fonts are derived from the cached base and never go below 9 points.
                jcomp.setFont(baseFont.deriveFont((float) Math.max(9f, baseFont.getSize2D() * factor)));
            }

            scalePreferredSize(jcomp, factor);

            if (jcomp instanceof JButton button) {
                Insets baseMargin = (Insets) jcomp.getClientProperty("pritelor.baseMargin");
                if (baseMargin == null) {
                    baseMargin = button.getMargin();
                    jcomp.putClientProperty("pritelor.baseMargin", baseMargin);
                }
                // Margins are rebuilt from the cached base margin, with at least 2 pixels
                // vertically and 5 horizontally.
                button.setMargin(new Insets(Math.max(2, scaleValue(baseMargin.top, factor)),
                        Math.max(5, scaleValue(baseMargin.left, factor)),
                        Math.max(2, scaleValue(baseMargin.bottom, factor)),
                        Math.max(5, scaleValue(baseMargin.right, factor))));
                Dimension preferredSize = button.getPreferredSize();
                if (preferredSize != null) {
                    // Applied after scalePreferredSize so that buttons end up at least 26 pixels
                    // tall whatever their base height.
                    button.setPreferredSize(new Dimension(preferredSize.width, Math.max(26, preferredSize.height)));
                }
            }

            if (jcomp instanceof JTable table) {
                Integer baseRowHeight = (Integer) jcomp.getClientProperty("pritelor.baseRowHeight");
                if (baseRowHeight == null) {
                    baseRowHeight = table.getRowHeight();
                    jcomp.putClientProperty("pritelor.baseRowHeight", baseRowHeight);
                }
                // Row heights never drop below 22; with a base of 16 and factor 1.188 the scaled
                // value is 19, so 22 is used.
                table.setRowHeight(Math.max(22, scaleValue(baseRowHeight, factor)));
                if (table.getTableHeader() != null) {
                    Object baseHeightObj = table.getTableHeader().getClientProperty("pritelor.baseHeaderHeight");
                    if (baseHeightObj == null) {
                        baseHeightObj = table.getTableHeader().getPreferredSize().height;
                        table.getTableHeader().putClientProperty("pritelor.baseHeaderHeight", baseHeightObj);
                    }
                    table.getTableHeader().setPreferredSize(new Dimension(
                            table.getTableHeader().getPreferredSize().width,
                            Math.max(26, scaleValue((Integer) baseHeightObj, factor))));
                    Font headerFont = table.getTableHeader().getFont();
                    Object baseHeaderFontObj = table.getTableHeader().getClientProperty("pritelor.baseHeaderFont");
                    if (baseHeaderFontObj == null) {
                        baseHeaderFontObj = headerFont;
                        table.getTableHeader().putClientProperty("pritelor.baseHeaderFont", headerFont);
                    }
                    Font baseHeaderFont = (Font) baseHeaderFontObj;
                    table.getTableHeader().setFont(baseHeaderFont.deriveFont(Font.BOLD,
                            (float) Math.max(9f, baseHeaderFont.getSize2D() * factor)));
                }
            }

            if (jcomp instanceof JComboBox<?>) {
                // These heights use fixed bases instead of the current size, so repeated passes do
                // not compound; with factor 1.188 and a non-compact screen a combo box gets
                // round(35.64) = 36.
                setPreferredHeight(jcomp, isCompactLayout() ? Math.max(23, scaleValue(27, factor)) : Math.max(25, scaleValue(30, factor)));
            }
            if (jcomp instanceof JTextField) {
                setPreferredHeight(jcomp, isCompactLayout() ? Math.max(22, scaleValue(26, factor)) : Math.max(24, scaleValue(29, factor)));
            }
            if (jcomp instanceof JSpinner) {
                setPreferredHeight(jcomp, isCompactLayout() ? Math.max(22, scaleValue(26, factor)) : Math.max(24, scaleValue(29, factor)));
            }
            if (jcomp instanceof JTabbedPane tabbedPane) {
                tabbedPane.putClientProperty("JTabbedPane.tabHeight", Math.max(24, scaleValue(30, factor)));
            }
        }

        // Recursion runs over every container, including table headers and other components
        // skipped above, so their children are still reached.
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                scaleComponent(child, factor);
            }
        }
    }

    // Components with huge preferred sizes are left alone; widths are never shrunk below the base.
    private void scalePreferredSize(JComponent component, double factor) {
        Dimension preferredSize = component.getPreferredSize();
        // A preferred size of 5000 or more in either dimension is left as it is and is never
        // cached.
        if (preferredSize == null || preferredSize.width >= 5000 || preferredSize.height >= 5000) {
            return;
        }
        Dimension basePreferredSize = (Dimension) component.getClientProperty("pritelor.basePreferredSize");
        if (basePreferredSize == null) {
            basePreferredSize = new Dimension(preferredSize);
            component.putClientProperty("pritelor.basePreferredSize", basePreferredSize);
        }
        // Zero or negative base widths are kept; when the factor is below 1 the width stays at its
        // base, otherwise it is scaled with an 18-pixel minimum; for example a 100-pixel width at
        // 1.188 becomes 119.
        int width = basePreferredSize.width <= 0 ? basePreferredSize.width : factor < 1.0 ? basePreferredSize.width : Math.max(18, scaleValue(basePreferredSize.width, factor));
        int height = basePreferredSize.height <= 0 ? basePreferredSize.height : Math.max(18, scaleValue(basePreferredSize.height, factor));

        if (component instanceof JButton button) {
            FontMetrics fm = button.getFontMetrics(button.getFont());
            Insets margin = button.getMargin();
            int textWidth = fm.stringWidth(button.getText() == null ? "" : button.getText());
            int iconWidth = button.getIcon() == null ? 0 : button.getIcon().getIconWidth() + button.getIconTextGap();
            // A button is kept wide enough for its text, its icon and icon gap, its current
            // margins and 10 extra pixels, measured with the font already set by scaleComponent.
            width = Math.max(width, textWidth + iconWidth + margin.left + margin.right + 10);
        }

        // For these components the base is cached but no preferred size is fixed, so their layouts
        // keep computing it.
        if (component instanceof JPanel || component instanceof JScrollPane || component instanceof JTable || component instanceof JTextArea
                || component instanceof JList || component instanceof JViewport || component instanceof JRootPane || component instanceof JLabel) {
            return;
        }

        component.setPreferredSize(new Dimension(width, height));
    }

    private void setPreferredHeight(JComponent component, int height) {
        // The current preferred width is kept and only the height is replaced.
        Dimension preferredSize = component.getPreferredSize();
        if (preferredSize != null) {
            component.setPreferredSize(new Dimension(preferredSize.width, height));
        }
    }

    private int scaleValue(int value, double factor) {
        // Rounds half up, so 27 × 1.188 = 32.076 becomes 32.
        return (int) Math.round(value * factor);
    }
}
