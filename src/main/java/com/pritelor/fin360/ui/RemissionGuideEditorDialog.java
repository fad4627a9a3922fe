/*
 * Builds a Swing form that creates a new remission guide for the active company, or edits a copy
 * of an existing one, and returns the filled document or null. The form offers recipients and
 * carriers from the company's customers, numbered invoices as a supporting document, drivers from
 * a catalog, and establishments with their code 06 emission points. Product lines live in a local
 * list that a table mirrors; loading an invoice or adding and removing products rewrites that list
 * and rebuilds the table. When the user accepts, the fields are checked and copied onto the
 * document, which comes back as a draft.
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
import com.pritelor.fin360.model.ProductService;
import com.pritelor.fin360.service.AppService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * Static-only holder for the editor; the private constructor keeps it from being instantiated.
 */
public final class RemissionGuideEditorDialog {
    private RemissionGuideEditorDialog() {}

    /**
     * Returns null when there is no active company, when the user cancels, or when validation
     * fails. Otherwise it returns the edited document, which this method does not add to the app
     * data.
     */
    public static ElectronicInvoice edit(Component parent, AppService service, ElectronicInvoice source) {
        Company company = service.getActiveCompany();
        if (company == null) return null;
        boolean newDocument = source == null;
        // Edits work on a deep copy, so cancelling or failing validation leaves the caller's
        // source document and its lines unchanged.
        ElectronicInvoice doc = newDocument ? new ElectronicInvoice() : copyInvoice(source);
        if (newDocument) {
            // Only new documents get these defaults. Both transport dates are stored as ISO text
            // such as "2024-03-01", not as LocalDate values.
            doc.id = UniqueIdUtil.withUniqueSuffix("GR");
            doc.companyId = company.id;
            doc.documentType = "GUIA_REMISION";
            doc.environment = service.getSriEnvironment();
            doc.issueDate = LocalDate.now();
            doc.transportStartDate = LocalDate.now().toString();
            doc.transportEndDate = LocalDate.now().toString();
        }
        // Recipients and carriers come from the same customer list, filtered by company, active
        // flag and role. A customer holding both roles appears in both combos.
        List<Customer> recipients = service.getAppData().customers.stream()
            .filter(c -> Objects.equals(c.companyId, company.id) && c.active && c.hasRole("CLIENTE")).toList();
        List<Customer> carriers = service.getAppData().customers.stream()
            .filter(c -> Objects.equals(c.companyId, company.id) && c.active && c.hasRole("TRANSPORTISTA")).toList();
        JComboBox<Customer> recipientCombo = new JComboBox<>(recipients.toArray(Customer[]::new));
        JComboBox<Customer> carrierCombo = new JComboBox<>(carriers.toArray(Customer[]::new));
        UiUtil.makeSearchable(recipientCombo); UiUtil.makeSearchable(carrierCombo);
        JButton createRecipient = Theme.secondaryButton("+"); createRecipient.setToolTipText("Crear destinatario / cliente");
        createRecipient.addActionListener(e -> {
            Customer created = QuickMasterDialogs.createCustomer(parent, service, "CLIENTE");
            if (created != null) { recipientCombo.addItem(created); recipientCombo.setSelectedItem(created); }
        });
        JButton createCarrier = Theme.secondaryButton("+"); createCarrier.setToolTipText("Crear transportista");
        createCarrier.addActionListener(e -> {
            Customer created = QuickMasterDialogs.createCustomer(parent, service, "TRANSPORTISTA");
            if (created != null) { carrierCombo.addItem(created); carrierCombo.setSelectedItem(created); }
        });
        JPanel recipientPanel = UiUtil.fieldWithButton(recipientCombo, createRecipient);
        JPanel carrierPanel = UiUtil.fieldWithButton(carrierCombo, createCarrier);
        // An existing recipient is matched by customer id, but a carrier only by tax id, because
        // the document keeps just the carrier's name and tax id. With no match, each combo stays
        // on the first entry it was built with.
        recipients.stream().filter(c -> Objects.equals(c.id, doc.customerId)).findFirst().ifPresent(recipientCombo::setSelectedItem);
        carriers.stream().filter(c -> Objects.equals(c.taxId, doc.transporterTaxId)).findFirst().ifPresent(carrierCombo::setSelectedItem);

        // Supporting invoices must belong to the company, be invoices, carry a sequential above
        // zero and not be ANULADO. They are sorted newest first, and missing dates count as
        // LocalDate.MIN, so they sort last.
        List<ElectronicInvoice> invoices = service.getAppData().electronicInvoices.stream()
            .filter(d -> Objects.equals(d.companyId, company.id) && d.isInvoice() && d.sequential > 0 && !"ANULADO".equalsIgnoreCase(d.status))
            .sorted(Comparator.comparing((ElectronicInvoice d) -> d.issueDate == null ? LocalDate.MIN : d.issueDate).reversed()).toList();
        // The map is keyed by the visible label. The placeholder entry has no key, so looking it
        // up yields null, which means no supporting invoice. If two invoices share a label, the
        // map keeps the last one put, which is the older one.
        LinkedHashMap<String, ElectronicInvoice> invoiceMap = new LinkedHashMap<>();
        JComboBox<String> invoiceCombo = new JComboBox<>(); invoiceCombo.addItem("Sin factura relacionada");
        for (ElectronicInvoice inv : invoices) { String label = inv.documentNumber() + " · " + nullToEmpty(inv.customerName); invoiceMap.put(label, inv); invoiceCombo.addItem(label); if (Objects.equals(inv.id, doc.supportElectronicId)) invoiceCombo.setSelectedItem(label); }
        JButton loadInvoice = Theme.secondaryButton("Cargar factura");

        JTextField dateField = new JTextField(String.valueOf(doc.issueDate == null ? LocalDate.now() : doc.issueDate));
        JTextField startDateField = new JTextField(nullToEmpty(doc.transportStartDate));
        JTextField endDateField = new JTextField(nullToEmpty(doc.transportEndDate));
        JTextField plateField = new JTextField(nullToEmpty(doc.vehiclePlate));
        JTextField originField = new JTextField(nullToEmpty(doc.originAddress));
        JTextField destinationField = new JTextField(nullToEmpty(doc.destinationAddress));
        JTextField reasonField = new JTextField(nullToEmpty(doc.transportReason));
        JTextField routeField = new JTextField(nullToEmpty(doc.transportRoute));
        // A blank origin falls back to the company's matrix address.
        if (originField.getText().isBlank()) originField.setText(company.matrixAddress);

        JComboBox<GeneralCatalogItem> driverCombo = new JComboBox<>(service.listCatalogItems("CONDUCTOR").toArray(GeneralCatalogItem[]::new));
        UiUtil.makeSearchable(driverCombo);
        // The stored driver may be a catalog code or a name (see how it is written on accept), so
        // both are compared case-insensitively. The first item that matches is selected.
        for (int i = 0; i < driverCombo.getItemCount(); i++) if (nullToEmpty(doc.transportDriver).equalsIgnoreCase(nullToEmpty(driverCombo.getItemAt(i).code)) || nullToEmpty(doc.transportDriver).equalsIgnoreCase(nullToEmpty(driverCombo.getItemAt(i).name))) { driverCombo.setSelectedIndex(i); break; }
        JButton createDriver = Theme.secondaryButton("+"); createDriver.setToolTipText("Crear conductor");
        createDriver.addActionListener(e -> {
            // Without an active CONDUCTOR catalog the button does nothing. An empty name also
            // aborts without creating anything.
            GeneralCatalog catalog = service.findActiveCatalog("CONDUCTOR");
            if (catalog == null) return;
            JTextField code = new JTextField(); JTextField name = new JTextField();
            if (UiUtil.showFormDialog(parent, UiUtil.formGrid("Código", code, "Conductor *", name), "Nuevo conductor", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
            if (name.getText().trim().isBlank()) return;
            // A blank code is derived from the name: it is upper-cased and each run of characters
            // outside A-Z and 0-9 becomes "_". For example, "Ruta norte 2" gives "RUTA_NORTE_2".
            GeneralCatalogItem item = new GeneralCatalogItem(); item.id = UniqueIdUtil.withUniqueSuffix("GCI"); item.catalogId = catalog.id; item.name = name.getText().trim(); item.code = code.getText().trim().isBlank() ? item.name.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+", "_") : code.getText().trim();
            // The new driver is saved at once, so it stays in the catalog even if the guide itself
            // is cancelled.
            service.getAppData().generalCatalogItems.add(item); service.save(); driverCombo.addItem(item); driverCombo.setSelectedItem(item);
        });
        JPanel driverPanel = new JPanel(new BorderLayout(5,0)); driverPanel.setOpaque(false); driverPanel.add(driverCombo, BorderLayout.CENTER); driverPanel.add(createDriver, BorderLayout.EAST);

        List<Establishment> establishments = service.listEstablishments();
        JComboBox<Establishment> establishmentCombo = new JComboBox<>(establishments.toArray(Establishment[]::new));
        JComboBox<EmissionPointConfig> pointCombo = new JComboBox<>();
        // Emission points are reloaded for the selected establishment, limited to document code
        // 06. The list is cleared first, so an empty establishment combo leaves no points.
        Runnable refreshPoints = () -> { pointCombo.removeAllItems(); Establishment selected = (Establishment) establishmentCombo.getSelectedItem(); if (selected != null) for (EmissionPointConfig p : service.listAllowedEmissionPoints(selected.id, "06")) pointCombo.addItem(p); };
        establishmentCombo.addActionListener(e -> refreshPoints.run()); refreshPoints.run();
        // This must follow the listener registration and come before the point search below.
        // Selecting the stored establishment refills the points, and only then can the stored
        // point be found.
        establishments.stream().filter(x -> Objects.equals(x.code, doc.establishment)).findFirst().ifPresent(establishmentCombo::setSelectedItem);
        for (int i = 0; i < pointCombo.getItemCount(); i++) if (Objects.equals(pointCombo.getItemAt(i).code, doc.emissionPoint)) { pointCombo.setSelectedIndex(i); break; }

        DefaultTableModel lineModel = new DefaultTableModel(new String[]{"Código", "Aux.", "Descripción", "Cantidad"}, 0);
        // This list is the single source of truth for the lines; the table model only mirrors it.
        // Existing lines are copied here so that edits never touch the source's lines.
        List<ElectronicInvoiceLine> lines = new ArrayList<>();
        for (ElectronicInvoiceLine line : doc.lines) { ElectronicInvoiceLine c = copyLine(line); lines.add(c); lineModel.addRow(new Object[]{c.code, c.auxiliaryCode, c.description, c.quantity}); }
        JTable lineTable = new JTable(lineModel); Theme.styleDataTable(lineTable);
        JLabel total = new JLabel(); total.setFont(total.getFont().deriveFont(Font.BOLD, 14f));
        // Sums the quantities and shows them with two decimals in US format. For example, lines of
        // 1.5 and 2 units show "TOTAL UNIDADES   3.50".
        Runnable refreshTotals = () -> total.setText("TOTAL UNIDADES   " + String.format(Locale.US, "%.2f", lines.stream().mapToDouble(l -> l.quantity).sum()));
        refreshTotals.run();
        // Clears and refills every row from the list, then updates the total. Every change to the
        // lines goes through this to keep the table and the list aligned.
        Runnable refreshRows = () -> { lineModel.setRowCount(0); for (ElectronicInvoiceLine l : lines) lineModel.addRow(new Object[]{l.code, l.auxiliaryCode, l.description, l.quantity}); refreshTotals.run(); };

        // Loading an invoice replaces all current lines with copies of its lines and sets the
        // destination to the invoice's customer address. It selects that customer only if it is
        // among the active recipients. The supporting-document fields are not set here; they are
        // taken from the combo on accept.
        loadInvoice.addActionListener(e -> { ElectronicInvoice inv = invoiceMap.get(String.valueOf(invoiceCombo.getSelectedItem())); if (inv == null) { UiUtil.showInfo(parent, "Seleccione una factura existente."); return; } recipients.stream().filter(c -> Objects.equals(c.id, inv.customerId)).findFirst().ifPresent(recipientCombo::setSelectedItem); destinationField.setText(nullToEmpty(inv.customerAddress)); lines.clear(); for (ElectronicInvoiceLine l : inv.lines) lines.add(copyLine(l)); refreshRows.run(); });
        JButton addLine = Theme.primaryButton("+ Producto"); JButton editLine = Theme.dangerButton("Quitar");
        // Only active PRODUCTO items of the company are offered. The quantity accepts a decimal
        // comma, so "2,5" becomes 2.5. Any exception, such as text like "abc", is shown as a
        // message and nothing is added.
        addLine.addActionListener(e -> { try { List<ProductService> products = service.getAppData().productsServices.stream().filter(p -> Objects.equals(p.companyId, company.id) && p.active && "PRODUCTO".equalsIgnoreCase(p.kind)).toList(); JComboBox<ProductService> product = new JComboBox<>(products.toArray(ProductService[]::new)); UiUtil.makeSearchable(product); JTextField qty = new JTextField("1"); if (UiUtil.showFormDialog(parent, UiUtil.formGrid("Producto", product, "Cantidad", qty), "Agregar", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return; ProductService p = (ProductService) product.getSelectedItem(); ElectronicInvoiceLine l = new ElectronicInvoiceLine(); l.productServiceId = p.id; l.code = p.code; l.auxiliaryCode = p.auxiliaryCode; l.description = p.name; l.quantity = Double.parseDouble(qty.getText().replace(",", ".")); lines.add(l); refreshRows.run(); } catch (Exception ex) { UiUtil.showInfo(parent, ex.getMessage()); } });
        // Table rows are built in list order, so the selected row's model index is also its index
        // in the list.
        editLine.addActionListener(e -> { int r = lineTable.getSelectedRow(); if (r >= 0) { lines.remove(lineTable.convertRowIndexToModel(r)); refreshRows.run(); } });

        JPanel invoiceRow = new JPanel(new BorderLayout(6,0)); invoiceRow.add(invoiceCombo, BorderLayout.CENTER); invoiceRow.add(loadInvoice, BorderLayout.EAST);
        JPanel form = UiUtil.twoColumnForm("Factura relacionada", invoiceRow, "Fecha emisión", dateField,
            "Establecimiento", establishmentCombo, "Punto emisión 06", pointCombo,
            "Destinatario *", recipientPanel, "Transportista *", carrierPanel,
            "Conductor", driverPanel, "Placa *", plateField,
            "Inicio transporte", startDateField, "Fin transporte", endDateField,
            "Partida *", originField, "Destino *", destinationField,
            "Motivo traslado *", reasonField, "Ruta", routeField);
        JPanel panel = new JPanel(new BorderLayout(8,8)); panel.add(form, BorderLayout.NORTH); panel.add(new JScrollPane(lineTable), BorderLayout.CENTER);
        JPanel lower = new JPanel(new BorderLayout(8,0)); lower.setOpaque(false); lower.add(UiUtil.wrapPanel(addLine, editLine), BorderLayout.CENTER); JPanel totalPanel = Theme.createCompactCard(new FlowLayout(FlowLayout.RIGHT, 8, 5)); totalPanel.add(total); lower.add(totalPanel, BorderLayout.EAST); panel.add(lower, BorderLayout.SOUTH); panel.setPreferredSize(new Dimension(1160, 700));

        // Cancelling here discards every change to the copy, except drivers already saved to the
        // catalog.
        if (UiUtil.showFormDialog(parent, panel, newDocument ? "Nueva guía de remisión" : "Editar guía de remisión", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return null;
        try {
            // The combos are searchable, so they may hold typed text rather than a Customer; the
            // helper below resolves such text against the filtered lists.
            Customer recipient = findSelectedCustomer(recipientCombo, recipients); Customer carrier = findSelectedCustomer(carrierCombo, carriers);
            if (recipient == null || carrier == null || lines.isEmpty()) throw new IllegalArgumentException("Destinatario, transportista e ítems son obligatorios.");
            Establishment est = (Establishment) establishmentCombo.getSelectedItem(); EmissionPointConfig point = (EmissionPointConfig) pointCombo.getSelectedItem(); if (est == null || point == null) throw new IllegalArgumentException("Configure punto de emisión 06 - Guía de remisión.");
            // The issue date must be ISO text (yyyy-MM-dd). Any other text throws, and the catch
            // shows the message and returns null, dropping the whole form.
            doc.issueDate = LocalDate.parse(dateField.getText().trim()); doc.establishment = est.code; doc.emissionPoint = point.code;
            doc.customerId = recipient.id; doc.customerName = recipient.name; doc.customerTaxId = recipient.taxId; doc.customerIdType = nullToEmpty(recipient.idType); doc.customerAddress = nullToEmpty(recipient.address); doc.customerEmail = nullToEmpty(recipient.email); doc.customerPhone = nullToEmpty(recipient.phone);
            // The driver is stored as its code, or its name when the code is blank, and as an
            // empty string when nothing is selected. The transport dates are kept as trimmed text
            // without parsing.
            doc.transporterName = carrier.name; doc.transporterTaxId = carrier.taxId; doc.transportDriver = driverCombo.getSelectedItem() instanceof GeneralCatalogItem item ? (item.code == null || item.code.isBlank() ? item.name : item.code) : ""; doc.vehiclePlate = plateField.getText().trim(); doc.originAddress = originField.getText().trim(); doc.destinationAddress = destinationField.getText().trim(); doc.transportStartDate = startDateField.getText().trim(); doc.transportEndDate = endDateField.getText().trim(); doc.transportReason = reasonField.getText().trim(); doc.transportRoute = routeField.getText().trim();
            // The document takes over the working list itself, so the lines it returns are the
            // copies edited in the form.
            doc.lines = lines;
            // With a supporting invoice selected, the support fields take its id, number, issue
            // date and access key, with code 01. Choosing the placeholder clears the id, number,
            // date and authorization.
            ElectronicInvoice support = invoiceMap.get(String.valueOf(invoiceCombo.getSelectedItem())); if (support != null) { doc.supportElectronicId = support.id; doc.supportDocumentCode = "01"; doc.supportDocumentNumber = support.documentNumber(); doc.supportIssueDate = support.issueDate; doc.supportAuthorization = nullToEmpty(support.accessKey); } else { doc.supportElectronicId = ""; doc.supportDocumentNumber = ""; doc.supportIssueDate = null; doc.supportAuthorization = ""; }
            // Whatever state the source was in, each accepted edit comes back as BORRADOR with no
            // access key and no unsigned or signed XML.
            doc.status = "BORRADOR"; doc.accessKey = ""; doc.xmlUnsigned = ""; doc.xmlSigned = "";
            return doc;
        } catch (Exception error) { UiUtil.showInfo(parent, error.getMessage()); return null; }
    }

    /**
     * Copies only the product id, codes, description and quantity. Other line fields are not
     * carried over.
     */
    private static ElectronicInvoiceLine copyLine(ElectronicInvoiceLine l) { ElectronicInvoiceLine c = new ElectronicInvoiceLine(); c.productServiceId=l.productServiceId; c.code=l.code; c.auxiliaryCode=l.auxiliaryCode; c.description=l.description; c.quantity=l.quantity; return c; }
    /**
     * Copies header, party, transport and support fields and deep-copies the lines. The status,
     * access key and XML are not copied; edit sets or clears them on accept.
     */
    private static ElectronicInvoice copyInvoice(ElectronicInvoice d) { ElectronicInvoice c = new ElectronicInvoice(); c.id=d.id; c.companyId=d.companyId; c.documentType=d.documentType; c.environment=d.environment; c.issueDate=d.issueDate; c.establishment=d.establishment; c.emissionPoint=d.emissionPoint; c.sequential=d.sequential; c.customerId=d.customerId; c.customerName=d.customerName; c.customerTaxId=d.customerTaxId; c.customerIdType=d.customerIdType; c.customerAddress=d.customerAddress; c.customerEmail=d.customerEmail; c.customerPhone=d.customerPhone; c.transporterName=d.transporterName; c.transporterTaxId=d.transporterTaxId; c.transportDriver=d.transportDriver; c.vehiclePlate=d.vehiclePlate; c.originAddress=d.originAddress; c.destinationAddress=d.destinationAddress; c.transportStartDate=d.transportStartDate; c.transportEndDate=d.transportEndDate; c.transportReason=d.transportReason; c.transportRoute=d.transportRoute; c.supportElectronicId=d.supportElectronicId; c.supportDocumentCode=d.supportDocumentCode; c.supportDocumentNumber=d.supportDocumentNumber; c.supportIssueDate=d.supportIssueDate; c.supportAuthorization=d.supportAuthorization; for (ElectronicInvoiceLine l : d.lines) c.lines.add(copyLine(l)); return c; }
    // Returns the selected customer, or the first one whose tax id / name / trade name contains the typed text.
    private static Customer findSelectedCustomer(JComboBox<Customer> combo, List<Customer> all) { Object value = combo.getSelectedItem(); if (value instanceof Customer c) return c; String text = String.valueOf(value).trim().toLowerCase(Locale.ROOT); return all.stream().filter(c -> (nullToEmpty(c.taxId)+" "+nullToEmpty(c.name)+" "+nullToEmpty(c.tradeName)).toLowerCase(Locale.ROOT).contains(text)).findFirst().orElse(null); }
    /**
     * Normalises null to "" so that concatenation, equalsIgnoreCase and text fields never receive
     * null.
     */
    private static String nullToEmpty(String value) { return value == null ? "" : value; }
}
