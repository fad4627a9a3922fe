/*
 * Builds a Swing report screen with a filter row, a read-only table and a summary label. `refresh`
 * reads the chosen report name, the date range, the party text and the state text, then clears the
 * table. It refills the table from the service's data for the active company and keeps a running
 * count, total and balance for the summary line. The item-detail report fills its own column set
 * directly, while every other report writes through `add` into the shared summary columns. The
 * Excel, PDF and print actions export whatever rows the table holds, so they reflect the most
 * recent refresh.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.model.AuditEntry;
import com.pritelor.fin360.model.BankMovement;
import com.pritelor.fin360.model.CashMovement;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicInvoiceLine;
import com.pritelor.fin360.model.ElectronicRetention;
import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.FinancialDocument;
import com.pritelor.fin360.model.PosCashSession;
import com.pritelor.fin360.model.ProductService;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.ExcelExporter;
import com.pritelor.fin360.service.ReportPdfExporter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/** Consultas y reportes con exportación a Excel/PDF. */
public class ReportsPage extends AbstractPage {
    /**
     * Eleven columns; `add` builds each row in exactly this order, so adding or moving a column
     * means changing `add` too.
     */
    private static final Object[] SUMMARY_COLS = {"Fecha", "Tipo", "Documento", "Tercero", "Identificación", "Estado", "Subtotal", "IVA", "Total", "Saldo", "Detalle"};
    /**
     * Used only by the item-detail report; the row array built in `refresh` must list its fourteen
     * values in this order.
     */
    private static final Object[] INVOICE_DETAIL_COLS = {"Fecha", "Documento", "Cliente", "Identificación", "Código", "Descripción", "Cantidad", "P. unitario", "Descuento", "IVA %", "Base", "IVA", "Total", "Estado"};

