/*
 * Lists audit trail entries for the active company, newest first, filtered by entity type and a
 * free-text search, and offers an Excel export of the table. The constructor builds the filter bar
 * and calls refresh once. After that, pressing Enter in the search field or choosing an entity
 * calls refresh again, which rebuilds every row from the app data.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.model.AuditEntry;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.ExcelExporter;

import java.awt.BorderLayout;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public class HistoryPage extends AbstractPage {
    private final DefaultTableModel model = UiUtil.createTableModel(
            "Fecha/hora", "Usuario", "Entidad", "ID", "Acción", "Detalle");
    private final JTable table = new JTable(model);
    private final JTextField search = new JTextField(18);
    /**
     * "TODAS" turns the entity filter off; any other value is compared, ignoring case, with each
     * entry's entity type.
     */
    private final JComboBox<String> entity = new JComboBox<>();

    public HistoryPage(AppService app) {
        super(app, "Historial y auditoría", "Consulte cambios y acciones realizadas en el sistema.");
        entity.addItem("TODAS");
        for (String item : new String[]{"SEGURIDAD", "EMPRESA", "USUARIO", "ROL", "TERCERO",
                "DOCUMENTO", "SRI_CONFIG", "COMUNICACION", "TAREA", "COBRO", "PAGO"}) {
            entity.addItem(item);
        }
        search.addActionListener(e -> refresh());
        entity.addActionListener(e -> refresh());
        JButton excel = Theme.successButton("Excel");
        excel.addActionListener(e -> exportExcel());

        JPanel card = Theme.createCard(new BorderLayout(8, 8));
        card.add(UiUtil.wrapPanel(new JLabel("Entidad:"), entity, new JLabel("Buscar:"), search, excel), BorderLayout.NORTH);
        card.add(UiUtil.scrollableTable(table), BorderLayout.CENTER);
        add(card, BorderLayout.CENTER);
        refresh();
    }

    @Override
    public void refresh() {
        model.setRowCount(0);
        String company = app.getActiveCompanyId();
        String needle = search.getText().trim().toLowerCase(Locale.ROOT);
        String selectedEntity = String.valueOf(entity.getSelectedItem());
        // A null or blank active company id shows entries from all companies. Entries with no
        // timestamp sort as LocalDateTime.MIN and end up last. The cap of 5,000 is applied before
        // the entity and text filters, so the table shows only matches found among the newest
        // 5,000 entries.
        app.getAppData().auditTrail.stream()
                .filter(entry -> company == null || company.isBlank() || Objects.equals(company, entry.companyId))
                .sorted(Comparator.comparing((AuditEntry entry) ->
                        entry.when == null ? LocalDateTime.MIN : entry.when).reversed())
                .limit(5_000)
                .forEach(entry -> {
                    if (!"TODAS".equals(selectedEntity)
                            && !selectedEntity.equalsIgnoreCase(orEmpty(entry.entityType))) return;
                    // The search text matches as a lowercase substring of user, entity type,
                    // action and detail joined with spaces, so "pago" finds an action containing
                    // "Pago". The entity id is displayed but not searched.
                    String haystack = (orEmpty(entry.username) + " " + orEmpty(entry.entityType)
                            + " " + orEmpty(entry.action) + " " + orEmpty(entry.detail)).toLowerCase(Locale.ROOT);
                    if (!needle.isBlank() && !haystack.contains(needle)) return;
                    model.addRow(new Object[]{
                            entry.when == null ? "" : entry.when.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                            orEmpty(entry.username), orEmpty(entry.entityType), orEmpty(entry.entityId),
                            orEmpty(entry.action), orEmpty(entry.detail)});
                });
    }

    /**
     * The count in the message is the table's current row count, so it reflects the active
     * filters. A null path returns quietly, and any exception is shown as an error.
     */
    private void exportExcel() {
        try {
            Path file = ExcelExporter.chooseAndExport(this, table, "PRITELOR_AUDITORIA");
            if (file != null) UiUtil.showInfo(this, "Excel generado: " + file + "\nRegistros: " + table.getRowCount());
        } catch (Exception e) {
            UiUtil.showError(this, e);
        }
    }

    private static String orEmpty(String value) { return value == null ? "" : value; }
}
