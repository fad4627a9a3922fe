/*
 * Lists the active company's bank movements and imports bank statement files into them. refresh
 * rebuilds the table from the service's in-memory data, showing one row per movement with the
 * account name resolved from the accounts list. An import first checks for an active company and
 * at least one active account, then asks for an account and a file. It runs the import service on
 * a SwingWorker and refreshes the table when it finishes. A context menu shows details of the
 * selected movement or exports the visible table to Excel.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.model.BankMovement;
import com.pritelor.fin360.model.NamedItem;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.BankImportService;
import com.pritelor.fin360.service.ExcelExporter;
import com.pritelor.fin360.service.ImportResult;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.nio.file.Path;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

public class BankPage extends AbstractPage {
    /**
     * Column 0 holds the movement id that selected() uses to find the object again, so it must
     * remain first.
     */
    private final DefaultTableModel model = UiUtil.createTableModel(new String[]{"ID","Fecha","Cuenta","N. Doc.","Descripción","Débito","Crédito","Saldo","Categoría","Conciliación","Fuente"});
    /**
     * The import service is built once per page with the same AppService and reused by every
     * import.
     */
    private final JTable table = new JTable(model); private final BankImportService importService;
    /**
     * refresh runs at the end of construction, so the table is filled as soon as the page exists.
     */
    public BankPage(AppService app) { super(app, "Bancos", "Importe y gestione movimientos bancarios para conciliación."); this.importService = new BankImportService(app); JButton importPdf = Theme.primaryButton("Importar estado PDF"); JButton refresh = Theme.secondaryButton("Actualizar"); importPdf.addActionListener(e -> importPdf()); refresh.addActionListener(e -> refresh()); JPanel actions = Theme.createCard(new BorderLayout(8,8)); actions.add(UiUtil.wrapPanel(importPdf, refresh), BorderLayout.NORTH); actions.add(UiUtil.scrollableTable(table), BorderLayout.CENTER); add(actions, BorderLayout.CENTER); installContextMenu(); refresh(); }
    /**
     * The table is cleared first, so repeated refreshes never duplicate rows. Each movement scans
     * the accounts list for its name, and a missing account shows the raw accountId instead.
     */
    @Override public void refresh() { model.setRowCount(0); String companyId = app.getActiveCompanyId(); for (BankMovement m : app.getAppData().bankMovements) if (Objects.equals(companyId, m.companyId)) { var account = app.getAppData().accounts.stream().filter(a -> Objects.equals(a.id, m.accountId)).findFirst().orElse(null); model.addRow(new Object[]{m.id, m.date, account == null ? m.accountId : account.name, m.documentNumber, m.description, UiUtil.currencyFormat.format(m.debit), UiUtil.currencyFormat.format(m.credit), UiUtil.currencyFormat.format(m.balance), m.category, m.reconciliationStatus, m.sourceFile}); } }
    /**
     * Converts the view row to a model row so the lookup still works when the table is sorted. The
     * id cell is compared as a string, and null is returned when nothing is selected or the id is
     * no longer in the data.
     */
    private BankMovement selected() { int row = table.getSelectedRow(); if (row < 0) return null; int convertedRow = table.convertRowIndexToModel(row); Object id = model.getValueAt(convertedRow, 0); return app.getAppData().bankMovements.stream().filter(m -> Objects.equals(m.id, String.valueOf(id))).findFirst().orElse(null); }
    /**
     * View does nothing without a selection. Export passes the JTable itself, and a null path
     * means the user cancelled, so no message is shown.
     */
    private void installContextMenu() { JPopupMenu menu = new JPopupMenu(); JMenuItem view = new JMenuItem("Ver movimiento"); JMenuItem export = new JMenuItem("Exportar vista a Excel"); view.addActionListener(e -> { BankMovement m = selected(); if (m != null) UiUtil.showInfo(this, "Fecha: " + m.date + "\nDocumento: " + m.documentNumber + "\nDescripción: " + m.description + "\nDébito: " + UiUtil.currencyFormat.format(m.debit) + "\nCrédito: " + UiUtil.currencyFormat.format(m.credit) + "\nSaldo: " + UiUtil.currencyFormat.format(m.balance) + "\nConciliación: " + m.reconciliationStatus); }); export.addActionListener(e -> { try { Path output = ExcelExporter.chooseAndExport(this, table, "EXAMPLECO_BANCOS"); if (output != null) UiUtil.showInfo(this, "Excel generado: " + output); } catch (Exception ex) { UiUtil.showError(this, ex); } }); menu.add(view); menu.addSeparator(); menu.add(export); UiUtil.setTablePopup(table, menu); }
    /**
     * The account is read from the combo before the worker starts, so the background thread never
     * touches Swing components. done() runs on the event thread, where it restores the cursor,
     * refreshes and shows the summary. get() wraps failures in an exception, so its cause is shown
     * when present.
     */
    private void importPdf() { if (!app.hasActiveCompany()) { UiUtil.showInfo(this, "Primero cree y seleccione una empresa."); return; } var accounts = app.getAppData().accounts.stream().filter(a -> a.active && Objects.equals(a.companyId, app.getActiveCompanyId())).toList(); JComboBox<NamedItem> accountBox = new JComboBox<>(accounts.toArray(NamedItem[]::new)); if (accounts.isEmpty()) { UiUtil.showInfo(this, "Cree primero una cuenta bancaria en Configuración."); return; } if (UiUtil.showDialog(this, accountBox, "Seleccione la cuenta", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return; JFileChooser chooser = new JFileChooser(); chooser.setDialogTitle("Estado de cuenta PDF"); if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return; NamedItem account = (NamedItem) accountBox.getSelectedItem(); this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); new SwingWorker<ImportResult, Void>() { @Override protected ImportResult doInBackground() throws Exception { return importService.importBankFile(chooser.getSelectedFile(), account.id); } @Override protected void done() { setCursor(Cursor.getDefaultCursor()); try { ImportResult result = get(); refresh(); UiUtil.showInfo(BankPage.this, result.toSummary() + "\n" + String.join("\n", result.messages)); } catch (Exception ex) { UiUtil.showError(BankPage.this, ex.getCause() == null ? ex : ex.getCause()); } } }.execute(); }
}
