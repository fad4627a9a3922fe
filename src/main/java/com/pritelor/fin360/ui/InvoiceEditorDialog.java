/*
 * Opens a Swing form for creating or editing an electronic invoice and returns a new
 * ElectronicInvoice, or null when the user cancels, validation fails or a prerequisite is missing
 * (active company, establishment, allowed emission point). editInvoice loads customers,
 * establishments, emission points, remission guides and catalog products through AppService. It
 * wires the widgets together with Runnable refreshers and keeps a working line list in step with a
 * table model and a TaxSummaryPanel. On OK it checks every line again against the catalog and the
 * VAT rates for the chosen date, writes the form values into a copy of the input and rebuilds the
 * transport and tourism additional fields. The copy helpers duplicate the invoice, its lines and
 * its additional fields, so the object passed in is only read.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.AdditionalFieldValue;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.Customer;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicInvoiceLine;
import com.pritelor.fin360.model.EmissionPointConfig;
import com.pritelor.fin360.model.Establishment;
import com.pritelor.fin360.model.ProductService;
import com.pritelor.fin360.model.VatRate;
import com.pritelor.fin360.service.AppService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public final class InvoiceEditorDialog {
    private InvoiceEditorDialog() {}

    /**
     * Each label begins with a two-character code followed by " - ". selectPayment matches stored
     * values against that prefix, and the OK path stores only substring(0, 2), so any new entry
     * must keep the same shape.
     */
    private static final String[] PAYMENT_METHODS = new String[]{
        "01 - SIN UTILIZACION DEL SISTEMA FINANCIERO",
        "15 - COMPENSACION DE DEUDAS",
        "16 - TARJETA DE DEBITO",
        "17 - DINERO ELECTRONICO",
        "18 - TARJETA PREPAGO",
        "19 - TARJETA DE CREDITO",
        "20 - OTROS CON UTILIZACION DEL SISTEMA FINANCIERO",
        "21 - ENDOSO DE TITULOS"
    };

    /**
     * Builds its result on a copy, so cancelling or failing validation discards every edit. A new
     * invoice gets a generated "FE"-prefixed id and sequential 0. An existing invoice keeps its id
     * and sequential.
     */
    public static ElectronicInvoice editInvoice(Component parent, AppService service, ElectronicInvoice existing) {
        Company company = service.getActiveCompany();
        // Checked before anything else, because every later lookup filters by the active company's
        // id.
        if (company == null) { UiUtil.showInfo(parent, "Seleccione una empresa."); return null; }
        service.getSriConfig(company.id);
        boolean isNew = existing == null;
        // copyInvoice(null) returns a fresh empty invoice, so new and existing invoices both go
        // through the same editing path from here on.
        ElectronicInvoice invoice = copyInvoice(existing);

        List<Establishment> establishments = service.listEstablishments();
        if (establishments.isEmpty()) {
            UiUtil.showInfo(parent, "Configure al menos un establecimiento en Configuración SRI.");
            return null;
        }
        // Defaults for a new invoice. The same document code "01" is passed to every
        // emission-point lookup in this method.
        if (isNew) {
            invoice.id = UniqueIdUtil.withUniqueSuffix("FE");
            invoice.companyId = company.id;
            invoice.documentType = "FACTURA";
            invoice.environment = service.getSriEnvironment();
            invoice.issueDate = LocalDate.now();
            EmissionPointConfig defaultEmission = service.findDefaultEmissionPoint("01");
            // Uses the establishment of the default emission point when one exists. If there is
            // none, or findEstablishment returns null for it, the first listed establishment is
            // used.
            Establishment selectedEstablishment = defaultEmission == null ? establishments.get(0)
                    : service.findEstablishment(defaultEmission.establishmentId);
            if (selectedEstablishment == null) selectedEstablishment = establishments.get(0);
            invoice.establishment = selectedEstablishment.code;
            List<EmissionPointConfig> allowedEmissionPoints = service.listAllowedEmissionPoints(
                    selectedEstablishment.id, "01");
            // Stops when the current user has no allowed emission point in the chosen
            // establishment, so a new invoice never starts without one.
            if (allowedEmissionPoints.isEmpty()) {
                UiUtil.showInfo(parent, "Su usuario no tiene un punto de emisión de Factura asignado en el establecimiento "
                        + selectedEstablishment.code + ".");
                return null;
            }
            // The default point is kept only when the allowed list contains it (by equals);
            // otherwise the first allowed point is used.
            EmissionPointConfig selectedEmissionPoint = defaultEmission != null
                    && allowedEmissionPoints.contains(defaultEmission)
                    ? defaultEmission : allowedEmissionPoints.get(0);
            invoice.emissionPoint = selectedEmissionPoint.code;
            // Zero means no number has been assigned yet; the sequential field then shows a
            // placeholder text instead.
            invoice.sequential = 0;
        }

        // Only active customers of this company that have the CLIENTE role are offered. The combo
        // builds its own model from the array, so customers created later are added to the combo
        // and not to this list.
        List<Customer> customers = service.getAppData().customers.stream()
                .filter(c -> Objects.equals(c.companyId, company.id) && c.active && c.hasRole("CLIENTE")).toList();
        JComboBox<Customer> customerBox = new JComboBox<>(customers.toArray(Customer[]::new));
        UiUtil.makeSearchable(customerBox, customer -> customer.taxId + " · " + customer.name
                + ((customer.tradeName == null || customer.tradeName.isBlank()) ? "" : " · " + customer.tradeName));
        // Selects an existing invoice's customer by id. If that customer is no longer offered
        // (inactive or no longer a client), no match is found and the combo keeps its default
        // selection.
        if (invoice.customerId != null && !invoice.customerId.isBlank()) {
            customers.stream().filter(candidate -> Objects.equals(candidate.id, invoice.customerId))
                    .findFirst().ifPresent(customerBox::setSelectedItem);
        }
        JButton createCustomer = Theme.secondaryButton("+ Crear cliente");
        // A customer created in the quick dialog is added to the combo and selected. Selecting it
        // fires refreshCustomerSummary through the listener registered further down.
        createCustomer.addActionListener(event -> {
            Customer created = com.pritelor.fin360.ui.QuickMasterDialogs
                    .createCustomer(parent, service, "CLIENTE");
            if (created != null) { customerBox.addItem(created); customerBox.setSelectedItem(created); }
        });

        // Shown in ISO form. Both the add-product flow and the OK path parse it with
        // LocalDate.parse, so the user must keep the yyyy-MM-dd format.
        JTextField date = new JTextField(invoice.issueDate == null ? LocalDate.now().toString() : invoice.issueDate.toString());
        JComboBox<Establishment> establishmentBox = new JComboBox<>(establishments.toArray(Establishment[]::new));
        JComboBox<EmissionPointConfig> emissionBox = new JComboBox<>();
        // Read-only; the number is assigned elsewhere, when the invoice is processed.
        JTextField sequential = new JTextField(invoice.sequential > 0 ? String.valueOf(invoice.sequential) : "Se asigna al procesar SRI");
        sequential.setEditable(false);
        // Preselects by establishment code before any listener is attached, so no refresh fires
        // here; refreshEmissionPoints is run explicitly further down.
        establishments.stream().filter(item -> Objects.equals(item.code, invoice.establishment)).findFirst().ifPresent(establishmentBox::setSelectedItem);
        // Rebuilds the emission-point combo from the points allowed for the selected
        // establishment. With no establishment selected, the combo is left empty, and the OK path
        // then rejects the form.
        Runnable refreshEmissionPoints = () -> {
            Establishment selected = (Establishment) establishmentBox.getSelectedItem();
            emissionBox.removeAllItems();
            if (selected == null) return;
            for (EmissionPointConfig item : service.listAllowedEmissionPoints(selected.id, "01")) {
                emissionBox.addItem(item);
            }
            // The stored or default emission point is selected again if it is still among the
            // allowed points. Otherwise the combo keeps the first item it was given.
            if (invoice.emissionPoint != null) {
                for (int i = 0; i < emissionBox.getItemCount(); i++) {
                    if (Objects.equals(emissionBox.getItemAt(i).code, invoice.emissionPoint)) { emissionBox.setSelectedIndex(i); break; }
                }
            }
            // For new invoices the placeholder is restored after each rebuild. Existing invoices
            // keep showing their assigned number.
            if (isNew && emissionBox.getItemCount() > 0) sequential.setText("Se asigna al procesar SRI");
        };
        // invoice.emissionPoint is only written on OK, so each rebuild tries to match the
        // originally stored or default code.
        establishmentBox.addActionListener(event -> refreshEmissionPoints.run());
        emissionBox.addActionListener(event -> {
            if (isNew && emissionBox.getSelectedItem() instanceof EmissionPointConfig ep) {
                sequential.setText("Se asigna al procesar SRI");
            }
        });
        // Needed once at start-up, because the preselection above ran before the listener was
        // attached.
        refreshEmissionPoints.run();

        // When invoice.paymentMethod is null or matches no prefix, the combo keeps its first
        // entry.
        JComboBox<String> paymentBox = new JComboBox<>(PAYMENT_METHODS);
        selectPayment(paymentBox, invoice.paymentMethod);
        // A negative stored term is shown as 0.
        JTextField term = new JTextField(String.valueOf(Math.max(0, invoice.paymentTermDays)));
        JComboBox<String> termUnit = new JComboBox<>(new String[]{"dias", "meses", "anios"});
        // A stored unit that is not one of the three items is ignored by the non-editable combo,
        // which keeps its current selection.
        termUnit.setSelectedItem(invoice.paymentTermUnit == null ? "dias" : invoice.paymentTermUnit);

        JComboBox<String> transportMode = new JComboBox<>(new String[]{
                "No aplica", "Servicio de transporte", "Socio / factura a operadora"});
        // Maps the stored mode to a combo index: "SERVICIO_TRANSPORTE" to 1, "SOCIO_OPERADORA" to
        // 2, and anything else, including null, to 0. The OK path maps the index back the same
        // way.
        transportMode.setSelectedIndex("SERVICIO_TRANSPORTE".equalsIgnoreCase(invoice.transportMode) ? 1
                : ("SOCIO_OPERADORA".equalsIgnoreCase(invoice.transportMode) ? 2 : 0));
        JTextField transportPlate = new JTextField(invoice.vehiclePlate == null ? "" : invoice.vehiclePlate);
        JTextField transportReference = new JTextField(invoice.transportReference == null ? "" : invoice.transportReference);
        // Offers only remission guides of this company that already have a sequential and are not
        // "ANULADO". They are sorted newest first; because LocalDate.MIN replaces a null date
        // before the order is reversed, guides without a date come last.
        List<ElectronicInvoice> remissionGuides = service.getAppData().electronicInvoices.stream()
                .filter(item -> Objects.equals(item.companyId, company.id) && item.isRemissionGuide()
                        && item.sequential > 0 && !"ANULADO".equalsIgnoreCase(item.status))
                .sorted(Comparator.comparing((ElectronicInvoice item) -> item.issueDate == null ? LocalDate.MIN : item.issueDate).reversed())
                .toList();
        // Maps each visible label back to its guide. If two guides produce the same label, the map
        // keeps the later one, while the combo still lists both labels.
        Map<String, ElectronicInvoice> remissionItems = new LinkedHashMap<>();
        JComboBox<String> remissionGuide = new JComboBox<>();
        // This first entry has no map key, so picking it makes the OK path clear the guide id and
        // number.
        remissionGuide.addItem("Sin guía relacionada");
        for (ElectronicInvoice guide : remissionGuides) {
            String label = guide.documentNumber() + " · " + (guide.customerName == null ? "" : guide.customerName);
            remissionItems.put(label, guide);
            remissionGuide.addItem(label);
            if (Objects.equals(guide.id, invoice.remissionGuideId)) remissionGuide.setSelectedItem(label);
        }
        // Disables and empties the plate and reference fields when the mode is "No aplica".
        // Because it runs at start-up, any stored plate or reference on such an invoice is cleared
        // as soon as the form opens.
        Runnable refreshTransportState = () -> {
            boolean enabled = transportMode.getSelectedIndex() != 0;
            transportPlate.setEnabled(enabled);
            transportReference.setEnabled(enabled);
            if (!enabled) { transportPlate.setText(""); transportReference.setText(""); }
        };
        transportMode.addActionListener(event -> refreshTransportState.run());
        refreshTransportState.run();
        JTextField note = new JTextField(invoice.note == null ? "" : invoice.note);
        // Negative stored tips are shown as 0.00. Locale.US forces a dot as the decimal separator.
        JTextField tip = new JTextField(String.format(Locale.US, "%.2f", Math.max(0, invoice.tip)));
        JLabel customerSummary = new JLabel();
        // Shows the selected customer in a two-line HTML label, with every value escaped. For new
        // invoices, each customer change also overwrites the payment method and term with that
        // customer's defaults; existing invoices keep theirs.
        Runnable refreshCustomerSummary = () -> {
            Customer customer = customerBox.getSelectedItem() instanceof Customer item ? item : null;
            if (customer == null) { customerSummary.setText("Sin cliente seleccionado"); return; }
            customerSummary.setText("<html>" + escapeHtml(customer.name) + " · " + escapeHtml(customer.taxId)
                    + "<br>" + escapeHtml(customer.city) + " · " + escapeHtml(customer.email)
                    + " · " + escapeHtml(customer.phone) + "</html>");
            if (isNew) {
                selectPayment(paymentBox, customer.defaultPaymentMethod);
                term.setText(String.valueOf(Math.max(0, customer.paymentTermsDays)));
            }
        };
        customerBox.addActionListener(event -> refreshCustomerSummary.run());
        refreshCustomerSummary.run();

        // Cells are read-only; lines change only through the add and remove buttons. The column
        // order must match the array returned by row().
        DefaultTableModel tableModel = new DefaultTableModel(new String[]{
            "Código", "Cód. aux.", "Descripción", "Cantidad", "P.Unit.", "Descuento", "IVA %", "ICE", "Total"}, 0) {
            public boolean isCellEditable(int row, int column) { return false; }
        };
        List<ElectronicInvoiceLine> lines = new ArrayList<>();
        // The lines list and the model rows are kept parallel, with index i in lines shown as row
        // i. Every add and remove below updates both lists at the same index.
        for (ElectronicInvoiceLine line : invoice.lines) { lines.add(copyLine(line)); tableModel.addRow(row(line)); }
        List<AdditionalFieldValue> additionalFields = new ArrayList<>();
        if (invoice.additionalFields != null) for (AdditionalFieldValue field : invoice.additionalFields) additionalFields.add(copyAdditionalField(field));
        JTable table = new JTable(tableModel); Theme.styleDataTable(table); table.setRowHeight(28);
        TaxSummaryPanel summary = new TaxSummaryPanel();
        // Recomputes the tax summary from the current lines and tip. It runs on every tip
        // keystroke, and unparseable partial input counts as 0.
        Runnable refreshSummary = () -> summary.update(lines, parseTip(tip.getText()));
        tip.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent event) { refreshSummary.run(); }
            @Override public void removeUpdate(DocumentEvent event) { refreshSummary.run(); }
            @Override public void changedUpdate(DocumentEvent event) { refreshSummary.run(); }
        });
        refreshSummary.run();

        JButton addProduct = Theme.primaryButton("+ Producto / servicio");
        JButton createItem = Theme.secondaryButton("+ Crear ítem");
        JButton removeLine = Theme.dangerButton("Quitar ítem");
        JButton taxesInfo = Theme.secondaryButton("Catálogo e IVA");
        JButton additionalFieldsButton = Theme.secondaryButton("Campos adicionales (" + additionalFields.size() + ")");

        // Re-reads the catalog on each click and offers only active, invoiceable items of this
        // company. The main date must already parse, because the VAT rate depends on it. That
        // parsed date is then fixed for this sub-dialog.
        addProduct.addActionListener(event -> {
            List<ProductService> products = service.getAppData().productsServices.stream()
                    .filter(item -> Objects.equals(item.companyId, company.id) && item.active && item.allowInvoice)
                    .toList();
            if (products.isEmpty()) {
                UiUtil.showInfo(parent, "No existen productos/servicios activos. Créelos primero en Maestros > Productos / Servicios y asigne su perfil de IVA.");
                return;
            }
            LocalDate selectedDate;
            try { selectedDate = LocalDate.parse(date.getText().trim()); }
            catch (Exception exception) { UiUtil.showInfo(parent, "Primero ingrese una fecha válida AAAA-MM-DD para resolver la tarifa IVA vigente."); return; }

            JComboBox<ProductService> productBox = new JComboBox<>(products.toArray(ProductService[]::new));
            UiUtil.makeSearchable(productBox, item -> item.code + " · " + item.auxiliaryCode + " · " + item.name);
            JTextField quantity = new JTextField("1");
            JTextField price = new JTextField("0.00");
            JTextField discount = new JTextField("0");
            JLabel vatInfo = new JLabel();
            JLabel stockInfo = new JLabel();
            // Runs on every product change. It shows the resolved VAT profile and rate, or a
            // no-rate notice, resets the price to the product's reference price (overwriting any
            // price typed earlier) and shows stock only for tracked PRODUCTO items.
            Runnable refreshProductPanel = () -> {
                ProductService selected = (ProductService) productBox.getSelectedItem();
                VatRate rate = service.resolveVatRate(selected, selectedDate);
                boolean tourism = selected != null && service.isTourismVatApplicable(selected, selectedDate);
                vatInfo.setText(rate == null ? "SIN TARIFA VIGENTE" : String.format(Locale.US, "%s%s · %.2f%% · código SRI %s",
                        tourism ? "TURISMO / " : "", rate.profileCode, rate.percentage, rate.sriPercentageCode));
                if (selected != null) {
                    price.setText(String.format(Locale.US, "%.2f", selected.referencePrice));
                    stockInfo.setText("PRODUCTO".equalsIgnoreCase(selected.kind) && selected.trackInventory
                            ? String.format(Locale.US, "Stock %.2f %s · mínimo %.2f", selected.stock, selected.unit, selected.minStock)
                            : "Sin control de existencia");
                }
            };
            productBox.addActionListener(event2 -> refreshProductPanel.run());
            refreshProductPanel.run();
            JPanel detail = formPanel("Producto / servicio", productBox, "Cantidad", quantity,
                    "Precio unitario", price, "Descuento", discount,
                    "IVA aplicado automáticamente", vatInfo, "Existencia", stockInfo);
            // Cancelling the sub-dialog leaves the lines untouched.
            if (UiUtil.showFormDialog(parent, detail, "Agregar producto / servicio", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
            try {
                ProductService product = (ProductService) productBox.getSelectedItem();
                // Tourism and VAT are resolved again for the product that is selected at OK time.
                boolean tourism = service.isTourismVatApplicable(product, selectedDate);
                VatRate vatRate = service.resolveVatRate(product, selectedDate);
                if (vatRate == null) throw new IllegalArgumentException("El producto no tiene tarifa IVA vigente para " + selectedDate + ".");
                // A comma is accepted as the decimal separator, so "2,5" becomes 2.5. "1,000.50"
                // becomes "1.000.50", fails to parse, and is reported by the catch below.
                double qty = Double.parseDouble(quantity.getText().replace(",", "."));
                // The stock check applies only to tracked PRODUCTO items that do not allow
                // negative stock. The 0.0001 tolerance means that with stock 5.0, a quantity of
                // 5.00005 passes and 5.001 is rejected.
                if ("PRODUCTO".equalsIgnoreCase(product.kind) && product.trackInventory
                        && !product.allowNegativeStock && qty > product.stock + 0.0001)
                    throw new IllegalArgumentException("Stock insuficiente. Disponible: " + String.format(Locale.US, "%.2f", product.stock) + " " + product.unit);
                ElectronicInvoiceLine line = new ElectronicInvoiceLine();
                line.productServiceId = product.id;
                // A blank catalog code is replaced with "PS".
                line.code = product.code == null || product.code.isBlank() ? "PS" : product.code;
                line.auxiliaryCode = product.auxiliaryCode;
                line.description = product.name;
                line.quantity = qty;
                line.unitPrice = Double.parseDouble(price.getText().replace(",", "."));
                line.discount = Double.parseDouble(discount.getText().replace(",", "."));
                line.vatProfileCode = vatRate.profileCode; line.vatRateId = vatRate.id;
                line.ivaSriCode = vatRate.sriPercentageCode; line.ivaRate = vatRate.percentage;
                line.tourismVatApplied = tourism; line.tourismDecree = tourism ? service.getTourismVatDecree() : "";
                // The ICE fields are emptied and the rate set to 0 when the product has no ICE.
                line.iceCode = product.iceApplies ? product.iceCode : ""; line.iceDescription = product.iceApplies ? product.iceDescription : "";
                line.iceRate = product.iceApplies ? product.iceAdValoremRate : 0.0;
                // Appended to both lists at the same position to keep the row-to-line mapping
                // intact, then the totals are refreshed.
                lines.add(line); tableModel.addRow(row(line)); refreshSummary.run();
            } catch (Exception exception) { UiUtil.showInfo(parent, "No se pudo agregar: " + exception.getMessage()); }
        });
        // Only creates the catalog item. It appears in the next "+ Producto / servicio" list
        // because that list is re-read on each click.
        createItem.addActionListener(event -> {
            if (com.pritelor.fin360.ui.QuickMasterDialogs
                    .createProductService(parent, service, "PRODUCTO") != null) UiUtil.showToast(parent, "Ítem creado; agréguelo con + Producto / servicio.");
        });
        // Converts the view row to the model row and removes that same index from lines, which
        // keeps both lists aligned even if a sorter is added to the table later.
        removeLine.addActionListener(event -> {
            int row = table.getSelectedRow();
            if (row >= 0) { int modelRow = table.convertRowIndexToModel(row); lines.remove(modelRow); tableModel.removeRow(modelRow); refreshSummary.run(); }
        });
        taxesInfo.addActionListener(event -> UiUtil.showInfo(parent, "Los ítems salen del catálogo de Productos / Servicios. El IVA se resuelve por perfil y vigencia para la fecha del comprobante."));
        // The additional-fields dialog edits the list in place, so the button's count is refreshed
        // once it closes.
        additionalFieldsButton.addActionListener(event -> { showAdditionalFields(parent, additionalFields); additionalFieldsButton.setText("Campos adicionales (" + additionalFields.size() + ")"); });

        JPanel customerPanel = new JPanel(new BorderLayout(5, 0)); customerPanel.setOpaque(false);
        customerPanel.add(customerBox, BorderLayout.CENTER); customerPanel.add(createCustomer, BorderLayout.EAST);
        JPanel customerData = Theme.createCard(new BorderLayout(5, 5)); customerData.setBorder(BorderFactory.createTitledBorder("CLIENTE"));
        JPanel customerFields = new JPanel(new GridLayout(0, 1, 5, 5)); customerFields.add(customerPanel); customerFields.add(customerSummary);
        JPanel customerNote = new JPanel(new BorderLayout(5, 0)); customerNote.add(new JLabel("Observación"), BorderLayout.WEST); customerNote.add(note, BorderLayout.CENTER);
        customerFields.add(customerNote); customerData.add(customerFields, BorderLayout.NORTH);

        // Four-column grid filled as label/field pairs, giving two pairs per row.
        JPanel documentData = Theme.createCard(new GridLayout(0, 4, 8, 7)); documentData.setBorder(BorderFactory.createTitledBorder("COMPROBANTE"));
        documentData.add(new JLabel("Fecha *")); documentData.add(date); documentData.add(new JLabel("Establecimiento *")); documentData.add(establishmentBox);
        documentData.add(new JLabel("Punto emisión *")); documentData.add(emissionBox); documentData.add(new JLabel("Secuencial")); documentData.add(sequential);
        documentData.add(new JLabel("Factura de transporte")); documentData.add(transportMode);
        documentData.add(new JLabel("Placa / matrícula")); documentData.add(transportPlate);
        documentData.add(new JLabel("Referencia transporte")); documentData.add(transportReference);
        documentData.add(new JLabel("Guía de remisión relacionada")); documentData.add(remissionGuide);
        JPanel top = new JPanel(new BorderLayout(8, 8)); top.setOpaque(false); top.add(customerData, BorderLayout.NORTH); top.add(documentData, BorderLayout.CENTER);

        JPanel payment = Theme.createCard(new GridLayout(0, 2, 8, 6)); payment.setBorder(BorderFactory.createTitledBorder("FORMA DE PAGO / CRÉDITO"));
        payment.add(new JLabel("Forma de pago SRI")); payment.add(paymentBox); payment.add(new JLabel("Plazo")); payment.add(term);
        payment.add(new JLabel("Unidad")); payment.add(termUnit); payment.add(new JLabel("Propina")); payment.add(tip);
        JPanel summaryPanel = new JPanel(new BorderLayout()); summaryPanel.setOpaque(false); summaryPanel.setMinimumSize(new Dimension(275, 150)); summaryPanel.setPreferredSize(new Dimension(300, 190)); summaryPanel.add(summary, BorderLayout.CENTER);
        JPanel bottom = new JPanel(new BorderLayout(10, 0)); bottom.setOpaque(false);
        JPanel bottomLeft = new JPanel(new BorderLayout(5, 5)); bottomLeft.setOpaque(false); bottomLeft.add(UiUtil.wrapPanel(addProduct, createItem, removeLine, taxesInfo, additionalFieldsButton), BorderLayout.NORTH); bottomLeft.add(payment, BorderLayout.CENTER);
        bottom.add(bottomLeft, BorderLayout.CENTER); bottom.add(summaryPanel, BorderLayout.EAST);
        JPanel main = new JPanel(new BorderLayout(10, 10)); main.setBorder(new EmptyBorder(8, 8, 8, 8)); main.add(top, BorderLayout.NORTH);
        JScrollPane detail = UiUtil.scrollableTable(table); detail.setBorder(BorderFactory.createTitledBorder("DETALLE DE PRODUCTOS / SERVICIOS")); main.add(detail, BorderLayout.CENTER); main.add(bottom, BorderLayout.SOUTH);
        main.setPreferredSize(new Dimension(1120, 620));
        main.setMinimumSize(new Dimension(820, 470));
        // Everything below runs only after the dialog closes. Any exception in validation shows
        // its message and returns null, which discards all edits made in the form.
        int answer = UiUtil.showFormDialog(parent, main, isNew ? "Nueva factura electrónica TEST" : "Editar factura electrónica TEST", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (answer != JOptionPane.OK_OPTION) return null;

        // Checks the customer, then lines, then date, then term. The first failure stops the save.
        try {
            Customer customer = customerBox.getSelectedItem() instanceof Customer item ? item : null;
            if (customer == null) throw new IllegalArgumentException("Seleccione un cliente.");
            if (lines.isEmpty()) throw new IllegalArgumentException("Agregue al menos un producto/servicio del catálogo.");
            LocalDate issue = LocalDate.parse(date.getText().trim());
            // The term must be an integer, so "30.5" fails, and a negative value is rejected on
            // the next line.
            int termDays = Integer.parseInt(term.getText().trim());
            if (termDays < 0) throw new IllegalArgumentException("El plazo no puede ser negativo.");
            // Re-resolves every line for the final issue date, using the line's stored tourism
            // flag. A date changed after lines were added therefore updates their VAT data.
            // Quantity, price and discount keep the values entered.
            for (ElectronicInvoiceLine line : lines) {
                ProductService product = service.findProductService(line.productServiceId);
                if (product == null || !product.active) throw new IllegalArgumentException("El ítem " + line.description + " ya no está activo en el catálogo.");
                VatRate vatRate = service.findProductVatRateWithTourism(product, issue, line.tourismVatApplied);
                if (vatRate == null) throw new IllegalArgumentException("No existe tarifa IVA vigente para " + product.name + " en " + issue + ".");
                // Keeps the line's existing code when the catalog code is blank.
                line.code = product.code == null || product.code.isBlank() ? line.code : product.code; line.auxiliaryCode = product.auxiliaryCode;
                line.description = product.name; line.vatProfileCode = vatRate.profileCode; line.vatRateId = vatRate.id;
                line.ivaSriCode = vatRate.sriPercentageCode; line.ivaRate = vatRate.percentage;
                line.iceCode = product.iceApplies ? product.iceCode : ""; line.iceDescription = product.iceApplies ? product.iceDescription : "";
                line.iceRate = product.iceApplies ? product.iceAdValoremRate : 0.0;
            }
            Establishment establishment = (Establishment) establishmentBox.getSelectedItem();
            EmissionPointConfig emission = (EmissionPointConfig) emissionBox.getSelectedItem();
            // The emission combo is empty when the selected establishment has no allowed points,
            // which lands here.
            if (establishment == null || emission == null) throw new IllegalArgumentException("Seleccione establecimiento y punto de emisión configurados.");

            invoice.issueDate = issue;
            invoice.establishment = establishment.code; invoice.emissionPoint = emission.code;
            // New invoices stay unnumbered; existing ones keep their assigned sequential.
            invoice.sequential = isNew ? 0 : invoice.sequential;
            invoice.customerId = customer.id; invoice.customerName = customer.name; invoice.customerTaxId = customer.taxId;
            // Derives the id type from the tax id only when the customer has none stored.
            invoice.customerIdType = customer.idType == null || customer.idType.isBlank() ? idType(customer.taxId) : customer.idType;
            invoice.customerAddress = customer.address == null ? "" : customer.address; invoice.customerEmail = customer.email == null ? "" : customer.email;
            // Keeps only the two-character code prefix, for example "19 - TARJETA DE CREDITO"
            // becomes "19".
            invoice.customerPhone = customer.phone == null ? "" : customer.phone; invoice.paymentMethod = String.valueOf(paymentBox.getSelectedItem()).substring(0, 2);
            invoice.paymentTermDays = termDays; invoice.paymentTermUnit = String.valueOf(termUnit.getSelectedItem());
            invoice.tip = parseTip(tip.getText());
            invoice.note = note.getText().trim();
            invoice.transportMode = transportMode.getSelectedIndex() == 1 ? "SERVICIO_TRANSPORTE"
                    : (transportMode.getSelectedIndex() == 2 ? "SOCIO_OPERADORA" : "NO_APLICA");
            invoice.vehiclePlate = transportPlate.getText().trim();
            invoice.transportReference = transportReference.getText().trim();
            // The sentinel label has no map entry, so it leads to the else branch and both guide
            // fields are cleared.
            ElectronicInvoice selectedGuide = remissionItems.get(String.valueOf(remissionGuide.getSelectedItem()));
            if (selectedGuide != null) { invoice.remissionGuideId = selectedGuide.id; invoice.remissionGuideNumber = selectedGuide.documentNumber(); }
            else { invoice.remissionGuideId = ""; invoice.remissionGuideNumber = ""; }
            // The three transport fields are removed first, so saving again never duplicates them.
            // They are then rebuilt from the current form. For example, mode SERVICIO_TRANSPORTE
            // with a blank plate and reference "R1" adds FacturaTransporte and
            // ReferenciaTransporte.
            additionalFields.removeIf(field -> field != null && ("FacturaTransporte".equals(field.name)
                    || "Placa".equals(field.name)
                    || "ReferenciaTransporte".equals(field.name)));
            if (!"NO_APLICA".equals(invoice.transportMode)) {
                AdditionalFieldValue mode = new AdditionalFieldValue();
                mode.name = "FacturaTransporte"; mode.value = invoice.transportMode;
                mode.sendToSri = true; mode.showOnRide = true; additionalFields.add(mode);
                if (!invoice.vehiclePlate.isBlank()) {
                    AdditionalFieldValue plate = new AdditionalFieldValue();
                    plate.name = "Placa"; plate.value = invoice.vehiclePlate;
                    plate.sendToSri = true; plate.showOnRide = true; additionalFields.add(plate);
                }
                if (!invoice.transportReference.isBlank()) {
                    AdditionalFieldValue reference = new AdditionalFieldValue();
                    reference.name = "ReferenciaTransporte"; reference.value = invoice.transportReference;
                    reference.sendToSri = true; reference.showOnRide = true; additionalFields.add(reference);
                }
            }
            // When any line uses tourism VAT, the decree field is replaced by a fresh one (matched
            // by name, ignoring case). When no line does, an existing decree field is left as it
            // is.
            if (lines.stream().anyMatch(line -> line.tourismVatApplied)) {
                additionalFields.removeIf(field -> "Decreto tarifa turismo".equalsIgnoreCase(field.name));
                additionalFields.add(new AdditionalFieldValue("Decreto tarifa turismo", service.getTourismVatDecree(), true, true));
            }
            invoice.lines = lines;
            invoice.additionalFields = additionalFields;
            // Clears the access key, both XML forms, the receipt and authorization states and the
            // SRI messages, then sets status BORRADOR. The returned invoice therefore carries no
            // signature or SRI response from before the edit.
            invoice.accessKey = ""; invoice.xmlUnsigned = ""; invoice.xmlSigned = ""; invoice.receiptState = ""; invoice.authorizationState = "";
            invoice.sriMessages = ""; invoice.status = "BORRADOR";
            return invoice;
        } catch (Exception exception) { UiUtil.showInfo(parent, exception.getMessage()); return null; }
    }

    /**
     * Copies the invoice field by field and duplicates each line and additional field, so edits to
     * the copy's collections never reach the source. source.lines is iterated without a null check
     * and must be non-null; additionalFields may be null.
     */
    private static ElectronicInvoice copyInvoice(ElectronicInvoice source) {
        ElectronicInvoice target = new ElectronicInvoice(); if (source == null) return target;
        target.id = source.id; target.companyId = source.companyId; target.issuedBy = source.issuedBy; target.documentType = source.documentType;
        target.environment = source.environment; target.status = source.status; target.issueDate = source.issueDate;
        target.customerId = source.customerId; target.customerName = source.customerName; target.customerTaxId = source.customerTaxId;
        target.customerIdType = source.customerIdType; target.customerAddress = source.customerAddress; target.customerEmail = source.customerEmail;
        target.customerPhone = source.customerPhone; target.establishment = source.establishment; target.emissionPoint = source.emissionPoint;
        target.sequential = source.sequential; target.paymentMethod = source.paymentMethod; target.paymentTermDays = source.paymentTermDays;
        target.paymentTermUnit = source.paymentTermUnit; target.currency = source.currency; target.tip = source.tip;
        target.supportElectronicId = source.supportElectronicId; target.supportDocumentCode = source.supportDocumentCode;
        target.supportDocumentNumber = source.supportDocumentNumber; target.supportIssueDate = source.supportIssueDate;
        target.supportAuthorization = source.supportAuthorization; target.remissionGuideId = source.remissionGuideId;
        target.remissionGuideNumber = source.remissionGuideNumber; target.reason = source.reason;
        target.creditNoteKind = source.creditNoteKind; target.transportMode = source.transportMode;
        target.vehiclePlate = source.vehiclePlate; target.transportReference = source.transportReference;
        target.accessKey = source.accessKey; target.xmlUnsigned = source.xmlUnsigned; target.xmlSigned = source.xmlSigned;
        target.receiptState = source.receiptState; target.authorizationState = source.authorizationState;
        target.authorizationDate = source.authorizationDate; target.sriMessages = source.sriMessages; target.note = source.note; target.createdAt = source.createdAt;
        for (ElectronicInvoiceLine line : source.lines) target.lines.add(copyLine(line));
        if (source.additionalFields != null) for (AdditionalFieldValue field : source.additionalFields) target.additionalFields.add(copyAdditionalField(field));
        target.rideTemplateId = source.rideTemplateId; target.rideTemplateVersion = source.rideTemplateVersion;
        return target;
    }

    /**
     * Copies every line field, including the ICE and tourism data, so a line edited on the copy
     * leaves the source line unchanged.
     */
    private static ElectronicInvoiceLine copyLine(ElectronicInvoiceLine source) {
        ElectronicInvoiceLine target = new ElectronicInvoiceLine();
        target.productServiceId = source.productServiceId; target.sourceReasonId = source.sourceReasonId; target.code = source.code; target.auxiliaryCode = source.auxiliaryCode;
        target.description = source.description; target.quantity = source.quantity; target.unitPrice = source.unitPrice; target.discount = source.discount;
        target.vatProfileCode = source.vatProfileCode; target.vatRateId = source.vatRateId; target.ivaSriCode = source.ivaSriCode; target.ivaRate = source.ivaRate;
        target.tourismVatApplied = source.tourismVatApplied; target.tourismDecree = source.tourismDecree;
        target.iceCode = source.iceCode; target.iceDescription = source.iceDescription; target.iceRate = source.iceRate; return target;
    }

    /**
     * Produces one table row in the column order of the header. The ICE column shows "-" when
     * there is no ICE code, otherwise code and rate; for example, code "A" with rate 10.0 shows "A
     * / 10.0%".
     */
    private static Object[] row(ElectronicInvoiceLine line) {
        return new Object[]{line.code, line.auxiliaryCode, line.description, String.format(Locale.US, "%.2f", line.quantity),
            UiUtil.currencyFormat.format(line.unitPrice), UiUtil.currencyFormat.format(line.discount), String.format(Locale.US, "%.2f", line.ivaRate),
            (line.iceCode == null || line.iceCode.isBlank() ? "-" : line.iceCode + " / " + line.iceRate + "%"), UiUtil.currencyFormat.format(line.total())};
    }

    /**
     * Arguments are meant as label/component pairs for the two-column grid. Anything that is not a
     * Component becomes a JLabel of its String.valueOf text.
     */
    private static JPanel formPanel(Object... fields) { JPanel panel = new JPanel(new GridLayout(0,2,8,8)); for (Object field : fields) panel.add(field instanceof Component c ? c : new JLabel(String.valueOf(field))); return panel; }
    /**
     * Copies all five flags and values, so editing the copy leaves the source field unchanged.
     */
    private static AdditionalFieldValue copyAdditionalField(AdditionalFieldValue source) {
        AdditionalFieldValue target = new AdditionalFieldValue(); target.name = source.name; target.value = source.value;
        target.sendToSri = source.sendToSri; target.showOnRide = source.showOnRide; target.internalOnly = source.internalOnly; return target;
    }
    /**
     * Edits the given list in place: there is no cancel, and every add, edit or remove is kept
     * however the dialog is closed. Table row i always shows list element i, because refresh
     * rebuilds the whole table from the list.
     */
    private static void showAdditionalFields(Component parent, List<AdditionalFieldValue> fields) {
        DefaultTableModel model = new DefaultTableModel(new String[]{"Nombre", "Valor", "XML SRI", "RIDE", "Solo interno"}, 0) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        };
        Runnable refresh = () -> { model.setRowCount(0); for (AdditionalFieldValue field : fields) model.addRow(new Object[]{field.name, field.value,
            field.sendToSri ? "Sí" : "No", field.showOnRide ? "Sí" : "No", field.internalOnly ? "Sí" : "No"}); };
        refresh.run(); JTable table = new JTable(model); Theme.styleDataTable(table);
        JButton add = Theme.primaryButton("+ Agregar"), edit = Theme.secondaryButton("Editar"), remove = Theme.dangerButton("Quitar");
        // Changes the field only when the editor is confirmed with a non-blank name. Checking
        // "internal only" forces both send-to-SRI and show-on-RIDE to false, whatever those boxes
        // say.
        Consumer<AdditionalFieldValue> editField = field -> {
            JTextField name = new JTextField(field.name), value = new JTextField(field.value);
            JCheckBox sri = new JCheckBox("Enviar al XML SRI", field.sendToSri), ride = new JCheckBox("Mostrar en RIDE", field.showOnRide), internal = new JCheckBox("Solo uso interno", field.internalOnly);
            JPanel flags = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0)) {{ add(sri); add(ride); add(internal); }};
            if (UiUtil.showFormDialog(parent, formPanel("Nombre", name, "Valor", value, "Destinos", flags), "Campo adicional", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
            if (name.getText().trim().isBlank()) return;
            field.name = name.getText().trim(); field.value = value.getText().trim(); field.internalOnly = internal.isSelected(); field.sendToSri = !field.internalOnly && sri.isSelected(); field.showOnRide = !field.internalOnly && ride.isSelected(); refresh.run();
        };
        // The new field is appended only if its name is not blank after the editor closes, so a
        // cancelled or unnamed entry is dropped.
        add.addActionListener(event -> { AdditionalFieldValue field = new AdditionalFieldValue(); editField.accept(field); if (!field.name.isBlank()) { fields.add(field); refresh.run(); } });
        edit.addActionListener(event -> { int row = table.getSelectedRow(); if (row >= 0) editField.accept(fields.get(table.convertRowIndexToModel(row))); });
        remove.addActionListener(event -> { int row = table.getSelectedRow(); if (row >= 0) { fields.remove(table.convertRowIndexToModel(row)); refresh.run(); } });
        JPanel panel = new JPanel(new BorderLayout(8,8)); panel.add(new JLabel("Puede agregar campos libres. El sistema limitará solo lo que deba cumplir el esquema SRI al generar XML."), BorderLayout.NORTH);
        panel.add(new JScrollPane(table), BorderLayout.CENTER); panel.add(UiUtil.wrapPanel(add, edit, remove), BorderLayout.SOUTH); panel.setPreferredSize(new Dimension(820, 420));
        JOptionPane.showMessageDialog(parent, panel, "Información adicional", JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Strips non-digits before testing: first an exact all-nines value, then lengths 13 and 10,
     * and anything else falls to "06". For example, "171234567-8" keeps 10 digits and returns
     * "05".
     */
    private static String idType(String id) {
        String value = id == null ? "" : id.replaceAll("\\D", "");
        if ("9999999999999".equals(value)) return "07";
        if (value.length() == 13) return "04";
        if (value.length() == 10) return "05";
        return "06";
    }

    /**
     * Pads the digits to three places: "2" gives "002", and input without digits gives "001". More
     * than about ten digits overflows Integer.parseInt and throws NumberFormatException.
     */
    private static String toThreeDigitCode(String value) {
        String digits = value == null ? "" : value.replaceAll("\\D", "");
        if (digits.isBlank()) return "001";
        return String.format("%03d", Integer.parseInt(digits));
    }
    /**
     * Selects the first item whose label starts with the value. For example, "1" matches "15 -
     * COMPENSACION DE DEUDAS", because "01 - ..." does not start with "1". A null or unmatched
     * value leaves the selection unchanged.
     */
    private static void selectPayment(JComboBox<String> box, String value) { if (value == null) return; for (int i = 0; i < box.getItemCount(); i++) if (box.getItemAt(i).startsWith(value)) { box.setSelectedIndex(i); return; } }
    /**
     * Accepts a comma as the decimal separator, clamps negatives to 0 and returns 0 for
     * unparseable or null text, since the NullPointerException is caught too. For example, "1,5"
     * gives 1.5 and "-3" gives 0.
     */
    private static double parseTip(String value) {
        try {
            return Math.max(0, Double.parseDouble(value.replace(",", ".").trim()));
        } catch (Exception ignored) {
            return 0;
        }
    }
    /**
     * Replaces "&" first, so the entities produced by the later replacements are not escaped a
     * second time.
     */
    private static String escapeHtml(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
