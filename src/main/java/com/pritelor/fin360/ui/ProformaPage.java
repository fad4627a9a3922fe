/*
 * Lists the active company's proformas in a table and lets the user create, edit, duplicate,
 * approve, print, export and convert them to invoices. Each row action first maps the selected
 * table row back to a stored Proforma through its ID column. It then changes the data held by
 * AppService, records an audit entry where the code does so, saves, and calls refresh to rebuild
 * the table. Editing works on a detached copy whose lines sit in a local list that a line table
 * mirrors row for row. The stored object is replaced only after the dialog is confirmed and its
 * input passes validation. The toolbar buttons and the table's popup menu call the same handlers.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.Customer;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicInvoiceLine;
import com.pritelor.fin360.model.EmissionPointConfig;
import com.pritelor.fin360.model.Establishment;
import com.pritelor.fin360.model.ProductService;
import com.pritelor.fin360.model.Proforma;
import com.pritelor.fin360.model.VatRate;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.CommercialPdfRenderer;
import com.pritelor.fin360.service.ExcelExporter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public class ProformaPage extends AbstractPage {

    /**
     * Column 0 holds the proforma ID, which selected() reads back to find the record, so the ID
     * must stay in the first column.
     */
    private final DefaultTableModel model = UiUtil.createTableModel(new String[]{
            "ID", "Fecha", "Proforma", "Cliente", "Validez", "Subtotal", "IVA", "Total",
            "Estado", "Factura originada"
    });

    private final JTable table = new JTable(model);

    public ProformaPage(AppService app) {
        super(app, "Proformas / cotizaciones", "Prepare una oferta antes de facturar. Una proforma aprobada puede convertirse a factura sin volver a digitar ítems.");

        JButton newBtn = Theme.primaryButton("+ Nueva proforma");
        JButton editBtn = Theme.secondaryButton("Editar");
        JButton pdf = Theme.secondaryButton("PDF / Imprimir");
        JButton approve = Theme.successButton("Aprobar");
        JButton convert = Theme.successButton("Convertir a factura");
        JButton duplicate = Theme.secondaryButton("Duplicar");
        JButton excel = Theme.secondaryButton("Exportar Excel");

        newBtn.addActionListener(e -> edit(null));
        editBtn.addActionListener(e -> {
            Proforma p = selected();
            if (p != null) edit(p);
        });
        pdf.addActionListener(e -> pdf());
        approve.addActionListener(e -> setStatus("APROBADA"));
        convert.addActionListener(e -> convert());
        duplicate.addActionListener(e -> duplicate());
        excel.addActionListener(e -> export());

        JPanel panel = Theme.createCard(new BorderLayout(8, 8));
        panel.add(UiUtil.wrapPanel(new Component[]{newBtn, editBtn, duplicate, approve, convert, pdf, excel}), BorderLayout.NORTH);
        panel.add(UiUtil.scrollableTable(table), BorderLayout.CENTER);
        add(panel, BorderLayout.CENTER);

        installMenu();
        refresh();
    }

    @Override
    public void refresh() {
        // Clears the table and reloads every proforma from the service, so a change to the stored
        // data appears only once refresh runs.
        model.setRowCount(0);
        for (Proforma p : app.listProformas()) {
            // When the proforma was never converted, or the link was cleared by duplicate, no
            // invoice is found and the last column stays an empty string.
            ElectronicInvoice invoice = app.findElectronicInvoice(p.convertedInvoiceId);
            model.addRow(new Object[]{
                    p.id,
                    p.issueDate,
                    p.displayNumber(),
                    p.customerName,
                    p.validUntil,
                    UiUtil.currencyFormat.format(p.subtotal()),
                    UiUtil.currencyFormat.format(p.iva()),
                    UiUtil.currencyFormat.format(p.total()),
                    p.status,
                    invoice == null ? "" : invoice.documentNumber()
            });
        }
        // Column 8 is the Estado column, and its renderer is applied again after every reload.
        UiUtil.setColumnRenderer(table, 8);
    }

    /**
     * Returns null when no row is selected, and every action that calls this returns early on
     * null.
     */
    private Proforma selected() {
        int row = table.getSelectedRow();
        if (row < 0) return null;
        // Turns the view index into a model index, so sorting or filtering the table does not pick
        // the wrong record.
        row = table.convertRowIndexToModel(row);
        return app.findProforma(String.valueOf(model.getValueAt(row, 0)));
    }

    /**
     * A null argument means create. Otherwise the dialog works on a copy, so cancelling or failing
     * validation leaves the stored proforma untouched.
     */
    private void edit(Proforma existing) {
        if (!app.hasActiveCompany()) {
            UiUtil.showInfo(this, "Seleccione una empresa.");
            return;
        }

        boolean creating = existing == null;
        Proforma proforma = creating ? new Proforma() : copy(existing);

        if (creating) {
            // A new proforma gets a fresh unique ID, the active company and the next number.
            // Establishment and emission point come from the default emission point for document
            // type "01" when one exists; if there is none, they keep the Proforma defaults.
            proforma.id = UniqueIdUtil.withUniqueSuffix("PRO");
            proforma.companyId = app.getActiveCompanyId();
            proforma.number = app.nextProformaNumber();

            EmissionPointConfig defaultPoint = app.findDefaultEmissionPoint("01");
            if (defaultPoint != null) {
                Establishment establishment = app.findEstablishment(defaultPoint.establishmentId);
                if (establishment != null) proforma.establishment = establishment.code;
                proforma.emissionPoint = defaultPoint.code;
            }
        }

        // Only active customers of the active company that have the CLIENTE role are offered in
        // the combo.
        List<Customer> customers = app.getAppData().customers.stream()
                .filter(c -> Objects.equals(c.companyId, app.getActiveCompanyId()) && c.active && c.hasRole("CLIENTE"))
                .toList();

        JComboBox<Customer> customerCombo = new JComboBox<>(customers.toArray(new Customer[0]));
        UiUtil.makeSearchable(customerCombo, c -> c.taxId + " · " + c.name + (c.tradeName == null || c.tradeName.isBlank() ? "" : " · " + c.tradeName));

        // Assumes customerId is never null, because isBlank is called on it directly. A blank ID
        // means there is no customer to preselect.
        if (!proforma.customerId.isBlank()) {
            customers.stream()
                    .filter(c -> c.id.equals(proforma.customerId))
                    .findFirst()
                    .ifPresent(customerCombo::setSelectedItem);
        }

        JButton quickCustomer = Theme.secondaryButton("+ Crear cliente");
        // A customer created from here is added to the combo and selected, so it can be used
        // without reopening the dialog.
        quickCustomer.addActionListener(ev -> {
            Customer created = QuickMasterDialogs.createCustomer(this, app, "CLIENTE");
            if (created != null) {
                customerCombo.addItem(created);
                customerCombo.setSelectedItem(created);
            }
        });

        // Dates are shown through their toString form, which is the ISO layout that
        // LocalDate.parse reads back on save.
        JTextField dateField = new JTextField(String.valueOf(proforma.issueDate));
        JTextField validUntilField = new JTextField(String.valueOf(proforma.validUntil));
        JTextField paymentField = new JTextField(proforma.paymentTerms);
        JTextField deliveryField = new JTextField(proforma.deliveryTerms);
        JTextArea obsArea = new JTextArea(proforma.observation, 3, 40);

        // Cells are read-only. Lines change only through the add and remove buttons, which keeps
        // this model aligned index for index with the lines list.
        DefaultTableModel linesModel = new DefaultTableModel(new String[]{
                "Código", "Descripción", "Cantidad", "P.Unit.", "Desc.", "IVA %", "Total"
        }, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        // Lines are copied a second time, so changes made in this dialog reach the proforma only
        // when the list is assigned on save.
        List<ElectronicInvoiceLine> lines = new ArrayList<>();
        for (ElectronicInvoiceLine line : proforma.lines) {
            ElectronicInvoiceLine copy = copyLine(line);
            lines.add(copy);
            linesModel.addRow(row(copy));
        }

        JTable lineTable = new JTable(linesModel);
        Theme.styleDataTable(lineTable);

        JLabel total = new JLabel();
        total.setFont(total.getFont().deriveFont(Font.BOLD, 18f));

        // The total is summed from the lines list with line.total(), not read from the table. It
        // is run again after every add or remove.
        Runnable updateTotal = () -> total.setText("TOTAL  " + UiUtil.currencyFormat.format(lines.stream().mapToDouble(ElectronicInvoiceLine::total).sum()));
        updateTotal.run();

        JButton addCatalog = Theme.primaryButton("+ Producto / servicio");
        JButton addItem = Theme.secondaryButton("+ Crear ítem");
        JButton remove = Theme.dangerButton("Quitar");

        // The date field is read when the button is clicked, so the VAT rate is looked up for the
        // issue date currently typed, not the one already saved.
        addCatalog.addActionListener(e -> addCatalogItem(lines, linesModel, dateField.getText(), updateTotal));
        addItem.addActionListener(e -> {
            ProductService created = QuickMasterDialogs.createProductService(this, app, "SERVICIO");
            if (created != null) addSpecificItem(created, lines, linesModel, dateField.getText(), updateTotal);
        });
        // The same model index is removed from both the list and the table model, which keeps the
        // two aligned.
        remove.addActionListener(e -> {
            int selectedRow = lineTable.getSelectedRow();
            if (selectedRow >= 0) {
                int modelRow = lineTable.convertRowIndexToModel(selectedRow);
                lines.remove(modelRow);
                linesModel.removeRow(modelRow);
                updateTotal.run();
            }
        });

        JPanel form = new JPanel(new GridLayout(0, 2, 8, 7));
        form.add(new JLabel("Cliente *"));
        JPanel clientRow = new JPanel(new BorderLayout(5, 0));
        clientRow.add(customerCombo, BorderLayout.CENTER);
        clientRow.add(quickCustomer, BorderLayout.EAST);
        form.add(clientRow);
        form.add(new JLabel("Fecha emisión"));
        form.add(dateField);
        form.add(new JLabel("Válida hasta"));
        form.add(validUntilField);
        form.add(new JLabel("Condiciones de pago"));
        form.add(paymentField);
        form.add(new JLabel("Entrega / tiempo de validez"));
        form.add(deliveryField);

        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(form, BorderLayout.NORTH);

        JPanel lineBox = new JPanel(new BorderLayout(5, 5));
        lineBox.add(UiUtil.wrapPanel(new Component[]{addCatalog, addItem, remove}), BorderLayout.NORTH);
        lineBox.add(new JScrollPane(lineTable), BorderLayout.CENTER);
        lineBox.add(total, BorderLayout.SOUTH);
        content.add(lineBox, BorderLayout.CENTER);

        JPanel obsBox = new JPanel(new BorderLayout(5, 5));
        obsBox.add(new JLabel("Observaciones"), BorderLayout.NORTH);
        obsBox.add(new JScrollPane(obsArea), BorderLayout.CENTER);
        content.add(obsBox, BorderLayout.SOUTH);

        content.setPreferredSize(new Dimension(1100, 680));

        // Cancelling or closing the dialog returns here with nothing saved.
        if (UiUtil.showFormDialog(this, content, creating ? "Nueva proforma" : "Editar proforma", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        try {
            // Validation failures are thrown as exceptions and caught at the end of this block,
            // where their message is shown to the user.
            Customer customer = (Customer) customerCombo.getSelectedItem();
            if (customer == null) throw new IllegalArgumentException("Seleccione o cree un cliente.");
            if (lines.isEmpty()) throw new IllegalArgumentException("Agregue al menos un ítem.");

            // Both dates must be typed in ISO year-month-day form. Anything else throws a
            // DateTimeParseException, which the catch below reports.
            proforma.issueDate = LocalDate.parse(dateField.getText().trim());
            proforma.validUntil = LocalDate.parse(validUntilField.getText().trim());
            // Customer details are copied into the proforma as a snapshot, so later edits to the
            // customer record do not change it.
            proforma.customerId = customer.id;
            proforma.customerName = customer.name;
            proforma.customerTaxId = customer.taxId;
            proforma.customerAddress = customer.address;
            proforma.customerEmail = customer.email;
            proforma.customerPhone = customer.phone;
            proforma.paymentTerms = paymentField.getText().trim();
            proforma.deliveryTerms = deliveryField.getText().trim();
            proforma.observation = obsArea.getText().trim();
            proforma.lines = lines;
            proforma.updatedAt = LocalDateTime.now();

            // The edited copy replaces the stored object at the position indexOf finds, which
            // relies on Proforma's equals. When no position is found, the stored list is left as
            // it was.
            if (creating) {
                app.getAppData().proformas.add(proforma);
            } else {
                int idx = app.getAppData().proformas.indexOf(existing);
                if (idx >= 0) app.getAppData().proformas.set(idx, proforma);
            }

            app.recordAudit(proforma.companyId, "PROFORMA", proforma.id, creating ? "CREAR" : "EDITAR", proforma.displayNumber() + " · " + proforma.customerName);
            app.save();
            refresh();
        } catch (Exception ex) {
            UiUtil.showInfo(this, ex.getMessage());
        }
    }

    /**
     * Offers active, invoiceable items of the active company. The price is prefilled from the
     * item's reference price and can be edited before confirming.
     */
    private void addCatalogItem(List<ElectronicInvoiceLine> lines, DefaultTableModel model, String dateText, Runnable updateTotal) {
        List<ProductService> items = app.getAppData().productsServices.stream()
                .filter(p -> Objects.equals(p.companyId, app.getActiveCompanyId()) && p.active && p.allowInvoice)
                .toList();
        if (items.isEmpty()) {
            UiUtil.showInfo(this, "No existen ítems activos. Use + Crear ítem.");
            return;
        }

        JComboBox<ProductService> combo = new JComboBox<>(items.toArray(new ProductService[0]));
        UiUtil.makeSearchable(combo, p -> p.code + " · " + p.auxiliaryCode + " · " + p.name);

        JTextField qty = new JTextField("1");
        JTextField price = new JTextField();
        // Picking another item overwrites the price field with that item's reference price,
        // formatted with a dot and two decimals.
        Runnable sync = () -> {
            ProductService p = (ProductService) combo.getSelectedItem();
            if (p != null) price.setText(String.format(Locale.US, "%.2f", p.referencePrice));
        };
        combo.addActionListener(e -> sync.run());
        sync.run();

        JPanel panel = new JPanel(new GridLayout(0, 2, 8, 8));
        panel.add(new JLabel("Ítem"));
        panel.add(combo);
        panel.add(new JLabel("Cantidad"));
        panel.add(qty);
        panel.add(new JLabel("Precio"));
        panel.add(price);

        if (UiUtil.showFormDialog(this, panel, "Agregar ítem", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            try {
                // Commas are replaced with dots before parsing, so "2,5" becomes 2.5. Malformed
                // numbers, a bad date or a missing VAT rate throw, and the catch below shows the
                // message.
                ElectronicInvoiceLine line = lineFrom(
                        (ProductService) combo.getSelectedItem(),
                        Double.parseDouble(qty.getText().replace(",", ".")),
                        Double.parseDouble(price.getText().replace(",", ".")),
                        LocalDate.parse(dateText.trim())
                );
                lines.add(line);
                model.addRow(row(line));
                updateTotal.run();
            } catch (Exception ex) {
                UiUtil.showInfo(this, ex.getMessage());
            }
        }
    }

    /**
     * Adds an item that was just created, with quantity 1 at its reference price and no further
     * prompt.
     */
    private void addSpecificItem(ProductService item, List<ElectronicInvoiceLine> lines, DefaultTableModel model, String dateText, Runnable updateTotal) {
        try {
            ElectronicInvoiceLine line = lineFrom(item, 1.0, item.referencePrice, LocalDate.parse(dateText.trim()));
            lines.add(line);
            model.addRow(row(line));
            updateTotal.run();
        } catch (Exception ex) {
            UiUtil.showInfo(this, ex.getMessage());
        }
    }

    /**
     * Looks up the VAT rate valid for the item on the given date and throws when there is none, so
     * a line is never added without a rate. Discount keeps its default value.
     */
    private ElectronicInvoiceLine lineFrom(ProductService item, double quantity, double unitPrice, LocalDate date) {
        VatRate rate = app.findProductVatRate(item, date);
        if (rate == null) throw new IllegalArgumentException("No existe IVA vigente para " + item.name);

        ElectronicInvoiceLine line = new ElectronicInvoiceLine();
        line.productServiceId = item.id;
        line.code = item.code;
        line.description = item.name;
        line.quantity = quantity;
        line.unitPrice = unitPrice;
        line.vatProfileCode = rate.profileCode;
        line.vatRateId = rate.id;
        line.ivaSriCode = rate.sriPercentageCode;
        line.ivaRate = rate.percentage;
        return line;
    }

    /**
     * Quantity and rate are formatted with Locale.US, so they always use a dot separator; for
     * example, a quantity of 2.5 shows as "2.50".
     */
    private static Object[] row(ElectronicInvoiceLine line) {
        return new Object[]{
                line.code,
                line.description,
                String.format(Locale.US, "%.2f", line.quantity),
                UiUtil.currencyFormat.format(line.unitPrice),
                UiUtil.currencyFormat.format(line.discount),
                String.format(Locale.US, "%.2f", line.ivaRate),
                UiUtil.currencyFormat.format(line.total())
        };
    }

    /**
     * Changes the stored object in place, then audits, saves and refreshes. The only caller passes
     * "APROBADA".
     */
    private void setStatus(String status) {
        Proforma p = selected();
        if (p == null) return;
        p.status = status;
        p.updatedAt = LocalDateTime.now();
        app.recordAudit(p.companyId, "PROFORMA", p.id, "ESTADO", status);
        app.save();
        refresh();
    }

    private void convert() {
        Proforma p = selected();
        if (p == null) return;

        // The status comparison ignores case. Any other status asks for confirmation before
        // converting.
        if (!"APROBADA".equalsIgnoreCase(p.status)) {
            boolean proceed = UiUtil.confirm(this, "La proforma no está marcada APROBADA. ¿Convertirla de todos modos?");
            if (!proceed) return;
        }

        // AppService performs the conversion. After refresh, the last column shows the originating
        // invoice's number once the invoice can be found.
        app.convertProformaToInvoice(p);
        UiUtil.showInfo(this,
                "Factura creada como BORRADOR.\n" +
                "Documento fiscal: secuencial pendiente hasta PROCESAR SRI.\n" +
                "Origen: " + p.displayNumber());
        refresh();
    }

    /**
     * Keeps the customer, terms and lines of the selected proforma, deep-copied, but gives the
     * copy a new ID and number, BORRADOR status and no link to an invoice.
     */
    private void duplicate() {
        Proforma p = selected();
        if (p == null) return;
        Proforma copy = copy(p);
        copy.id = UniqueIdUtil.withUniqueSuffix("PRO");
        copy.number = app.nextProformaNumber();
        copy.status = "BORRADOR";
        copy.convertedInvoiceId = "";
        copy.issueDate = LocalDate.now();
        // The copy is dated today and is valid for 15 days from today.
        copy.validUntil = LocalDate.now().plusDays(15);
        copy.createdAt = LocalDateTime.now();
        copy.updatedAt = copy.createdAt;
        app.getAppData().proformas.add(copy);
        app.save();
        refresh();
    }

    /**
     * The PDF goes in a folder under the user's home Documents directory, with a subfolder named
     * after the company tax ID. The file is named after the display number and opened with the
     * desktop's default application. Failures from rendering or opening are shown as errors.
     */
    private void pdf() {
        Proforma p = selected();
        if (p == null) return;
        try {
            Path output = Paths.get(System.getProperty("user.home"), "Documents", "ACMESOFT", "FACTIVA 360", "Proformas", app.getActiveCompany().taxId)
                    .resolve(p.displayNumber() + ".pdf");
            CommercialPdfRenderer.renderProforma(p, app.getActiveCompany(), output);
            Desktop.getDesktop().open(output.toFile());
        } catch (Exception ex) {
            UiUtil.showError(this, ex);
        }
    }

    private void export() {
        try {
            // Exports the main table as it stands. When a path is returned, the user is told where
            // the file was written.
            Path path = ExcelExporter.chooseAndExport(this, table, "ACMESOFT_PROFORMAS");
            if (path != null) UiUtil.showInfo(this, "Excel generado: " + path);
        } catch (Exception ex) {
            UiUtil.showError(this, ex);
        }
    }

    /**
     * The popup mirrors the toolbar buttons. The default branch handles "Exportar Excel", so any
     * option added to the array without its own case would also run export.
     */
    private void installMenu() {
        JPopupMenu menu = new JPopupMenu();
        for (String option : new String[]{"Editar", "Duplicar", "Aprobar", "Convertir a factura", "PDF / Imprimir", "Exportar Excel"}) {
            JMenuItem item = new JMenuItem(option);
            switch (option) {
                case "Editar" -> item.addActionListener(e -> {
                    Proforma p = selected();
                    if (p != null) edit(p);
                });
                case "Duplicar" -> item.addActionListener(e -> duplicate());
                case "Aprobar" -> item.addActionListener(e -> setStatus("APROBADA"));
                case "Convertir a factura" -> item.addActionListener(e -> convert());
                case "PDF / Imprimir" -> item.addActionListener(e -> pdf());
                default -> item.addActionListener(e -> export());
            }
            menu.add(item);
        }
        UiUtil.setTablePopup(table, menu);
    }

    /**
     * Copies each field one by one and deep-copies the lines through copyLine. Because edit
     * replaces the stored object with such a copy, a field added to Proforma but not copied here
     * is lost on the next edit.
     */
    private static Proforma copy(Proforma source) {
        Proforma target = new Proforma();
        target.id = source.id;
        target.companyId = source.companyId;
        target.number = source.number;
        target.issueDate = source.issueDate;
        target.validUntil = source.validUntil;
        target.customerId = source.customerId;
        target.customerName = source.customerName;
        target.customerTaxId = source.customerTaxId;
        target.customerAddress = source.customerAddress;
        target.customerEmail = source.customerEmail;
        target.customerPhone = source.customerPhone;
        target.establishment = source.establishment;
        target.emissionPoint = source.emissionPoint;
        target.status = source.status;
        target.paymentTerms = source.paymentTerms;
        target.deliveryTerms = source.deliveryTerms;
        target.observation = source.observation;
        target.convertedInvoiceId = source.convertedInvoiceId;
        target.createdAt = source.createdAt;
        target.updatedAt = source.updatedAt;
        for (ElectronicInvoiceLine line : source.lines) target.lines.add(copyLine(line));
        return target;
    }

    /**
     * Copies each line field; a field added to ElectronicInvoiceLine but missing here is dropped
     * whenever a proforma is copied or edited.
     */
    private static ElectronicInvoiceLine copyLine(ElectronicInvoiceLine source) {
        ElectronicInvoiceLine target = new ElectronicInvoiceLine();
        target.productServiceId = source.productServiceId;
        target.sourceReasonId = source.sourceReasonId;
        target.code = source.code;
        target.description = source.description;
        target.quantity = source.quantity;
        target.unitPrice = source.unitPrice;
        target.discount = source.discount;
        target.vatProfileCode = source.vatProfileCode;
        target.vatRateId = source.vatRateId;
        target.ivaSriCode = source.ivaSriCode;
        target.ivaRate = source.ivaRate;
        return target;
    }
}
