/*
 * Builds the main application window: a header showing the active company, SRI environment,
 * license usage and scale, a collapsible sidebar of navigation filtered by permission, a top menu
 * bar, and a central workspace that shows one page at a time. Pages are registered once into maps
 * keyed by page id (page, title, group panel, sidebar button). The sidebar buttons, compact icons,
 * menu items, quick buttons and Ctrl+1 all lead to showPage, which refreshes the page, swaps it in
 * and re-highlights the buttons. The sidebar container must exist before pages register into it,
 * and the header and menus must be built after registration, because they only offer pages already
 * in the map. Workstation settings hold the appearance, wallpaper, scale, quick-bar and sidebar
 * choices and are saved as each one changes.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.UserAccount;
import com.pritelor.fin360.multitenant.MasterLicense;
import com.pritelor.fin360.multitenant.MasterSecurityBridge;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.UpdateService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The main window. It owns every page instance and the navigation state, and is disposed, not
 * hidden, when the user switches taxpayer or logs out.
 */
public class MainFrame extends JFrame {
    private final AppService app;
    private final UIScaleManager scale;

    private final JPanel workspace = new JPanel(new BorderLayout());
    private final SystemWallpaperPanel wallpaperPanel;
    /**
     * Sidebar panel with a custom preferred size. When collapsed it reports a fixed 58 px width to
     * match the compact scroll pane. Otherwise super.getPreferredSize() returns the 230 px width
     * set in buildSidebar. The height is always computed from the layout, because the explicit
     * preferred height of 0 would stop the enclosing scroll pane from ever scrolling.
     */
    private final JPanel sidebar = new JPanel() {
        @Override
        public Dimension getPreferredSize() {
            // Width follows the sidebar mode; height follows the content so the scroll pane can scroll.
            int width = sidebarCollapsed ? 58 : super.getPreferredSize().width;
            return new Dimension(width, getLayout().preferredLayoutSize(this).height);
        }
    };
    private final JTextField sidebarSearch = new JTextField();
    /**
     * Scroll pane wrapping the sidebar. It is created in buildSidebar and resized by
     * setSidebarCompact, so it stays null until buildSidebar has run, which is why
     * setSidebarCompact null-checks it.
     */
    private JScrollPane sidebarScroll;

    /**
     * Page instances by id, in registration order. Only pages the user was allowed to see are
     * present, so containsKey here is how the header, menus and quick bar decide whether to offer
     * an entry.
     */
    private final Map<String, AbstractPage> pages = new LinkedHashMap<>();
    /**
     * Full-width sidebar buttons by page id, in registration order: dashboard first, then each
     * group's pages. Compact mode builds its icon column in this same order.
     */
    private final Map<String, JButton> navButtons = new LinkedHashMap<>();
    /**
     * Icon-only buttons used in compact mode. The map is cleared and refilled on every
     * setSidebarCompact call, so it only holds buttons of the current compact column.
     */
    private final Map<String, JButton> compactNavButtons = new LinkedHashMap<>();
    private final Map<String, String> pageTitles = new HashMap<>();
    /**
     * Maps grouped page ids to the accordion panel that holds their button. Standalone and utility
     * pages have no entry, so showPage opens no group for them.
     */
    private final Map<String, JPanel> pageGroups = new HashMap<>();
    /**
     * Accordion group panels mapped to their header toggles, in creation order. The normal sidebar
     * rebuild and the search filter both walk this order.
     */
    private final Map<JPanel, JToggleButton> groupHeaders = new LinkedHashMap<>();
    private final Map<JPanel, String> groupLabels = new HashMap<>();
    /**
     * Id of the page currently in the workspace. It starts empty, so no button is highlighted and
     * F5 does nothing until the first showPage.
     */
    private String activePageId = "";

    private final JLabel activeCompanyLabel = new JLabel("Sin empresa seleccionada");
    private final JLabel activeCompanyTax = new JLabel("");
    private final JLabel companyLogo = new JLabel();
    private final JLabel scaleHint = new JLabel();
    private final JLabel environmentHint = new JLabel();
    private final JLabel licenseHint = new JLabel();
    private boolean sidebarCollapsed = false;
    private JPanel sidebarSearchBox;
    private JPanel sidebarFoot;
    private JPanel quickActionsPanel;
    private JButton quickBarToggle;

    private final Set<String> utilityPages = new HashSet<>(Arrays.asList(
            "reportes", "analisis-gastos", "proyeccion", "sri-config", "seguridad", "config"
    ));

    private final Runnable changeTenantAction;
    private final Runnable logoutAction;

    /**
     * Convenience constructor with no taxpayer-change or logout callbacks. With it, "change" in
     * the File menu opens the companies page, and logout only disposes the window.
     */
    public MainFrame(AppService app, UIScaleManager scale) {
        this(app, scale, null, null);
    }

    public MainFrame(AppService app, UIScaleManager scale, Runnable changeTenantAction, Runnable logoutAction) {
        super("ACME FACTIVA - Facturación inteligente, Gestión sin límites. · R1.9.1");
        this.app = app;
        this.scale = scale;
        this.changeTenantAction = changeTenantAction;
        this.logoutAction = logoutAction;
        // Holds the frame's workspace settings object (not a copy), so setters called later on it
        // are seen by the wallpaper panel when it reloads.
        wallpaperPanel = new SystemWallpaperPanel(app.getWorkstationSettings());
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(960, 600));
        // Fits the window to the screen with a margin. For a 1366×768 screen: width = min(1540,
        // 1326) = 1326 and height = min(920, 713) = 713. On large screens the caps give 1540×920.
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        int preferredW = Math.min(1540, screen.width - 40);
        int preferredH = Math.min(920, screen.height - 55);
        setSize(preferredW, preferredH);
        setLocationRelativeTo(null);
        // The wallpaper panel becomes the content pane. Header, sidebar and workspace are added to
        // it as transparent panels so the background image shows through.
        setContentPane(wallpaperPanel);
        wallpaperPanel.setLayout(new BorderLayout());
        workspace.setOpaque(false);

