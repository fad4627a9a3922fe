/*
 * Lists the active company's retention documents from the shared document list and lets the user
 * search them, import files, add one manually, export to Excel and inspect a row from a
 * right-click menu. refresh() rebuilds the table, and for each row linked() looks for a supporting
 * document by comparing digit-only document numbers. selected() maps the table selection back to a
 * document by the id in column 0, and both menu actions build on it. Imports run on a SwingWorker
 * so the event thread stays free, then refresh the table and show the importer's summary.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.model.FinancialDocument;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.DocumentImportService;
import com.pritelor.fin360.service.ExcelExporter;
import com.pritelor.fin360.service.ImportResult;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

public class RetentionsPage extends AbstractPage {
    /**
     * Column 0 carries the document id that selected() uses to find the document again.
     */
    private final DefaultTableModel model = UiUtil.tableModel(new String[]{
            "ID", "Fecha", "Sentido", "Retención", "Tercero", "RUC",
            "Documento sustento", "Base", "%", "Valor retenido",
            "Relación", "Fuente"
    });
    private final JTable table = new JTable(model);
    private final DocumentImportService importer;
    private final JTextField search = new JTextField(18);

    public RetentionsPage(AppService service) {
        super(service, "Retenciones", "Importe y relacione retenciones con sus documentos de sustento.");
        // The importer is created before build() so the import button's action always has it.
        importer = new DocumentImportService(service);
        build();
        refresh();
    }

    private void build() {
        JButton imp = Theme.primaryButton("Importar XML / PDF / ZIP");
        JButton manual = Theme.primaryButton("+ Nueva retención manual");
        JButton ref = Theme.secondaryButton("Actualizar");
        JButton exp = Theme.accentButton("Excel");
        imp.addActionListener(e -> choose());
        manual.addActionListener(e -> {
            new ManualDocumentDialog(SwingUtilities.getWindowAncestor(this), app).setVisible(true);
            refresh();
        });
        ref.addActionListener(e -> refresh());
        exp.addActionListener(e -> exportExcel());
        search.addActionListener(e -> refresh());

        JPanel panel = Theme.createCard(new BorderLayout(8, 8));
        panel.add(UiUtil.toolbar(
                imp, manual, new JLabel("Buscar:"), search,
                ref, exp
        ), BorderLayout.NORTH);
        panel.add(UiUtil.scroll(table), BorderLayout.CENTER);
        add(panel, BorderLayout.CENTER);

        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // One width per column, in column order. The array must not be longer than the column
        // count, or getColumn throws.
        int[] widths = {
                105, 90, 80, 120, 190, 110, 135, 90, 55, 95, 135, 100
        };
        for (int i = 0; i < widths.length; i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
        // A right click first selects the row under the pointer so the menu acts on it. On empty
        // space the previous selection stays. The generic popup of UiUtil.scroll is taken off, or
        // Swing would show it on the right click instead.
        UiUtil.setTablePopup(table, null);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                if (SwingUtilities.isRightMouseButton(evt)) {
                    int row = table.rowAtPoint(evt.getPoint());
                    if (row >= 0) table.setRowSelectionInterval(row, row);
                    // A fresh popup is built for each right click, so its actions read the
                    // selection made just above.
                    menu().show(table, evt.getX(), evt.getY());
                }
            }
        });
    }

    /**
     * Keeps documents whose companyId equals the active one (a null on both sides also matches)
     * and that report isRetention(). The search matches number, party, tax id and supporting
     * document, and a blank search keeps every row. A zero rate shows an empty cell. The value
     * column falls back to total when retentionAmount is not positive: with amount 0 and total
     * 15.00 it shows 15.00.
     */
    @Override
    public void refresh() {
        model.setRowCount(0);
        String cid = app.activeCompanyId();
        String q = search.getText().trim().toLowerCase();
        for (FinancialDocument doc : app.data().documents) {
            if (!Objects.equals(cid, doc.companyId) || !doc.isRetention()) continue;
            String h = (doc.number + " " + doc.partyDisplay() + " "
                    + doc.partyTaxId() + " " + doc.modifiedDocument)
                    .toLowerCase();
            if (!q.isBlank() && !h.contains(q)) continue;
            // linked() scans the whole document list for each row, so this loop costs rows times
            // documents.
            FinancialDocument rel = linked(doc);
            model.addRow(new Object[]{
                    doc.id,
                    doc.issueDate == null ? "" : doc.issueDate.format(DateTimeFormatter.ISO_LOCAL_DATE),
                    doc.direction, doc.number, doc.partyDisplay(), doc.partyTaxId(),
                    doc.modifiedDocument, UiUtil.money.format(doc.retentionBase),
                    doc.retentionRate == 0 ? "" : String.format("%.2f%%", doc.retentionRate),
                    UiUtil.money.format(doc.retentionAmount > 0 ? doc.retentionAmount
                            : doc.total),
                    rel == null ? "SIN RELACIONAR" : "RELACIONADA", doc.source
            });
        }
    }

    private void exportExcel() {
        try {
            // Exports the table as displayed, so the current search filter limits the rows
            // written.
            Path path = ExcelExporter.chooseAndExport(this, table, "PRITELOR_RETENCIONES");
            if (path != null) {
                UiUtil.showMessage(this, "Excel generado: " + path
                        + "\nRegistros: " + table.getRowCount());
            }
        } catch (Exception e) {
            UiUtil.showError(this, e);
        }
    }

    private FinancialDocument selected() {
        int row = table.getSelectedRow();
        if (row < 0) return null;
        int model = table.convertRowIndexToModel(row);
        String id = String.valueOf(this.model.getValueAt(model, 0));
        return app.data().documents.stream()
                .filter(d -> Objects.equals(id, d.id))
                .findFirst()
                .orElse(null);
    }

    /**
     * Only non-retention documents of the same company are candidates. A match needs either digit
     * string to end with the other. For example, "001-002-000000123" becomes "001002000000123",
     * and an invoice numbered "000000123" matches because the longer string ends with it. The
     * first match in list order is returned, or null when the supporting document or its digits
     * are empty.
     */
    private FinancialDocument linked(FinancialDocument retention) {
        if (retention.modifiedDocument == null || retention.modifiedDocument.isBlank())
            return null;
        String number = digits(retention.modifiedDocument);
        if (number.isEmpty()) return null;
        return app.data().documents.stream()
                .filter(d -> Objects.equals(d.companyId, retention.companyId)
                        && !d.isRetention())
                .filter(d -> !digits(d.number).isEmpty()
                        && (digits(d.number).endsWith(number)
                        || number.endsWith(digits(d.number))))
                .findFirst()
                .orElse(null);
    }

    /**
     * Removes every non-digit character, and null becomes an empty string, so callers never need a
     * null check.
     */
    private String digits(String value) {
        return value == null ? "" : value.replaceAll("\\D", "");
    }

    private JPopupMenu menu() {
        JPopupMenu m = new JPopupMenu();
        JMenuItem info = new JMenuItem("Ver información de retención");
        info.addActionListener(e -> showInfo(selected()));
        JMenuItem fac = new JMenuItem("Ver factura / sustento relacionado");
        // One message covers both a missing selection and a supporting document that could not be
        // found.
        fac.addActionListener(e -> {
            FinancialDocument doc = selected();
            FinancialDocument rel = doc == null ? null
                    : linked(doc);
            if (rel == null) {
                UiUtil.showMessage(this, "No se encontró automáticamente el documento sustento.");
            } else {
                showInfo(rel);
            }
        });
        m.add(info);
        m.add(fac);
        return m;
    }

    /**
     * Shows the document's total as its value, unlike the table, which prefers retentionAmount for
     * retentions.
     */
    private void showInfo(FinancialDocument doc) {
        if (doc == null) return;
        UiUtil.showMessage(this, "Tipo: " + doc.documentType
                + "\nNúmero: " + doc.number
                + "\nFecha: " + doc.issueDate
                + "\nTercero: " + doc.partyDisplay()
                + "\nRUC/CI: " + doc.partyTaxId()
                + "\nDocumento sustento: " + doc.modifiedDocument
                + "\nValor: " + UiUtil.money.format(doc.total)
                + "\nFuente: " + doc.source);
    }

    /**
     * An active company is required before the chooser opens. Directories can be chosen as well as
     * files, and the selection is passed to importFile unchanged.
     */
    private void choose() {
        if (!app.hasActiveCompany()) {
            UiUtil.showMessage(this, "Primero cree y seleccione una empresa.");
            return;
        }
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            new SwingWorker<ImportResult, Void>() {
                @Override
                protected ImportResult doInBackground() throws Exception {
                    return importer.importFile(fc.getSelectedFile());
                }

                @Override
                protected void done() {
                    setCursor(Cursor.getDefaultCursor());
                    try {
                        ImportResult r = get();
                        refresh();
                        UiUtil.showMessage(RetentionsPage.this, r.toSummary());
                    } catch (Exception e) {
                        // get() wraps a background failure in an exception whose cause is the
                        // importer's own error, which is what gets shown.
                        UiUtil.showError(RetentionsPage.this, e.getCause() == null ? e : e.getCause());
                    }
                }
            }.execute();
        }
    }
}
