/*
 * Shows a modal form that creates or edits a debit note backed by an external supporting invoice,
 * and returns it as a draft ElectronicInvoice, or null on cancel or invalid input. The note being
 * built is always a fresh object or a copy of the given one, so the caller's invoice is not
 * modified. The lines live in a separate working list that the add, edit and remove buttons change
 * and one refresh routine redraws into the table. Emission points are reloaded whenever the
 * establishment changes. Fields are validated and written back only after OK, and the result then
 * has its signing and authorization data cleared.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.Customer;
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
 * Modal para notas de débito. Solo admite sustento externo.
 */
public final class ExternalDebitNoteDialog {
    /**
     * Everything here is static, so the private constructor blocks instantiation.
     */
    private ExternalDebitNoteDialog() {
    }

    /**
     * Returns null at once when no company is active. Shows a hint and returns null when no debit
     * note reasons are configured, because every line must come from a reason. Otherwise it
     * returns the note built from the form, or null on cancel or a validation error.
     */
    public static ElectronicInvoice showDebitNoteDialog(Component parent, AppService service, ElectronicInvoice original) {
        Company company = service.getActiveCompany();
        if (company == null) return null;
        List<DebitNoteReason> reasons = service.listDebitNoteReasons();
        if (reasons.isEmpty()) {
            UiUtil.showInfo(parent, "Configure motivos ND en Configuración > Catálogos generales.");
            return null;
        }
        final boolean isNew = original == null;
        ElectronicInvoice note = isNew ? new ElectronicInvoice() : copyInvoice(original);
        // Defaults apply only to a new note; an edited note keeps its copied values, including its
        // id, status and sequential.
        if (isNew) {
            note.id = UniqueIdUtil.withUniqueSuffix("ND");
            note.companyId = company.id;
            note.documentType = "NOTA_DEBITO";
            note.environment = service.getSriEnvironment();
            note.issueDate = LocalDate.now();
            note.supportExternal = true;
        }

        // Only active customers of the active company with the CLIENTE role are offered. An edited
        // note whose customer is not in this list opens with the first entry selected, because a
        // JComboBox built from an array preselects index 0.
        List<Customer> customers = service.getAppData().customers.stream()
                .filter(c -> Objects.equals(c.companyId, company.id) && c.active && c.hasRole("CLIENTE"))
                .toList();
        JComboBox<Customer> customerBox = new JComboBox<>(customers.toArray(Customer[]::new));
        UiUtil.makeSearchable(customerBox, c -> c.taxId + " · " + c.name + (c.tradeName == null || c.tradeName.isBlank() ? "" : " · " + c.tradeName));
        customers.stream().filter(c -> Objects.equals(c.id, note.customerId)).findFirst().ifPresent(customerBox::setSelectedItem);
        JButton addCustomer = Theme.secondaryButton("+ Cliente");
        // A customer from the quick-create dialog is appended to this box and selected; a null
        // result leaves the box unchanged.
        addCustomer.addActionListener(e -> {
            Customer created = QuickMasterDialogs.createCustomer(parent, service, "CLIENTE");
            if (created != null) {
                customerBox.addItem(created);
                customerBox.setSelectedItem(created);
            }
        });

        JTextField supportId = new JTextField(orEmpty(note.supportDocumentNumber));
        // Missing dates default to today in ISO text (yyyy-MM-dd), which is the format the later
        // LocalDate.parse calls expect.
        JTextField supportDate = new JTextField(note.supportIssueDate == null ? LocalDate.now().toString() : note.supportIssueDate.toString());
        JTextField supportAuth = new JTextField(orEmpty(note.supportAuthorization));
        JTextField issueDate = new JTextField(note.issueDate == null ? LocalDate.now().toString() : note.issueDate.toString());
        JTextField observation = new JTextField(orEmpty(note.note));

        List<Establishment> establishments = service.listEstablishments();
        JComboBox<Establishment> establishmentBox = new JComboBox<>(establishments.toArray(Establishment[]::new));
        JComboBox<EmissionPointConfig> emissionBox = new JComboBox<>();
        // Clears the emission point list before reloading it for the selected establishment,
        // passing "05", so points from a previously chosen establishment never remain.
        Runnable refreshEmission = () -> {
            emissionBox.removeAllItems();
            Establishment selected = (Establishment) establishmentBox.getSelectedItem();
            if (selected != null) for (EmissionPointConfig e : service.listAllowedEmissionPoints(selected.id, "05")) emissionBox.addItem(e);
        };
        // The listener is registered first so later user choices also refresh; the immediate run
        // fills the points for the initially selected establishment.
        establishmentBox.addActionListener(e -> refreshEmission.run());
        refreshEmission.run();
        // For an edited note, the saved establishment and emission point are matched by code.
        // refreshEmission runs again explicitly so the point list belongs to that establishment
        // before the point is searched. If a code has no match, the current selection stays.
        if (!isNew) {
            for (Establishment item : establishments) if (Objects.equals(item.code, note.establishment)) establishmentBox.setSelectedItem(item);
            refreshEmission.run();
            for (int i = 0; i < emissionBox.getItemCount(); i++) if (Objects.equals(emissionBox.getItemAt(i).code, note.emissionPoint)) emissionBox.setSelectedIndex(i);
        }

        // Each entry begins with a two-character code. selectPayment matches on this prefix, and
        // the save step keeps only those two characters, so "19 - TARJETA DE CREDITO" is stored as
        // "19".
        JComboBox<String> payment = new JComboBox<>(new String[]{"01 - SIN UTILIZACION DEL SISTEMA FINANCIERO", "20 - OTROS CON UTILIZACION DEL SISTEMA FINANCIERO", "19 - TARJETA DE CREDITO", "16 - TARJETA DE DEBITO"});
        selectPayment(payment, note.paymentMethod);

        // The working list is assigned to the note only on a valid save, so cancelling leaves
        // note.lines as they were.
        List<ElectronicInvoiceLine> lines = new ArrayList<>();
        for (ElectronicInvoiceLine line : note.lines) lines.add(copyLine(line));
        // Cells are read-only, so values change only through the buttons. Rows are added in list
        // order, which means a model row index is also an index into lines.
        DefaultTableModel lineModel = new DefaultTableModel(new String[]{"Código", "Razón / motivo", "Valor base", "Perfil IVA", "IVA %", "Total"}, 0) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        };
        JTable lineTable = new JTable(lineModel);
        Theme.styleDataTable(lineTable);
        Runnable refreshLines = () -> {
            lineModel.setRowCount(0);
            for (ElectronicInvoiceLine line : lines) {
                // The rate is printed with two decimals in Locale.US, so 15.0 shows as "15.00"
                // whatever the default locale is.
                lineModel.addRow(new Object[]{line.code, line.description, UiUtil.currencyFormat.format(line.unitPrice),
                        line.vatProfileCode, String.format(Locale.US, "%.2f", line.ivaRate), UiUtil.currencyFormat.format(line.total())});
            }
        };
        refreshLines.run();