        // buildSidebar must run before registerPages because group() and addStandalone add
        // straight into the sidebar panel. buildHeader and buildTopMenu come after, since they
        // check the pages map.
        JComponent navigation = buildSidebar();
        registerPages();
        wallpaperPanel.add(buildHeader(), BorderLayout.NORTH);
        wallpaperPanel.add(navigation, BorderLayout.WEST);
        wallpaperPanel.add(buildWorkspaceShell(), BorderLayout.CENTER);
        installGlobalShortcuts();
        setJMenuBar(buildTopMenu());
        Theme.styleComponent(this);
        // Applies the saved sidebar mode without saving it again. Even in normal mode this
        // rebuilds the sidebar from the maps, giving the order search box, dashboard, groups in
        // creation order, then glue.
        setSidebarCompact(app.getWorkstationSettings().isSidebarCompact(), false);
        refreshHeader();
        // Refresh notifications are posted onto the event dispatch thread, whichever thread fires
        // them. Only the visible page is refreshed; other pages refresh when showPage brings them
        // up.
        app.addRefreshListener(() -> SwingUtilities.invokeLater(() -> {
            refreshHeader();
            AbstractPage page = pages.get(activePageId);
            if (page != null) page.refresh();
        }));
        // Deferred so it runs after the constructor returns and the frame is realized. Scaling is
        // applied, the dashboard is shown (or nothing, if the user lacks DASHBOARD_VIEW), a notice
        // appears when no company exists, and a non-forced update check is run.
        SwingUtilities.invokeLater(() -> {
            applyScalePreservingWindow();
            showPage("dashboard");
            if (!app.hasActiveCompany()) {
                UiUtil.showInfo(this, "No existe un contribuyente inicializado en esta base local.");
            }
            UpdateService.checkForUpdates(this, app.getWorkstationSettings(), false);
        });
    }

    /**
     * Builds the top strip. It has three parts: the sidebar toggle on the left, the company logo,
     * name and tax line in the center, and on the right the environment, license and scale hints,
     * a scale picker and the account popup menu. The labels are filled later by refreshHeader, not
     * here.
     */
    private JComponent buildHeader() {
        JPanel header = new JPanel(new BorderLayout(8, 0));
        header.setOpaque(false);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.borderColor),
                new EmptyBorder(3, 10, 3, 10)
        ));

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        left.setOpaque(false);
        left.setPreferredSize(new Dimension(54, 30));
        JButton sidebarToggle = Theme.secondaryButton("");
        sidebarToggle.setIcon(AppIcons.vectorIcon("menu", 17));
        sidebarToggle.setToolTipText("Alternar menú normal / compacto");
        sidebarToggle.setPreferredSize(new Dimension(38, 30));
        sidebarToggle.addActionListener(e -> toggleSidebar());
        left.add(sidebarToggle);
        header.add(left, BorderLayout.WEST);

        JPanel center = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        center.setOpaque(false);
        companyLogo.setPreferredSize(new Dimension(28, 28));
        center.add(companyLogo);
        JPanel textBox = new JPanel();
        textBox.setOpaque(false);
        textBox.setLayout(new BoxLayout(textBox, BoxLayout.Y_AXIS));
        activeCompanyLabel.setFont(activeCompanyLabel.getFont().deriveFont(Font.BOLD, 12f));
        activeCompanyLabel.setForeground(Theme.primaryText);
        activeCompanyTax.setFont(activeCompanyTax.getFont().deriveFont(10f));
        activeCompanyTax.setForeground(Theme.mutedText);
        textBox.add(activeCompanyLabel);
        textBox.add(activeCompanyTax);
        center.add(textBox);
        header.add(center, BorderLayout.CENTER);

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        right.setOpaque(false);
        UserAccount currentUser = app.getCurrentUser();
        environmentHint.setOpaque(true);
        environmentHint.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Theme.borderColor, 1, true),
                BorderFactory.createEmptyBorder(4, 8, 4, 8)
        ));
        right.add(environmentHint);
        licenseHint.setForeground(Theme.primaryText);
        licenseHint.setToolTipText(app.getLicensePlan());
        right.add(licenseHint);
        scaleHint.setForeground(Theme.mutedText);
        right.add(scaleHint);

        // The picker lists "Auto" plus 80% to 140%. A stored "AUTO" is shown as "Auto". A stored
        // value that is not in the list leaves the combo on its first entry, because a
        // non-editable JComboBox ignores unknown selections.
        JComboBox<String> scaleCombo = new JComboBox<>(scaleOptions());
        scaleCombo.setSelectedItem(scale.getScaleSetting().equals("AUTO") ? "Auto" : scale.getScaleSetting());
        // The listener is attached after the initial setSelectedItem, so showing the saved value
        // does not trigger a rescale at startup. Choosing "Auto" stores "AUTO" and applies scaling
        // at once.
        scaleCombo.addActionListener(e -> {
            String choice = String.valueOf(scaleCombo.getSelectedItem());
            scale.setScaleSetting(choice.equals("Auto") ? "AUTO" : choice);
            applyScalePreservingWindow();
            refreshHeader();
        });
        right.add(scaleCombo);

        JButton accountButton = Theme.secondaryButton(currentUser == null ? "Usuario" : currentUser.displayName);
        accountButton.setIcon(AppIcons.vectorIcon("user", 16));
        JPopupMenu accountMenu = new JPopupMenu();
        JMenu appearanceMenu = new JMenu("Apariencia");
        for (String mode : new String[]{"Claro corporativo", "Oscuro corporativo", "Seguir sistema"}) {
            JMenuItem modeItem = new JMenuItem(mode);
            // Maps the menu text to a theme mode by prefix: "Oscuro…" gives DARK, "Seguir…" gives
            // SYSTEM, anything else LIGHT. The mode is saved by name, then the theme is applied,
            // the wallpaper is reloaded, all windows are restyled and the nav colours and header
            // are recomputed.
            modeItem.addActionListener(e -> {
                Theme.Mode selectedMode = mode.startsWith("Oscuro") ? Theme.Mode.DARK
                        : (mode.startsWith("Seguir") ? Theme.Mode.SYSTEM : Theme.Mode.LIGHT);
                app.getWorkstationSettings().setAppearanceMode(selectedMode.name());
                app.saveWorkstationSettings();
                Theme.applyMode(selectedMode);
                wallpaperPanel.reload();
                Theme.refreshAllWindows();
                refreshNavSelection();
                refreshHeader();
            });
            appearanceMenu.add(modeItem);
        }
        appearanceMenu.addSeparator();
        JCheckBoxMenuItem wallpaperToggle = new JCheckBoxMenuItem("Fondo del sistema", app.getWorkstationSettings().isWallpaperEnabled());
        wallpaperToggle.addActionListener(e -> {
            app.getWorkstationSettings().setWallpaperEnabled(wallpaperToggle.isSelected());
            app.saveWorkstationSettings();
            wallpaperPanel.reload();
        });
        appearanceMenu.add(wallpaperToggle);
        JMenuItem corporateWallpaper = new JMenuItem("Usar fondo corporativo del tema");
        // Clears the custom wallpaper path and forces the wallpaper on. The checkbox is synced by
        // hand because it does not listen to the settings.
        corporateWallpaper.addActionListener(e -> {
            app.getWorkstationSettings().setWallpaperPath("");
            app.getWorkstationSettings().setWallpaperEnabled(true);
            app.saveWorkstationSettings();
            wallpaperToggle.setSelected(true);
            wallpaperPanel.reload();
        });
        appearanceMenu.add(corporateWallpaper);
        JMenuItem chooseWallpaper = new JMenuItem("Seleccionar imagen de fondo...");
        chooseWallpaper.addActionListener(e -> chooseWallpaper(wallpaperToggle));
        appearanceMenu.add(chooseWallpaper);
        JMenu opacityMenu = new JMenu("Intensidad del fondo");
        // Each item captures its own opacity value (30 to 100) and saves it before reloading the
        // wallpaper.
        for (int opacity : new int[]{30, 50, 70, 85, 100}) {
            JMenuItem opacityItem = new JMenuItem(opacity + "%");
            opacityItem.addActionListener(e -> {
                app.getWorkstationSettings().setWallpaperOpacity(opacity);
                app.saveWorkstationSettings();
                wallpaperPanel.reload();
            });
            opacityMenu.add(opacityItem);
        }
        appearanceMenu.add(opacityMenu);
        accountMenu.add(appearanceMenu);
        JMenu scaleMenu = new JMenu("Escala");
        // A shorter scale list than the header combo. Every value here (110%, 125%) is also in the
        // combo's 80 to 140 step-5 range, so the combo can show it.
        for (String option : new String[]{"Auto", "100%", "110%", "125%"}) {
            JMenuItem scaleItem = new JMenuItem(option);
            scaleItem.addActionListener(e -> {
                scale.setScaleSetting(option.equals("Auto") ? "AUTO" : option);
                applyScalePreservingWindow();
                refreshHeader();
            });
            scaleMenu.add(scaleItem);
        }
        accountMenu.add(scaleMenu);
        // Final so the account-button listener below can resync it. The sidebar can also be
        // toggled from the header button, so the checkbox state may be stale by the time the menu
        // opens.
        final JCheckBoxMenuItem compactMenu = new JCheckBoxMenuItem("Menú lateral compacto", app.getWorkstationSettings().isSidebarCompact());
        compactMenu.addActionListener(e -> setSidebarCompact(compactMenu.isSelected(), true));
        accountMenu.add(compactMenu);
        accountMenu.addSeparator();
        // These entries only appear if the pages were registered, meaning the user holds
        // SECURITY_ADMIN or CATALOG_CONFIG. That is why buildHeader must run after registerPages.
        if (pages.containsKey("seguridad")) {
            JMenuItem users = new JMenuItem("Usuarios y permisos");
            users.addActionListener(e -> showPage("seguridad"));
            accountMenu.add(users);
        }
        if (pages.containsKey("config")) {
            JMenuItem config = new JMenuItem("Configuración general");
            config.addActionListener(e -> showPage("config"));
            accountMenu.add(config);
        }
        accountMenu.addSeparator();
        JMenuItem logoutItem = new JMenuItem("Cerrar sesión general");
        logoutItem.addActionListener(e -> doLogout());
        accountMenu.add(logoutItem);

        // Before each show, the compact checkbox is synced to the real sidebar state and the popup
        // is restyled, so theme changes made since the last opening apply to it.
        accountButton.addActionListener(e -> {
            compactMenu.setSelected(sidebarCollapsed);
            Theme.styleComponent(accountMenu);
            accountMenu.show(accountButton, 0, accountButton.getHeight());
        });
        right.add(accountButton);
        header.add(right, BorderLayout.EAST);
        return header;
    }

    /**
     * Sets up the vertical sidebar with its search box and wraps it in a scroll pane that only
     * scrolls vertically. The returned scroll pane is what goes into the window. Page buttons and
     * groups are added afterwards by registerPages.
     */
    private JComponent buildSidebar() {
        sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
        sidebar.setOpaque(false);
        sidebar.setBorder(new EmptyBorder(8, 7, 8, 7));
        sidebar.setPreferredSize(new Dimension(230, 0));

        sidebarSearchBox = new JPanel(new BorderLayout(7, 0));
        sidebarSearchBox.setOpaque(true);
        sidebarSearchBox.setBackground(Theme.cardBackground);
        sidebarSearchBox.setBorder(new EmptyBorder(0, 1, 9, 1));
        sidebarSearchBox.setPreferredSize(new Dimension(220, 42));
        // Fixed 42 px height with unbounded width, so BoxLayout stretches the search row across
        // the sidebar without making it taller.
        sidebarSearchBox.setMinimumSize(new Dimension(60, 42));
        sidebarSearchBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        JLabel searchIcon = new JLabel();
        searchIcon.setIcon(AppIcons.vectorIcon("search", 15));
        searchIcon.setBorder(new EmptyBorder(0, 7, 0, 0));
        sidebarSearch.setToolTipText("Buscar módulo u opción");
        sidebarSearch.putClientProperty("JTextField.placeholderText", "Buscar opción...");
        sidebarSearch.setOpaque(true);
        sidebarSearch.setBackground(Theme.cardBackground);
        sidebarSearch.setPreferredSize(new Dimension(180, 34));
        sidebarSearch.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        sidebarSearch.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Theme.borderColor, 1, true),
                new EmptyBorder(7, 8, 7, 8)
        ));
        sidebarSearchBox.add(searchIcon, BorderLayout.WEST);
        sidebarSearchBox.add(sidebarSearch, BorderLayout.CENTER);
        sidebar.add(sidebarSearchBox);
        // Re-filters on every edit, including each keystroke and clearing the field.
        // filterNavigation reads the whole text each time, so the event type does not matter.
        sidebarSearch.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { filterNavigation(); }
            @Override public void removeUpdate(DocumentEvent e) { filterNavigation(); }
            @Override public void changedUpdate(DocumentEvent e) { filterNavigation(); }
        });

        sidebarScroll = new JScrollPane(sidebar);
        sidebarScroll.setOpaque(false);
        sidebarScroll.getViewport().setOpaque(false);
        sidebarScroll.setPreferredSize(new Dimension(236, 0));
        sidebarScroll.setBorder(null);
        sidebarScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sidebarScroll.getVerticalScrollBar().setUnitIncrement(20);
        return sidebarScroll;
    }

    private JComponent buildWorkspaceShell() {
        JPanel shell = new JPanel(new BorderLayout());
        shell.setOpaque(false);
        shell.add(workspace, BorderLayout.CENTER);
        return shell;
    }

    /**
     * Builds a row of coloured shortcut buttons for frequent pages, plus a toggle that hides or
     * shows them. Its visibility comes from the saved quick-bar setting without re-saving it.
     * Shortcuts for pages the user cannot open are skipped by quick().
     */
    private JComponent buildQuickBar() {
        JPanel wrapper = new JPanel(new BorderLayout(6, 0));
        wrapper.setOpaque(false);
        wrapper.setBorder(new EmptyBorder(0, 6, 2, 6));

        quickActionsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 5));
        quickActionsPanel.setOpaque(false);
        quick(quickActionsPanel, "Facturas", "facturas", "primary");
        quick(quickActionsPanel, "Proformas", "proformas", "accent");
        quick(quickActionsPanel, "Terceros", "clientes", "success");
        quick(quickActionsPanel, "POS", "pos", "warning");
        quick(quickActionsPanel, "Retenciones", "retenciones-electronicas", "danger");

        quickBarToggle = Theme.secondaryButton("");
        quickBarToggle.setFocusable(false);
        quickBarToggle.setToolTipText("Mostrar / ocultar accesos rápidos");
        quickBarToggle.setPreferredSize(new Dimension(34, 30));
        // Flips based on the panel's current visibility and saves the result, unlike the initial
        // call below, which only restores the saved state.
        quickBarToggle.addActionListener(e -> setQuickBarVisible(!quickActionsPanel.isVisible(), true));

        wrapper.add(quickActionsPanel, BorderLayout.CENTER);
        wrapper.add(quickBarToggle, BorderLayout.EAST);
        setQuickBarVisible(app.getWorkstationSettings().isQuickbarVisible(), false);
        return wrapper;
    }

    /**
     * Shows or hides the quick actions and updates the toggle's arrow and tooltip. It returns
     * early if the quick bar was never built. persist controls whether the choice is written to
     * workstation settings. The parent is revalidated so the row's height is given back to or
     * taken from the layout.
     */
    private void setQuickBarVisible(boolean visible, boolean persist) {
        if (quickActionsPanel == null) return;
        quickActionsPanel.setVisible(visible);
        if (quickBarToggle != null) {
            quickBarToggle.setText(visible ? "▴" : "▾");
            quickBarToggle.setToolTipText(visible ? "Ocultar accesos rápidos" : "Mostrar accesos rápidos");
        }
        if (persist) {
            app.getWorkstationSettings().setQuickbarVisible(visible);
            app.saveWorkstationSettings();
        }
        if (quickActionsPanel.getParent() != null) {
            quickActionsPanel.getParent().revalidate();
            quickActionsPanel.getParent().repaint();
        }
    }

    /**
     * Adds one coloured page shortcut, unless the page is not registered. The type string picks
     * both the button factory and the colour stored as the button's theme client properties.
     * Unknown types fall back to the secondary style on the card background.
     */
    private void quick(JPanel panel, String text, String pageId, String type) {
        if (!pages.containsKey(pageId)) return;
        JButton button;
        switch (type) {
            case "primary" -> button = Theme.primaryButton(text);
            case "accent" -> button = Theme.accentButton(text);
            case "success" -> button = Theme.successButton(text);
            case "warning" -> button = Theme.warningButton(text);
            case "danger" -> button = Theme.dangerButton(text);
            default -> button = Theme.secondaryButton(text);
        }
        button.setIcon(AppIcons.pageIcon(pageId));
        Color background = switch (type) {
            case "primary" -> Theme.primaryAccent;
            case "accent" -> Theme.accentColor;
            case "success" -> Theme.successColor;
            case "warning" -> Theme.warningColor;
            case "danger" -> Theme.dangerColor;
            default -> Theme.cardBackground;
        };
        // Warning and success buttons get a dark text colour (a darker tint in dark mode) instead
        // of white. Every other type uses white.
        Color foreground = "warning".equals(type) || "success".equals(type)
                ? (Theme.isDarkMode() ? new Color(3, 25, 35) : new Color(15, 45, 38))
                : Color.WHITE;
        button.putClientProperty("theme.bg", background);
        button.putClientProperty("theme.border", background);
        button.putClientProperty("theme.fg", foreground);
        button.setForeground(foreground);
        // Buttons are at least 96 px wide and always 34 px tall. Wider text keeps its natural
        // width.
        button.setPreferredSize(new Dimension(Math.max(96, button.getPreferredSize().width), 34));
        button.addActionListener(e -> showPage(pageId));
        panel.add(button);
    }

    /**
     * Registers pages in display order. Each addPage call checks its permission, and pages the
     * user lacks are left out of every map, so they get no sidebar button, menu item or shortcut.
     * Group panels are created even when all their pages are denied, so their headers still
     * appear. The page object is built before addPage checks the permission. Owner-only groups
     * pass a null permission, so every system owner sees them.
     */
    private void registerPages() {
        if (app.hasPermission("DASHBOARD_VIEW")) addStandalone("dashboard", "Dashboard", new DashboardPage(app));

        JPanel master = group("MAESTROS", true);
        // The pritelor.local.tenant.mode system property only changes this page's title.
        addPage(master, "empresas", (Boolean.getBoolean("pritelor.local.tenant.mode") ? "Datos del contribuyente" : "Empresas / Contribuyentes"), new CompanyPage(app), "COMPANY_VIEW");
        addPage(master, "clientes", "Terceros", new CustomersPage(app), "CUSTOMER_VIEW");
        addPage(master, "productos", "Productos / Servicios", new ProductServicesPage(app), "PRODUCT_VIEW");

        JPanel pos = group("PUNTO DE VENTA", false);
        addPage(pos, "proformas", "Proformas / Cotizaciones", new ProformaPage(app), "EINVOICE_VIEW");
        addPage(pos, "pos", "Punto de venta", new PointOfSalePage(app), "EINVOICE_VIEW");
        addPage(pos, "caja-pos", "Apertura / Cierre de caja", new CashRegisterPage(app), "EINVOICE_VIEW");

        JPanel einvoices = group("DOC. ELECTRÓNICOS", false);
        addPage(einvoices, "facturas", "Facturas", new ElectronicInvoicePage(app, "FACTURA"), "EINVOICE_VIEW");
        addPage(einvoices, "notas-credito", "Notas de crédito", new ElectronicInvoicePage(app, "NOTA_CREDITO"), "EINVOICE_VIEW");
        addPage(einvoices, "notas-debito", "Notas de débito", new ElectronicInvoicePage(app, "NOTA_DEBITO"), "EINVOICE_VIEW");
        addPage(einvoices, "liquidaciones-compra", "Liquidaciones de compra", new ElectronicInvoicePage(app, "LIQUIDACION_COMPRA"), "EINVOICE_PURCHASE_LIQUIDATION");
        addPage(einvoices, "guias-remision", "Guías de remisión", new ElectronicInvoicePage(app, "GUIA_REMISION"), "EINVOICE_REMISSION_GUIDE");
        addPage(einvoices, "retenciones-electronicas", "Retenciones", new ElectronicRetentionPage(app), "EINVOICE_RETENTION");

        JPanel docs = group("DOCUMENTOS", false);
        addPage(docs, "documentos", "Comprobantes recibidos", new DocumentsPage(app), "TAXDOC_VIEW");
        addPage(docs, "retenciones-importadas", "Retenciones importadas", new RetentionsPage(app), "TAXDOC_VIEW");

        JPanel finance = group("CARTERA", false);
        addPage(finance, "cartera", "Cuentas por cobrar", new ReceivablesPage(app), "FINANCE_RECEIVABLES");
        addPage(finance, "cobros", "Cobros", new CashPage(app, Enums.CashType.COBRO), "FINANCE_COLLECTIONS");
        addPage(finance, "gastos", "Cuentas por pagar", new DocumentBalancePage(app, Enums.Direction.RECIBIDO), "FINANCE_PAYABLES");
        addPage(finance, "pagos", "Pagos", new CashPage(app, Enums.CashType.PAGO), "FINANCE_PAYMENTS");

        JPanel bank = group("BANCOS", false);
        addPage(bank, "bancos", "Movimientos bancarios", new BankPage(app), "BANK_VIEW");
        addPage(bank, "conciliacion", "Conciliación bancaria", new ReconciliationPage(app), "BANK_RECONCILE");

        JPanel management = group("GESTIÓN", false);
        addPage(management, "tareas", "Tareas / Seguimiento", new TasksPage(app), "TASKS_VIEW");
        addPage(management, "comunicaciones", "Correo / WhatsApp", new CommunicationsPage(app), "COMMUNICATIONS");
        addPage(management, "historial", "Historial / Auditoría", new HistoryPage(app), "HISTORY_VIEW");

        JPanel config = group("CONFIGURACIÓN", false);
        addPage(config, "config", "Configuración general", new ConfigPage(app, scale, this::applyScalePreservingWindow), "CATALOG_CONFIG");
        addPage(config, "sri-config", "Configuración SRI", new SriConfigPage(app), "SRI_CONFIG");
        addPage(config, "seguridad", "Usuarios y permisos", new SecurityPage(app), "SECURITY_ADMIN");
        addPage(config, "respaldos", "Respaldo y restauración", new BackupRestorePage(app), "SECURITY_ADMIN");

        // Utility pages get no sidebar button. They are reachable only through the top "Reportes y
        // análisis" menu, or through other code calling showPage with their id.
        addUtilityPage("reportes", "Centro de reportes", new ReportsPage(app), "MANAGEMENT_VIEW");
        addUtilityPage("analisis-gastos", "Control de gastos", new ExpenseAnalysisPage(app), "MANAGEMENT_VIEW");
        addUtilityPage("proyeccion", "Proyección 12 meses", new ProjectionPage(app), "MANAGEMENT_VIEW");

        if (app.isSystemOwner()) {
            JPanel owner = group("ADMINISTRACIÓN", false);
            addPage(owner, "ride-owner", "Formatos y proveedor", new RideOwnerPage(app), null);
            addPage(owner, "owner-cleanup", "Datos por contribuyente", new OwnerCleanupPage(app), null);
        }
        // Glue at the end pushes the groups to the top. setSidebarCompact rebuilds the sidebar and
        // adds its own glue, so this one only lasts until then.
        sidebar.add(Box.createVerticalGlue());
    }

    /**
     * Builds a fixed-height contact card with a bold title and three label rows. The background is
     * semi-transparent and differs by dark or light theme.
     */
    private JPanel buildSidebarBrandCard() {
        JPanel card = new JPanel(new BorderLayout(0, 7));
        card.setOpaque(true);
        card.setBackground(Theme.isDarkMode() ? new Color(5, 28, 48, 230) : new Color(248, 253, 255, 238));
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Theme.borderColor, 1, true),
                new EmptyBorder(10, 12, 10, 12)
        ));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 128));
        card.setPreferredSize(new Dimension(248, 118));

        JLabel title = new JLabel("Soporte y contacto");
        title.setForeground(Theme.primaryText);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 12.5f));
        card.add(title, BorderLayout.NORTH);

        JPanel box = new JPanel();
        box.setOpaque(false);
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
        box.add(contactRow("Correo", "info@contacto.example"));
        box.add(contactRow("Teléfono", "+000 0 000 0000"));
        box.add(contactRow("Web", "www.contacto.example"));
        card.add(box, BorderLayout.CENTER);
        return card;
    }

    private JPanel contactRow(String key, String value) {
        JPanel row = new JPanel(new BorderLayout(6, 0));
        row.setOpaque(false);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel k = new JLabel(key + ":");
        k.setForeground(Theme.mutedText);
        k.setFont(k.getFont().deriveFont(Font.BOLD, 10.5f));
        JLabel v = new JLabel(value);
        v.setForeground(Theme.textColor);
        v.setFont(v.getFont().deriveFont(Font.PLAIN, 10.8f));
        row.add(k, BorderLayout.WEST);
        row.add(v, BorderLayout.CENTER);
        return row;
    }

    /**
     * Creates an accordion section: a toggle header and a vertical panel for page buttons, both
     * added straight to the sidebar. The pair is recorded in groupHeaders and groupLabels for
     * later rebuilds and filtering. Only one group starts expanded (MAESTROS in registerPages).
     */
    private JPanel group(String title, boolean expanded) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);
        p.setVisible(expanded);
        JToggleButton header = new JToggleButton(title, expanded);
        // A basic button UI replaces the look-and-feel's toggle painting, so the header draws as
        // plain coloured text with a chevron instead of a pressed button.
        header.setUI(new javax.swing.plaf.basic.BasicButtonUI());
        header.setIcon(AppIcons.vectorIcon(expanded ? "chevron-down" : "chevron-right", 14));
        header.setIconTextGap(6);
        header.setOpaque(false);
        header.setContentAreaFilled(false);
        header.setForeground(groupColor(title));
        header.setFont(header.getFont().deriveFont(Font.BOLD, 11f));
        header.setBorder(new EmptyBorder(9, 6, 5, 4));
        header.setHorizontalAlignment(SwingConstants.LEFT);
        header.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        groupHeaders.put(p, header);
        groupLabels.put(p, title);
        // Selecting a header opens that group and closes all others. Deselecting it only collapses
        // this group. The chevron icon tracks the state in both branches.
        header.addActionListener(e -> {
            if (header.isSelected()) {
                openOnlyGroup(p);
            } else {
                p.setVisible(false);
                header.setIcon(AppIcons.vectorIcon("chevron-right", 14));
                sidebar.revalidate();
                sidebar.repaint();
            }
        });
        sidebar.add(header);
        sidebar.add(p);
        return p;
    }

    /**
     * Accordion rule: the chosen panel (matched by identity) is shown and selected with a down
     * chevron. Every other registered group is hidden and deselected.
     */
    private void openOnlyGroup(JPanel selected) {
        for (Map.Entry<JPanel, JToggleButton> entry : groupHeaders.entrySet()) {
            boolean open = entry.getKey() == selected;
            entry.getKey().setVisible(open);
            entry.getValue().setSelected(open);
            entry.getValue().setIcon(AppIcons.vectorIcon(open ? "chevron-down" : "chevron-right", 14));
        }
        sidebar.revalidate();
        sidebar.repaint();
    }

    /**
     * Adds an ungrouped page button directly to the sidebar. There is no permission check here;
     * the caller checks DASHBOARD_VIEW first.
     */
    private void addStandalone(String id, String title, AbstractPage page) {
        pages.put(id, page);
        pageTitles.put(id, title);
        JButton button = Theme.sidebarButton(title);
        button.setIcon(AppIcons.pageIcon(id));
        button.setIconTextGap(9);
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        button.addActionListener(e -> showPage(id));
        sidebar.add(button);
        navButtons.put(id, button);
        sidebar.add(Box.createVerticalStrut(4));
    }

    /**
     * Registers a grouped page and its sidebar button. A null permission always registers. A
     * non-null one registers only if app.hasPermission grants it; otherwise nothing is recorded.
     * The button goes into the group panel followed by a 2 px strut.
     */
    private void addPage(JPanel group, String id, String title, AbstractPage page, String permission) {
        if (permission != null && !app.hasPermission(permission)) return;
        pages.put(id, page);
        pageTitles.put(id, title);
        pageGroups.put(id, group);
        JButton button = Theme.sidebarButton(title);
        button.setIcon(AppIcons.pageIcon(id));
        button.setIconTextGap(9);
        button.setBorder(new EmptyBorder(8, 11, 8, 11));
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        button.setAlignmentX(Component.LEFT_ALIGNMENT);
        button.addActionListener(e -> showPage(id));
        navButtons.put(id, button);
        group.add(button);
        group.add(Box.createVerticalStrut(2));
    }

    private void addUtilityPage(String id, String title, AbstractPage page, String permission) {
        if (permission != null && !app.hasPermission(permission)) return;
        pages.put(id, page);
        pageTitles.put(id, title);
    }

    /**
     * Central navigation. Unknown or denied ids return silently. For a grouped page, its group is
     * opened (closing the others). Calendars are attached, the page is styled and refreshed, and
     * only then does it replace the single child of the workspace. The active id is updated before
     * refreshNavSelection so the right button is highlighted.
     */
    private void showPage(String id) {
        AbstractPage page = pages.get(id);
        if (page == null) return;
        JPanel parent = pageGroups.get(id);
        if (parent != null) openOnlyGroup(parent);
        DatePicker.attachCalendars(page);
        Theme.styleComponent(page);
        page.refresh();
        workspace.removeAll();
        workspace.add(page, BorderLayout.CENTER);
        activePageId = id;
        refreshNavSelection();
        workspace.revalidate();
        workspace.repaint();
        // Mantiene la opción activa visible en el panel lateral.
        JButton active = navButtons.get(id);
        if (active != null) {
            // Deferred until after revalidation so the button has its laid-out bounds. Math.max(1,
            // …) keeps the rectangle non-empty if the button still has zero size.
            SwingUtilities.invokeLater(() -> active.scrollRectToVisible(
                    new Rectangle(0, 0, Math.max(1, active.getWidth()), Math.max(1, active.getHeight()))));
        }
    }

    /**
     * Recolours both button sets. The active page's button gets its navColor accent as background
     * and border with white text. All others get a fully transparent colour (alpha 0) and the
     * theme text colour. It runs after page changes, theme changes and sidebar rebuilds.
     */
    private void refreshNavSelection() {
        for (Map.Entry<String, JButton> entry : navButtons.entrySet()) {
            JButton button = entry.getValue();
            boolean active = entry.getKey().equals(activePageId);
            Color accent = navColor(entry.getKey());
            button.putClientProperty("theme.bg", active ? accent : new Color(0, 0, 0, 0));
            button.putClientProperty("theme.border", active ? accent : new Color(0, 0, 0, 0));
            button.putClientProperty("theme.fg", active ? Color.WHITE : Theme.textColor);
            button.setForeground(active ? Color.WHITE : Theme.textColor);
            button.setBorder(active ? new EmptyBorder(8, 11, 8, 11) : new EmptyBorder(8, 11, 8, 11));
            button.repaint();
        }
        for (Map.Entry<String, JButton> entry : compactNavButtons.entrySet()) {
            JButton button = entry.getValue();
            boolean active = entry.getKey().equals(activePageId);
            Color accent = navColor(entry.getKey());
            button.putClientProperty("theme.bg", active ? accent : new Color(0, 0, 0, 0));
            button.putClientProperty("theme.border", active ? accent : new Color(0, 0, 0, 0));
            button.putClientProperty("theme.fg", active ? Color.WHITE : Theme.textColor);
            button.setForeground(active ? Color.WHITE : Theme.textColor);
            button.repaint();
        }
    }

    /**
     * Picks an accent by substring, and the first match wins. Examples: "retenciones-importadas"
     * hits "retenc" → danger. "caja-pos" hits "caja" → warning. "cobros" and "gastos" → success.
     * "sri-config" → accent. Ids matching nothing, such as "dashboard" or "ride-owner", get the
     * primary accent.
     */
    private Color navColor(String pageId) {
        if (pageId == null) return Theme.primaryAccent;
        if (pageId.contains("retenc")) return Theme.dangerColor;
        if (pageId.equals("pos") || pageId.contains("caja")) return Theme.warningColor;
        if (pageId.contains("cliente") || pageId.contains("empresa") || pageId.contains("producto")) return Theme.infoColor;
        if (pageId.contains("cartera") || pageId.contains("cobro") || pageId.contains("pago") || pageId.contains("gasto")) return Theme.successColor;
        if (pageId.contains("banco") || pageId.contains("concili")) return Theme.primaryAccent;
        if (pageId.contains("config") || pageId.contains("seguridad") || pageId.contains("respaldo")) return Theme.accentColor;
        return Theme.primaryAccent;
    }

    /**
     * Colours a group header by its upper-cased title (Locale.ROOT, so the result does not depend
     * on the default locale). For example "DOC. ELECTRÓNICOS" matches "DOC. ELECTR" → accent, and
     * "ADMINISTRACIÓN" matches "ADMIN" → danger. A null or unmatched title uses the plain text
     * colour.
     */
    private Color groupColor(String title) {
        String t = title == null ? "" : title.toUpperCase(Locale.ROOT);
        if (t.contains("PUNTO DE VENTA") || t.contains("VENTAS")) return Theme.successColor;
        if (t.contains("DOC. ELECTR") || t.contains("FACTUR")) return Theme.accentColor;
        if (t.contains("DOCUMENTOS")) return Theme.warningColor;
        if (t.contains("CARTERA")) return Theme.successColor;
        if (t.contains("BANCOS")) return Theme.primaryAccent;
        if (t.contains("GESTIÓN")) return Theme.infoColor;
        if (t.contains("CONFIG")) return Theme.accentColor;
        if (t.contains("ADMIN")) return Theme.dangerColor;
        return Theme.textColor;
    }

    private JMenuBar buildTopMenu() {
        JMenuBar bar = new JMenuBar();
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.borderColor));

        JMenu file = new JMenu("Archivo");
        JMenuItem changeTenant = new JMenuItem(changeTenantAction != null ? "Cambiar contribuyente" : "Cambiar empresa");
        JMenuItem closeSession = new JMenuItem("Cerrar sesión");
        JMenuItem exit = new JMenuItem("Salir");
        // With a callback, refresh listeners are cleared before dispose so none of them touch this
        // frame once it is gone. The callback runs later on the event thread. Without a callback
        // this is just navigation to the companies page.
        changeTenant.addActionListener(e -> {
            if (changeTenantAction != null) {
                // No cierra la sesión general: solo cambia de contribuyente.
                app.clearRefreshListeners();
                dispose();
                SwingUtilities.invokeLater(changeTenantAction);
            } else {
                showPage("empresas");
            }
        });
        closeSession.addActionListener(e -> doLogout());
        exit.addActionListener(e -> dispose());
        file.add(changeTenant);
        file.addSeparator();
        file.add(closeSession);
        file.add(exit);
        bar.add(file);

        JMenu operations = new JMenu("Operaciones");
        // Each addTopMenuItem silently skips unregistered pages, so a user without a permission
        // sees a shorter menu. A menu can end up empty or show a separator with nothing around it.
        addTopMenuItem(operations, "Facturas", "facturas");
        addTopMenuItem(operations, "Proformas / Cotizaciones", "proformas");
        addTopMenuItem(operations, "Terceros", "clientes");
        addTopMenuItem(operations, "Punto de venta", "pos");
        addTopMenuItem(operations, "Retenciones", "retenciones-electronicas");
        operations.addSeparator();
        addTopMenuItem(operations, "Notas de crédito", "notas-credito");
        addTopMenuItem(operations, "Notas de débito", "notas-debito");
        addTopMenuItem(operations, "Liquidaciones de compra", "liquidaciones-compra");
        addTopMenuItem(operations, "Guías de remisión", "guias-remision");
        bar.add(operations);

        JMenu analytics = new JMenu("Reportes y análisis");
        addTopMenuItem(analytics, "Centro de reportes", "reportes");
        addTopMenuItem(analytics, "Control de gastos", "analisis-gastos");
        addTopMenuItem(analytics, "Proyección 12 meses", "proyeccion");
        bar.add(analytics);

        JMenu config = new JMenu("Configuración");
        addTopMenuItem(config, "Configuración general", "config");
        addTopMenuItem(config, "Configuración SRI", "sri-config");
        addTopMenuItem(config, "Usuarios y permisos", "seguridad");
        addTopMenuItem(config, "Respaldo y restauración", "respaldos");
        bar.add(config);

        JMenu help = new JMenu("Ayuda");
        JMenuItem guide = new JMenuItem("Guía de FACTIVA 360");
        JMenuItem shortcuts = new JMenuItem("Atajos de la pantalla actual");
        JMenuItem updates = new JMenuItem("Buscar actualizaciones");
        JMenuItem about = new JMenuItem("Acerca de ACME FACTIVA 360");
        guide.addActionListener(e -> showUserGuide());
        shortcuts.addActionListener(e -> showShortcutHelp());
        // true forces the check, unlike the silent startup check in the constructor.
        updates.addActionListener(e -> UpdateService.checkForUpdates(this, app.getWorkstationSettings(), true));
        about.addActionListener(e -> showAboutDialog());
        help.add(guide);
        help.add(shortcuts);
        help.addSeparator();
        help.add(updates);
        help.addSeparator();
        help.add(about);
        bar.add(help);
        return bar;
    }



    /**
     * Shows a modal, resizable help dialog with four text tabs. Esc is bound on the dialog's root
     * pane so it closes wherever focus sits. setVisible blocks until the dialog is disposed.
     */
    private void showUserGuide() {
        JTabbedPane tabs = new JTabbedPane();
        tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        tabs.addTab("Primeros pasos", guidePanel("Primeros pasos", "Use el menú lateral para trabajar por área. El menú Operaciones reúne los accesos más frecuentes sin ocupar espacio permanente en la pantalla. En 1366×768 se recomienda mantener el menú lateral normal o compacto según su preferencia."));
        tabs.addTab("Catálogos", guidePanel("Catálogos", "Los catálogos permiten personalizar opciones utilizadas en FACTIVA 360. Puede crear catálogos, agregar valores, editarlos o desactivarlos. Al editar un catálogo puede marcarlo como disponible para Código auxiliar en Productos / Servicios. Desmarcar esa opción no elimina sus valores."));
        tabs.addTab("Interfaz", guidePanel("Interfaz", "FACTIVA 360 adapta márgenes y densidad al tamaño de la pantalla. La escala cambia el tamaño general por accesibilidad; no es necesaria para que el sistema funcione en 1366×768. Todas las ventanas pueden cerrarse con Esc y los formularios guardarse con Ctrl+Enter."));
        tabs.addTab("Atajos", guidePanel("Atajos", "F5 actualiza la pantalla actual. Ctrl+1 abre Dashboard. En POS: F3 busca productos, F4 inicia una venta y F8 cobra y emite. Los demás atajos son contextuales y se muestran en Ayuda > Atajos de la pantalla actual."));
        JDialog dialog = new JDialog(this, "Guía de FACTIVA 360", true);
        dialog.setContentPane(tabs);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setResizable(true);
        UiUtil.fitDialog(dialog, this, 820, 560);
        dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(), KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.setVisible(true);
    }

    /**
     * One help tab: a themed card with a heading and a read-only text area that word-wraps, so
     * long paragraphs reflow as the dialog is resized.
     */
    private JComponent guidePanel(String heading, String content) {
        JPanel panel = Theme.createCard(new BorderLayout(8, 8));
        JLabel title = Theme.titleLabel(heading);
        title.setFont(title.getFont().deriveFont(17f));
        JTextArea text = new JTextArea(content);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setFont(Theme.bodyFont.deriveFont(12.5f));
        text.setBackground(Theme.cardBackground);
        text.setForeground(Theme.textColor);
        text.setBorder(new EmptyBorder(4, 2, 4, 2));
        panel.add(title, BorderLayout.NORTH);
        panel.add(text, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Adds a menu entry that calls showPage, but only for registered pages. The icon is looked up
     * by page id.
     */
    private void addTopMenuItem(JMenu menu, String title, String pageId) {
        if (!pages.containsKey(pageId)) return;
        JMenuItem item = new JMenuItem(title);
        item.setIcon(AppIcons.pageIcon(pageId));
        item.addActionListener(e -> showPage(pageId));
        menu.add(item);
    }


    // Atajos globales de la ventana principal.
    private void installGlobalShortcuts() {
        // Keys are bound on the root pane with WHEN_IN_FOCUSED_WINDOW, so F5 and Ctrl+1 work
        // whichever child has focus. F5 re-reads the active id at key time, not at bind time.
        JRootPane root = getRootPane();
        javax.swing.InputMap input = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        javax.swing.ActionMap actions = root.getActionMap();
        bind(input, actions, "F5", "refresh", () -> { AbstractPage p = pages.get(activePageId); if (p != null) p.refresh(); });
        bind(input, actions, "ctrl 1", "dashboard", () -> showPage("dashboard"));
    }

    /**
     * Links a keystroke to a named action in the two maps. Binding the same name again replaces
     * the earlier action.
     */
    private void bind(javax.swing.InputMap input, javax.swing.ActionMap actions, String keyStroke, String name, Runnable task) {
        input.put(KeyStroke.getKeyStroke(keyStroke), name);
        actions.put(name, new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { task.run(); }
        });
    }

    /**
     * Lists function keys for the current page. Only the POS page has its own list; every other
     * id, including the initial empty id, gets the generic message. The general shortcuts are
     * always appended.
     */
    private void showShortcutHelp() {
        String page = pageTitles.getOrDefault(activePageId, "Pantalla actual");
        String help;
        switch (activePageId) {
            case "pos" -> help = "F3  Buscar producto / servicio\nF4  Nueva venta\nF8  Cobrar y emitir";
            default -> help = "Esta pantalla no tiene teclas de función asignadas actualmente.";
        }
        UiUtil.showInfo(this, "Atajos · " + page + "\n\n" + help + "\n\nAtajos generales\nF5  Actualizar pantalla actual\nCtrl+1  Dashboard\nEsc  Cerrar diálogos\nCtrl+Enter  Guardar / aceptar formularios");
    }

    /**
     * Shows a modal about dialog with version, license, installation id and support cards.
     */
    private void showAboutDialog() {
        MasterLicense mlic = null;
        // Any failure while reading the license is swallowed and leaves mlic null. Every license
        // field below then shows a placeholder instead of breaking the dialog.
        try {
            if (MasterSecurityBridge.isInstalled()) {
                mlic = MasterSecurityBridge.getLicense();
            }
        } catch (Exception ignored) {
        }

        String installation = app.getWorkstationSettings().getInstallationId();
        String licenseStatus = mlic == null ? "No disponible" : mlic.getStatus();
        // A blank or null license type is derived from the demo flag. For example, an empty type
        // with isDemo() true shows "DEMO".
        String licenseType = mlic == null
                ? "-"
                : (mlic.getLicenseType() == null || mlic.getLicenseType().isBlank()
                ? (mlic.isDemo() ? "DEMO" : "COMERCIAL")
                : mlic.getLicenseType());
        String plan = mlic == null
                ? "-"
                : (mlic.getDisplayName() == null || mlic.getDisplayName().isBlank()
                ? mlic.getName()
                : mlic.getDisplayName());
        String expiration = mlic == null || mlic.getValidUntil() == null
                ? "Sin vencimiento"
                : mlic.getValidUntil().toString();
        // Shown as "used / limit". A limit of zero or less means no limit. For example, 3 tenants
        // with a max of 0 gives "3 / Ilimitados", and with a max of 5 gives "3 / 5".
        String taxpayersText = mlic == null
                ? "-"
                : (MasterSecurityBridge.countTenants() + " / " + (mlic.getMaxContributors() <= 0 ? "Ilimitados" : mlic.getMaxContributors()));
        String invoicesText = mlic == null
                ? "-"
                : (MasterSecurityBridge.getIssuedCount() + " / " + (mlic.getMaxDocumentsPerContributor() <= 0 ? "Ilimitados" : mlic.getMaxDocumentsPerContributor()));

        JPanel root = new JPanel(new BorderLayout(12, 12));
        root.setBorder(new EmptyBorder(14, 14, 14, 14));
        root.setPreferredSize(new Dimension(770, 520));

        JLabel banner = new JLabel();
        banner.setHorizontalAlignment(SwingConstants.CENTER);
        try {
            // The path is relative to the working directory. When the file is missing or fails to
            // load, the banner falls back to plain text instead of leaving an empty space.
            java.io.File image = new java.io.File("assets/pritelor_factiva_360_header_master.png");
            if (image.isFile()) {
                Image loaded = new ImageIcon(image.getAbsolutePath()).getImage()
                        .getScaledInstance(430, 86, Image.SCALE_SMOOTH);
                banner.setIcon(new ImageIcon(loaded));
            } else {
                banner.setText("ACME FACTIVA 360");
            }
        } catch (Exception ex) {
            banner.setText("ACME FACTIVA 360");
        }
        root.add(banner, BorderLayout.NORTH);

        JPanel cards = new JPanel(new GridLayout(2, 2, 12, 12));
        cards.setOpaque(false);

        JPanel versionCard = aboutCard("Versión");
        versionCard.add(aboutLabel("ACME FACTIVA 360", true));
        versionCard.add(aboutLabel("R1.9.1", true));
        versionCard.add(Box.createVerticalStrut(8));
        versionCard.add(aboutLabel("Sistema de facturación y gestión empresarial.", false));

        JPanel licenseCard = aboutCard("Licencia");
        licenseCard.add(aboutPair("Tipo de licencia", licenseType));
        licenseCard.add(aboutPair("Estado", licenseStatus));
        licenseCard.add(aboutPair("Plan", plan));
        licenseCard.add(aboutPair("Vencimiento", expiration));
        licenseCard.add(aboutPair("Contribuyentes", taxpayersText));
        licenseCard.add(aboutPair("Documentos", invoicesText));

        JPanel installationCard = aboutCard("Installation ID");
        // A read-only text field rather than a label, so the id can be selected and copied.
        JTextField installationField = new JTextField(installation);
        installationField.setEditable(false);
        installationField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        installationCard.add(installationField);
        installationCard.add(Box.createVerticalStrut(8));
        installationCard.add(aboutLabel("Este identificador se usa para soporte y gestión de la licencia.", false));

        JPanel supportCard = aboutCard("Contacto / Soporte");
        supportCard.add(aboutLabel("info@contacto.example", false));
        supportCard.add(Box.createVerticalStrut(5));
        supportCard.add(aboutLabel("+000 0 000 0000", false));
        supportCard.add(Box.createVerticalStrut(5));
        supportCard.add(aboutLabel("www.contacto.example", false));

        cards.add(versionCard);
        cards.add(licenseCard);
        cards.add(installationCard);
        cards.add(supportCard);
        root.add(cards, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setOpaque(false);
        JLabel footer = new JLabel("© 2026 ACME. Todos los derechos reservados.");
        footer.setForeground(Theme.mutedText);
        bottom.add(footer, BorderLayout.WEST);
        JButton close = Theme.primaryButton("Cerrar");
        bottom.add(close, BorderLayout.EAST);
        root.add(bottom, BorderLayout.SOUTH);

        JDialog dialog = new JDialog(this, "Acerca de ACME FACTIVA 360", true);
        dialog.setContentPane(root);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        close.addActionListener(e -> dialog.dispose());
        UiUtil.fitDialog(dialog, this, 800, 560);
        dialog.getRootPane().registerKeyboardAction(
                e -> dialog.dispose(),
                KeyStroke.getKeyStroke("ESCAPE"),
                JComponent.WHEN_IN_FOCUSED_WINDOW
        );
        dialog.setVisible(true);
    }

    /**
     * A bordered card with a vertical BoxLayout and a bold title. Callers append rows, and every
     * child is left-aligned, because BoxLayout misplaces children whose alignmentX values differ.
     */
    private JPanel aboutCard(String title) {
        JPanel card = new JPanel();
        card.setOpaque(true);
        card.setBackground(Theme.cardBackground);
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Theme.borderColor, 1, true),
                new EmptyBorder(12, 14, 12, 14)));
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));

        JLabel titleLabel = new JLabel(title);
        titleLabel.setForeground(Theme.primaryText);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 14f));
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(titleLabel);
        card.add(Box.createVerticalStrut(10));
        return card;
    }

    private JLabel aboutLabel(String text, boolean primary) {
        // Wrapping the text in html lets long sentences wrap inside the grid card instead of being
        // cut off.
        JLabel label = new JLabel("<html>" + text + "</html>");
        label.setForeground(Theme.textColor);
        label.setFont(label.getFont().deriveFont(primary ? Font.BOLD : Font.PLAIN, primary ? 13.5f : 12.5f));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    /**
     * A key/value row with the key on the left and the bold value on the right. A null value shows
     * as "-".
     */
    private JPanel aboutPair(String key, String value) {
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel keyLabel = new JLabel(key);
        keyLabel.setForeground(Theme.mutedText);
        JLabel valueLabel = new JLabel(value == null ? "-" : value);
        valueLabel.setForeground(Theme.textColor);
        valueLabel.setFont(valueLabel.getFont().deriveFont(Font.BOLD));
        row.add(keyLabel, BorderLayout.WEST);
        row.add(valueLabel, BorderLayout.EAST);
        return row;
    }

    /**
     * Filters the normal sidebar by the trimmed, lower-cased query. A button stays visible when
     * its title contains the query. When a group label matches, all of that group's buttons are
     * shown. A group header is shown if the query is blank, its label matches, or any child button
     * is visible. For example, "cobr" keeps only "Cobros" and opens CARTERA. Groups opened by a
     * search stay selected, so after the field is cleared every one of them remains expanded.
     */
    private void filterNavigation() {
        String query = sidebarSearch.getText() == null ? "" : sidebarSearch.getText().trim().toLowerCase(Locale.ROOT);
        for (Map.Entry<String, JButton> entry : navButtons.entrySet()) {
            String title = pageTitles.getOrDefault(entry.getKey(), entry.getValue().getText());
            boolean visible = query.isBlank() || title.toLowerCase(Locale.ROOT).contains(query);
            entry.getValue().setVisible(visible);
        }
        for (Map.Entry<JPanel, JToggleButton> group : groupHeaders.entrySet()) {
            JPanel panel = group.getKey();
            JToggleButton header = group.getValue();
            boolean groupMatch = groupLabels.getOrDefault(panel, "").toLowerCase(Locale.ROOT).contains(query);
            boolean anyChild = false;
            if (groupMatch && !query.isBlank()) {
                // Runs after the title pass, so a group-name match overrides buttons that the
                // title pass hid. Typing "bancos" shows both bank pages even though only one title
                // contains it.
                for (Component component : panel.getComponents()) if (component instanceof JButton b) b.setVisible(true);
            }
            for (Component component : panel.getComponents()) {
                if (component instanceof JButton b && b.isVisible()) { anyChild = true; break; }
            }
            boolean visible = query.isBlank() || groupMatch || anyChild;
            header.setVisible(visible);
            // With a non-blank query, matching groups are forced open. With a blank query, each
            // panel goes back to its header's toggle state. Non-matching groups under a query keep
            // their panel state but lose their header.
            if (!query.isBlank() && visible) {
                panel.setVisible(true);
                header.setSelected(true);
                header.setIcon(AppIcons.vectorIcon("chevron-down", 14));
            } else if (query.isBlank()) {
                panel.setVisible(header.isSelected());
            }
        }
        sidebar.revalidate();
        sidebar.repaint();
    }

    /**
     * Logout failures are ignored so the window still closes. Listeners are cleared before
     * dispose, and the optional callback runs afterwards on the event thread.
     */
    private void doLogout() {
        try { app.logout(); } catch (Exception ignored) { }
        app.clearRefreshListeners();
        dispose();
        if (logoutAction != null) {
            SwingUtilities.invokeLater(logoutAction);
        }
    }

    /**
     * Re-reads the active company, SRI environment, document usage and scale into the header
     * labels. It is called at startup, after appearance or scale changes, and on each app refresh.
     */
    private void refreshHeader() {
        Company company = app.getActiveCompany();
        if (company == null) {
            activeCompanyLabel.setText("Sin empresa de trabajo");
            activeCompanyTax.setText("Seleccione desde Maestros > Empresas");
            companyLogo.setText("");
            companyLogo.setIcon(AppIcons.vectorIcon("company", 24));
        } else {
            // Null name, tax id or trade name fields become empty strings. Only the " · "
            // separator survives when both tax fields are null.
            activeCompanyLabel.setText(company.name == null ? "" : company.name);
            activeCompanyTax.setText((company.taxId == null ? "" : company.taxId) + " · " + (company.tradeName == null ? "" : company.tradeName));
            setCompanyIcon(company.logoPath);
        }
        String environment = app.getSriEnvironment();
        environmentHint.setText("SRI " + environment);
        // The PRODUCCION environment is drawn in danger colours. Any other value, including null,
        // gets the primary accent on the working background.
        environmentHint.setForeground("PRODUCCION".equals(environment) ? Theme.dangerColor : Theme.primaryAccent);
        environmentHint.setBackground("PRODUCCION".equals(environment) ? Theme.dangerBackground : Theme.workingBackground);
        licenseHint.setText(app.describeDocumentUsage());
        licenseHint.setToolTipText(app.getLicensePlan() + " · Tenant " + app.getLicenseHolder());
        // The factor is printed as a whole percentage after the density label. For example, a
        // factor of 1.25 becomes "125%".
        scaleHint.setText(scale.getLayoutDensity() + " " + String.format("%.0f%%", scale.getScaleFactor() * 100.0));
    }

    /**
     * Loads a company logo scaled to 32×32 when the path names an existing file. A null, blank or
     * missing path, or any exception while loading, shows the generic company vector icon. Text
     * and icon are cleared first, so a previous company's logo never remains.
     */
    private void setCompanyIcon(String logoPath) {
        companyLogo.setText("");
        companyLogo.setIcon(null);
        try {
            if (logoPath != null && !logoPath.isBlank() && new java.io.File(logoPath).isFile()) {
                Image image = new ImageIcon(logoPath).getImage().getScaledInstance(32, 32, Image.SCALE_SMOOTH);
                companyLogo.setIcon(new ImageIcon(image));
            } else {
                companyLogo.setIcon(AppIcons.vectorIcon("company", 24));
            }
        } catch (Exception e) {
            companyLogo.setIcon(AppIcons.vectorIcon("company", 24));
        }
    }

    private void toggleSidebar() {
        setSidebarCompact(!sidebarCollapsed, true);
    }

    /**
     * Rebuilds the sidebar for compact or normal mode, since the two layouts share little. Both
     * branches clear compactNavButtons and remove all sidebar children first. The mode is saved
     * only when persist is true, and buttons are recoloured and the frame relaid out at the end.
     */
    private void setSidebarCompact(boolean compact, boolean persist) {
        sidebarCollapsed = compact;
        // The scroll pane width (58 or 236) has to agree with the sidebar's own getPreferredSize
        // override, which reads sidebarCollapsed set just above.
        if (sidebarScroll != null) sidebarScroll.setPreferredSize(new Dimension(compact ? 58 : 236, 0));
        if (compact) {
            compactNavButtons.clear();
            sidebar.removeAll();
            sidebar.setBorder(new EmptyBorder(8, 5, 8, 5));
            // Compact mode builds one fixed 48×42 icon button per registered page, in navButtons
            // order, with the title only as a tooltip. There are no group headers and no search
            // box, so the search filter has no effect until normal mode returns.
            for (Map.Entry<String, JButton> entry : navButtons.entrySet()) {
                String id = entry.getKey();
                String title = pageTitles.getOrDefault(id, id);
                JButton b = Theme.sidebarButton("");
                b.setIcon(AppIcons.pageIcon(id));
                b.setToolTipText(title);
                b.setHorizontalAlignment(SwingConstants.CENTER);
                b.setIconTextGap(0);
                b.setPreferredSize(new Dimension(48, 42));
                b.setMaximumSize(new Dimension(48, 42));
                b.setMinimumSize(new Dimension(48, 42));
                b.setAlignmentX(Component.CENTER_ALIGNMENT);
                b.addActionListener(e -> showPage(id));
                compactNavButtons.put(id, b);
                sidebar.add(b);
                sidebar.add(Box.createVerticalStrut(3));
            }
            sidebar.add(Box.createVerticalGlue());
        } else {
            compactNavButtons.clear();
            sidebar.removeAll();
            sidebar.setBorder(new EmptyBorder(8, 7, 8, 7));
            // The grouped buttons never leave their group panels, so re-adding each header and
            // panel restores them. The dashboard button sits directly in the sidebar, so it has to
            // be re-added on its own after removeAll.
            sidebar.add(sidebarSearchBox);

            JButton dashboard = navButtons.get("dashboard");
            if (dashboard != null) {
                dashboard.setText(pageTitles.getOrDefault("dashboard", "Dashboard"));
                dashboard.setHorizontalAlignment(SwingConstants.LEFT);
                dashboard.setIconTextGap(9);
                dashboard.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
                sidebar.add(dashboard);
                sidebar.add(Box.createVerticalStrut(4));
            }
            for (Map.Entry<JPanel, JToggleButton> group : groupHeaders.entrySet()) {
                JToggleButton header = group.getValue();
                JPanel panel = group.getKey();
                sidebar.add(header);
                sidebar.add(panel);
                // Only the group holding the active page reopens. pageGroups.get returns null for
                // the dashboard or an empty id, and no panel equals null, so then every group
                // starts collapsed.
                boolean containsActive = panel == pageGroups.get(activePageId);
                panel.setVisible(containsActive);
                header.setVisible(true);
                header.setSelected(containsActive);
                header.setText(groupLabels.getOrDefault(panel, ""));
                header.setIcon(AppIcons.vectorIcon(containsActive ? "chevron-down" : "chevron-right", 14));
                header.setHorizontalAlignment(SwingConstants.LEFT);
            }
            sidebar.add(Box.createVerticalGlue());
            // Restores each full button's title, alignment, padding and stretch width, so buttons
            // whose text or size was changed come back in the standard layout.
            for (Map.Entry<String, JButton> entry : navButtons.entrySet()) {
                JButton b = entry.getValue();
                String title = pageTitles.getOrDefault(entry.getKey(), entry.getKey());
                b.setText(title);
                b.setToolTipText(title);
                b.setHorizontalAlignment(SwingConstants.LEFT);
                b.setIconTextGap(9);
                b.setBorder(new EmptyBorder(8, 11, 8, 11));
                b.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
            }
        }
        if (persist) {
            app.getWorkstationSettings().setSidebarCompact(compact);
            app.saveWorkstationSettings();
        }
        refreshNavSelection();
        sidebar.revalidate();
        sidebar.repaint();
        revalidate();
        repaint();
    }

    /**
     * Applies the current scale to this frame and every other displayable window, then restores
     * the frame's previous extended state, plus its previous bounds when it was not maximized, so
     * rescaling does not move or resize the main window. A failure on one secondary window is
     * ignored so the others are still rescaled.
     */
    private void applyScalePreservingWindow() {
        int oldState = getExtendedState();
        Rectangle oldBounds = getBounds();
        scale.applyScaling(this);
        for (Window window : Window.getWindows()) {
            if (window == null || window == this || !window.isDisplayable()) continue;
            try {
                scale.applyScaling(window);
                window.validate();
                window.repaint();
            } catch (Exception ignored) { }
        }
        if ((oldState & JFrame.MAXIMIZED_BOTH) != 0) {
            setExtendedState(oldState);
        } else {
            setExtendedState(oldState);
            setBounds(oldBounds);
        }
        revalidate();
        repaint();
    }

    /**
     * Only an approved selection changes anything. The absolute path is stored, the wallpaper is
     * enabled and saved, the Appearance checkbox is synced, and the panel reloads. Cancel leaves
     * the settings untouched.
     */
    private void chooseWallpaper(JCheckBoxMenuItem toggle) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Seleccionar imagen de fondo");
        chooser.setFileFilter(new FileNameExtensionFilter("Imágenes PNG / JPG", "png", "jpg", "jpeg"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            app.getWorkstationSettings().setWallpaperPath(chooser.getSelectedFile().getAbsolutePath());
            app.getWorkstationSettings().setWallpaperEnabled(true);
            app.saveWorkstationSettings();
            toggle.setSelected(true);
            wallpaperPanel.reload();
        }
    }

    /**
     * Returns "Auto" followed by 80% to 140% in 5% steps: 13 percentages, 14 entries in all.
     */
    private String[] scaleOptions() {
        List<String> values = new ArrayList<>();
        values.add("Auto");
        for (int i = 80; i <= 140; i += 5) values.add(i + "%");
        return values.toArray(String[]::new);
    }
}