    /**
     * `refresh` picks a branch by matching these labels with `startsWith` or with exact equality,
     * and the document reports must also match the switch cases word for word, so renaming an
     * entry changes which report it runs.
     */
    private final JComboBox<String> type = new JComboBox<>(new String[]{
            "Facturas emitidas", "Detalle de facturas (ítems)", "Notas de crédito", "Notas de débito",
            "Retenciones electrónicas", "Cuentas por cobrar (CxC)", "Cuentas por pagar (CxP)", "Ventas POS / caja",
            "Cierres de caja", "Bancos / movimientos", "Inventario / existencias", "Documentos tributarios", "Auditoría / historial"
    });
    /**
     * `from` and `to` expect yyyy-MM-dd text; `party` and `state` act as case-insensitive
     * substring filters.
     */
    private final JTextField from = new JTextField(9), to = new JTextField(9), party = new JTextField(15), state = new JTextField(12);
    /**
     * Cells are never editable; `refresh` swaps the column identifiers on this same model whenever
     * the report type changes.
     */
    private final DefaultTableModel model = new DefaultTableModel(SUMMARY_COLS, 0) { @Override public boolean isCellEditable(int r, int c) { return false; } };
    private final JTable table = new JTable(model);
    private final JLabel summary = new JLabel(" ");
    /**
     * Shared by `date` for parsing the filter fields and by the row builders for formatting dates.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public ReportsPage(AppService service) {
        super(service, "Reportes y análisis", "Consulte, filtre y exporte la información de la empresa.");
        JPanel filters = Theme.createCard(new BorderLayout(6, 6));
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 3));
        row.setOpaque(false);
        row.add(new JLabel("Reporte")); row.add(type);
        row.add(new JLabel("Desde")); row.add(from);
        row.add(new JLabel("Hasta")); row.add(to);
        row.add(new JLabel("Cliente / proveedor")); row.add(party);
        row.add(new JLabel("Estado")); row.add(state);
        JButton generate = Theme.primaryButton("Generar");
        JButton clean = Theme.secondaryButton("Limpiar");
        JButton excel = Theme.successButton("Excel");
        JButton pdf = Theme.secondaryButton("PDF");
        JButton print = Theme.secondaryButton("Imprimir");
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 0));
        actions.setOpaque(false);
        actions.add(generate); actions.add(clean); actions.add(excel); actions.add(pdf); actions.add(print);
        filters.add(row, BorderLayout.CENTER);
        filters.add(actions, BorderLayout.SOUTH);
        JPanel top = new JPanel(new BorderLayout(8, 8));
        top.setOpaque(false);
        top.add(filters, BorderLayout.NORTH);
        Theme.styleDataTable(table);
        top.add(UiUtil.scrollableTable(table), BorderLayout.CENTER);
        summary.setForeground(Theme.mutedText);
        top.add(summary, BorderLayout.SOUTH);
        add(top, BorderLayout.CENTER);
        // Pressing Generate, changing the report type and pressing Clean all rerun `refresh`, so
        // the table is rebuilt on each of these actions.
        generate.addActionListener(e -> refresh());
        clean.addActionListener(e -> { from.setText(""); to.setText(""); party.setText(""); state.setText(""); refresh(); });
        type.addActionListener(e -> refresh());
        excel.addActionListener(e -> excel());
        pdf.addActionListener(e -> pdf());
        print.addActionListener(e -> printReport());
    }

    @Override public void refresh() {
        String selected = String.valueOf(type.getSelectedItem());
        boolean invoiceItems = selected.startsWith("Detalle de facturas");
        // The headers are switched before the company check, so even an early return leaves an
        // empty table with the right columns for the chosen report.
        model.setColumnIdentifiers(invoiceItems ? INVOICE_DETAIL_COLS : SUMMARY_COLS);
        model.setRowCount(0);
        String company = app.getActiveCompanyId();
        // With no active company, the table stays empty and the summary shows a prompt.
        if (company == null || company.isBlank()) {
            summary.setText("Seleccione una empresa de trabajo.");
            return;
        }
        // Blank or unparseable text becomes null, and `in` treats null as an open end, so a
        // mistyped date silently widens the range.
        LocalDate desde = date(from.getText()), hasta = date(to.getText());
        // The filters are lowercased here because `contains` lowercases only the value side.
        String q = party.getText().trim().toLowerCase(), st = state.getText().trim().toLowerCase();
        double total = 0, saldo = 0; int count = 0;

        // Each invoice line becomes one row, but the date, party and state filters are tested once
        // on the invoice, so they keep or drop all of its lines together. `count` counts lines and
        // `total` sums the line totals.
        if (invoiceItems) {
            for (ElectronicInvoice e : app.listElectronicInvoices()) {
                if (!e.isInvoice() || !in(e.issueDate, desde, hasta)) continue;
                if (!contains(e.customerName + " " + e.customerTaxId, q)) continue;
                // The state filter is matched against status, receipt state and authorization
                // state joined by spaces, so text that appears in any one of them matches.
                if (!contains(e.status + " " + e.receiptState + " " + e.authorizationState, st)) continue;
                String docState = status(e.status, e.authorizationState);
                for (ElectronicInvoiceLine line : e.lines) {
                    model.addRow(new Object[] {e.issueDate == null ? "" : DATE_FORMAT.format(e.issueDate),
                            e.documentNumber(), nullToEmpty(e.customerName), nullToEmpty(e.customerTaxId), nullToEmpty(line.code),
                            nullToEmpty(line.description), num(line.quantity), money(line.unitPrice), money(line.discount),
                            num(line.ivaRate) + "%", money(line.base()), money(line.iva()), money(line.total()), docState});
                    total += line.total(); count++;
                }
            }
            summary.setText("Ítems: " + count + "   · Total detalle: " + UiUtil.currencyFormat.format(total));
            return;
        }

        // Retentions fill the Total column with the retained amount and put 0 in the balance
        // column.
        if (selected.startsWith("Retenciones electrónicas")) {
            for (ElectronicRetention r : app.data().electronicRetentions) {
                if (!Objects.equals(company, r.companyId) || !in(r.issueDate, desde, hasta)) continue;
                if (!contains(r.supplierName + " " + r.supplierTaxId, q) || !contains(r.status + " " + r.authorizationState, st)) continue;
                double retained=r.totalRetained(); add(r.issueDate, "RETENCIÓN", r.documentNumber(), r.supplierName, r.supplierTaxId, status(r.status, r.authorizationState), r.supportSubtotal, r.supportIva, retained, 0, r.supportMode + " · sustento " + r.supportDocumentNumber); total += retained; count++;
            }
        } else if (selected.startsWith("Ventas POS")) {
            for (CashMovement m : app.data().cashMovements) {
                // Only non-voided COBRO movements that are linked to an electronic document count
                // as POS sales; the state field filters by payment method here.
                if (!Objects.equals(company, m.companyId) || m.voided || m.type != Enums.CashType.COBRO || m.electronicDocumentId == null || m.electronicDocumentId.isBlank() || !in(m.date, desde, hasta)) continue;
                if (!contains(m.partyName + " " + m.partyTaxId, q) || !contains(m.paymentMethod, st)) continue;
                // Looks up the linked invoice by id for each movement; if none is found, the
                // receipt number and the fixed state COBRADO are shown instead.
                ElectronicInvoice e = app.data().electronicInvoices.stream().filter(x -> Objects.equals(x.id, m.electronicDocumentId)).findFirst().orElse(null);
                String doc = e == null ? m.receiptNumber : e.documentNumber();
                String estado = e == null ? "COBRADO" : status(e.status, e.authorizationState);
                // In this report the Subtotal column holds the cash tendered and the IVA column
                // holds the change given.
                add(m.date, "VENTA POS", doc, m.partyName, m.partyTaxId, estado, m.cashTendered, m.changeGiven, m.amount, 0, "Medio " + m.paymentMethod + " · caja " + m.cashSessionId); total += m.amount; count++;
            }
        } else if (selected.startsWith("Cierres de caja")) {
            for (PosCashSession s : app.data().posCashSessions) {
                // A session is dated by its opening day; sessions with no opening time fail `in`
                // and are skipped.
                if (!Objects.equals(company, s.companyId) || !in(s.openedAt==null?null:s.openedAt.toLocalDate(), desde, hasta)) continue;
                if (!contains(s.username, q) || !contains(s.status, st)) continue;
                // `total` sums the expected cash and `saldo` sums the count differences across
                // sessions.
                add(s.openedAt==null?null:s.openedAt.toLocalDate(), "CIERRE CAJA", s.id, s.username, "", s.status, s.openingCash, s.expectedCash, s.countedCash, s.difference, "Punto " + s.emissionPointId + " · apertura " + s.openedAt + " · cierre " + s.closedAt + " · " + nullToEmpty(s.note)); total += s.expectedCash; saldo += s.difference; count++;
            }
        } else if (selected.startsWith("Bancos")) {
            for (BankMovement m : app.data().bankMovements) {
                if (!Objects.equals(company, m.companyId) || !in(m.date, desde, hasta)) continue;
                if (!contains(m.description, q) || !contains(String.valueOf(m.reconciliationStatus), st)) continue;
                // The value is credit minus debit, so a credit of 100 and a debit of 30 gives 70.
                // `saldo` is overwritten with each row's balance, so it ends as the balance of the
                // last movement in list order.
                double valor = m.credit - m.debit; add(m.date, "BANCO", m.documentNumber, m.description, "", String.valueOf(m.reconciliationStatus), m.debit, m.credit, valor, m.balance, "Cuenta " + m.accountId + " · " + m.category); total += valor; saldo = m.balance; count++;
            }
        } else if (selected.startsWith("Inventario")) {
            for (ProductService p : app.data().productsServices) {
                // Only items whose kind is PRODUCTO are listed; the state filter is matched
                // against the derived label CONTROLADO or SIN CONTROL.
                if (!Objects.equals(company, p.companyId) || !"PRODUCTO".equalsIgnoreCase(p.kind) || !contains(p.name + " " + p.code, q)) continue;
                String estado = p.trackInventory ? "CONTROLADO" : "SIN CONTROL"; if (!contains(estado, st)) continue;
                // The date column shows today's date. `total` sums stock units rather than money,
                // and the balance column carries the minimum stock, all formatted with two
                // decimals.
                add(LocalDate.now(), "INVENTARIO", p.code, p.name, "", estado, p.referencePrice, 0, p.stock, p.minStock, "Unidad " + p.unit + " · Bodega " + p.defaultWarehouse); total += p.stock; count++;
            }
        } else if (selected.startsWith("Auditoría")) {
            // Audit rows fill every numeric column with 0, so the Total in the summary stays 0 and
            // only the count changes.
            for (AuditEntry a : app.data().auditTrail) {
                if (!Objects.equals(company, a.companyId) || !in(a.when==null?null:a.when.toLocalDate(), desde, hasta)) continue;
                if (!contains(a.username + " " + a.detail, q) || !contains(a.action, st)) continue;
                add(a.when==null?null:a.when.toLocalDate(), a.entityType, a.entityId, a.username, "", a.action, 0, 0, 0, 0, a.detail); count++;
            }
        } else {
            for (FinancialDocument d : app.data().documents) {
                if (!Objects.equals(company, d.companyId) || !in(d.issueDate, desde, hasta)) continue;
                if (!contains(d.partyDisplay() + " " + d.partyTaxId(), q)) continue;
                boolean ok = false;
                // The remaining six labels are matched exactly; any label not listed leaves `ok`
                // false and shows no rows.
                switch (selected) {
                    case "Facturas emitidas" -> ok = d.direction == Enums.Direction.EMITIDO && d.isInvoice();
                    case "Notas de crédito" -> ok = d.direction == Enums.Direction.EMITIDO && d.isCreditNote();
                    case "Notas de débito" -> ok = d.direction == Enums.Direction.EMITIDO && d.isDebitNote();
                    // This selects the same documents as Facturas emitidas.
                    case "Cuentas por cobrar (CxC)" -> ok = d.direction == Enums.Direction.EMITIDO && d.isInvoice();
                    case "Cuentas por pagar (CxP)" -> ok = d.direction == Enums.Direction.RECIBIDO && !d.isRetention();
                    case "Documentos tributarios" -> ok = true;
                }
                if (!ok) continue;
                String docState = d.validationStatus + " / " + d.approvalState;
                if (!contains(docState, st)) continue;
                // `&&` binds tighter than `||`, so the emitted-invoice test applies only to
                // Documentos tributarios. Facturas emitidas and both Cuentas reports take the
                // pending balance for every matching document, and all other cases use 0.
                double s = selected.equals("Facturas emitidas") || selected.startsWith("Cuentas") || selected.equals("Documentos tributarios") && d.direction == Enums.Direction.EMITIDO && d.isInvoice() ? app.pendingBalance(d) : 0;
                add(d.issueDate, d.documentType, d.number, d.partyDisplay(), d.partyTaxId(), docState, d.subtotalTaxable, d.iva, d.total, s, d.description);
                total += d.total; saldo += s; count++;
            }
        }
        // The balance total is shown only for the Cuentas reports and Facturas emitidas; other
        // branches still accumulate `saldo`, but it is not displayed.
        summary.setText("Registros: " + count + "   · Total: " + UiUtil.currencyFormat.format(total) + (selected.startsWith("Cuentas") || selected.equals("Facturas emitidas") ? "   · Saldo: " + UiUtil.currencyFormat.format(saldo) : ""));
    }

    /**
     * Null text fields become empty cells, a null date becomes blank, and every amount is stored
     * as a two-decimal string, so exporters receive text rather than numbers.
     */
    private void add(LocalDate date, String group, String number, String party, String taxId, String st, double subtotal, double iva, double total, double balance, String detail) {
        model.addRow(new Object[] {date == null ? "" : DATE_FORMAT.format(date), group, nullToEmpty(number), nullToEmpty(party), nullToEmpty(taxId), nullToEmpty(st), money(subtotal), money(iva), money(total), money(balance), nullToEmpty(detail)});
    }

