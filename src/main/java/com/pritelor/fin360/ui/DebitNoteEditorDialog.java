/*
 * Shows a modal Swing editor that creates or edits a debit note against an authorized invoice held
 * in the application, and hands externally sourced notes to a separate dialog. Company,
 * establishments, invoices, reasons, emission points and VAT rates all come from the AppService.
 * Reason rows live in a table model with a parallel line list, and a tax summary panel is
 * refreshed after every add or remove. When OK is pressed, the lines are rebuilt from the table
 * rows, customer and support data are copied from the chosen invoice, and the result is returned
 * as a reset draft; cancel or any validation failure returns null.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.AdditionalFieldValue;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.DebitNoteReason;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicInvoiceLine;
import com.pritelor.fin360.model.EmissionPointConfig;
import com.pritelor.fin360.model.Establishment;
import com.pritelor.fin360.model.VatRate;
import com.pritelor.fin360.service.AppService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * Static-only holder for the debit note editor; the private constructor blocks instantiation.
 */
public final class DebitNoteEditorDialog {
    private DebitNoteEditorDialog() {}

    /**
     * Returns a new draft, or a changed copy of current, or null on cancel or error; the caller's
     * current object is never modified because editing works on a copy.
     */
    public static ElectronicInvoice editDebitNote(Component parent, AppService service, ElectronicInvoice current) {
        // Notes flagged as supporting an external invoice are edited entirely by the external
        // dialog, which also supplies the return value.
        if (current != null && current.supportExternal) {
            return ExternalDebitNoteDialog.showDebitNoteDialog(parent, service, current);
        }
        // For a new note, option index 1 goes to the external flow; Cancel (2) or closing the
        // window (-1) fails the source != 0 check and returns null.
        if (current == null) {
            Object[] opts = {"Factura registrada en FACTIVA 360", "Factura externa / otro facturador", "Cancelar"};
            int source = JOptionPane.showOptionDialog(parent, "Seleccione el origen de la factura sustento.", "Nueva Nota de Débito", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, opts, opts[0]);
            if (source == 1) return ExternalDebitNoteDialog.showDebitNoteDialog(parent, service, null);
            if (source != 0) return null;
        }
        // Each prerequisite is checked before any component is built, so a missing company,
        // establishment, authorized invoice or reason aborts with a message and returns null.
        Company company = service.getActiveCompany();
        if (company == null) { UiUtil.showInfo(parent, "Seleccione una empresa."); return null; }
        List<Establishment> establishments = service.listEstablishments();
        if (establishments.isEmpty()) { UiUtil.showInfo(parent, "Configure al menos un establecimiento en Configuración SRI."); return null; }
        List<ElectronicInvoice> supports = service.listAuthorizedInvoices();
        if (supports.isEmpty()) { UiUtil.showInfo(parent, "No existen facturas registradas. Puede crear la ND usando “Factura externa / otro facturador”."); return null; }
        List<DebitNoteReason> reasons = service.listDebitNoteReasons();
        if (reasons.isEmpty()) { UiUtil.showInfo(parent, "Configure motivos ND en Configuración > Motivos ND."); return null; }

        boolean adding = current == null;
        // The deep copy keeps unsaved edits away from the caller's invoice until OK succeeds.
        ElectronicInvoice draft = adding ? new ElectronicInvoice() : copyInvoice(current);
        if (adding) {
            // Only new notes get a fresh suffixed id, company, type, environment and today's date;
            // edited notes keep their own.
            draft.id = UniqueIdUtil.withUniqueSuffix("ND");
            draft.companyId = company.id;
            draft.documentType = "NOTA_DEBITO";
            draft.environment = service.getSriEnvironment();
            draft.issueDate = LocalDate.now();
        }
        JComboBox<ElectronicInvoice> supportBox = new JComboBox<>(supports.toArray(new ElectronicInvoice[0]));
        // The renderer shows number, customer and formatted total for each support invoice instead
        // of its default string form.
        supportBox.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof ElectronicInvoice inv) {
                    setText(inv.documentNumber() + " · " + inv.customerName + " · " + UiUtil.currencyFormat.format(inv.total()));
                }
                return this;
            }
        });
        // When editing, the combo preselects the stored support invoice by id; if it is no longer
        // in the authorized list, the combo keeps its first entry.
        if (draft.supportElectronicId != null && !draft.supportElectronicId.isBlank()) {
            supports.stream().filter(x -> Objects.equals(x.id, draft.supportElectronicId)).findFirst().ifPresent(supportBox::setSelectedItem);
        }
        JTextField issueDate = new JTextField(draft.issueDate.toString());
        JTextField note = new JTextField(draft.note == null ? "" : draft.note);
        JComboBox<Establishment> establishmentBox = new JComboBox<>(establishments.toArray(new Establishment[0]));
        JComboBox<EmissionPointConfig> pointBox = new JComboBox<>();
        // For new notes, the establishment of the default emission point for code "05" is
        // preselected when both lookups succeed.
        if (adding) {
            EmissionPointConfig recommended = service.findDefaultEmissionPoint("05");
            if (recommended != null) {
                Establishment est = service.findEstablishment(recommended.establishmentId);
                if (est != null) establishmentBox.setSelectedItem(est);
            }
        }
        JTextField sequential = new JTextField();
        sequential.setEditable(false);
        JComboBox<String> payment = new JComboBox<>(new String[]{"01 - SIN UTILIZACION DEL SISTEMA FINANCIERO", "20 - OTROS CON UTILIZACION DEL SISTEMA FINANCIERO", "19 - TARJETA DE CREDITO", "16 - TARJETA DE DEBITO"});
        // Restores the saved payment option by matching its code against the start of each label.
        selectPayment(payment, draft.paymentMethod);

        // Rebuilds the emission point list for the chosen establishment; when editing, it
        // reselects the stored point code and shows the stored sequential, and new notes show a
        // placeholder because the number is assigned later.
        Runnable refreshPoints = () -> {
            pointBox.removeAllItems();
            Establishment est = (Establishment) establishmentBox.getSelectedItem();
            if (est != null) {
                for (EmissionPointConfig p : service.listAllowedEmissionPoints(est.id, "05")) pointBox.addItem(p);
            }
            if (!adding) {
                for (int i = 0; i < pointBox.getItemCount(); i++) {
                    if (Objects.equals(pointBox.getItemAt(i).code, draft.emissionPoint)) {
                        pointBox.setSelectedIndex(i); break;
                    }
                }
            }
            if (pointBox.getSelectedItem() instanceof EmissionPointConfig) {
                sequential.setText(adding ? "Se asigna al procesar SRI" : String.valueOf(draft.sequential));
            }
        };
        // The listener is attached before the stored establishment is restored, so that restore
        // also triggers a point refresh; the explicit run below fills the list for the initial
        // selection.
        establishmentBox.addActionListener(e -> refreshPoints.run());
        // Only new notes need the placeholder; removeAllItems during a refresh can leave no
        // selection, which the instanceof check skips.
        pointBox.addActionListener(e -> { if (adding && pointBox.getSelectedItem() instanceof EmissionPointConfig p) sequential.setText("Se asigna al procesar SRI"); });
        if (!adding) {
            establishments.stream().filter(x -> Objects.equals(x.code, draft.establishment)).findFirst().ifPresent(establishmentBox::setSelectedItem);
        }
        refreshPoints.run();

        // Cells are read-only because the save step reads the strings back out of the model,
        // column by column.
        DefaultTableModel model = new DefaultTableModel(new String[]{"ID motivo", "Código", "Razón", "Valor base", "Perfil IVA", "IVA %", "Código SRI", "Total"}, 0) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        };
        // lines is kept in step with the table rows, index for index, and feeds the tax summary;
        // rows are copies so edits never touch draft.lines.
        List<ElectronicInvoiceLine> lines = new ArrayList<>();
        for (ElectronicInvoiceLine line : draft.lines) {
            ElectronicInvoiceLine copy = copyLine(line);
            lines.add(copy); model.addRow(row(copy));
        }
        JTable table = new JTable(model); Theme.styleDataTable(table);
        TaxSummaryPanel taxSummary = new TaxSummaryPanel(); taxSummary.update(lines, 0);
        List<AdditionalFieldValue> adicionales = new ArrayList<>();
        // Additional fields are copied into a working list that the fields dialog edits in place;
        // the draft gets it only on a successful save.
        if (draft.additionalFields != null) for (AdditionalFieldValue value : draft.additionalFields) adicionales.add(AdditionalFieldsDialog.copyAdditionalField(value));
        JButton addReason = Theme.primaryButton("+ Agregar motivo"); JButton removeReason = Theme.dangerButton("Quitar motivo"); JButton addFields = Theme.secondaryButton("Campos adicionales (" + adicionales.size() + ")");
        // The button label is refreshed after the dialog closes so that its count matches the
        // list.
        addFields.addActionListener(e -> { AdditionalFieldsDialog.showAdditionalFields(parent, adicionales); addFields.setText("Campos adicionales (" + adicionales.size() + ")"); });
        addReason.addActionListener(e -> {
            // Selecting null (cancel) in the reason picker, having no support invoice or
            // cancelling the amount prompt each quit without adding a row.
            DebitNoteReason reason = (DebitNoteReason) JOptionPane.showInputDialog(parent, "Motivo parametrizado", "Agregar motivo ND", JOptionPane.PLAIN_MESSAGE, null, reasons.toArray(), reasons.get(0));
            if (reason == null) return;
            ElectronicInvoice selectedSupport = (ElectronicInvoice) supportBox.getSelectedItem();
            if (selectedSupport == null) return;
            String valor = JOptionPane.showInputDialog(parent, "Valor base del motivo:", "0.00");
            if (valor == null) return;
            try {
                // A comma is read as the decimal mark, so "12,50" becomes 12.5; zero, negative or
                // unparsable input is reported through the message and no row is added.
                double amount = Double.parseDouble(valor.replace(",", ".").trim());
                if (amount <= 0) throw new IllegalArgumentException("Valor debe ser mayor a cero.");
                // The VAT rate is looked up for the reason's profile on the support invoice's
                // issue date, not on the note date.
                VatRate rate = service.findVatRate(company.id, reason.vatProfileCode, selectedSupport.issueDate);
                if (rate == null) throw new IllegalArgumentException("El motivo no tiene tarifa IVA vigente para la fecha de la factura sustento (" + selectedSupport.issueDate + ").");
                ElectronicInvoiceLine line = new ElectronicInvoiceLine();
                line.productServiceId = reason.productServiceId == null ? "" : reason.productServiceId; line.sourceReasonId = reason.id; line.code = reason.code; line.description = reason.name; line.quantity = 1; line.unitPrice = amount; line.discount = 0; line.vatProfileCode = rate.profileCode; line.vatRateId = rate.id; line.ivaSriCode = rate.sriPercentageCode; line.ivaRate = rate.percentage;
                model.addRow(row(line)); lines.add(line); taxSummary.update(lines, 0);
            } catch (Exception ex) { UiUtil.showInfo(parent, ex.getMessage()); }
        });
        // The view index is converted to a model index before removal so that the same position is
        // dropped from both the table and lines.
        removeReason.addActionListener(e -> { int r = table.getSelectedRow(); if (r >= 0) { int m = table.convertRowIndexToModel(r); model.removeRow(m); if (m < lines.size()) lines.remove(m); taxSummary.update(lines, 0); } });

        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
        form.setBorder(BorderFactory.createTitledBorder("DOCUMENTO SUSTENTO / EMISIÓN"));
        form.add(new JLabel("Factura sustento *")); form.add(supportBox);
        form.add(new JLabel("Establecimiento ND *")); form.add(establishmentBox);
        form.add(new JLabel("Punto emisión ND *")); form.add(pointBox);
        form.add(new JLabel("Secuencial")); form.add(sequential);
        form.add(new JLabel("Fecha ND (AAAA-MM-DD)")); form.add(issueDate);
        form.add(new JLabel("Forma de pago")); form.add(payment);
        form.add(new JLabel("Observación")); form.add(note);
        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.add(form, BorderLayout.NORTH);
        content.add(UiUtil.scrollableTable(table), BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout(8, 0)); south.setOpaque(false);
        south.add(UiUtil.wrapPanel(new Component[]{addReason, removeReason, addFields}), BorderLayout.CENTER); south.add(taxSummary, BorderLayout.EAST); content.add(south, BorderLayout.SOUTH);
        content.setPreferredSize(new Dimension(1080, 620));
        // Any answer other than OK returns null and discards all edits.
        if (UiUtil.showFormDialog(parent, content, adding ? "Nueva Nota de Débito TEST" : "Editar Nota de Débito TEST", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return null;
        try {
            ElectronicInvoice support = (ElectronicInvoice) supportBox.getSelectedItem();
            if (support == null) throw new IllegalArgumentException("Seleccione factura sustento.");
            if (model.getRowCount() == 0) throw new IllegalArgumentException("Agregue al menos un motivo parametrizado.");
            // Lines are rebuilt from the table rows rather than taken from the lines list, so VAT
            // rates are looked up again against the support invoice selected at save time.
            List<ElectronicInvoiceLine> rebuilt = new ArrayList<>();
            for (int i = 0; i < model.getRowCount(); i++) {
                // If the reason id no longer resolves, the row keeps its stored id as
                // sourceReasonId with an empty product id.
                DebitNoteReason reason = service.findDebitNoteReason(String.valueOf(model.getValueAt(i, 0)));
                String profile = String.valueOf(model.getValueAt(i, 4));
                VatRate rate = service.findVatRate(company.id, profile, support.issueDate);
                if (rate == null) throw new IllegalArgumentException("No existe tarifa vigente en fecha sustento para " + model.getValueAt(i, 2));
                ElectronicInvoiceLine line = new ElectronicInvoiceLine();
                // unitPrice comes from the two-decimal string in column 3, so an amount entered
                // with more decimals is saved rounded to two.
                line.productServiceId = reason == null ? "" : reason.productServiceId; line.sourceReasonId = reason == null ? String.valueOf(model.getValueAt(i, 0)) : reason.id; line.code = String.valueOf(model.getValueAt(i, 1)); line.description = String.valueOf(model.getValueAt(i, 2)); line.quantity = 1; line.unitPrice = parseAmount(model.getValueAt(i, 3)); line.vatProfileCode = rate.profileCode; line.vatRateId = rate.id; line.ivaSriCode = rate.sriPercentageCode; line.ivaRate = rate.percentage;
                rebuilt.add(line);
            }
            Establishment selectedEstablishment = (Establishment) establishmentBox.getSelectedItem();
            EmissionPointConfig selectedPoint = (EmissionPointConfig) pointBox.getSelectedItem();
            if (selectedEstablishment == null || selectedPoint == null) throw new IllegalArgumentException("Seleccione establecimiento y punto de emisión habilitados para ND.");
            // New notes keep sequential 0 until the number is assigned; a date not in ISO form
            // (AAAA-MM-DD) makes LocalDate.parse throw, which shows the error and returns null.
            draft.establishment = selectedEstablishment.code; draft.emissionPoint = selectedPoint.code; draft.sequential = adding ? 0 : draft.sequential; draft.issueDate = LocalDate.parse(issueDate.getText().trim());
            // Support reference fields always use code "01" and come from the selected invoice.
            draft.supportElectronicId = support.id; draft.supportDocumentCode = "01"; draft.supportDocumentNumber = support.documentNumber(); draft.supportIssueDate = support.issueDate;
            // Customer data is always taken from the support invoice, replacing whatever the draft
            // held.
            draft.customerId = support.customerId; draft.customerName = support.customerName; draft.customerTaxId = support.customerTaxId; draft.customerIdType = support.customerIdType; draft.customerAddress = support.customerAddress; draft.customerEmail = support.customerEmail; draft.customerPhone = support.customerPhone;
            // The payment code is the first two characters of the label, for example "20 -
            // OTROS..." gives "20"; resetToDraft then clears any earlier processing results.
            draft.paymentMethod = String.valueOf(payment.getSelectedItem()).substring(0, 2); draft.reason = "MOTIVOS NOTA DE DÉBITO"; draft.note = note.getText().trim(); draft.additionalFields = adicionales; draft.lines = rebuilt; resetToDraft(draft); return draft;
        } catch (Exception ex) { UiUtil.showInfo(parent, ex.getMessage()); return null; }
    }

    /**
     * Column order must match the table header, because the save step reads column 0 as the reason
     * id, 1 as code, 2 as description, 3 as amount and 4 as VAT profile.
     */
    private static Object[] row(ElectronicInvoiceLine line) {
        return new Object[]{reasonIdOf(line), line.code, line.description, String.format(Locale.US, "%.2f", line.unitPrice), line.vatProfileCode, String.format(Locale.US, "%.2f", line.ivaRate), line.ivaSriCode, UiUtil.currencyFormat.format(line.total())};
    }
    /**
     * A null reason id becomes an empty string so that column 0 never holds null.
     */
    private static String reasonIdOf(ElectronicInvoiceLine line) { return line.sourceReasonId == null ? "" : line.sourceReasonId; }
    /**
     * Deep copy used for editing: lines and additional fields are copied one by one, and
     * processing fields such as accessKey or the XML are not copied and keep their defaults.
     */
    private static ElectronicInvoice copyInvoice(ElectronicInvoice source) {
        ElectronicInvoice target = new ElectronicInvoice();
        target.id = source.id; target.companyId = source.companyId; target.issuedBy = source.issuedBy; target.documentType = source.documentType; target.environment = source.environment; target.status = source.status; target.issueDate = source.issueDate; target.customerId = source.customerId; target.customerName = source.customerName; target.customerTaxId = source.customerTaxId; target.customerIdType = source.customerIdType; target.customerAddress = source.customerAddress; target.customerEmail = source.customerEmail; target.customerPhone = source.customerPhone; target.establishment = source.establishment; target.emissionPoint = source.emissionPoint; target.sequential = source.sequential; target.paymentMethod = source.paymentMethod; target.currency = source.currency; target.supportElectronicId = source.supportElectronicId; target.supportDocumentCode = source.supportDocumentCode; target.supportDocumentNumber = source.supportDocumentNumber; target.supportIssueDate = source.supportIssueDate; target.reason = source.reason; target.note = source.note; if (source.additionalFields != null) for (AdditionalFieldValue value : source.additionalFields) target.additionalFields.add(AdditionalFieldsDialog.copyAdditionalField(value)); target.rideTemplateId = source.rideTemplateId; target.rideTemplateVersion = source.rideTemplateVersion; for (ElectronicInvoiceLine line : source.lines) target.lines.add(copyLine(line)); return target;
    }
    /**
     * Field-by-field copy so that table edits and removals never change the source line.
     */
    private static ElectronicInvoiceLine copyLine(ElectronicInvoiceLine line) {
        ElectronicInvoiceLine copy = new ElectronicInvoiceLine(); copy.productServiceId = line.productServiceId; copy.sourceReasonId = line.sourceReasonId; copy.code = line.code; copy.description = line.description; copy.quantity = line.quantity; copy.unitPrice = line.unitPrice; copy.discount = line.discount; copy.vatProfileCode = line.vatProfileCode; copy.vatRateId = line.vatRateId; copy.ivaSriCode = line.ivaSriCode; copy.ivaRate = line.ivaRate; return copy;
    }
    /**
     * Clears the access key, both XML versions and the SRI states and messages, and sets status to
     * BORRADOR, so every saved note must be processed again.
     */
    private static void resetToDraft(ElectronicInvoice inv) { inv.accessKey = ""; inv.xmlUnsigned = ""; inv.xmlSigned = ""; inv.receiptState = ""; inv.authorizationState = ""; inv.sriMessages = ""; inv.status = "BORRADOR"; }
    /**
     * Strips "$" and grouping commas before parsing, so "$1,234.50" yields 1234.5; any other
     * symbol throws NumberFormatException.
     */
    private static double parseAmount(Object value) { return Double.parseDouble(String.valueOf(value).replace("$", "").replace(",", "").trim()); }
    /**
     * Selects the first label that starts with the code, for example "19" selects the credit card
     * entry; a null or unmatched code leaves the current selection.
     */
    private static void selectPayment(JComboBox<String> box, String code) { if (code == null) return; for (int i = 0; i < box.getItemCount(); i++) if (box.getItemAt(i).startsWith(code)) { box.setSelectedIndex(i); return; } }
}
