/*
 * Shows, creates, edits, reverses and prints receipts for cash movements of one type (collections
 * or payments) belonging to the active company. The constructor wires the toolbar buttons, a table
 * double-click and a context menu to the same private actions, then calls refresh to fill the
 * table. refresh rebuilds every row from the shared AppService data. Each action that changes a
 * movement records an audit entry, saves through AppService and then refreshes. selected maps the
 * chosen row back to a movement through the ID in column 0.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.CashMovement;
import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.FinancialDocument;
import com.pritelor.fin360.model.NamedItem;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.CommercialPdfRenderer;
import com.pritelor.fin360.service.ExcelExporter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.Objects;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public class CashPage extends AbstractPage {

    /**
     * Fixed at construction, this decides which movements are listed, the button and dialog
     * labels, the direction of linkable documents and the entity name written to the audit log.
     */
    private final Enums.CashType type;
    /**
     * Column 0 must stay the movement ID, because selected reads it back to find the movement
     * behind a row.
     */
    private final DefaultTableModel model = UiUtil.createTableModel(
            new String[]{"ID","Fecha","Documento vinculado","Tercero","Cuenta","Referencia banco","Valor","Conciliación","Estado","Observación"}
    );
    private final JTable table = new JTable(model);

    public CashPage(AppService app, Enums.CashType type) {
        super(app,
              type == Enums.CashType.COBRO ? "Cobros" : "Pagos",
              type == Enums.CashType.COBRO
                    ? "Dinero efectivamente recibido. Puede editar o reversar movimientos manteniendo el historial y el saldo correcto."
                    : "Salida real de dinero. Puede editar o reversar un pago manteniendo trazabilidad.");
        this.type = type;
        JButton create = Theme.primaryButton(type == Enums.CashType.COBRO ? "+ Registrar cobro" : "+ Registrar pago");
        JButton edit = Theme.secondaryButton("Editar");
        JButton receipt = Theme.secondaryButton(type == Enums.CashType.COBRO ? "Recibo de cobro" : "Recibo de pago");
        JButton reverse = Theme.warningButton("Reversar");
        JButton refresh = Theme.secondaryButton("Actualizar");

        // Passing null tells editMovement to build a new movement instead of editing one.
        create.addActionListener(e -> editMovement(null));
        receipt.addActionListener(e -> printReceipt());
        edit.addActionListener(e -> {
            CashMovement selected = selected();
            if (selected != null) editMovement(selected);
        });
        reverse.addActionListener(e -> voidMovement());
        refresh.addActionListener(e -> refresh());
        // Only double clicks open the editor; with no row selected nothing happens.
        table.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    CashMovement selected = selected();
                    if (selected != null) editMovement(selected);
                }
            }
        });

        JPanel card = Theme.createCard(new BorderLayout(8, 8));
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 5));
        toolbar.setOpaque(false);
        toolbar.add(create); toolbar.add(edit); toolbar.add(receipt); toolbar.add(reverse); toolbar.add(refresh);
        card.add(toolbar, BorderLayout.NORTH);
        card.add(UiUtil.scrollableTable(table), BorderLayout.CENTER);
        Theme.styleComponent(card);
        add(card, BorderLayout.CENTER);
        installContextMenu();
        // Fills the table once, after all components and the popup are installed.
        refresh();
    }

    @Override
    public void refresh() {
        // Clearing first means repeated refreshes replace rows instead of appending duplicates.
        model.setRowCount(0);
        String companyId = app.getActiveCompanyId();
        for (CashMovement m : app.getAppData().cashMovements) {
            // Objects.equals is null-tolerant, so with no active company only movements whose
            // companyId is also null are listed.
            if (!Objects.equals(companyId, m.companyId) || m.type != type) continue;
            FinancialDocument doc = app.findFinancialDocument(m.documentId);
            // Linear lookup per movement; an unknown account falls back to showing its raw id in
            // the Cuenta column.
            NamedItem account = app.getAppData().accounts.stream()
                    .filter(a -> Objects.equals(a.id, m.accountId)).findFirst().orElse(null);
            // A reversed movement shows its note and void reason joined by " · ", so the reason
            // stays visible in the grid.
            model.addRow(new Object[]{
                    m.id, m.date,
                    doc == null ? "" : doc.number,
                    doc == null ? "" : doc.partyDisplay(),
                    account == null ? m.accountId : account.name,
                    m.bankReference, UiUtil.currencyFormat.format(m.amount),
                    m.reconciliationStatus, m.voided ? "REVERSADO" : "ACTIVO",
                    m.voided ? m.note + " · " + m.voidReason : m.note
            });
        }
    }

    /**
     * Mirrors the toolbar actions on right click and adds an Excel export of the rows currently in
     * the table.
     */
    private void installContextMenu() {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem edit = new JMenuItem("Editar");
        JMenuItem receipt = new JMenuItem(type == Enums.CashType.COBRO ? "Recibo de cobro" : "Recibo de pago");
        JMenuItem reverse = new JMenuItem("Reversar");
        JMenuItem excel = new JMenuItem("Exportar vista a Excel");
        edit.addActionListener(e -> { CashMovement selected = selected(); if (selected != null) editMovement(selected); });
        receipt.addActionListener(e -> printReceipt());
        reverse.addActionListener(e -> voidMovement());
        excel.addActionListener(e -> exportExcel());
        menu.add(edit); menu.add(receipt); menu.add(reverse); menu.addSeparator(); menu.add(excel);
        UiUtil.setTablePopup(table, menu);
    }
    private void exportExcel() {
        try {
            // The export works from the JTable itself, so it writes the rows as they are shown,
            // and the file name base ends with the cash type name.
            java.nio.file.Path p = com.pritelor.fin360.service.ExcelExporter.chooseAndExport(this, table, "ACME_MOVIMIENTOS_" + type);
            // A confirmation appears only when the exporter returns a path; any exception is shown
            // as an error dialog.
            if (p != null) UiUtil.showInfo(this, "Excel generado: " + p);
        } catch (Exception ex) { UiUtil.showError(this, ex); }
    }

    private CashMovement selected() {
        int row = table.getSelectedRow();
        if (row < 0) return null;
        // Converts the view index to the model index so the lookup still finds the right row when
        // the table is sorted or filtered.
        row = table.convertRowIndexToModel(row);
        String id = String.valueOf(model.getValueAt(row, 0));
        return app.getAppData().cashMovements.stream()
                .filter(m -> Objects.equals(m.id, id))
                .findFirst().orElse(null);
    }

    /**
     * A null argument means create; otherwise the given movement is edited in place. Reversed
     * movements are refused before any dialog opens.
     */
    private void editMovement(CashMovement existing) {
        if (existing != null && existing.voided) {
            UiUtil.showInfo(this, "El movimiento está reversado y no puede editarse.");
            return;
        }
        if (!app.hasActiveCompany()) { UiUtil.showInfo(this, "Primero seleccione una empresa."); return; }
        boolean creating = existing == null;
        CashMovement m = creating ? new CashMovement() : existing;

        // Collections link to issued documents and payments link to received ones.
        Enums.Direction wantedDirection = type == Enums.CashType.COBRO
                ? Enums.Direction.EMITIDO : Enums.Direction.RECIBIDO;
        // Only documents of the active company with the wanted direction, marked taxEligible and
        // not retentions, can be linked.
        java.util.List<FinancialDocument> candidates = app.getAppData().documents.stream()
                .filter(d -> Objects.equals(d.companyId, app.getActiveCompanyId()))
                .filter(d -> d.direction == wantedDirection && d.taxEligible && !d.isRetention())
                .toList();
        JComboBox<FinancialDocument> docs = new JComboBox<>(candidates.toArray(new FinancialDocument[0]));
        // The search text shows the pending balance clamped at zero, so an overpaid document reads
        // "saldo" 0 instead of a negative amount.
        com.pritelor.fin360.ui.UiUtil.makeSearchable(docs, d -> d.number + " · " + d.partyDisplay() + " · saldo " + com.pritelor.fin360.ui.UiUtil.currencyFormat.format(Math.max(0, app.pendingBalance(d))));
        // The dropdown rows show the document total, while the search text shows the pending
        // balance.
        docs.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof FinancialDocument d) {
                    setText(d.number + " · " + d.partyDisplay() + " · "
                            + UiUtil.currencyFormat.format(d.total));
                }
                return this;
            }
        });
        // If the linked document is no longer a candidate, the combo starts with no selection.
        if (!creating) docs.setSelectedIndex(-1);
        // Reselects the linked document if it is still among the candidates.
        if (!creating && m.documentId != null) {
            for (int i = 0; i < docs.getItemCount(); i++) {
                if (Objects.equals(docs.getItemAt(i).id, m.documentId)) {
                    docs.setSelectedIndex(i);
                    break;
                }
            }
        }

        // LocalDate.toString gives ISO yyyy-MM-dd text, the same form LocalDate.parse expects when
        // saving.
        JTextField date = new JTextField((creating ? LocalDate.now() : m.date).toString());
        // Locale.US forces a dot decimal separator, so 1234.5 is shown as "1234.50" whatever the
        // system locale.
        JTextField amount = new JTextField(creating ? "" : String.format(Locale.US, "%.2f", m.amount));
        JTextField bankRef = new JTextField(creating ? "" : m.bankReference);
        JTextField note = new JTextField(creating ? "" : m.note);
        // Only active accounts of the active company are offered; when an edited movement's
        // account is not listed, the combo keeps its default selection, the first account if there
        // is one.
        JComboBox<NamedItem> accounts = new JComboBox<>(app.getAppData().accounts.stream()
                .filter(a -> a.active && Objects.equals(a.companyId, app.getActiveCompanyId()))
                .toArray(NamedItem[]::new));
        if (!creating) {
            for (int i = 0; i < accounts.getItemCount(); i++) {
                if (Objects.equals(accounts.getItemAt(i).id, m.accountId)) {
                    accounts.setSelectedIndex(i);
                    break;
                }
            }
        }

        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
        form.add(new JLabel("Documento")); form.add(docs);
        form.add(new JLabel("Fecha")); form.add(date);
        form.add(new JLabel("Valor")); form.add(amount);
        form.add(new JLabel("Cuenta / medio")); form.add(accounts);
        form.add(new JLabel("Referencia banco")); form.add(bankRef);
        form.add(new JLabel("Observación")); form.add(note);

        int result = UiUtil.showFormDialog(this, form,
                creating ? (type == Enums.CashType.COBRO ? "Registrar cobro" : "Registrar pago")
                        : "Editar movimiento",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancel or closing the dialog leaves the movement untouched.
        if (result != JOptionPane.OK_OPTION) return;

        // These three fields are snapshotted because they are assigned before the checks that can
        // throw, and the catch block restores them.
        var oldDocumentId = m.documentId;
        var oldDate = m.date;
        var oldAmount = m.amount;
        try {
            // The before/after text for the audit entry is captured before any field changes.
            String before = creating ? "" : (m.date + " / " + m.amount + " / " + m.documentId);
            if (creating) {
                // New ids get a COB or PAG prefix plus a unique suffix from UniqueIdUtil.
                m.id = UniqueIdUtil.withUniqueSuffix(type == Enums.CashType.COBRO ? "COB" : "PAG");
                m.companyId = app.getActiveCompanyId();
                m.type = type;
            }
            // No selected document is stored as an empty id, not null. An edit whose linked document is
            // not listed keeps that link while the field is left untouched.
            m.documentId = docs.getSelectedItem() instanceof FinancialDocument d ? d.id : (docs.getSelectedItem() == null && !creating ? m.documentId : "");
            m.date = LocalDate.parse(date.getText().trim());
            // Commas become dots, so "1234,50" parses to 1234.5; text with both separators such as
            // "1.234,50" fails to parse and goes to the error dialog.
            m.amount = Double.parseDouble(amount.getText().replace(",", ".").trim());
            if (m.amount <= 0) throw new IllegalArgumentException("El valor debe ser mayor que cero.");
            FinancialDocument selectedDoc = docs.getSelectedItem() instanceof FinancialDocument d ? d : null;
            if (selectedDoc != null) {
                // When editing, the amount this movement already applied to the same document is available again
                double available = app.pendingBalance(selectedDoc)
                        + (creating ? 0 : Objects.equals(existing.documentId, selectedDoc.id) ? existing.amount : 0);
                // The 0.005 margin absorbs rounding, so 500.004 passes against 500 available while
                // 500.01 is rejected.
                if (m.amount > available + 0.005) {
                    throw new IllegalArgumentException("El valor supera el saldo pendiente de "
                            + UiUtil.currencyFormat.format(Math.max(0, available)) + ".");
                }
            }
            // A new movement joins the list after the balance check, so the check does not count it.
            if (creating) app.getAppData().cashMovements.add(m);
            // With no account selected, the id and payment method are stored as empty strings.
            m.accountId = accounts.getSelectedItem() instanceof NamedItem a ? a.id : "";
            m.bankReference = bankRef.getText().trim();
            m.note = note.getText().trim();
            FinancialDocument selected = docs.getSelectedItem() instanceof FinancialDocument d ? d : null;
            // Party data is copied from the linked document; without a selected document the
            // previous values are kept.
            m.partyName = selected == null ? m.partyName : selected.partyDisplay();
            m.partyTaxId = selected == null ? m.partyTaxId : selected.partyTaxId();
            m.paymentMethod = accounts.getSelectedItem() instanceof NamedItem a ? a.name : "";
            // The receipt concept is reset to the note on every save.
            m.receiptConcept = m.note;
            m.updatedAt = LocalDateTime.now();
            m.voided = false; m.voidReason = "";
            // A creation is logged with just the amount; an edit logs the date, amount and
            // document before and after.
            app.recordAudit(m.companyId, type.name(), m.id,
                    creating ? "CREAR" : "EDITAR",
                    creating ? String.valueOf(m.amount)
                            : before + " -> " + m.date + " / " + m.amount + " / " + m.documentId);
            app.save();
            refresh();
        } catch (Exception ex) {
            // Undo on any failure: a new movement is taken out of the list, and an edited one gets
            // its three snapshotted fields back.
            if (creating) app.getAppData().cashMovements.remove(m);
            else { m.documentId = oldDocumentId; m.date = oldDate; m.amount = oldAmount; }
            UiUtil.showError(this, ex);
        }
    }

    /**
     * Assigns the receipt number, fills a blank party name from the document and a blank concept
     * from the note, marks the receipt issued, audits and saves, and only then writes the PDF and
     * opens it.
     */
    private void printReceipt() {
        CashMovement m = selected();
        if (m == null) { UiUtil.showInfo(this, "Seleccione un movimiento."); return; }
        // Reversed movements never get a receipt.
        if (m.voided) { UiUtil.showInfo(this, "No se genera recibo de un movimiento anulado."); return; }
        try {
            app.assignReceiptNumber(m);
            FinancialDocument doc = app.findFinancialDocument(m.documentId);
            if ((m.partyName == null || m.partyName.isBlank()) && doc != null) {
                m.partyName = doc.partyDisplay();
            }
            if (m.receiptConcept == null || m.receiptConcept.isBlank()) {
                m.receiptConcept = m.note;
            }
            m.receiptIssued = true;
            app.recordAudit(m.companyId, type.name(), m.id, "GENERAR_RECIBO", m.receiptNumber);
            // Saving before rendering means a failure while writing or opening the PDF still
            // leaves the receipt number assigned, audited and stored.
            app.save();
            // Receipts go under the user's Documents folder, grouped by the active company's tax
            // id and by Cobros or Pagos, one file per receipt number.
            Path dir = Paths.get(System.getProperty("user.home"), "Documents", "ACME", "FACTIVA 360", "Recibos",
                    app.getActiveCompany().taxId,
                    type == Enums.CashType.COBRO ? "Cobros" : "Pagos");
            Path out = dir.resolve(m.receiptNumber + ".pdf");
            CommercialPdfRenderer.renderReceipt(m, app.getActiveCompany(), doc, out);
            Desktop.getDesktop().open(out.toFile());
            refresh();
        } catch (Exception ex) { UiUtil.showError(this, ex); }
    }

    /**
     * Reversal keeps the movement in the list and only flags it, so it stays in the history with
     * its reason.
     */
    private void voidMovement() {
        CashMovement m = selected();
        // With nothing selected, or an already reversed movement, it returns without any message.
        if (m == null || m.voided) return;
        String reason = JOptionPane.showInputDialog(this, "Motivo de la reversa:");
        // Cancelling the prompt or entering only blanks aborts the reversal.
        if (reason == null || reason.isBlank()) return;
        if (!UiUtil.confirm(this, "¿Reversar este " + (type == Enums.CashType.COBRO ? "cobro" : "pago")
                + " por " + UiUtil.currencyFormat.format(m.amount) + "?\nEl movimiento original se conservará en el historial y el saldo será recalculado.")) return;
        m.voided = true;
        // The stored reason is trimmed, while the audit entry receives the text as typed.
        m.voidReason = reason.trim();
        m.updatedAt = LocalDateTime.now();
        app.recordAudit(m.companyId, type.name(), m.id, "REVERSAR", reason);
        app.save();
        refresh();
    }
}
