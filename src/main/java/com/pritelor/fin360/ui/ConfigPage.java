/*
 * Builds the settings page as a scale selector above a tabbed set of editors over the shared
 * application data: company-scoped named catalogs and subcategories, general catalogs with their
 * values, VAT rates, ICE and retention references, and local folder paths. Each editor is a table
 * refilled by a local Runnable, and each change is written into the AppData lists, persisted with
 * app.save() and followed by a reload. The page remembers which company id and which AppData
 * instance its tabs were built from. refresh() rebuilds every tab when either one changes, so no
 * panel keeps showing or editing stale lists. The scale selector stores the chosen setting and
 * then runs the callback supplied by the caller to re-apply it.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.DeepCopy;
import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.AppData;
import com.pritelor.fin360.model.CommunicationConfig;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.DebitNoteReason;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicRetention;
import com.pritelor.fin360.model.GeneralCatalog;
import com.pritelor.fin360.model.GeneralCatalogItem;
import com.pritelor.fin360.model.IceCatalog;
import com.pritelor.fin360.model.NamedItem;
import com.pritelor.fin360.model.ProductService;
import com.pritelor.fin360.model.SriTaxCatalogs;
import com.pritelor.fin360.model.VatRate;
import com.pritelor.fin360.persistence.WorkstationSettings;
import com.pritelor.fin360.service.AppService;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

public class ConfigPage extends AbstractPage {
    /**
     * Replaced rather than reused when a rebuild happens: refresh() removes this pane from its
     * parent and adds a new one, so no other code should keep a reference to it.
     */
    private JTabbedPane tabs;
    /**
     * Company id the current tabs were built for. refresh() compares it with Objects.equals, so a
     * null active company id is handled.
     */
    private String builtCompanyId = "";
    /**
     * AppData instance the current tabs were built from, compared by identity. Some catalog panels
     * hold the list objects themselves, so if the service swaps in a new AppData the tabs must be
     * rebuilt or they would keep editing the old lists.
     */
    private AppData builtData;
    /**
     * Shared scale manager. The page reads the factor and density from it and writes the setting
     * chosen in scaleBox.
     */
    private final UIScaleManager scale;
    /**
     * Run after a new scale setting is stored, so the caller can re-apply it to its windows.
     */
    private final Runnable applyScale;
    private final JComboBox<String> scaleBox;
    /**
     * Shows density and percentage. A factor of 1.25 prints as "125%" through %.0f.
     */
    private final JLabel profile = new JLabel();

    /**
     * The top bar holds the scale controls. The center holds the tabbed editors, which are the
     * only part refresh() ever replaces.
     */
    public ConfigPage(AppService app, UIScaleManager scale, Runnable applyScale) {
        super(app, "Configuración", "Personalice el funcionamiento de FACTIVA 360.");
        this.scale = scale; this.applyScale = applyScale;
        scaleBox = new JComboBox<>(scaleOptions());
        // Maps the stored "AUTO" token to the combo label "Auto", and passes any other value
        // through unchanged. The combo is not editable, so a stored value that is not among the
        // options leaves the first entry, "Auto", selected.
        scaleBox.setSelectedItem(scale.getScaleSetting().equals("AUTO") ? "Auto" : scale.getScaleSetting());
        JButton apply = Theme.primaryButton("Aplicar escala");
        // The setting is written before the label is updated and the callback runs, so both of
        // them read the new factor.
        apply.addActionListener(e -> {
            String selected = String.valueOf(scaleBox.getSelectedItem());
            // Converts the "Auto" label back to the "AUTO" token. Percentage labels such as "115%"
            // are stored exactly as shown.
            scale.setScaleSetting(selected.equals("Auto") ? "AUTO" : selected);
            profile.setText("Vista: " + scale.getLayoutDensity() + " · " + String.format("%.0f%%", scale.getScaleFactor() * 100));
            applyScale.run();
        });
        // Gives the apply button the same fixed 30-pixel height as the catalog buttons.
        compactButton(apply);
        JPanel top = Theme.createCompactCard(new FlowLayout(FlowLayout.LEFT, 7, 5));
        top.add(new JLabel("Escala visual:")); top.add(scaleBox); top.add(apply); top.add(profile);
        tabs = new JTabbedPane(); tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        // Recording the company and data instance before building lets the refresh() call at the
        // end of the constructor find them unchanged. That call then only updates the profile
        // label instead of rebuilding tabs that were just built.
        builtCompanyId = app.getActiveCompanyId(); builtData = app.getAppData();
        tabs.addTab("Catálogos generales", generalCatalogsPanel());
        // The category, cost-center and account panels receive the list objects themselves. This
        // is why refresh() compares the AppData instance by identity.
        tabs.addTab("Categorías", catalogPanel(app.getAppData().categories, "CAT", false));
        tabs.addTab("Subcategorías", subcategoriesPanel());
        tabs.addTab("Centros de costo", catalogPanel(app.getAppData().costCenters, "CC", false));
        tabs.addTab("Cuentas / medios", catalogPanel(app.getAppData().accounts, "CTA", true));
        tabs.addTab("IVA / ICE", taxConfigurationPanel());
        tabs.addTab("Retenciones RENTA / IVA", retentionCatalogPanel());
        tabs.addTab("Rutas locales", localPathsPanel());
        // The tabs sit in the CENTER slot of this BorderLayout panel, and refresh() relies on that
        // when it puts a rebuilt pane back.
        JPanel main = new JPanel(new BorderLayout(10,10)); main.setOpaque(false); main.add(top, BorderLayout.NORTH); main.add(tabs, BorderLayout.CENTER); add(main, BorderLayout.CENTER);
        // Only sets the profile label here, because the snapshot taken above still matches.
        refresh();
    }

    @Override public void refresh() {
        // Rebuilds only when the active company changed or the service now returns a different
        // AppData object. The null check skips the rebuild if refresh() runs before the
        // constructor has created the pane.
        if (tabs != null && (!Objects.equals(builtCompanyId, app.getActiveCompanyId()) || builtData != app.getAppData())) {
            Container parent = tabs.getParent();
            // The selected index is kept so the user stays on the same tab. The new pane has the
            // same tab order.
            int sel = tabs.getSelectedIndex();
            // The old pane and every panel in it are discarded together with their listeners.
            parent.remove(tabs);
            tabs = new JTabbedPane();
            tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
            builtCompanyId = app.getActiveCompanyId();
            builtData = app.getAppData();
            tabs.addTab("Catálogos generales", generalCatalogsPanel());
            tabs.addTab("Categorías", catalogPanel(app.getAppData().categories, "CAT", false));
            tabs.addTab("Subcategorías", subcategoriesPanel());
            tabs.addTab("Centros de costo", catalogPanel(app.getAppData().costCenters, "CC", false));
            tabs.addTab("Cuentas / medios", catalogPanel(app.getAppData().accounts, "CTA", true));
            tabs.addTab("IVA / ICE", taxConfigurationPanel());
            tabs.addTab("Retenciones RENTA / IVA", retentionCatalogPanel());
            tabs.addTab("Rutas locales", localPathsPanel());
            // Put back into the CENTER slot of the main panel, the slot the constructor used.
            parent.add(tabs, BorderLayout.CENTER);
            // The bounds check covers -1, which means nothing was selected, and keeps the index
            // inside the new tab count.
            if (sel >= 0 && sel < tabs.getTabCount()) tabs.setSelectedIndex(sel);
            // Components were swapped after layout, so the parent must be laid out and painted
            // again.
            parent.revalidate();
            parent.repaint();
        }
        // Runs on every refresh, whether or not the tabs were rebuilt, so the label follows scale
        // changes made elsewhere.
        profile.setText("Vista: " + scale.getLayoutDensity() + " · " + String.format("%.0f%%", scale.getScaleFactor() * 100));
    }

    /**
     * Editor for general catalogs and their values. A combo picks the catalog, the table lists
     * that catalog's items, and five buttons plus two popup menus change them. Every change edits
     * the AppData lists, calls app.save() and then reruns the rows Runnable.
     */
    private JPanel generalCatalogsPanel() {
        JPanel p = Theme.createCard(new BorderLayout(8, 8));
        // Filled once from app.listActiveCatalogs(). Catalogs created here are appended with
        // addItem, while catalogs changed elsewhere appear only after the tabs are rebuilt.
        JComboBox<GeneralCatalog> combo = new JComboBox<>(app.listActiveCatalogs().toArray(GeneralCatalog[]::new));
        combo.setPreferredSize(new Dimension(250, 30));
        JLabel hint = new JLabel();
        hint.setForeground(Theme.mutedText);
        hint.setFont(hint.getFont().deriveFont(11.0f));
        // The edit and toggle handlers rely on this column order: they read the code from cell 0
        // and the name from cell 1.
        DefaultTableModel model = UiUtil.createTableModel("Código", "Descripción", "Estado");
        JTable table = new JTable(model);
        Theme.styleDataTable(table);
        // Column 2 holds the "Activo" or "Inactivo" text and uses the status renderer.
        table.getColumnModel().getColumn(2).setCellRenderer(Theme.statusCellRenderer());
        // With a sorter the view order can differ from the model order, so each handler converts
        // the selected view row to a model row before reading cells.
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);
        table.setRowSorter(sorter);
        JTextField searchField = new JTextField();
        searchField.setToolTipText("Buscar por código, descripción o estado");
        searchField.setPreferredSize(new Dimension(180, 30));
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            private void apply() {
                String t = searchField.getText().trim();
                // Blank text clears the filter. Otherwise the text is quoted so regex characters
                // match literally, and (?i) ignores case. Every column is searched for a
                // substring, so "act" matches both "Activo" and "Inactivo".
                sorter.setRowFilter(t.isBlank() ? null : RowFilter.regexFilter("(?i)" + Pattern.quote(t)));
            }
            public void insertUpdate(DocumentEvent e) { apply(); }
            public void removeUpdate(DocumentEvent e) { apply(); }
            public void changedUpdate(DocumentEvent e) { apply(); }
        });
        // Rebuilds the table from scratch for the selected catalog. It clears the rows, sets the
        // hint from includeAuxiliaryCodes, and adds every item whose catalogId equals the catalog
        // id, inactive items included.
        Runnable rows = () -> {
            model.setRowCount(0);
            GeneralCatalog c = (GeneralCatalog) combo.getSelectedItem();
            // With no active catalogs the combo is empty, so the table stays empty and the hint is
            // blank.
            if (c == null) { hint.setText(""); return; }
            hint.setText(c.includeAuxiliaryCodes ? "Disponible como código auxiliar" : "Uso general");
            for (GeneralCatalogItem it : app.getAppData().generalCatalogItems)
                if (Objects.equals(it.catalogId, c.id)) model.addRow(new Object[]{it.code, it.name, it.active ? "Activo" : "Inactivo"});
        };
        // Choosing another catalog reloads the rows. The search filter on the sorter stays in
        // effect across catalogs.
        combo.addActionListener(e -> rows.run());

        JButton add = Theme.primaryButton("+ Catálogo");
        JButton edit = Theme.secondaryButton("Editar catálogo");
        JButton newVal = Theme.primaryButton("+ Valor");
        JButton editVal = Theme.secondaryButton("Editar valor");
        JButton toggle = Theme.warningButton("Estado");
        for (JButton b : new JButton[]{add, edit, newVal, editVal, toggle}) compactButton(b);

        // Creates a catalog for the active company. Cancelling or closing the dialog returns
        // without any change.
        add.addActionListener(e -> {
            JTextField code = new JTextField();
            JTextField name = new JTextField();
            JCheckBox aux = new JCheckBox("Disponible como código auxiliar en Productos / Servicios");
            if (UiUtil.showFormDialog(this, UiUtil.formGrid("Código *", code, "Nombre *", name, "Uso",
                    aux), "Nuevo catálogo", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
            // Normalizes the code: trims it, upper-cases it with Locale.ROOT, and turns each run
            // of characters outside A-Z, 0-9 and underscore into one underscore. For example,
            // "iva-12%" becomes "IVA_12_", and "año" becomes "A_O" because Ñ is outside the
            // allowed set.
            String cleanCode = code.getText().trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_]+","_");
            // Blankness is checked after normalizing, so only empty or all-space input is
            // rejected. Input such as "%%" still yields the code "_".
            if (cleanCode.isBlank() || name.getText().trim().isBlank()) { UiUtil.showInfo(this, "Complete código y nombre."); return; }
            // Refused when app.findActiveCatalog already returns a catalog for the normalized
            // code.
            if (app.findActiveCatalog(cleanCode) != null) { UiUtil.showInfo(this, "Ya existe un catálogo con ese código."); return; }
            GeneralCatalog created = new GeneralCatalog();
            // Items link to a catalog through this id, not its code, so renaming the catalog keeps
            // its values attached.
            created.id = UniqueIdUtil.withUniqueSuffix("GCAT");
            created.companyId = app.getActiveCompanyId();
            created.code = cleanCode;
            created.name = name.getText().trim();
            created.includeAuxiliaryCodes = aux.isSelected();
            app.getAppData().generalCatalogs.add(created);
            app.save();
            // Selecting the new entry fires the combo listener, so the table switches to the new,
            // still empty catalog.
            combo.addItem(created);
            combo.setSelectedItem(created);
            rows.run();
        });
        // Edits the selected catalog in place. The code is shown as a label and cannot be changed,
        // so the duplicate-code check at creation keeps holding.
        edit.addActionListener(e -> {
            GeneralCatalog c = (GeneralCatalog) combo.getSelectedItem();
            if (c == null) return;
            JTextField name = new JTextField(c.name);
            JTextField discItemCode = new JTextField(c.discountItemCode == null ? "" : c.discountItemCode);
            JTextField discItemDesc = new JTextField(c.discountItemDescription == null ? "" : c.discountItemDescription);
            JCheckBox aux = new JCheckBox("Disponible como código auxiliar en Productos / Servicios", c.includeAuxiliaryCodes);
            // Only the catalog whose code is MOTIVOS_NC, in any case, shows the two discount-item
            // fields. For other catalogs those fields are created but never shown or saved.
            JPanel fields = "MOTIVOS_NC".equalsIgnoreCase(c.code)
                    ? UiUtil.formGrid("Código", new JLabel(c.code), "Nombre *", name,
                        "Uso", aux,
                        "Código ítem descuento", discItemCode,
                        "Descripción descuento", discItemDesc)
                    : UiUtil.formGrid("Código", new JLabel(c.code), "Nombre *", name,
                        "Uso", aux);
            if (UiUtil.showFormDialog(this, fields, "Editar catálogo", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
            // A blank name discards the whole edit without a message, including the checkbox and
            // the discount fields.
            if (name.getText().trim().isBlank()) return;
            c.name = name.getText().trim();
            c.includeAuxiliaryCodes = aux.isSelected();
            if ("MOTIVOS_NC".equalsIgnoreCase(c.code)) {
                // Blank discount fields fall back to "DESCUENTO" and "DESCUENTO COMERCIAL". After
                // any edit of that catalog, both values are therefore non-blank.
                c.discountItemCode = discItemCode.getText().trim().isBlank() ? "DESCUENTO" : discItemCode.getText().trim();
                c.discountItemDescription = discItemDesc.getText().trim().isBlank() ? "DESCUENTO COMERCIAL" : discItemDesc.getText().trim();
            }
            app.save();
            // The catalog object was changed in place, so the combo receives no change event.
            // repaint makes it draw the edited entry again.
            combo.repaint();
            rows.run();
        });
        // Adds a value to the selected catalog. Only the description is required; the code may be
        // blank and is not compared with existing codes.
        newVal.addActionListener(e -> {
            GeneralCatalog c = (GeneralCatalog) combo.getSelectedItem();
            if (c == null) return;
            JTextField code = new JTextField();
            JTextField name = new JTextField();
            if (UiUtil.showFormDialog(this, UiUtil.formGrid("Código", code, "Descripción *", name), "Nuevo valor · " + c.name, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
            if (name.getText().trim().isBlank()) { UiUtil.showInfo(this, "Ingrese una descripción."); return; }
            GeneralCatalogItem it = new GeneralCatalogItem();
            it.id = UniqueIdUtil.withUniqueSuffix("GCI");
            it.catalogId = c.id;
            it.code = code.getText().trim();
            it.name = name.getText().trim();
            app.getAppData().generalCatalogItems.add(it);
            app.save();
            rows.run();
        });
        // The table keeps no item id, so the item is found by catalog id plus the code and name
        // shown in the row. If two items share all three, the first one in list order is the one
        // edited.
        editVal.addActionListener(e -> {
            GeneralCatalog c = (GeneralCatalog) combo.getSelectedItem();
            int row = table.getSelectedRow();
            if (c == null || row < 0) return;
            // Maps the view row through the sorter. Without it, a sorted or filtered table would
            // look up a different row's code and name.
            int modelRow = table.convertRowIndexToModel(row);
            String oldCode = String.valueOf(model.getValueAt(modelRow, 0));
            String oldName = String.valueOf(model.getValueAt(modelRow, 1));
            GeneralCatalogItem item = app.getAppData().generalCatalogItems.stream()
                    .filter(x -> Objects.equals(x.catalogId, c.id) && Objects.equals(x.code, oldCode) && Objects.equals(x.name, oldName))
                    .findFirst().orElse(null);
            if (item == null) return;
            JTextField code = new JTextField(item.code);
            JTextField name = new JTextField(item.name);
            if (UiUtil.showFormDialog(this, UiUtil.formGrid("Código", code, "Descripción *", name), "Editar valor", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
            // A blank description ends the edit without a message, while the create path reports
            // it.
            if (name.getText().trim().isBlank()) return;
            item.code = code.getText().trim();
            item.name = name.getText().trim();
            app.save();
            rows.run();
        });
        // Flips the active flag of the row's item, found with the same code-and-name lookup as the
        // edit action. Inactive items stay in the list and in the table.
        toggle.addActionListener(e -> {
            GeneralCatalog c = (GeneralCatalog) combo.getSelectedItem();
            int row = table.getSelectedRow();
            if (c == null || row < 0) return;
            int modelRow = table.convertRowIndexToModel(row);
            String oldCode = String.valueOf(model.getValueAt(modelRow, 0));
            String oldName = String.valueOf(model.getValueAt(modelRow, 1));
            GeneralCatalogItem item = app.getAppData().generalCatalogItems.stream()
                    .filter(x -> Objects.equals(x.catalogId, c.id) && Objects.equals(x.code, oldCode) && Objects.equals(x.name, oldName))
                    .findFirst().orElse(null);
            if (item != null) { item.active = !item.active; app.save(); rows.run(); }
        });

        JPopupMenu valueMenu = new JPopupMenu();
        JMenuItem mNewVal = new JMenuItem("Nuevo valor");
        JMenuItem mEditVal = new JMenuItem("Editar");
        JMenuItem mToggle = new JMenuItem("Activar / desactivar");
        // Menu entries delegate to the buttons with doClick, so each action, including its
        // selection guards, is written only once.
        mNewVal.addActionListener(e -> newVal.doClick());
        mEditVal.addActionListener(e -> editVal.doClick());
        mToggle.addActionListener(e -> toggle.doClick());
        valueMenu.add(mNewVal); valueMenu.add(mEditVal); valueMenu.add(mToggle);
        // Attaches the value menu to the table through UiUtil.setTablePopup.
        UiUtil.setTablePopup(table, valueMenu);
        table.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // A left double-click first selects the row under the pointer, because editVal
                // reads the table selection, and then runs the edit action.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    int row = table.rowAtPoint(e.getPoint());
                    if (row >= 0) {
                        table.setRowSelectionInterval(row, row);
                        editVal.doClick();
                    }
                }
            }
        });

        JPopupMenu catalogMenu = new JPopupMenu();
        JMenuItem mAdd = new JMenuItem("Nuevo catálogo");
        JMenuItem mEdit = new JMenuItem("Editar catálogo");
        mAdd.addActionListener(e -> add.doClick());
        mEdit.addActionListener(e -> edit.doClick());
        catalogMenu.add(mAdd); catalogMenu.add(mEdit);
        // Catalog-level actions use the combo's own popup menu, separate from the value menu on
        // the table.
        combo.setComponentPopupMenu(catalogMenu);

        JPanel top = new JPanel(new BorderLayout(8,0));
        top.setOpaque(false);
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        left.setOpaque(false);
        left.add(new JLabel("Catálogo"));
        left.add(combo);
        left.add(hint);
        top.add(left, BorderLayout.CENTER);
        top.add(searchField, BorderLayout.EAST);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        actions.setOpaque(false);
        actions.add(add); actions.add(edit); actions.add(newVal); actions.add(editVal); actions.add(toggle);
        // The search row and the button row stack vertically. Both are left-aligned, since
        // BoxLayout positions children by their alignmentX and mixed values would shift them.
        JPanel topWrap = new JPanel();
        topWrap.setOpaque(false);
        topWrap.setLayout(new BoxLayout(topWrap, BoxLayout.Y_AXIS));
        top.setAlignmentX(LEFT_ALIGNMENT);
        actions.setAlignmentX(LEFT_ALIGNMENT);
        topWrap.add(top);
        topWrap.add(Box.createVerticalStrut(6));
        topWrap.add(actions);
        p.add(topWrap, BorderLayout.NORTH);
        p.add(UiUtil.scrollableTable(table), BorderLayout.CENTER);
        // First fill, for the catalog the combo selected when it was created, which is the first
        // active one.
        rows.run();
        return p;
    }

    /**
     * Keeps the button's preferred width but forces a 30-pixel height, after shrinking margin and
     * font. The width is read after the font change, so it fits the smaller text.
     */
    private static void compactButton(JButton b) {
        b.setMargin(new Insets(5, 9, 5, 9));
        b.setFont(b.getFont().deriveFont(11.5f));
        Dimension ps = b.getPreferredSize();
        b.setPreferredSize(new Dimension(ps.width, 30));
    }

    private JPanel taxConfigurationPanel() {
        // This local pane hides the page's tabs field. It is a nested pane inside the "IVA / ICE"
        // tab, and refresh() replaces it only by rebuilding the whole page pane.
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("IVA · Tabla 17", vatRatesPanel());
        tabs.addTab("ICE · Tabla 18", iceCatalogPanel());
        JPanel root = new JPanel(new BorderLayout());
        root.setOpaque(false);
        root.add(tabs, BorderLayout.CENTER);
        return root;
    }

    /**
     * Read-only view of the fixed IceCatalog entries. It has no actions and saves nothing.
     */
    private JPanel iceCatalogPanel() {
        DefaultTableModel model = UiUtil.createTableModel("Código ICE", "Descripción", "Referencia ad-valorem", "Tarifa específica / nota");
        for (IceCatalog.Entry e : IceCatalog.entries()) {
            // An ad-valorem value of 0 shows "-". Other values print with two decimals under
            // Locale.US, so 15 becomes "15.00%" with a dot separator whatever the system locale
            // is.
            model.addRow(new Object[]{e.code(), e.description(), e.adValorem() == 0 ? "-" : String.format(Locale.US, "%.2f%%", e.adValorem()), e.specific()});
        }
        JTable table = new JTable(model);
        Theme.styleDataTable(table);
        JPanel panel = Theme.createCard(new BorderLayout(8, 8));
        panel.add(new JLabel("Tabla 18 SRI. El código ICE se usa directamente en Productos/Servicios cuando el impuesto aplica; si no aplica, permanece inactivo."), BorderLayout.NORTH);
        panel.add(UiUtil.scrollableTable(table), BorderLayout.CENTER);
        return panel;
    }

    @SuppressWarnings("unused") private JPanel sriTaxCatalogPanel() {
        JTabbedPane tabs = new JTabbedPane();
        DefaultTableModel vatModel = UiUtil.createTableModel("Código SRI", "Tarifa / tratamiento", "Porcentaje");
        for (SriTaxCatalogs.Vat v : SriTaxCatalogs.VAT) {
            vatModel.addRow(new Object[]{v.code(), v.label(), v.percentage() == null ? "-" : String.format(Locale.US, "%.2f%%", v.percentage())});
        }
        JTable vatTable = new JTable(vatModel); Theme.styleDataTable(vatTable);
        DefaultTableModel iceModel = UiUtil.createTableModel("Código ICE", "Descripción", "Referencia ad-valorem", "Tarifa específica / nota");
        for (IceCatalog.Entry e : IceCatalog.entries()) {
            iceModel.addRow(new Object[]{e.code(), e.description(), e.adValorem() == 0 ? "-" : String.format(Locale.US, "%.2f%%", e.adValorem()), e.specific()});
        }
        JTable iceTable = new JTable(iceModel); Theme.styleDataTable(iceTable);
        tabs.addTab("Tabla 17 · IVA", UiUtil.scrollableTable(vatTable));
        tabs.addTab("Tabla 18 · ICE", UiUtil.scrollableTable(iceTable));
        JPanel panel = Theme.createCard(new BorderLayout(8, 8));
        panel.add(new JLabel("Referencia técnica SRI Offline 2.34. Las tarifas ICE deben validarse contra la normativa vigente antes de emitir."), BorderLayout.NORTH);
        panel.add(tabs, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Read-only table of the auxiliary codes in SriTaxCatalogs.CONSTRUCTION.
     */
    private JPanel constructionCatalogPanel() {
        DefaultTableModel model = UiUtil.createTableModel("Código auxiliar", "Subcategoría material de construcción", "IVA sugerido");
        for (SriTaxCatalogs.Construction c : SriTaxCatalogs.CONSTRUCTION) {
            // The suggested-VAT column holds the same fixed text on every row; it is not read from
            // the entry.
            model.addRow(new Object[]{c.code(), c.description(), "5% · código SRI 5"});
        }
        JTable table = new JTable(model);
        Theme.styleDataTable(table);
        JPanel panel = Theme.createCard(new BorderLayout(8, 8));
        panel.add(new JLabel("Tabla 31 · código auxiliar obligatorio para transferencia local de materiales de construcción."), BorderLayout.NORTH);
        panel.add(UiUtil.scrollableTable(table), BorderLayout.CENTER);
        return panel;
    }

    /**
     * Yields "Auto" followed by 80% to 140% in steps of 5, which makes thirteen percentages and
     * fourteen entries. The apply action stores one of these labels, or "AUTO".
     */
    private String[] scaleOptions() {
        List<String> values = new ArrayList<>();
        values.add("Auto");
        for (int v = 80; v <= 140; v += 5) values.add(v + "%");
        return values.toArray(String[]::new);
    }

    /**
     * Generic editor for a company-scoped NamedItem list passed in by reference. Changes go
     * straight into that list, so it must belong to the AppData instance the page was built from.
     * The prefix starts every new id.
     */
    private JPanel catalogPanel(List<NamedItem> source, String prefix, boolean editable) {
        DefaultTableModel model = UiUtil.createTableModel("ID", "Nombre", "Empresa", "Estado");
        JTable table = new JTable(model);
        // Lists only items whose companyId equals the company active when the reload runs. Items
        // of other companies stay in the shared list but never appear here.
        Runnable refresh = () -> {
            model.setRowCount(0);
            for (NamedItem x : source) {
                if (Objects.equals(x.companyId, app.getActiveCompanyId()))
                    model.addRow(new Object[]{x.id, x.name, x.companyId == null ? "" : x.companyId, x.active ? "Activo" : "Inactivo"});
            }
        };
        refresh.run();
        JButton add = Theme.primaryButton("+ Agregar"); JButton edit = Theme.secondaryButton("Editar"); JButton toggle = Theme.warningButton("Activar / desactivar");
        // showInputDialog returns null on cancel, and null or blank input adds nothing. A new item
        // gets the active company id and an id built from the prefix.
        add.addActionListener(e -> { String name = JOptionPane.showInputDialog(this, "Nombre"); if (name != null && !name.isBlank()) { source.add(new NamedItem(UniqueIdUtil.withUniqueSuffix(prefix), name.trim(), app.getActiveCompanyId())); app.save(); refresh.run(); } });
        // Looks the item up by the id in column 0 of the model row. The name is replaced only when
        // the new input is non-blank.
        edit.addActionListener(e -> { int r = table.getSelectedRow(); if (r < 0) return; String id = String.valueOf(model.getValueAt(table.convertRowIndexToModel(r), 0)); NamedItem item = source.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null); if (item == null) return; String name = JOptionPane.showInputDialog(this, "Nombre", item.name); if (name != null && !name.isBlank()) { item.name = name.trim(); app.save(); refresh.run(); } });
        // Toggles the active flag instead of removing the item, so its id stays in the list.
        toggle.addActionListener(e -> { int r = table.getSelectedRow(); if (r < 0) return; String id = String.valueOf(model.getValueAt(table.convertRowIndexToModel(r), 0)); source.stream().filter(x -> x.id.equals(id)).findFirst().ifPresent(x -> { x.active = !x.active; app.save(); refresh.run(); }); });
        JPanel p = Theme.createCard(new BorderLayout(8, 8)); p.add(UiUtil.wrapPanel(add, edit, toggle), BorderLayout.NORTH); p.add(UiUtil.scrollableTable(table), BorderLayout.CENTER);
        JLabel note = new JLabel("Catálogo exclusivo de la empresa/contribuyente activo. No se comparte con otras empresas.");
        note.setForeground(Theme.mutedText); note.setBorder(BorderFactory.createEmptyBorder(4, 4, 2, 4)); p.add(note, BorderLayout.SOUTH); return p;
    }

    /**
     * Editor for the active company's subcategories, each tied to a category through parentId. Add
     * and edit share one dialog routine that validates before it changes anything, records an
     * audit entry and saves.
     */
    private JPanel subcategoriesPanel() {
        DefaultTableModel m = UiUtil.createTableModel("ID", "Categoría", "Subcategoría", "Estado");
        JTable t = new JTable(m); Theme.styleDataTable(t);
        // Finds the parent by id in the current categories list. When no category has that id, the
        // column falls back to the parentName copied at the last save.
        Runnable r = () -> { m.setRowCount(0); for (NamedItem s : app.getAppData().subcategories) if (Objects.equals(s.companyId, app.getActiveCompanyId())) { NamedItem c = app.getAppData().categories.stream().filter(x -> Objects.equals(x.id, s.parentId)).findFirst().orElse(null); m.addRow(new Object[]{s.id, c == null ? s.parentName : c.name, s.name, s.active ? "Activo" : "Inactivo"}); } };
        r.run(); JButton add = Theme.primaryButton("+ Agregar"), edit = Theme.secondaryButton("Editar"), toggle = Theme.warningButton("Activar / desactivar");
        // Used by add with a blank NamedItem and by edit with the stored object. The choices are
        // the active company's active categories plus the current parent even if it is inactive,
        // sorted case-insensitively with null names treated as empty. Validation failures are
        // thrown and caught at the end to show their message. Every check runs before any field is
        // written, and a new item joins the list only on save, so cancelling or failing leaves the
        // data unchanged.
        Consumer<NamedItem> dlg = s -> { try { List<NamedItem> cats = app.getAppData().categories.stream().filter(x -> Objects.equals(x.companyId, app.getActiveCompanyId()) && (x.active || Objects.equals(x.id, s.parentId))).sorted(Comparator.comparing(x -> x.name == null ? "" : x.name, String.CASE_INSENSITIVE_ORDER)).toList(); if (cats.isEmpty()) throw new IllegalArgumentException("Primero cree al menos una categoría activa para esta empresa."); JComboBox<NamedItem> cb = new JComboBox<>(cats.toArray(NamedItem[]::new)); if (s.parentId != null) for (int i = 0; i < cb.getItemCount(); i++) if (Objects.equals(cb.getItemAt(i).id, s.parentId)) { cb.setSelectedIndex(i); break; } JTextField name = new JTextField(s.name == null ? "" : s.name); if (UiUtil.showFormDialog(this, UiUtil.formGrid("Categoría *", cb, "Subcategoría *", name), s.id == null || s.id.isBlank() ? "Nueva subcategoría" : "Editar subcategoría", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return; if (name.getText().isBlank()) throw new IllegalArgumentException("Ingrese el nombre de la subcategoría."); NamedItem parent = (NamedItem) cb.getSelectedItem(); if (parent == null) throw new IllegalArgumentException("Seleccione la categoría."); if (s.id == null || s.id.isBlank()) { s.id = UniqueIdUtil.withUniqueSuffix("SUB"); s.companyId = app.getActiveCompanyId(); app.getAppData().subcategories.add(s); } s.name = name.getText().trim(); s.parentId = parent.id; s.parentName = parent.name; app.recordAudit(app.getActiveCompanyId(), "SUBCATEGORIA", s.id, "GUARDAR", parent.name + " > " + s.name); app.save(); r.run(); } catch (Exception ex) { UiUtil.showInfo(this, ex.getMessage()); } };
        // A fresh NamedItem has no id, which the dialog treats as a create; the id also picks the
        // dialog title.
        add.addActionListener(e -> dlg.accept(new NamedItem()));
        // Passes the stored object itself, so a successful dialog edits it in place.
        edit.addActionListener(e -> { int x = t.getSelectedRow(); if (x < 0) return; String id = String.valueOf(m.getValueAt(t.convertRowIndexToModel(x), 0)); app.getAppData().subcategories.stream().filter(s -> Objects.equals(s.id, id)).findFirst().ifPresent(dlg); });
        toggle.addActionListener(e -> { int x = t.getSelectedRow(); if (x < 0) return; String id = String.valueOf(m.getValueAt(t.convertRowIndexToModel(x), 0)); app.getAppData().subcategories.stream().filter(s -> Objects.equals(s.id, id)).findFirst().ifPresent(s -> { s.active = !s.active; app.save(); r.run(); }); });
        JPanel p = Theme.createCard(new BorderLayout(8, 8)); p.add(UiUtil.wrapPanel(add, edit, toggle), BorderLayout.NORTH); p.add(UiUtil.scrollableTable(t), BorderLayout.CENTER); JLabel note = new JLabel("Cada subcategoría pertenece obligatoriamente a una categoría de la empresa activa.");
        note.setForeground(Theme.mutedText); note.setBorder(BorderFactory.createEmptyBorder(4, 4, 2, 4)); p.add(note, BorderLayout.SOUTH); return p;
    }

    /**
     * Lists the VAT rates visible to the active company: global ones, with a null or blank
     * companyId, and the company's own, with the scope column telling them apart. editVatRate
     * returns true only after saving, so the table reloads only then.
     */
    private JPanel vatRatesPanel() {
        DefaultTableModel m = UiUtil.createTableModel("ID", "Alcance", "Tipo", "Perfil", "Nombre", "%", "Código SRI", "Desde", "Hasta", "Estado", "Observación");
        JTable t = new JTable(m); Theme.styleDataTable(t);
        // The percentage prints with two decimals under Locale.US, so 12.0 shows as "12.00".
        Runnable r = () -> { m.setRowCount(0); String cid = app.getActiveCompanyId(); for (VatRate v : app.getAppData().vatRates) if (v.companyId == null || v.companyId.isBlank() || Objects.equals(v.companyId, cid)) m.addRow(new Object[]{v.id, v.companyId == null || v.companyId.isBlank() ? "GLOBAL" : "EMPRESA", rateTypeLabel(v.rateType), v.profileCode, v.name, String.format(Locale.US, "%.2f", v.percentage), v.sriPercentageCode, v.validFrom, v.validTo, v.active ? "Activo" : "Inactivo", v.note}); };
        r.run();
        JButton add = Theme.primaryButton("+ Nueva tarifa"), edit = Theme.secondaryButton("Editar"), toggle = Theme.warningButton("Activar / desactivar");
        add.addActionListener(e -> { if (editVatRate(null)) r.run(); });
        // Global rates appear in this table too, so a non-owner can select one; editVatRate then
        // turns the save into a company copy.
        edit.addActionListener(e -> { int x = t.getSelectedRow(); if (x < 0) return; String id = String.valueOf(m.getValueAt(t.convertRowIndexToModel(x), 0)); VatRate v = app.getAppData().vatRates.stream().filter(a -> Objects.equals(a.id, id)).findFirst().orElse(null); if (v != null && editVatRate(v)) r.run(); });
        // Flips active on the stored rate itself, global or company, and saves at once.
        toggle.addActionListener(e -> { int x = t.getSelectedRow(); if (x < 0) return; String id = String.valueOf(m.getValueAt(t.convertRowIndexToModel(x), 0)); app.getAppData().vatRates.stream().filter(a -> Objects.equals(a.id, id)).findFirst().ifPresent(a -> { a.active = !a.active; app.save(); r.run(); }); });
        JTextArea note = new JTextArea("Catálogo operativo único de IVA basado en la Tabla 17 del SRI. El código SRI identifica la tarifa; la empresa define vigencia y uso (vigente, especial o turismo) sin mantener un catálogo paralelo."); note.setEditable(false); note.setLineWrap(true); note.setWrapStyleWord(true); note.setBackground(Theme.workingBackground); note.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JPanel p = Theme.createCard(new BorderLayout(8, 8)); p.add(UiUtil.wrapPanel(add, edit, toggle), BorderLayout.NORTH); p.add(UiUtil.scrollableTable(t), BorderLayout.CENTER); p.add(note, BorderLayout.SOUTH); return p;
    }

    /**
     * Shows the rate form and, on OK, validates the input and stores it, returning true only when
     * it saved. Edits work on a DeepCopy, so cancelling or failing validation leaves the stored
     * rate as it was. On success the stored entry is removed by id and the copy is appended.
     */
    private boolean editVatRate(VatRate source) {
        boolean create = source == null;
        VatRate r = create ? new VatRate() : DeepCopy.copy(source);
        String companyId = app.getActiveCompanyId();
        JComboBox<String> scope = new JComboBox<>(new String[]{"GLOBAL", "EMPRESA ACTIVA"});
        // An owner editing a rate sees its current scope, and a new rate always starts at company
        // scope. Non-owners cannot change the combo, so everything they save is company-scoped.
        scope.setSelectedItem(!create && app.isSystemOwner() ? (r.companyId == null || r.companyId.isBlank() ? "GLOBAL" : "EMPRESA ACTIVA") : "EMPRESA ACTIVA");
        scope.setEnabled(app.isSystemOwner());
        // A non-owner editing a global rate works on a company-scoped copy with its own id
        if (!create && !app.isSystemOwner() && (r.companyId == null || r.companyId.isBlank())) {
            r.id = UniqueIdUtil.withUniqueSuffix("IVA");
            r.companyId = companyId;
        }
        JComboBox<String> type = new JComboBox<>(new String[]{"Tarifa vigente", "Tarifa especial", "Tarifa turismo"});
        // rateTypeLabel maps any stored code, null included, onto one of the three combo labels,
        // so the selection always finds an entry.
        type.setSelectedItem(rateTypeLabel(r.rateType));
        JTextField prof = new JTextField(r.profileCode == null ? "" : r.profileCode);
        JTextField nm = new JTextField(r.name == null ? "" : r.name);
        JTextField pct = new JTextField(String.format(Locale.US, "%.2f", r.percentage));
        JTextField sri = new JTextField(r.sriPercentageCode == null ? "" : r.sriPercentageCode);
        JTextField from = new JTextField(r.validFrom == null ? "" : r.validFrom.toString());
        JTextField to = new JTextField(r.validTo == null ? "" : r.validTo.toString());
        JTextField note = new JTextField(r.note == null ? "" : r.note);
        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
        form.add(new JLabel("Alcance")); form.add(scope);
        form.add(new JLabel("Tipo de tarifa")); form.add(type);
        form.add(new JLabel("Perfil (ej. IVA_GENERAL)")); form.add(prof);
        form.add(new JLabel("Nombre")); form.add(nm);
        form.add(new JLabel("Porcentaje")); form.add(pct);
        form.add(new JLabel("Código porcentaje SRI")); form.add(sri);
        form.add(new JLabel("Vigente desde (AAAA-MM-DD)")); form.add(from);
        form.add(new JLabel("Vigente hasta (vacío = abierta)")); form.add(to);
        form.add(new JLabel("Observación")); form.add(note);
        if (UiUtil.showFormDialog(this, form, create ? "Nueva tarifa IVA" : "Editar tarifa IVA", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return false;
        try {
            // Global scope is stored here as an empty string, while the reading code also accepts
            // null.
            String target = "EMPRESA ACTIVA".equals(scope.getSelectedItem()) ? companyId : "";
            String profile = prof.getText().trim().toUpperCase(Locale.ROOT);
            if (profile.isBlank()) throw new IllegalArgumentException("Perfil requerido.");
            // Accepts a comma as the decimal separator, so "12,5" becomes 12.5. Text that is not a
            // number throws, and the catch shows the message.
            double value = Double.parseDouble(pct.getText().replace(",", ".").trim());
            // Both ends are inclusive, so 0 and 100 are accepted.
            if (value < 0 || value > 100) throw new IllegalArgumentException("Porcentaje fuera de rango.");
            String sriCode = sri.getText().trim();
            if (sriCode.isBlank()) throw new IllegalArgumentException("Código SRI requerido.");
            // Dates must be ISO yyyy-MM-dd, and an empty field means an open start or end. Parse
            // failures reach the catch.
            LocalDate valid = from.getText().isBlank() ? null : LocalDate.parse(from.getText().trim());
            LocalDate until = to.getText().isBlank() ? null : LocalDate.parse(to.getText().trim());
            if (valid != null && until != null && until.isBefore(valid)) throw new IllegalArgumentException("La fecha hasta no puede ser anterior a desde.");
            // Refuses the save when another active rate with the same scope and profile has an
            // overlapping validity. The rate's own id is skipped so an edit does not clash with
            // its stored version, and inactive rates never block.
            for (VatRate existing : app.getAppData().vatRates) {
                if (Objects.equals(existing.id, r.id) || !existing.active) continue;
                // nvl makes null and "" the same global scope, so a global rate stored with null
                // still conflicts with one saved as "".
                if (!Objects.equals(nvl(existing.companyId), nvl(target))) continue;
                // Profiles are compared ignoring case.
                if (!profile.equalsIgnoreCase(nvl(existing.profileCode))) continue;
                if (overlap(valid, until, existing.validFrom, existing.validTo)) {
                    throw new IllegalArgumentException("Existe otra vigencia activa solapada para este perfil y alcance: " + existing.name);
                }
            }
            // Fields are written only after every check has passed, and the copy is still detached
            // from the list at this point.
            r.companyId = target;
            r.rateType = rateTypeCode(String.valueOf(type.getSelectedItem()));
            r.profileCode = profile;
            // A blank name falls back to the upper-cased profile.
            r.name = nm.getText().trim().isBlank() ? profile : nm.getText().trim();
            r.percentage = value;
            r.sriPercentageCode = sriCode;
            r.validFrom = valid;
            r.validTo = until;
            r.note = note.getText().trim();
            // A new rate gets its id only here, so the overlap loop compared against a null id. An
            // edit replaces the stored entry with the copy, which moves it to the end of the list.
            if (create) { r.id = UniqueIdUtil.withUniqueSuffix("IVA"); app.getAppData().vatRates.add(r); }
            else { app.getAppData().vatRates.removeIf(x -> Objects.equals(x.id, r.id)); app.getAppData().vatRates.add(r); }
            // The audit entry is filed under the active company, even when the rate is global.
            app.recordAudit(companyId, "TARIFA_IVA", r.id, create ? "CREAR" : "EDITAR", r.profileCode + " · " + r.percentage + "% · SRI " + r.sriPercentageCode);
            app.save();
            return true;
        } catch (Exception ex) { UiUtil.showInfo(this, "No se pudo guardar la tarifa: " + ex.getMessage()); return false; }
    }

    /**
     * Trims and upper-cases the code, so " turismo " gives "Tarifa turismo". Null, blank and
     * unknown codes fall to "Tarifa vigente".
     */
    private static String rateTypeLabel(String value) {
        return switch (value == null ? "" : value.trim().toUpperCase(Locale.ROOT)) {
            case "ESPECIAL" -> "Tarifa especial";
            case "TURISMO" -> "Tarifa turismo";
            default -> "Tarifa vigente";
        };
    }

    /**
     * Inverse of rateTypeLabel for the three labels; anything else yields "VIGENTE". Going label
     * to code and back returns the same label.
     */
    private static String rateTypeCode(String value) {
        if ("Tarifa turismo".equalsIgnoreCase(value)) return "TURISMO";
        if ("Tarifa especial".equalsIgnoreCase(value)) return "ESPECIAL";
        return "VIGENTE";
    }

    /**
     * Treats a null start as LocalDate.MIN and a null end as LocalDate.MAX, then tests closed
     * intervals. Two ranges overlap unless one ends strictly before the other starts. A range that
     * ends on the day another begins counts as overlapping, and two fully open ranges always
     * overlap.
     */
    private static boolean overlap(LocalDate aFrom, LocalDate aTo, LocalDate bFrom, LocalDate bTo) {
        LocalDate af = aFrom == null ? LocalDate.MIN : aFrom;
        LocalDate at = aTo == null ? LocalDate.MAX : aTo;
        LocalDate bf = bFrom == null ? LocalDate.MIN : bFrom;
        LocalDate bt = bTo == null ? LocalDate.MAX : bTo;
        return !at.isBefore(bf) && !bt.isBefore(af);
    }

    private static String nvl(String value) { return value == null ? "" : value; }

    /**
     * Lists the debit-note reasons visible to the active company, global and own, and opens
     * editDebitReason for create and edit. The product column resolves productServiceId through
     * app.findProductService and stays blank when nothing is found.
     */
    private JPanel debitNoteReasonsPanel() {
        DefaultTableModel m = UiUtil.createTableModel("ID", "Alcance", "Código", "Motivo ND", "Perfil IVA", "Producto/Servicio", "Categoría", "Estado", "Observación");
        JTable t = new JTable(m); Theme.styleDataTable(t);
        Runnable r = () -> { m.setRowCount(0); String cid = app.getActiveCompanyId(); for (DebitNoteReason d : app.getAppData().debitNoteReasons) if (d.companyId == null || d.companyId.isBlank() || Objects.equals(d.companyId, cid)) { ProductService p = app.findProductService(d.productServiceId); m.addRow(new Object[]{d.id, d.companyId == null || d.companyId.isBlank() ? "GLOBAL" : "EMPRESA", d.code, d.name, d.vatProfileCode, p == null ? "" : p.name, d.category, d.active ? "Activo" : "Inactivo", d.note}); } };
        r.run();
        JButton add = Theme.primaryButton("+ Nuevo motivo"), edit = Theme.secondaryButton("Editar"), toggle = Theme.warningButton("Activar / desactivar");
        add.addActionListener(e -> { if (editDebitReason(null)) r.run(); });
        edit.addActionListener(e -> { int x = t.getSelectedRow(); if (x < 0) return; String id = String.valueOf(m.getValueAt(t.convertRowIndexToModel(x), 0)); DebitNoteReason d = app.getAppData().debitNoteReasons.stream().filter(a -> Objects.equals(a.id, id)).findFirst().orElse(null); if (d != null && editDebitReason(d)) r.run(); });
        // Flips active on the stored reason, global or company, and saves at once.
        toggle.addActionListener(e -> { int x = t.getSelectedRow(); if (x < 0) return; String id = String.valueOf(m.getValueAt(t.convertRowIndexToModel(x), 0)); app.getAppData().debitNoteReasons.stream().filter(a -> Objects.equals(a.id, id)).findFirst().ifPresent(a -> { a.active = !a.active; app.save(); r.run(); }); });
        JTextArea note = new JTextArea("Las Notas de Débito deben usar motivos parametrizados. La tarifa IVA se resuelve con la FECHA DEL DOCUMENTO SUSTENTO, no con la fecha actual. Configure aquí interés por mora, recuperación de costos/gastos u otros conceptos que corresponda usar."); note.setEditable(false); note.setLineWrap(true); note.setWrapStyleWord(true); note.setBackground(Theme.workingBackground); note.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JPanel p = Theme.createCard(new BorderLayout(8, 8)); p.add(UiUtil.wrapPanel(add, edit, toggle), BorderLayout.NORTH); p.add(UiUtil.scrollableTable(t), BorderLayout.CENTER); p.add(note, BorderLayout.SOUTH); return p;
    }

    /**
     * Same copy-then-replace flow as editVatRate: it works on a DeepCopy, checks the input, then
     * removes the stored entry by id and appends the copy. Only the reason text is required.
     */
    private boolean editDebitReason(DebitNoteReason source) {
        boolean create = source == null;
        DebitNoteReason r = create ? new DebitNoteReason() : DeepCopy.copy(source);
        String companyId = app.getActiveCompanyId();
        JComboBox<String> scope = new JComboBox<>(new String[]{"GLOBAL", "EMPRESA ACTIVA"});
        scope.setSelectedItem(!create && app.isSystemOwner() ? (r.companyId == null || r.companyId.isBlank() ? "GLOBAL" : "EMPRESA ACTIVA") : "EMPRESA ACTIVA");
        scope.setEnabled(app.isSystemOwner());
        // A non-owner editing a global reason works on a company-scoped copy with its own id
        if (!create && !app.isSystemOwner() && (r.companyId == null || r.companyId.isBlank())) {
            r.id = UniqueIdUtil.withUniqueSuffix("NDM");
            r.companyId = companyId;
        }
        JTextField code = new JTextField(r.code == null ? "" : r.code);
        JTextField name = new JTextField(r.name == null ? "" : r.name);
        JTextField cat = new JTextField(r.category == null ? "" : r.category);
        JTextField obs = new JTextField(r.note == null ? "" : r.note);
        JComboBox<String> profile = new JComboBox<>(app.listVatProfileCodes().toArray(String[]::new));
        // If the stored profile is not among listVatProfileCodes, the non-editable combo keeps its
        // first entry, and saving writes that entry.
        if (r.vatProfileCode != null && !r.vatProfileCode.isBlank()) profile.setSelectedItem(r.vatProfileCode);
        // Only active products of the active company that allow debit notes are offered. A linked
        // product that no longer qualifies cannot be preselected, so the placeholder shows and
        // saving clears the link.
        List<ProductService> products = app.getAppData().productsServices.stream().filter(p -> p.active && Objects.equals(p.companyId, companyId) && p.allowDebitNote).toList();
        JComboBox<Object> product = new JComboBox<>();
        product.addItem("(sin producto asociado)");
        for (ProductService p : products) product.addItem(p);
        if (r.productServiceId != null && !r.productServiceId.isBlank()) products.stream().filter(p -> Objects.equals(p.id, r.productServiceId)).findFirst().ifPresent(product::setSelectedItem);
        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
        form.add(new JLabel("Alcance")); form.add(scope);
        form.add(new JLabel("Código")); form.add(code);
        form.add(new JLabel("Motivo / Razón")); form.add(name);
        form.add(new JLabel("Perfil IVA")); form.add(profile);
        form.add(new JLabel("Producto/Servicio asociado (opcional)")); form.add(product);
        form.add(new JLabel("Categoría")); form.add(cat);
        form.add(new JLabel("Observación")); form.add(obs);
        if (UiUtil.showFormDialog(this, form, create ? "Nuevo motivo ND" : "Editar motivo ND", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return false;
        if (name.getText().trim().isBlank()) { UiUtil.showInfo(this, "Motivo requerido."); return false; }
        // Global scope is stored as an empty string.
        r.companyId = "EMPRESA ACTIVA".equals(scope.getSelectedItem()) ? companyId : "";
        r.code = code.getText().trim().toUpperCase(Locale.ROOT);
        r.name = name.getText().trim();
        r.vatProfileCode = String.valueOf(profile.getSelectedItem());
        // The placeholder entry is a String, so the pattern match fails and the product id becomes
        // "".
        r.productServiceId = product.getSelectedItem() instanceof ProductService p ? p.id : "";
        r.category = cat.getText().trim();
        r.note = obs.getText().trim();
        if (create) { r.id = UniqueIdUtil.withUniqueSuffix("NDM"); app.getAppData().debitNoteReasons.add(r); }
        else { app.getAppData().debitNoteReasons.removeIf(x -> Objects.equals(x.id, r.id)); app.getAppData().debitNoteReasons.add(r); }
        app.recordAudit(companyId, "MOTIVO_ND", r.id, create ? "CREAR" : "EDITAR", r.name);
        app.save();
        return true;
    }

/**
 * The retention tab is its own panel class, which receives the service and handles its own data.
 */
private JPanel retentionCatalogPanel() {
    return new RetentionCatalogPanel(app);
}

/**
 * Form for message templates and delivery settings. Templates and the default channel live in the
 * CommunicationConfig for the active company and persist through app.save(). The WhatsApp mode
 * lives in WorkstationSettings and is written separately with saveWorkstationSettings().
 */
private JPanel communicationPanel() {
        JPanel panel = Theme.createCard(new BorderLayout(8, 8));
        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8)); form.setOpaque(false);
        JComboBox<String> channel = new JComboBox<>(new String[]{"EMAIL", "WHATSAPP", "AMBOS"});
        JTextField subject = new JTextField(); JTextArea email = new JTextArea(5, 40), wa = new JTextArea(4, 40);
        JCheckBox ride = new JCheckBox("RIDE PDF (obligatorio)", true), xml = new JCheckBox("XML autorizado (obligatorio)", true);
        ride.setOpaque(false);
        xml.setOpaque(false);
        // Both attachment boxes are disabled and forced on. load and save always set them to true,
        // so the user can see them but not change them.
        ride.setEnabled(false); xml.setEnabled(false);
        JComboBox<String> waMode = new JComboBox<>(new String[]{"WhatsApp Desktop (recomendado)", "WhatsApp Web", "Preguntar siempre"});
        // Maps the stored mode to a combo label: "WEB" and "ASK" have their own labels, and any
        // other value shows as the Desktop entry.
        Runnable load = () -> { CommunicationConfig c = app.getCommunicationConfig(app.getActiveCompanyId()); channel.setSelectedItem(c.defaultChannel); subject.setText(c.emailSubject); email.setText(c.emailBody); wa.setText(c.whatsappBody); ride.setSelected(true); xml.setSelected(true); String savedMode = switch (app.getWorkstationSettings().getWhatsappMode()) { case "WEB" -> "WhatsApp Web"; case "ASK" -> "Preguntar siempre"; default -> "WhatsApp Desktop (recomendado)"; }; waMode.setSelectedItem(savedMode); };
        load.run();
        form.add(new JLabel("Medio predeterminado")); form.add(channel);
        form.add(new JLabel("Asunto correo")); form.add(subject);
        form.add(new JLabel("Mensaje correo")); form.add(new JScrollPane(email));
        form.add(new JLabel("Mensaje WhatsApp")); form.add(new JScrollPane(wa));
        JPanel attachments = new JPanel(new FlowLayout(FlowLayout.LEFT)); attachments.setOpaque(false); attachments.add(ride); attachments.add(xml);
        form.add(new JLabel("Archivos a entregar")); form.add(attachments);
        JPanel modePanel = new JPanel(new BorderLayout(6,0)); modePanel.setOpaque(false); modePanel.add(waMode, BorderLayout.CENTER); form.add(new JLabel("Modo WhatsApp")); form.add(modePanel);
        JTextArea note = new JTextArea("Variables: {CLIENTE}, {DOCUMENTO}, {TOTAL}, {CLAVE}, {EMPRESA}, {FECHA}. R1.9.1 prepara exclusivamente XML AUTORIZADO + RIDE PDF. WhatsApp usa el mismo criterio de Admin 360: Desktop por defecto; Web solo si se selecciona o si Desktop falla y el usuario acepta el cambio.");
        note.setEditable(false); note.setLineWrap(true); note.setWrapStyleWord(true); note.setBackground(Theme.workingBackground); note.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
        JLabel scope = new JLabel("Plantillas compartidas: se aplican a todas las empresas/contribuyentes del sistema.");
        scope.setForeground(Theme.mutedText);
        JButton save = Theme.primaryButton("Guardar comunicaciones");
        // Returns without a message when no company is active. It changes the config object
        // returned by app.getCommunicationConfig, writes the workstation settings, records the
        // audit entry, and only then calls app.save().
        save.addActionListener(e -> { if (!app.hasActiveCompany()) return; CommunicationConfig c = app.getCommunicationConfig(app.getActiveCompanyId()); c.defaultChannel = String.valueOf(channel.getSelectedItem()); c.emailSubject = subject.getText(); c.emailBody = email.getText(); c.whatsappBody = wa.getText(); c.includeRide = true; c.includeXml = true; String selected = String.valueOf(waMode.getSelectedItem()); WorkstationSettings ws = app.getWorkstationSettings(); ws.setWhatsappMode(switch(selected){ case "WhatsApp Web" -> "WEB"; case "Preguntar siempre" -> "ASK"; default -> "DESKTOP"; }); app.saveWorkstationSettings(); app.recordAudit(app.getActiveCompanyId(), "COMUNICACION", app.getActiveCompanyId(), "ACTUALIZAR", "Plantillas y medios de salida"); app.save(); UiUtil.showInfo(this, "Configuración de comunicaciones guardada."); });
        panel.add(UiUtil.constrainedWidth(form, 920), BorderLayout.CENTER); panel.add(note, BorderLayout.NORTH); JPanel south = new JPanel(new BorderLayout(6,6)); south.setOpaque(false); south.add(scope, BorderLayout.NORTH); south.add(UiUtil.wrapPanel(save), BorderLayout.SOUTH); panel.add(south, BorderLayout.SOUTH); return panel;
    }

    /**
     * Station-level settings for where document files live, plus backup and restore. The path
     * shown belongs to the active company and is stored in WorkstationSettings.
     */
    private JPanel storagePanel() {
        JPanel panel = Theme.createCard(new BorderLayout(10, 10));
        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8)); form.setOpaque(false);
        JTextField workstation = new JTextField(app.getWorkstationSettings().getWorkstationName());
        workstation.setEditable(false);
        JTextField providerField = new JTextField(app.getStoreDescription()); providerField.setEditable(false);
        JTextField root = new JTextField(app.getWorkstationSettings().getCompanyDocumentsPath(app.getActiveCompanyId()).toString());
        JTextArea note = new JTextArea("Los comprobantes electrónicos se guardan LOCALMENTE en esta estación y se separan automáticamente por contribuyente, año, mes y etapa SRI: 01_GENERADOS, 02_FIRMADOS, 03_ENVIADOS, 04_RECIBIDOS, 05_AUTORIZADOS y 06_RIDE. La ruta absoluta NO se guarda en la base multiempresa. La base de datos local es relacional y dispone de respaldo/restauración. En una futura edición SQL Server, cada equipo podrá conservar esta carpeta como materialización local o utilizar un repositorio compartido configurable.");
        note.setEditable(false); note.setLineWrap(true); note.setWrapStyleWord(true); note.setBackground(Theme.workingBackground); note.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        JButton choose = Theme.secondaryButton("Seleccionar carpeta");
        JButton open = Theme.secondaryButton("Abrir carpeta");
        JButton saveRoot = Theme.primaryButton("Guardar ruta de esta estación");
        JButton openCompany = Theme.secondaryButton("Abrir carpeta empresa activa");
        JButton materialize = Theme.secondaryButton("Materializar historial empresa");
        JButton backup = Theme.secondaryButton("Crear respaldo de base");
        JButton restore = Theme.warningButton("Restaurar respaldo");
        // A path that cannot be parsed throws while the start directory is set; the exception is
        // ignored and the chooser opens at its default.
        choose.addActionListener(e -> { JFileChooser c = new JFileChooser(); c.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); try { c.setCurrentDirectory(Paths.get(root.getText()).toFile()); } catch (Exception ignored) {} if (c.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) root.setText(c.getSelectedFile().getAbsolutePath()); });
        // Creates the folder first, since Desktop.open fails on a missing path. It opens the text
        // as typed, even if it has not been saved yet.
        open.addActionListener(e -> { try { Path p = Paths.get(root.getText().trim()); Files.createDirectories(p); Desktop.getDesktop().open(p.toFile()); } catch (Exception ex) { UiUtil.showInfo(this, "No se pudo abrir la ruta: " + ex.getMessage()); } });

openCompany.addActionListener(e -> {
    try {
        Company company = app.getActiveCompany();
        if (company == null) { UiUtil.showInfo(this, "Seleccione una empresa de trabajo."); return; }
        Path p = app.getDocumentStorage().companyDirectory(company);
        Desktop.getDesktop().open(p.toFile());
    } catch (Exception ex) { UiUtil.showInfo(this, "No se pudo abrir la carpeta de empresa: " + ex.getMessage()); }
});
// Writes files for every invoice and retention of the active company through the document storage,
// counting each call. The first exception stops the loop and shows its message, so the count is
// reported only when every document went through.
materialize.addActionListener(e -> {
    try {
        Company company = app.getActiveCompany();
        if (company == null) { UiUtil.showInfo(this, "Seleccione una empresa de trabajo."); return; }
        int count = 0;
        for (ElectronicInvoice inv : app.getAppData().electronicInvoices) {
            if (Objects.equals(inv.companyId, company.id)) { app.getDocumentStorage().saveInvoiceFiles(inv, company); count++; }
        }
        for (ElectronicRetention ret : app.getAppData().electronicRetentions) {
            if (Objects.equals(ret.companyId, company.id)) { app.getDocumentStorage().saveRetentionFiles(ret, company); count++; }
        }
        UiUtil.showInfo(this, "Historial materializado localmente para " + company.name + ".\nDocumentos procesados: " + count);
    } catch (Exception ex) { UiUtil.showInfo(this, "No se pudo materializar el historial: " + ex.getMessage()); }
});

// The path is made absolute and normalized before it is stored, so a relative entry such as
// "docs/../out" is saved as the full path of "out" under the working directory. Directories are
// created first, so a bad path fails before it is stored.
saveRoot.addActionListener(e -> { try { Path p = Paths.get(root.getText().trim()).toAbsolutePath().normalize(); Files.createDirectories(p); app.getWorkstationSettings().setCompanyDocumentsPath(app.getActiveCompanyId(), p); app.saveWorkstationSettings(); UiUtil.showInfo(this, "Ruta local guardada para esta estación:\n" + p); } catch (Exception ex) { UiUtil.showInfo(this, "No se pudo guardar la ruta: " + ex.getMessage()); } });
        // Writes a backup through app.createBackup into a fixed folder and shows the file path it
        // returns.
        backup.addActionListener(e -> { try { Path folder = Paths.get("C:\\ACMESOFT\\FACTIVA360\\Respaldos"); Path file = app.createBackup(folder); UiUtil.showInfo(this, "Respaldo creado correctamente:\n" + file); } catch (Exception ex) { UiUtil.showInfo(this, "No se pudo crear el respaldo: " + ex.getMessage()); } });
        // Needs a chosen file and a confirmation before app.restoreBackup runs. The refresh()
        // afterwards rebuilds the tabs if the service now holds a different AppData instance, so
        // no panel keeps the pre-restore lists.
        restore.addActionListener(e -> { JFileChooser c = new JFileChooser(Paths.get("C:\\ACMESOFT\\FACTIVA360\\Respaldos").toFile()); c.setDialogTitle("Seleccionar respaldo ACMESOFT"); if (c.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return; Path file = c.getSelectedFile().toPath(); if (!UiUtil.confirm(this, "Se reemplazará la base local actual por el respaldo seleccionado.\nAntes de continuar se recomienda crear un respaldo actual.\n\nArchivo: " + file + "\n\n¿Restaurar?")) return; try { app.restoreBackup(file); UiUtil.showInfo(this, "Respaldo restaurado. La información fue recargada desde la base local."); refresh(); } catch (Exception ex) { UiUtil.showInfo(this, "No se pudo restaurar el respaldo: " + ex.getMessage()); } });
        form.add(new JLabel("Estación de trabajo")); form.add(workstation);
        form.add(new JLabel("Proveedor de datos actual")); form.add(providerField);
        form.add(new JLabel("Ruta raíz de comprobantes")); form.add(root);
        JPanel buttons = UiUtil.wrapPanel(choose, open, openCompany, materialize, backup, restore, saveRoot);
        panel.add(note, BorderLayout.NORTH); panel.add(UiUtil.constrainedWidth(form, 940), BorderLayout.CENTER); panel.add(buttons, BorderLayout.SOUTH); return panel;
    }

    /**
     * Edits the active company's product-image folder for this station. Nothing is stored until
     * Save, which creates the folder and stores the normalized absolute path in
     * WorkstationSettings.
     */
    private JPanel localPathsPanel() {
        JPanel panel = Theme.createCard(new BorderLayout(10, 10));
        JTextField tf = new JTextField(app.getWorkstationSettings().getCompanyProductImagesPath(app.getActiveCompanyId()).toString());
        JButton choose = Theme.secondaryButton("Elegir carpeta...");
        JButton open = Theme.secondaryButton("Abrir carpeta"), save = Theme.primaryButton("Guardar");
        choose.addActionListener(e -> { JFileChooser c = new JFileChooser(); c.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); try { c.setCurrentDirectory(Paths.get(tf.getText()).toFile()); } catch (Exception ignored) {} if (c.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) tf.setText(c.getSelectedFile().getAbsolutePath()); });
        open.addActionListener(e -> { try { Path p = Paths.get(tf.getText().trim()); Files.createDirectories(p); Desktop.getDesktop().open(p.toFile()); } catch (Exception ex) { UiUtil.showInfo(this, "No se pudo abrir la carpeta: " + ex.getMessage()); } });
        // The raw exception message is shown, with no prefix.
        save.addActionListener(e -> { try { Path p = Paths.get(tf.getText().trim()).toAbsolutePath().normalize(); Files.createDirectories(p); app.getWorkstationSettings().setCompanyProductImagesPath(app.getActiveCompanyId(), p); app.saveWorkstationSettings(); UiUtil.showInfo(this, "Carpeta de imágenes guardada para esta base."); } catch (Exception ex) { UiUtil.showInfo(this, ex.getMessage()); } });
        JTextArea note = new JTextArea("Las imágenes de productos se almacenan por contribuyente. Esta ruta se usa al seleccionar nuevas imágenes desde Productos / Servicios."); note.setEditable(false); note.setLineWrap(true); note.setWrapStyleWord(true); note.setBackground(Theme.workingBackground); panel.add(UiUtil.formGrid("Carpeta imágenes de productos *", tf, "Información", new JScrollPane(note)), BorderLayout.CENTER); panel.add(UiUtil.wrapPanel(choose, open, save), BorderLayout.SOUTH); return panel;
    }

    /**
     * Builds the owner-only panel that deletes selected data groups of the active company. A
     * non-owner call throws SecurityException before any component is created, so callers must
     * check ownership or handle the exception.
     */
    public JPanel dataCleanupPanel() {
        if (!app.isSystemOwner()) throw new SecurityException("Solo el propietario puede acceder.");
        JPanel panel = Theme.createCard(new BorderLayout(10, 10));
        JPanel top = new JPanel(); top.setOpaque(false); top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        JLabel warning = new JLabel("<html><b>Limpieza por contribuyente</b><br>Antes de borrar se guarda la base y el sistema genera el respaldo automático normal. Seleccione exactamente qué grupos desea limpiar.</html>");
        warning.setForeground(Theme.dangerColor); top.add(warning); panel.add(top, BorderLayout.NORTH);
        JPanel checks = new JPanel(new GridLayout(0, 2, 8, 8)); checks.setOpaque(false);
        Map<String, JCheckBox> options = new LinkedHashMap<>();
        // Each pair links the key passed to the service with its checkbox label. The LinkedHashMap
        // keeps this order for the grid and for the selected set.
        for (String[] o : new String[][]{{"documents", "Documentos / Retenciones"}, {"cash", "Cobros / Pagos"}, {"banks", "Bancos / Conciliación"}, {"plans", "Planificación"}, {"customers", "Terceros (todos los roles)"}, {"products", "Productos / Servicios"}, {"vat", "Tarifas IVA propias"}, {"tasks", "Tareas"}, {"promises", "Promesas de pago"}, {"electronic", "Facturación electrónica TEST / Configuración SRI"}, {"masters", "Catálogos propios de empresa"}}) { JCheckBox c = new JCheckBox(o[1]); c.setOpaque(false); options.put(o[0], c); checks.add(c); }
        panel.add(checks, BorderLayout.CENTER);
        JButton selectAll = Theme.secondaryButton("Seleccionar todo"), clear = Theme.secondaryButton("Limpiar selección"), clean = Theme.dangerButton("BORRAR DATOS SELECCIONADOS");
        // Both buttons only change checkbox states; nothing is deleted until the danger button is
        // used.
        selectAll.addActionListener(e -> options.values().forEach(c -> c.setSelected(true))); clear.addActionListener(e -> options.values().forEach(c -> c.setSelected(false)));
        // Deletion needs an active company, at least one group, and the exact tax id typed back.
        // The input is trimmed and compared case-sensitively, and cancelling returns null and
        // aborts. The count comes from countCompanyRecords before anything is deleted. app.save()
        // runs before purgeCompanyData, so the current state is persisted first. Any exception
        // goes to showError, and nothing after it runs.
        clean.addActionListener(e -> { Company c = app.getActiveCompany(); if (c == null) { UiUtil.showInfo(this, "Seleccione una empresa."); return; } Set<String> selected = new LinkedHashSet<>(); options.forEach((k, box) -> { if (box.isSelected()) selected.add(k); }); if (selected.isEmpty()) { UiUtil.showInfo(this, "Seleccione al menos un grupo de datos."); return; } long count = app.countCompanyRecords(c.id, selected); String typed = JOptionPane.showInputDialog(this, "Se eliminarán aproximadamente " + count + " registros de:\n" + c.name + " · " + c.taxId + "\n\nEscriba el RUC/CI para confirmar:", "Confirmación de limpieza", JOptionPane.WARNING_MESSAGE); if (typed == null || !typed.trim().equals(c.taxId)) { UiUtil.showInfo(this, "Confirmación incorrecta. No se eliminó información."); return; } try { app.save(); long removed = app.purgeCompanyData(c.id, selected); UiUtil.showInfo(this, "Limpieza terminada. Registros/grupos afectados aprox.: " + removed + ".\nSe conserva respaldo automático previo."); } catch (Exception ex) { UiUtil.showError(this, ex); } });
        panel.add(UiUtil.wrapPanel(selectAll, clear, clean), BorderLayout.SOUTH); return panel;
    }
}
