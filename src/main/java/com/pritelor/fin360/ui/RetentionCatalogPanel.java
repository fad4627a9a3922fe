/*
 * Shows the retention tax code catalog in a table and lets the user create, edit, activate or
 * deactivate, import and export its entries. Rows come from visible(), which filters the shared
 * catalog by active company, tax type and search text, and fill() redraws the table from it.
 * fill() runs after each successful action and whenever AppService fires a refresh. Storage and
 * versioning go through RetentionCatalogService. chooseScope() is shared by creation and import:
 * it yields null on cancel, an empty string for global scope, or the active company id.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.model.RetentionTaxCatalogEntry;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.RetentionCatalogService;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public final class RetentionCatalogPanel extends JPanel {
    private final AppService app;
    /**
     * Column 0 must stay the internal ID because selected() reads the id from that column to find
     * the entry again.
     */
    private final DefaultTableModel model = UiUtil.tableModel(new String[]{
            "ID interno", "Estado", "Tipo", "Código", "Concepto", "%", "Aplicación", "Alcance", "Fuente"
    });
    private final JTable table = new JTable(model);
    private final JTextField find = new JTextField(18);
    private final JComboBox<String> type = new JComboBox<>(new String[]{
            "TODOS", "RENTA", "IVA"
    });

    public RetentionCatalogPanel(AppService app) {
        super(new BorderLayout(8, 8));
        this.app = app;
        JButton add = Theme.primaryButton("+ Crear código");

        JButton edit = Theme.secondaryButton("Editar");
        JButton toggle = Theme.warningButton("Activar / desactivar");
        JButton imp = Theme.primaryButton("Importar CSV / Excel");
        JButton export = Theme.secondaryButton("Exportar / plantilla");
        JButton search = Theme.secondaryButton("Buscar");
        add.addActionListener(e -> edit(null));
        edit.addActionListener(e -> edit(selected()));
        toggle.addActionListener(e -> toggleSelected());
        imp.addActionListener(e -> importFile());
        export.addActionListener(e -> export());
        search.addActionListener(e -> fill());
        type.addActionListener(e -> fill());
        find.addActionListener(e -> fill());
        add(UiUtil.toolbar(type, find, search, add, edit, toggle, imp, export), BorderLayout.NORTH);
        add(UiUtil.scroll(table), BorderLayout.CENTER);

        // Column 1 is the Estado column that holds the "Activo"/"Inactivo" text.
        UiUtil.setColumnRenderer(table, 1);
        JTextArea help = new JTextArea(
                "Regla operativa: un código se activa o desactiva sin borrar su historial. "
                        + "Si cambia el porcentaje, el sistema conserva el registro anterior como inactivo y "
                        + "crea automáticamente un nuevo ID interno. Las fechas se administran internamente; "
                        + "la importación conserva vigencias históricas cuando sea necesario."
        );
        help.setLineWrap(true);
        help.setWrapStyleWord(true);
        help.setEditable(false);
        help.setRows(3);
        add(help, BorderLayout.SOUTH);
        // fill is registered as a listener so changes made elsewhere in the app redraw this table;
        // the call below fills it once at construction.
        app.addRefreshListener(this::fill);
        fill();
    }

    private List<RetentionTaxCatalogEntry> visible() {
        return app.data().retentionTaxCatalog.stream()
                .filter(e -> e.companyId == null || e.companyId.isBlank()
                        || Objects.equals(e.companyId, app.activeCompanyId()))
                .filter(e -> "TODOS".equals(type.getSelectedItem())
                        || Objects.equals(e.taxType, type.getSelectedItem()))
                .filter(e -> (e.code + " " + e.name + " " + e.id).toLowerCase(Locale.ROOT)
                        .contains(find.getText().trim().toLowerCase(Locale.ROOT)))
                .sorted(Comparator.comparing((RetentionTaxCatalogEntry e) -> e.active)
                        .reversed()
                        .thenComparing(e -> e.taxType)
                        .thenComparing(e -> e.code)
                        .thenComparing(Comparator.comparing(
                                (RetentionTaxCatalogEntry e) -> e.validFrom == null
                                        ? LocalDate.MIN : e.validFrom).reversed()))
                .toList();
    }

    /**
     * Clears and rebuilds every row, so the current selection is lost. The Aplicación column shows
     * validFrom, and Alcance is derived from companyId with the same blank test visible() uses.
     */
    private void fill() {
        model.setRowCount(0);
        for (RetentionTaxCatalogEntry e : visible()) {
            model.addRow(new Object[]{
                    e.id, e.active ? "Activo" : "Inactivo", e.taxType, e.code,
                    e.name, e.percentage, e.validFrom,
                    e.companyId == null || e.companyId.isBlank() ? "GLOBAL" : "EMPRESA",
                    e.normativeSource
            });
        }
    }

    /**
     * Maps the view row to a model row, reads the id from column 0 and looks it up in the live
     * catalog. It returns null when nothing is selected or the id is no longer present; if ids
     * repeat, the first match wins.
     */
    private RetentionTaxCatalogEntry selected() {
        int row = table.getSelectedRow();
        if (row < 0) return null;
        String id = String.valueOf(model.getValueAt(
                table.convertRowIndexToModel(row), 0));
        return app.data().retentionTaxCatalog.stream()
                .filter(e -> Objects.equals(e.id, id))
                .findFirst()
                .orElse(null);
    }

    /**
     * The global option is offered only when canManageGlobal() is true. Cancelling returns null,
     * which every caller treats as "stop". A company scope with no active company throws, and the
     * caller's catch shows that as an error dialog.
     */
    private String chooseScope() {
        String[] options = app.canManageGlobal() ? new String[]{
                "EMPRESA ACTIVA", "GLOBAL PRITELOR"
        } : new String[]{
                "EMPRESA ACTIVA"
        };
        String selected = (String) JOptionPane.showInputDialog(this, "Alcance del catálogo", "Retenciones",
                JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        if (selected == null) return null;
        if (selected.equals("GLOBAL PRITELOR")) return "";
        if (!app.hasActiveCompany())
            throw new IllegalArgumentException("Seleccione empresa activa.");
        return app.activeCompanyId();
    }

    /**
     * original null means a new entry. An edit works on a copy, so the original object stays
     * untouched while updateEntry receives both the old and the new version.
     */
    private void edit(RetentionTaxCatalogEntry original) {
        try {
            RetentionTaxCatalogEntry entry = original == null ? new RetentionTaxCatalogEntry()
                    : RetentionCatalogService.copy(original);
            if (original == null) {
                String scope = chooseScope();
                if (scope == null) return;
                entry.companyId = scope;
                entry.validFrom = LocalDate.now();
                entry.active = true;
            } else if ((entry.companyId == null || entry.companyId.isBlank()) && !app.canManageGlobal()) {
                entry.companyId = app.activeCompanyId();
                entry.id = "";
                // Crea un código privado manteniendo el global intacto.
            }
            // Read-only: for new entries it shows a placeholder text instead of an id.
            JTextField id = new JTextField(original == null ? "Se asignará al guardar" : entry.id);
            JTextField code = new JTextField(entry.code);
            JTextField name = new JTextField(entry.name);
            JTextField pct = new JTextField(String.valueOf(entry.percentage));
            JTextField source = new JTextField(entry.normativeSource);
            JTextField url = new JTextField(entry.sourceUrl);
            id.setEditable(false);
            JComboBox<String> tax = new JComboBox<>(new String[]{
                    "RENTA", "IVA"
            });
            tax.setSelectedItem(entry.taxType);
            JCheckBox free = new JCheckBox("Porcentaje variable", entry.freePercentage);
            JCheckBox active = new JCheckBox("Activo", entry.active);
            JLabel info = new JLabel(original == null
                    ? "Nuevo registro: se generará un ID interno."
                    : "Si cambia el porcentaje, se generará un nuevo ID y este registro quedará histórico.");
            info.setForeground(Theme.muted);
            JPanel p = UiUtil.formGrid(
                    "ID interno", id,
                    "Impuesto", tax,
                    "Código SRI", code,
                    "Concepto", name,
                    "Porcentaje", pct,
                    "Estado", active,
                    "Regla", free,
                    "Fuente normativa", source,
                    "URL fuente", url,
                    "Versionado", info
            );
            p.setPreferredSize(new Dimension(760, 430));
            // Cancel returns before any field is copied back, so the working copy is simply
            // dropped.
            if (UiUtil.showPanelDialog(this, p, original == null
                    ? "Crear código de retención"
                    : "Editar código de retención", JOptionPane.OK_CANCEL_OPTION)
                    != JOptionPane.OK_OPTION) return;
            entry.taxType = String.valueOf(tax.getSelectedItem());
            // Codes are trimmed and upper-cased, so "a303 " is stored as "A303" and sorts and
            // searches the same as other codes.
            entry.code = code.getText().trim().toUpperCase(Locale.ROOT);
            entry.name = name.getText().trim();
            // A decimal comma is accepted: "12,5" becomes 12.5. Empty or non-numeric text throws
            // NumberFormatException, which lands in the catch below before anything is saved.
            entry.percentage = Double.parseDouble(
                    pct.getText().replace(",", "."));
            entry.normativeSource = source.getText().trim();
            entry.sourceUrl = url.getText().trim();
            entry.freePercentage = free.isSelected();
            entry.active = active.isSelected();
            RetentionCatalogService.updateEntry(app, original, entry);
            fill();
        } catch (Exception e) {
            UiUtil.showError(this, e);
        }
    }

    /**
     * Works on the entry returned by selected() and passes the inverted active flag to
     * changeActive only after the user confirms.
     */
    private void toggleSelected() {
        RetentionTaxCatalogEntry selected = selected();
        if (selected == null) {
            UiUtil.showMessage(this, "Seleccione un código.");
            return;
        }
        try {
            boolean newState = !selected.active;
            if (!UiUtil.confirm(this, "¿Desea " + (newState ? "activar" : "desactivar")
                    + " el código " + selected.code + "?\n\n"
                    + "El historial no se eliminará.")) return;
            RetentionCatalogService.changeActive(app, selected, newState);
            fill();
        } catch (Exception e) {
            UiUtil.showError(this, e);
        }
    }

    /**
     * The steps run in this order: scope, file choice, parsing with that scope, validation against
     * the current catalog, preview, confirmation, save. A validation failure throws before the
     * preview opens, so nothing is written. Cancelling any dialog also leaves the catalog
     * unchanged.
     */
    private void importFile() {
        try {
            String scope = chooseScope();
            if (scope == null) return;
            JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new FileNameExtensionFilter("Catálogo CSV / XLSX", "csv", "xlsx"));
            if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
            List<RetentionTaxCatalogEntry> rows = RetentionCatalogService.importCatalog(
                    chooser.getSelectedFile().toPath(), scope);
            RetentionCatalogService.validateImport(app.data().retentionTaxCatalog, rows);
            DefaultTableModel pm = UiUtil.tableModel(new String[]{"Tipo", "Código", "Concepto", "%", "Desde", "Estado"});
            for (RetentionTaxCatalogEntry r : rows) {
                pm.addRow(new Object[]{
                        r.taxType, r.code, r.name, r.percentage,
                        r.validFrom, r.active ? "Activo" : "Inactivo"
                });
            }
            JPanel p = new JPanel(new BorderLayout(8, 8));
            p.add(new JLabel(rows.size()
                    + " filas validadas. Se realizará respaldo antes de aplicar."), BorderLayout.NORTH);
            p.add(UiUtil.scroll(new JTable(pm)), BorderLayout.CENTER);
            p.setPreferredSize(new Dimension(900, 440));
            if (UiUtil.showPanelDialog(this, p, "Vista previa · Importar catálogo",
                    JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
            // n is the row count reported by saveCatalog. It is shown as is.
            int n = RetentionCatalogService.saveCatalog(app, rows);
            UiUtil.showMessage(this, "Catálogo actualizado: " + n
                    + " filas. Los comprobantes históricos conservan sus porcentajes.");
            fill();
        } catch (Exception e) {
            UiUtil.showError(this, e);
        }
    }

    /**
     * The "Plantilla" choice writes an empty list, so only the CSV layout is produced. Otherwise
     * it exports visible(), meaning the company, type and search filters in effect at that moment.
     */
    private void export() {
        try {
            String[] options = {
                    "Exportar catálogo visible", "Plantilla vacía"
            };
            String kind = (String) JOptionPane.showInputDialog(this, "Contenido", "Exportar CSV",
                    JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
            if (kind == null) return;
            JFileChooser chooser = new JFileChooser();
            chooser.setSelectedFile(new File("catalogo_retenciones.csv"));
            if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
            Path path = chooser.getSelectedFile().toPath();
            RetentionCatalogService.exportCsv(path, kind.startsWith("Plantilla") ? List.of() : visible());
            UiUtil.showMessage(this, "Archivo generado: " + path);
        } catch (Exception e) {
            UiUtil.showError(this, e);
        }
    }
}