        JButton addLine = Theme.primaryButton("+ Motivo");
        JButton editLine = Theme.secondaryButton("Editar");
        JButton removeLine = Theme.dangerButton("Quitar");
        // Adds one line for a chosen reason, with the first reason preselected, and a base value
        // that accepts a comma decimal: "12,50" parses as 12.5. The VAT rate is looked up for the
        // reason's profile at the support date currently typed in the form, so that field must
        // already hold valid ISO text. A parse error, a value of zero or less, or a missing rate
        // shows the exception message and adds nothing. Quantity is always 1.0.
        Runnable addReason = () -> {
            DebitNoteReason reason = (DebitNoteReason) JOptionPane.showInputDialog(parent, "Motivo parametrizado", "Agregar motivo ND", JOptionPane.PLAIN_MESSAGE, null, reasons.toArray(), reasons.get(0));
            if (reason == null) return;
            String valueText = JOptionPane.showInputDialog(parent, "Valor base del motivo:", "0.00");
            if (valueText == null) return;
            try {
                double value = Double.parseDouble(valueText.replace(",", ".").trim());
                if (value <= 0) throw new IllegalArgumentException("Valor debe ser mayor a cero.");
                LocalDate supportDateValue = LocalDate.parse(supportDate.getText().trim());
                VatRate rate = service.findVatRate(company.id, reason.vatProfileCode, supportDateValue);
                if (rate == null) throw new IllegalArgumentException("El motivo no tiene tarifa IVA vigente para la fecha del sustento.");
                ElectronicInvoiceLine line = new ElectronicInvoiceLine();
                // A reason without a product or service id stores an empty string, not null.
                line.productServiceId = reason.productServiceId == null ? "" : reason.productServiceId;
                line.sourceReasonId = reason.id;
                line.code = reason.code;
                line.description = reason.name;
                line.quantity = 1.0;
                line.unitPrice = value;
                // The profile, rate id, code and percentage come from the rate found for the
                // support date, not from the reason itself.
                line.vatProfileCode = rate.profileCode;
                line.vatRateId = rate.id;
                line.ivaSriCode = rate.sriPercentageCode;
                line.ivaRate = rate.percentage;
                lines.add(line);
                refreshLines.run();
            } catch (Exception ex) {
                UiUtil.showInfo(parent, ex.getMessage());
            }
        };
        addLine.addActionListener(e -> addReason.run());
        // Changes only the base value of the selected line; its VAT data stay as they were when
        // the line was added. With no row selected, nothing happens.
        editLine.addActionListener(e -> {
            int row = lineTable.getSelectedRow();
            if (row < 0) return;
            ElectronicInvoiceLine line = lines.get(lineTable.convertRowIndexToModel(row));
            String value = JOptionPane.showInputDialog(parent, "Valor base:", String.valueOf(line.unitPrice));
            if (value == null) return;
            try {
                double newValue = Double.parseDouble(value.replace(",", "."));
                if (newValue <= 0) throw new IllegalArgumentException("Valor debe ser mayor a cero.");
                line.unitPrice = newValue;
                refreshLines.run();
            } catch (Exception ex) {
                UiUtil.showInfo(parent, ex.getMessage());
            }
        });
        // Removes the selected line through its model index; with no selection, nothing happens.
        removeLine.addActionListener(e -> {
            int row = lineTable.getSelectedRow();
            if (row >= 0) {
                lines.remove(lineTable.convertRowIndexToModel(row));
                refreshLines.run();
            }
        });