    private void excel() {
        try {
            // The suggested file name is the prefix plus the report label, and the confirmation
            // shows the current row count; no message appears when no path comes back.
            Path p = ExcelExporter.chooseAndExport(this, table, "PRITELOR_REPORTE_" + type.getSelectedItem());
            if (p != null) UiUtil.showInfo(this, "Excel generado correctamente:\n" + p + "\nRegistros: " + table.getRowCount());
        } catch (Exception e) { UiUtil.showError(this, e); }
    }

    private void pdf() {
        try {
            // A confirmation appears only when the exporter returns a path; any exception is shown
            // as an error dialog.
            Path p=ReportPdfExporter.exportTableWithDialog(this, table, String.valueOf(type.getSelectedItem()), "PRITELOR_REPORTE");
            if(p!=null) UiUtil.showInfo(this,"PDF generado:\n"+p);
        } catch(Exception e){ UiUtil.showError(this,e); }
    }

    private void printReport() {
        try {
            // The temporary PDF is removed only when the JVM exits, not after printing finishes.
            Path p = Files.createTempFile("PRITELOR_REPORTE_", ".pdf");
            p.toFile().deleteOnExit();
            ReportPdfExporter.writeTablePdf(table, p, String.valueOf(type.getSelectedItem()));
            ReportPdfExporter.printWithDialog(p, this);
        } catch (Exception e) { UiUtil.showError(this, e); }
    }

