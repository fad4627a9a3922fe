/*
 * Shows a modal Swing form that creates or edits a credit note whose supporting invoice is entered
 * by hand as an external document. The form works on a copy of the given note, or on a fresh note
 * with defaults, so the caller's object is not touched. Manual lines are kept in a working list
 * and edited through small sub-dialogs; each line's VAT data comes from the rate in force on the
 * note date. On OK the fields are checked and written into the copy, the note is reset to draft
 * and validated by the service, and it is returned. On cancel or any error the method returns
 * null.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.Customer;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicInvoiceLine;
import com.pritelor.fin360.model.EmissionPointConfig;
import com.pritelor.fin360.model.Establishment;
import com.pritelor.fin360.model.GeneralCatalog;
import com.pritelor.fin360.model.GeneralCatalogItem;
import com.pritelor.fin360.model.VatRate;
import com.pritelor.fin360.service.AppService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * Holds only static helpers; the private constructor blocks instantiation.
 */
public final class ExternalCreditNoteDialog {
    private ExternalCreditNoteDialog() {}

    /**
     * Returns the filled and validated note, or null when there is no active company, the user
     * cancels, or any parse or validation step fails. Failures show their message before returning
     * null.
     */
    public static ElectronicInvoice showCreditNoteDialog(Component parent, AppService service, ElectronicInvoice current) {
        Company company = service.getActiveCompany();
        // Without an active company nothing is shown and the caller just gets null.
        if (company == null) return null;
        boolean isNew = current == null;
        // Editing goes through copyInvoice, which also copies every line, so a cancelled or failed
        // edit leaves current unchanged.
        ElectronicInvoice doc = isNew ? new ElectronicInvoice() : copyInvoice(current);
        // A new note starts as a discount-type credit note dated today, with its support marked as
        // external.
        if (isNew) {
            doc.id = UniqueIdUtil.withUniqueSuffix("NC");
            doc.companyId = company.id;
            doc.documentType = "NOTA_CREDITO";
            doc.environment = service.getSriEnvironment();
            doc.issueDate = LocalDate.now();
            doc.creditNoteKind = "DESCUENTO";
            doc.supportExternal = true;
        }
        // Only active customers of the active company that have the CLIENTE role are offered. If
        // the note's saved customer is not among them, nothing is preselected and the user must
        // choose again.
        List<Customer> customers = service.getAppData().customers.stream()
                .filter(c -> Objects.equals(c.companyId, company.id) && c.active && c.hasRole("CLIENTE"))
                .toList();
        JComboBox<Customer> customerBox = new JComboBox<>(customers.toArray(new Customer[0]));
        UiUtil.makeSearchable(customerBox, c -> c.taxId + " · " + c.name
                + (c.tradeName == null || c.tradeName.isBlank() ? "" : " · " + c.tradeName));
        customers.stream().filter(c -> Objects.equals(c.id, doc.customerId)).findFirst().ifPresent(customerBox::setSelectedItem);
        JButton addCustomer = Theme.secondaryButton("+ Cliente");
        addCustomer.addActionListener(e -> {
            Customer created = QuickMasterDialogs.createCustomer(parent, service, "CLIENTE");
            // A customer created here is added to the combo only, not to the customers list, but
            // it can still be selected and saved.
            if (created != null) { customerBox.addItem(created); customerBox.setSelectedItem(created); }
        });
        JPanel customerPanel = UiUtil.fieldWithButton(customerBox, addCustomer);
        JTextField supportNumber = new JTextField(nullToEmpty(doc.supportDocumentNumber));
        // Dates are shown in ISO form (for example 2024-03-15), which is the form LocalDate.parse
        // accepts when the dialog is confirmed.
        JTextField supportIssue = new JTextField(doc.supportIssueDate == null ? LocalDate.now().toString() : doc.supportIssueDate.toString());
        JTextField supportAuthorization = new JTextField(nullToEmpty(doc.supportAuthorization));
        // Locale.US gives a dot decimal, so a new note shows 0.00. That value fails the
        // greater-than-zero check on save unless the user changes it.
        JTextField supportTotal = new JTextField(String.format(Locale.US, "%.2f", doc.supportOriginalTotal));
        JTextField issueDate = new JTextField(doc.issueDate == null ? LocalDate.now().toString() : doc.issueDate.toString());
        JTextField reason = new JTextField(nullToEmpty(doc.reason));
        JTextField note = new JTextField(nullToEmpty(doc.note));
        JComboBox<String> kind = new JComboBox<>(new String[]{"DESCUENTO", "DEVOLUCIÓN"});
        // The stored kind has no accent while the combo shows "DEVOLUCIÓN". Any case of
        // "devolucion" maps to the accented entry, and anything else, including null, shows as
        // discount.
        kind.setSelectedItem("DEVOLUCION".equalsIgnoreCase(doc.creditNoteKind) ? "DEVOLUCIÓN" : "DESCUENTO");
        // Typed as Object because the editable combo yields a String for free text but a
        // GeneralCatalogItem for catalog entries. The first entry is a placeholder prompt.
        JComboBox<Object> reasonCatalog = new JComboBox<>();
        reasonCatalog.addItem("Seleccione / escriba libremente");
        for (GeneralCatalogItem item : service.listCatalogItems("MOTIVOS_NC")) reasonCatalog.addItem(item);
        reasonCatalog.setEditable(true);
        // A catalog pick copies the item name into the reason field, and free text is copied as
        // typed. The placeholder is ignored because it starts with "Seleccione".
        reasonCatalog.addActionListener(e -> {
            Object selected = reasonCatalog.getSelectedItem();
            if (selected instanceof GeneralCatalogItem item) reason.setText(item.name);
            else if (selected != null && !String.valueOf(selected).startsWith("Seleccione")) reason.setText(String.valueOf(selected));
        });
        List<Establishment> establishments = service.listEstablishments();
        JComboBox<Establishment> estCombo = new JComboBox<>(establishments.toArray(new Establishment[0]));
        JComboBox<EmissionPointConfig> pointCombo = new JComboBox<>();
        // Rebuilds the emission points for the selected establishment, limited to those the
        // service allows for document code "04". With no establishment the list stays empty.
        Runnable refreshPoints = () -> {
            pointCombo.removeAllItems();
            Establishment est = (Establishment) estCombo.getSelectedItem();
            if (est != null) for (EmissionPointConfig p : service.listAllowedEmissionPoints(est.id, "04")) pointCombo.addItem(p);
        };
        estCombo.addActionListener(e -> refreshPoints.run());
        // Fills the points for the establishment selected at start, usually the first one.
        refreshPoints.run();
        // When editing, the saved establishment code is selected and the points are rebuilt for it
        // before the saved point is matched. If a code is not found, the first entry stays
        // selected.
        if (!isNew) {
            for (Establishment est : establishments) if (Objects.equals(est.code, doc.establishment)) estCombo.setSelectedItem(est);
            refreshPoints.run();
            for (int i = 0; i < pointCombo.getItemCount(); i++) if (Objects.equals(pointCombo.getItemAt(i).code, doc.emissionPoint)) pointCombo.setSelectedIndex(i);
        }
        // A second working copy of the lines; it replaces doc.lines only when the dialog is
        // confirmed.
        List<ElectronicInvoiceLine> lines = new ArrayList<>();
        for (ElectronicInvoiceLine line : doc.lines) lines.add(copyLine(line));
        // The table is read-only; lines change only through the add, edit and remove buttons.
        DefaultTableModel model = new DefaultTableModel(new String[]{"Código", "Descripción", "Cantidad", "P.Unit./Base", "Perfil IVA", "IVA %", "Total"}, 0) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        };
        JTable table = new JTable(model);
        Theme.styleDataTable(table);
        // Every change rebuilds all rows from lines, so the table row i matches list index i; edit
        // and delete depend on this.
        Runnable refresh = () -> {
            model.setRowCount(0);
            for (ElectronicInvoiceLine line : lines) model.addRow(new Object[]{line.code, line.description,
                    String.format(Locale.US, "%.4f", line.quantity), UiUtil.currencyFormat.format(line.unitPrice),
                    line.vatProfileCode, String.format(Locale.US, "%.2f", line.ivaRate), UiUtil.currencyFormat.format(line.total())});
        };
        refresh.run();
        GeneralCatalog catalog = service.findActiveCatalog("MOTIVOS_NC");
        // The default discount line's code and description come from the active MOTIVOS_NC
        // catalog. When there is no catalog or a value is blank, DESCUENTO and DESCUENTO COMERCIAL
        // are used.
        String itemCode = catalog == null || isBlank(catalog.discountItemCode) ? "DESCUENTO" : catalog.discountItemCode;
        String itemDescription = catalog == null || isBlank(catalog.discountItemDescription) ? "DESCUENTO COMERCIAL" : catalog.discountItemDescription;
        JButton add = Theme.primaryButton("+ Ítem manual");
        JButton edit = Theme.secondaryButton("Editar");
        JButton delete = Theme.dangerButton("Quitar");
        // For a discount, code and description are prefilled and the price is labelled as the base
        // to credit. With no VAT profiles the user is told and no dialog opens.
        Runnable addLine = () -> {
            boolean discount = "DESCUENTO".equals(kind.getSelectedItem());
            JTextField code = new JTextField(discount ? itemCode : "");
            JTextField description = new JTextField(discount ? itemDescription : "");
            JTextField quantity = new JTextField("1");
            JTextField price = new JTextField("0.00");
            JComboBox<String> profile = new JComboBox<>(service.listVatProfileCodes().toArray(new String[0]));
            if (profile.getItemCount() == 0) { UiUtil.showInfo(parent, "Configure una tarifa IVA."); return; }
            JPanel panel = UiUtil.formGrid("Código *", code, "Descripción *", description, "Cantidad *", quantity,
                    discount ? "Base a acreditar *" : "Precio unitario *", price, "Perfil IVA *", profile);
            if (UiUtil.showFormDialog(parent, panel, discount ? "Agregar descuento por tarifa" : "Agregar ítem de devolución",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
            // The rate is looked up for the company, the chosen profile and the note date
            // currently typed. An unparsable date therefore aborts the add, and its exception
            // message is shown.
            try {
                LocalDate date = LocalDate.parse(issueDate.getText().trim());
                VatRate rate = service.findVatRate(company.id, String.valueOf(profile.getSelectedItem()), date);
                if (rate == null) throw new IllegalArgumentException("No existe tarifa IVA vigente para el perfil seleccionado.");
                ElectronicInvoiceLine line = new ElectronicInvoiceLine();
                line.code = code.getText().trim(); line.description = description.getText().trim();
                // A comma is read as the decimal mark, so "2,5" becomes 2.5.
                line.quantity = Double.parseDouble(quantity.getText().replace(",", "."));
                line.unitPrice = Double.parseDouble(price.getText().replace(",", "."));
                // The profile code stored is the one on the found rate, together with its id, SRI
                // percentage code and percentage.
                line.vatProfileCode = rate.profileCode; line.vatRateId = rate.id; line.ivaSriCode = rate.sriPercentageCode; line.ivaRate = rate.percentage;
                // A blank code or description, or a quantity or value of zero or less, is
                // rejected. The line is not added, and the entered values are lost with the closed
                // sub-dialog.
                if (line.code.isBlank() || line.description.isBlank() || line.quantity <= 0 || line.unitPrice <= 0)
                    throw new IllegalArgumentException("Complete código, descripción, cantidad y valor.");
                lines.add(line); refresh.run();
            } catch (Exception ex) { UiUtil.showInfo(parent, ex.getMessage()); }
        };
        add.addActionListener(e -> addLine.run());
        // All new values are parsed and checked before the line is changed, so a failed edit
        // leaves the line as it was.
        edit.addActionListener(e -> {
            int row = table.getSelectedRow(); if (row < 0) return;
            ElectronicInvoiceLine line = lines.get(table.convertRowIndexToModel(row));
            JTextField code = new JTextField(line.code), description = new JTextField(line.description),
                    quantity = new JTextField(String.valueOf(line.quantity)), price = new JTextField(String.valueOf(line.unitPrice));
            JComboBox<String> profile = new JComboBox<>(service.listVatProfileCodes().toArray(new String[0]));
            // If the saved profile is no longer listed, the combo keeps its first entry, and that
            // profile's rate is used on OK.
            profile.setSelectedItem(line.vatProfileCode);
            JPanel panel = UiUtil.formGrid("Código *", code, "Descripción *", description, "Cantidad *", quantity, "Precio/Base *", price, "Perfil IVA *", profile);
            if (UiUtil.showFormDialog(parent, panel, "Editar ítem manual", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                try {
                    VatRate rate = service.findVatRate(company.id, String.valueOf(profile.getSelectedItem()), LocalDate.parse(issueDate.getText().trim()));
                    if (rate == null) throw new IllegalArgumentException("No existe tarifa IVA vigente para el perfil seleccionado.");
                    double newQuantity = Double.parseDouble(quantity.getText().replace(",", "."));
                    double newPrice = Double.parseDouble(price.getText().replace(",", "."));
                    if (code.getText().isBlank() || description.getText().isBlank() || newQuantity <= 0 || newPrice <= 0)
                        throw new IllegalArgumentException("Complete código, descripción, cantidad y valor.");
                    line.code = code.getText().trim(); line.description = description.getText().trim();
                    line.quantity = newQuantity;
                    line.unitPrice = newPrice;
                    line.vatProfileCode = rate.profileCode; line.vatRateId = rate.id; line.ivaSriCode = rate.sriPercentageCode; line.ivaRate = rate.percentage;
                    refresh.run();
                } catch (Exception ex) { UiUtil.showInfo(parent, ex.getMessage()); }
            }
        });
        // Removes the selected line by model index and redraws; nothing happens without a
        // selection.
        delete.addActionListener(e -> { int row = table.getSelectedRow(); if (row >= 0) { lines.remove(table.convertRowIndexToModel(row)); refresh.run(); } });
        JPanel fields = UiUtil.twoColumnForm(
                "Cliente *", customerPanel,
                "Tipo NC *", kind,
                "Factura sustento externa *", supportNumber,
                "Fecha factura sustento *", supportIssue,
                "Autorización / clave sustento", supportAuthorization,
                "Total original factura *", supportTotal,
                "Fecha NC *", issueDate,
                "Establecimiento *", estCombo,
                "Punto emisión 04 *", pointCombo,
                "Motivo sugerido", reasonCatalog,
                "Motivo / descripción *", reason,
                "Observación", note);
        JPanel form = new JPanel(new BorderLayout(8, 8));
        form.add(fields, BorderLayout.NORTH);
        form.add(UiUtil.scrollableTable(table), BorderLayout.CENTER);
        form.add(UiUtil.wrapPanel(new Component[]{add, edit, delete}), BorderLayout.SOUTH);
        // A fixed preferred size leaves room for the twelve fields and the lines table.
        form.setPreferredSize(new Dimension(1140, 720));
        int option = UiUtil.showFormDialog(parent, form,
                isNew ? "Nueva Nota de Crédito · factura externa" : "Editar Nota de Crédito · factura externa",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancelling discards the copy and all lines.
        if (option != JOptionPane.OK_OPTION) return null;
        // Checks run in order and stop at the first failure. The message is shown, null is
        // returned, and everything entered in the form is lost.
        try {
            Customer customer = customerBox.getSelectedItem() instanceof Customer c ? c : null;
            if (customer == null) throw new IllegalArgumentException("Seleccione o cree el cliente.");
            if (lines.isEmpty()) throw new IllegalArgumentException("Agregue al menos un ítem manual.");
            Establishment est = (Establishment) estCombo.getSelectedItem();
            EmissionPointConfig point = (EmissionPointConfig) pointCombo.getSelectedItem();
            if (est == null || point == null) throw new IllegalArgumentException("Seleccione establecimiento y punto de emisión 04.");
            // A comma decimal is accepted, so "125,50" becomes 125.5. A value of zero or less is
            // rejected.
            double original = Double.parseDouble(supportTotal.getText().replace(",", "."));
            if (original <= 0) throw new IllegalArgumentException("Ingrese el total original de la factura externa.");
            doc.supportExternal = true;
            doc.supportOriginalTotal = original;
            // Because the support is external, its electronic id is cleared and its document code
            // is always "01".
            doc.supportElectronicId = ""; doc.supportDocumentCode = "01";
            doc.supportDocumentNumber = supportNumber.getText().trim();
            // A bad support or note date throws after earlier fields were already set, but the
            // partly updated copy is then discarded.
            doc.supportIssueDate = LocalDate.parse(supportIssue.getText().trim());
            doc.supportAuthorization = supportAuthorization.getText().trim();
            doc.issueDate = LocalDate.parse(issueDate.getText().trim());
            doc.establishment = est.code; doc.emissionPoint = point.code;
            doc.customerId = customer.id; doc.customerName = customer.name; doc.customerTaxId = customer.taxId;
            // Without an explicit id type, a 13-digit tax id maps to "04", anything else to "05"
            doc.customerIdType = isBlank(customer.idType) ? (nullToEmpty(customer.taxId).replaceAll("\\D", "").length() == 13 ? "04" : "05") : customer.idType;
            doc.customerAddress = nullToEmpty(customer.address);
            doc.customerEmail = nullToEmpty(customer.email);
            doc.customerPhone = nullToEmpty(customer.phone);
            // Converts back to the unaccented stored value.
            doc.creditNoteKind = "DEVOLUCIÓN".equals(kind.getSelectedItem()) ? "DEVOLUCION" : "DESCUENTO";
            doc.reason = reason.getText().trim(); doc.note = note.getText().trim();
            doc.lines = lines; doc.paymentMethod = "01";
            // Every save resets the note to draft and clears the access key and both XML texts, so
            // nothing generated for earlier content is carried over.
            doc.status = "BORRADOR"; doc.accessKey = ""; doc.xmlUnsigned = ""; doc.xmlSigned = "";
            // Service validation runs last; any exception it throws is shown, and null is
            // returned.
            service.validateCreditNote(doc);
            return doc;
        } catch (Exception ex) { UiUtil.showInfo(parent, ex.getMessage()); return null; }
    }

    private static boolean isBlank(String s) { return s == null || s.isBlank(); }

    private static String nullToEmpty(String s) { return s == null ? "" : s; }

    /**
     * Copies the header fields and deep-copies the lines. Fields not listed, such as the access
     * key, XML texts and payment method, keep the defaults of a new ElectronicInvoice. It needs
     * source.lines to be non-null and the new copy to start with a list to add to.
     */
    private static ElectronicInvoice copyInvoice(ElectronicInvoice source) {
        ElectronicInvoice copy = new ElectronicInvoice();
        copy.id = source.id; copy.companyId = source.companyId; copy.documentType = source.documentType;
        copy.environment = source.environment; copy.status = source.status; copy.issueDate = source.issueDate;
        copy.customerId = source.customerId; copy.customerName = source.customerName; copy.customerTaxId = source.customerTaxId;
        copy.customerIdType = source.customerIdType; copy.customerAddress = source.customerAddress;
        copy.customerEmail = source.customerEmail; copy.customerPhone = source.customerPhone;
        copy.establishment = source.establishment; copy.emissionPoint = source.emissionPoint; copy.sequential = source.sequential;
        copy.supportExternal = source.supportExternal; copy.supportOriginalTotal = source.supportOriginalTotal;
        copy.supportElectronicId = source.supportElectronicId; copy.supportDocumentCode = source.supportDocumentCode;
        copy.supportDocumentNumber = source.supportDocumentNumber; copy.supportIssueDate = source.supportIssueDate;
        copy.supportAuthorization = source.supportAuthorization; copy.reason = source.reason;
        copy.creditNoteKind = source.creditNoteKind; copy.note = source.note;
        for (ElectronicInvoiceLine line : source.lines) copy.lines.add(copyLine(line));
        return copy;
    }

    /**
     * Builds a new line with the same values, so editing the copy never changes the source line.
     */
    private static ElectronicInvoiceLine copyLine(ElectronicInvoiceLine source) {
        ElectronicInvoiceLine copy = new ElectronicInvoiceLine();
        copy.productServiceId = source.productServiceId; copy.code = source.code; copy.auxiliaryCode = source.auxiliaryCode;
        copy.description = source.description; copy.quantity = source.quantity; copy.unitPrice = source.unitPrice;
        copy.discount = source.discount; copy.vatProfileCode = source.vatProfileCode; copy.vatRateId = source.vatRateId;
        copy.ivaSriCode = source.ivaSriCode; copy.ivaRate = source.ivaRate;
        copy.iceCode = source.iceCode; copy.iceRate = source.iceRate;
        return copy;
    }
}