        JPanel form = UiUtil.twoColumnForm(
                "Cliente *", UiUtil.fieldWithButton(customerBox, addCustomer),
                "Factura sustento externa *", supportId,
                "Fecha factura sustento *", supportDate,
                "Autorización / clave sustento", supportAuth,
                "Fecha ND *", issueDate,
                "Establecimiento *", establishmentBox,
                "Punto emisión 05 *", emissionBox,
                "Forma de pago", payment,
                "Observación", observation);
        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.add(form, BorderLayout.NORTH);
        content.add(UiUtil.scrollableTable(lineTable), BorderLayout.CENTER);
        content.add(UiUtil.wrapPanel(addLine, editLine, removeLine), BorderLayout.SOUTH);
        content.setPreferredSize(new Dimension(1080, 650));

        // Any result other than OK, including closing the window, returns null and discards all
        // edits.
        if (UiUtil.showFormDialog(parent, content, isNew ? "Nueva Nota de Débito · factura externa" : "Editar Nota de Débito · factura externa", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return null;
        }

        // Checks run after the dialog has closed, in this order: customer, at least one line,
        // establishment and point, support number, then both date parses. The first failure shows
        // its message and returns null; the form is not reopened.
        try {
            Customer customer = customerBox.getSelectedItem() instanceof Customer c ? c : null;
            if (customer == null) throw new IllegalArgumentException("Seleccione o cree el cliente.");
            if (lines.isEmpty()) throw new IllegalArgumentException("Agregue al menos un motivo.");
            Establishment selectedEstablishment = (Establishment) establishmentBox.getSelectedItem();
            EmissionPointConfig selectedPoint = (EmissionPointConfig) emissionBox.getSelectedItem();
            if (selectedEstablishment == null || selectedPoint == null) throw new IllegalArgumentException("Seleccione establecimiento y punto de emisión 05.");
            if (supportId.getText().trim().isBlank()) throw new IllegalArgumentException("Ingrese la factura sustento externa.");
            // These support fields are always fixed for an external invoice: there is no linked
            // electronic document id, and the document code is "01".
            note.supportExternal = true;
            note.supportElectronicId = "";
            note.supportDocumentCode = "01";
            note.supportDocumentNumber = supportId.getText().trim();
            note.supportIssueDate = LocalDate.parse(supportDate.getText().trim());
            note.supportAuthorization = supportAuth.getText().trim();
            note.issueDate = LocalDate.parse(issueDate.getText().trim());
            note.establishment = selectedEstablishment.code;
            note.emissionPoint = selectedPoint.code;
            note.customerId = customer.id;
            note.customerName = customer.name;
            note.customerTaxId = customer.taxId;
            // Uses the customer's own id type when one is set. Otherwise it counts only the digits
            // of the tax id: exactly 13 digits gives "04" (for example "1790012345001"), and any
            // other count gives "05" (for example "0912345678", which has 10).
            note.customerIdType = orEmpty(customer.idType).isBlank() ? (orEmpty(customer.taxId).replaceAll("\\D", "").length() == 13 ? "04" : "05") : customer.idType;
            note.customerAddress = orEmpty(customer.address);
            note.customerEmail = orEmpty(customer.email);
            note.customerPhone = orEmpty(customer.phone);
            // The box holds only the fixed entries and has one selected from the start, so the
            // two-character substring always exists.
            note.paymentMethod = String.valueOf(payment.getSelectedItem()).substring(0, 2);
            note.reason = "MOTIVOS NOTA DE DÉBITO";
            note.note = observation.getText().trim();
            note.lines = lines;
            // Every save returns a draft. Any access key, XML and SRI state carried over from the
            // original is cleared, and the status is set to BORRADOR.
            resetAsDraft(note);
            return note;
        } catch (Exception ex) {
            UiUtil.showInfo(parent, ex.getMessage());
            return null;
        }
    }