    /**
     * Both bounds are inclusive, and a null bound leaves that side open; a null date never
     * matches, even when both bounds are null. For example, setting Desde and Hasta to the same
     * day includes records from that day.
     */
    private static boolean in(LocalDate y, LocalDate a, LocalDate b) { return y != null && (a == null || !y.isBefore(a)) && (b == null || !y.isAfter(b)); }
    /**
     * A blank filter matches everything, including a null value; otherwise a null value never
     * matches. The filter must already be lowercase.
     */
    private static boolean contains(String value, String filter) { return filter == null || filter.isBlank() || (value != null && value.toLowerCase().contains(filter)); }
    /**
     * Any parse failure is treated the same as blank input and yields null.
     */
    private static LocalDate date(String text) { try { return text == null || text.isBlank() ? null : LocalDate.parse(text.trim(), DATE_FORMAT); } catch (Exception e) { return null; } }
    /**
     * `Locale.US` forces a dot as the decimal separator whatever the default locale is.
     */
    private static String money(double value) { return String.format(Locale.US, "%.2f", value); }
    /**
     * Formats to four decimals, then strips trailing zeros and a dangling dot: 12.5 becomes
     * "12.5000" and then "12.5", and 10 becomes "10.0000", then "10.", then "10".
     */
    private static String num(double value) { return String.format(Locale.US, "%.4f", value).replaceAll("0+$", "").replaceAll("\\.$", ""); }
    private static String nullToEmpty(String value) { return value == null ? "" : value; }
    /**
     * Joins the two parts and trims the result, so a missing part leaves no stray space and two
     * nulls give an empty string.
     */
    private static String status(String rec, String aut) { return (nullToEmpty(rec)+" "+nullToEmpty(aut)).trim(); }
}
