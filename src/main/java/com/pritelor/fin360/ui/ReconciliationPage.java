/*
 * Bank reconciliation page that asks ReconciliationService for candidate matches between bank
 * movements and cash records, within a day tolerance and an amount tolerance taken from two
 * spinners. It shows one table row per candidate. The candidates list and the table model are
 * filled in the same order, so a model row index selects its candidate. Confirming a row, from the
 * button or the context menu, marks it reconciled, saves, and reloads the page. The context menu
 * also exports the current table view to Excel.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.ExcelExporter;
import com.pritelor.fin360.service.ReconciliationService;

import java.awt.BorderLayout;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;

public class ReconciliationPage extends AbstractPage {
    private final DefaultTableModel model = UiUtil.createTableModel(new String[]{
            "Banco ID", "Fecha banco", "Descripción", "Valor banco", "Caja ID",
            "Fecha caja", "Tipo", "Valor caja", "Días", "Diferencia", "Score"}
    );
    private final JTable table = new JTable(model);
    private final ReconciliationService service = new ReconciliationService();
    /**
     * Holds the last search results, index-aligned with the model rows.
     */
    private List<ReconciliationService.Candidate> candidates = List.of();
    /**
     * Day tolerance: default 3, range 0 to 30.
     */
    private final JSpinner days = new JSpinner(new SpinnerNumberModel(3, 0, 30, 1));
    /**
     * Amount tolerance in USD: default 0.01, range 0 to 1000, step 0.01.
     */
    private final JSpinner amount = new JSpinner(new SpinnerNumberModel(0.01, 0.0, 1000.0, 0.01));

    public ReconciliationPage(AppService app) {
        super(app, "Conciliación bancaria", "Revise y confirme coincidencias entre movimientos bancarios y cobros o pagos.");
        JButton refresh = Theme.primaryButton("Buscar coincidencias");
        JButton confirm = Theme.primaryButton("Confirmar seleccionada");
        refresh.addActionListener(e -> refresh());
        confirm.addActionListener(e -> confirm());
        JPanel center = Theme.createCard(new BorderLayout(8, 8));
        center.add(UiUtil.wrapPanel(new JLabel("Tolerancia días:"), days, new JLabel("USD:"), amount, refresh, confirm), BorderLayout.NORTH);
        center.add(UiUtil.scrollableTable(table), BorderLayout.CENTER);
        add(center, BorderLayout.CENTER);
        installContextMenu();
        // Loads candidates immediately so the page opens populated.
        refresh();
    }

    @Override
    public void refresh() {
        // Rows are cleared before the company check, so with no active company the table ends up
        // empty.
        model.setRowCount(0);
        if (!app.hasActiveCompany()) {
            return;
        }
        candidates = service.findCandidates(app.getAppData(), app.getActiveCompanyId(), ((Number) days.getValue()).intValue(), ((Number) amount.getValue()).doubleValue());
        for (ReconciliationService.Candidate item : candidates) {
            // Shows the bank credit when positive, otherwise the debit. For example, credit 0 and
            // debit 50 shows 50.
            double value = item.getBank().credit > 0 ? item.getBank().credit : item.getBank().debit;
            model.addRow(new Object[]{item.getBank().id, item.getBank().date, item.getBank().description, UiUtil.currencyFormat.format(value), item.getCash().id, item.getCash().date, item.getCash().type, UiUtil.currencyFormat.format(item.getCash().amount), item.getDaysApart(), UiUtil.currencyFormat.format(item.getAmountDiff()), item.getScore()});
        }
    }

    private void installContextMenu() {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem confirmItem = new JMenuItem("Confirmar conciliación seleccionada");
        JMenuItem exportItem = new JMenuItem("Exportar vista a Excel");
        confirmItem.addActionListener(e -> confirm());
        exportItem.addActionListener(e -> {
            try {
                // A null path skips the success message. Export errors are shown instead of
                // propagating.
                Path path = ExcelExporter.chooseAndExport(this, table, "PRITELOR_CONCILIACION");
                if (path != null) {
                    UiUtil.showInfo(this, "Excel generado: " + path);
                }
            } catch (Exception ex) {
                UiUtil.showError(this, ex);
            }
        });
        menu.add(confirmItem);
        menu.addSeparator();
        menu.add(exportItem);
        UiUtil.setTablePopup(table, menu);
    }

    private void confirm() {
        int row = table.getSelectedRow();
        if (row < 0) {
            return;
        }
        // Converts the view index to the model index, so a sorted view still picks the matching
        // candidate.
        int modelRow = table.convertRowIndexToModel(row);
        // Guards against a selection beyond the stored candidates.
        if (modelRow >= candidates.size()) {
            return;
        }
        // Marks the match, persists it, then rebuilds both the table and the candidate list from
        // the saved data.
        service.markReconciled(candidates.get(modelRow));
        app.save();
        refresh();
    }
}