    /**
     * Copies header fields one by one and each line through copyLine, so the list and line objects
     * are new while immutable values such as strings and dates are shared. Access key, XML and SRI
     * state fields are not copied.
     */
    private static ElectronicInvoice copyInvoice(ElectronicInvoice source) {
        ElectronicInvoice note = new ElectronicInvoice();
        note.id = source.id; note.companyId = source.companyId; note.documentType = source.documentType; note.environment = source.environment;
        note.status = source.status; note.issueDate = source.issueDate; note.customerId = source.customerId; note.customerName = source.customerName;
        note.customerTaxId = source.customerTaxId; note.customerIdType = source.customerIdType; note.customerAddress = source.customerAddress;
        note.customerEmail = source.customerEmail; note.customerPhone = source.customerPhone; note.establishment = source.establishment;
        note.emissionPoint = source.emissionPoint; note.sequential = source.sequential; note.paymentMethod = source.paymentMethod;
        note.supportExternal = source.supportExternal; note.supportOriginalTotal = source.supportOriginalTotal; note.supportElectronicId = source.supportElectronicId;
        note.supportDocumentCode = source.supportDocumentCode; note.supportDocumentNumber = source.supportDocumentNumber; note.supportIssueDate = source.supportIssueDate;
        note.supportAuthorization = source.supportAuthorization; note.reason = source.reason; note.note = source.note;
        for (ElectronicInvoiceLine line : source.lines) note.lines.add(copyLine(line));
        return note;
    }

    /**
     * Field-by-field copy of a line, so editing in the dialog never touches the caller's line
     * objects.
     */
    private static ElectronicInvoiceLine copyLine(ElectronicInvoiceLine source) {
        ElectronicInvoiceLine line = new ElectronicInvoiceLine();
        line.productServiceId = source.productServiceId; line.sourceReasonId = source.sourceReasonId; line.code = source.code; line.description = source.description;
        line.quantity = source.quantity; line.unitPrice = source.unitPrice; line.discount = source.discount; line.vatProfileCode = source.vatProfileCode;
        line.vatRateId = source.vatRateId; line.ivaSriCode = source.ivaSriCode; line.ivaRate = source.ivaRate;
        return line;
    }

    private static void resetAsDraft(ElectronicInvoice note) {
        note.accessKey = ""; note.xmlUnsigned = ""; note.xmlSigned = ""; note.receiptState = ""; note.authorizationState = ""; note.sriMessages = ""; note.status = "BORRADOR";
    }

    /**
     * Selects the first entry that starts with the stored code, so "20" selects the second entry.
     * A null or unmatched code keeps the current selection.
     */
    private static void selectPayment(JComboBox<String> box, String code) {
        if (code == null) return;
        for (int i = 0; i < box.getItemCount(); i++) if (box.getItemAt(i).startsWith(code)) { box.setSelectedIndex(i); return; }
    }

    /**
     * Maps null to an empty string, so text fields and the isBlank checks never receive null.
     */
    private static String orEmpty(String value) { return value == null ? "" : value; }
}
