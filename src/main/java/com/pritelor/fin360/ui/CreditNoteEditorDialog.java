/*
 * Runs the modal Swing form that creates or edits a credit note tied to an authorized invoice from
 * the application's own records. It hands notes backed by an external invoice to
 * ExternalCreditNoteDialog. The form works on a copy of the note and keeps a table model in step
 * with the displayedLines list. The reloadSourceInvoices and reloadLines closures rebuild that
 * table from the chosen invoice and from earlier credit notes against it, and the widget listeners
 * rerun them. On OK the rows are checked and turned into credit-note lines, the copy is filled
 * from the source invoice, validated by AppService and reset to draft. The result is returned, or
 * null on cancel or error.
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
import com.pritelor.fin360.model.GeneralCatalog;
import com.pritelor.fin360.model.GeneralCatalogItem;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.DocumentLifecycle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

public final class CreditNoteEditorDialog {

    /**
     * The private constructor stops instantiation, so the static method below is the only entry
     * point.
     */
    private CreditNoteEditorDialog() {
    }

    /**
     * Returns a draft credit note built on a copy of existing, or on a new object when existing is
     * null. Returns null when there is no active company, no authorized invoice or no
     * establishment, when the user cancels, or when the input fails validation. For external
     * support the result of ExternalCreditNoteDialog is returned unchanged.
     */
    public static ElectronicInvoice showCreditNoteDialog(
            Component parent,
            AppService app,
            ElectronicInvoice existing
    ) {
        Company company = app.getActiveCompany();

        if (company == null) {
            UiUtil.showInfo(parent, "Seleccione una empresa.");
            return null;
        }

        // The create flag sets whether an id and defaults are generated, what the sequential field
        // shows, and whether the current customer, establishment and emission point are
        // preselected.
        boolean create = existing == null;

        // A note whose support is an external invoice is edited entirely by the external dialog,
        // so none of the form below is built for it.
        if (!create && existing.supportExternal) {
            return ExternalCreditNoteDialog.showCreditNoteDialog(
                    parent,
                    app,
                    existing
            );
        }

        if (create) {
            Object[] options = {
                    "Factura registrada en Control Financiero",
                    "Factura externa / otro facturador",
                    "Cancelar"
            };

            // showOptionDialog returns the index of the chosen option: 0 for the registered
            // invoice, 1 for the external invoice, 2 for Cancelar, or -1 when the window is
            // closed.
            int origin = JOptionPane.showOptionDialog(
                    parent,
                    "Seleccione el origen de la factura que sustenta la Nota de Crédito.",
                    "Factura sustento",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[0]
            );

            // The external flow is started with a null note, so that dialog creates the note
            // itself.
            if (origin == 1) {
                return ExternalCreditNoteDialog.showCreditNoteDialog(
                        parent,
                        app,
                        null
                );
            }

            // Cancelar (2) and a closed window (-1) both end here, so only choice 0 continues into
            // this form.
            if (origin != 0) {
                return null;
            }
        }

        // Supporting invoices come only from this list, for edits as well. If it is empty even an
        // existing note cannot be opened here.
        List<ElectronicInvoice> sourceInvoices =
                app.listAuthorizedInvoices();

        if (sourceInvoices.isEmpty()) {
            UiUtil.showInfo(
                    parent,
                    "No existen facturas AUTORIZADAS registradas. "
                            + "Puede crear la NC usando "
                            + "“Factura externa / otro facturador”."
            );

            return null;
        }

        // Edits run on a copy, so the caller's object stays as it was when the user cancels or
        // validation fails.
        ElectronicInvoice target =
                create ? new ElectronicInvoice() : copyInvoice(existing);

        if (create) {
            // The generated id gets an "NC" prefix. reloadLines and the save step pass this id to
            // exclude the note itself from the earlier credit sums.
            target.id = UniqueIdUtil.withUniqueSuffix("NC");
            target.companyId = company.id;
            target.documentType = "NOTA_CREDITO";
            target.environment = app.getSriEnvironment();
            target.issueDate = LocalDate.now();
            // The stored kind is the unaccented "DEVOLUCION", while the combo shows "DEVOLUCIÓN".
            // The mapping at the kind combo and at save keeps the two apart.
            target.creditNoteKind = "DEVOLUCION";
        }

        List<Establishment> establishments =
                app.listEstablishments();

        if (establishments.isEmpty()) {
            UiUtil.showInfo(
                    parent,
                    "Configure un establecimiento."
            );

            return null;
        }

        // The MOTIVOS_NC catalog gives the code and description of the generic discount item. A
        // missing catalog or a blank value falls back to the fixed defaults below, and set values
        // are trimmed.
        GeneralCatalog catalog =
                app.findActiveCatalog("MOTIVOS_NC");

        String discountCode =
                catalog != null && !blank(catalog.discountItemCode)
                        ? catalog.discountItemCode.trim()
                        : "DESCUENTO";

        String discountDescription =
                catalog != null && !blank(catalog.discountItemDescription)
                        ? catalog.discountItemDescription.trim()
                        : "DESCUENTO COMERCIAL";

        // Customers are keyed by customerId, or by customerTaxId when the id is blank. This is the
        // same key rule reloadSourceInvoices applies. The LinkedHashMap keeps the order in which
        // invoices first mention each customer. putIfAbsent keeps the first entry, so two invoices
        // with tax ID T and no customer id give one combo item.
        LinkedHashMap<String, Customer> customersByKey =
                new LinkedHashMap<>();

        for (ElectronicInvoice invoice : sourceInvoices) {
            String key = blank(invoice.customerId)
                    ? invoice.customerTaxId
                    : invoice.customerId;

            // Each invoice with a customer id triggers a linear search over all registered
            // customers. An id with no match falls through to the placeholder below.
            Customer customer = blank(invoice.customerId)
                    ? null
                    : app.getAppData().customers.stream()
                    .filter(item ->
                            Objects.equals(item.id, invoice.customerId))
                    .findFirst()
                    .orElse(null);

            // Invoices without a registered customer get a placeholder built from the invoice data
            if (customer == null) {
                customer = new Customer();
                // Setting the placeholder's id to the key makes reloadSourceInvoices derive the
                // same key from it. That holds even when the key is a tax ID, so the placeholder's
                // invoices are still found.
                customer.id = key;
                customer.taxId = invoice.customerTaxId;
                customer.name = invoice.customerName;
            }

            customersByKey.putIfAbsent(key, customer);
        }

        // Built from an array, the combo starts with its first customer selected, which gives
        // reloadSourceInvoices a customer on the first run.
        JComboBox<Customer> customerCombo =
                new JComboBox<>(
                        customersByKey.values()
                                .toArray(Customer[]::new)
                );

        // The search text joins tax ID, name and trade name, with nulls turned into empty strings.
        UiUtil.makeSearchable(
                customerCombo,
                item ->
                        orEmpty(item.taxId)
                                + " · "
                                + orEmpty(item.name)
                                + " · "
                                + orEmpty(item.tradeName)
        );

        customerCombo.setRenderer(
                new DefaultListCellRenderer() {

                    @Override
                    public Component getListCellRendererComponent(
                            JList<?> list,
                            Object value,
                            int index,
                            boolean selected,
                            boolean focused
                    ) {
                        super.getListCellRendererComponent(
                                list,
                                value,
                                index,
                                selected,
                                focused
                        );

                        // Only Customer values get the "name · tax ID" text. Any other value keeps
                        // the default rendering from the superclass call above.
                        if (value instanceof Customer customer) {
                            setText(
                                    orEmpty(customer.name)
                                            + " · "
                                            + orEmpty(customer.taxId)
                            );
                        }

                        return this;
                    }
                }
        );

        // Preselects the edited note's customer by the same key rule. If no authorized invoice
        // carries that key, the first customer stays selected.
        if (!create) {
            String existingKey = blank(target.customerId)
                    ? target.customerTaxId
                    : target.customerId;

            Customer existingCustomer =
                    customersByKey.get(existingKey);

            if (existingCustomer != null) {
                customerCombo.setSelectedItem(existingCustomer);
            }
        }

        // Starts empty. reloadSourceInvoices fills it with the selected customer's invoices.
        JComboBox<ElectronicInvoice> sourceCombo =
                new JComboBox<>();

        UiUtil.makeSearchable(
                sourceCombo,
                invoice ->
                        invoice.documentNumber()
                                + " · "
                                + invoice.customerName
                                + " · "
                                + invoice.customerTaxId
                                + " · "
                                + UiUtil.currencyFormat.format(
                                invoice.total()
                        )
        );

        // Each rendered invoice calls app.invoiceBalance, so the "disponible" amount is worked out
        // again every time the list is painted.
        sourceCombo.setRenderer(
                new DefaultListCellRenderer() {

                    @Override
                    public Component getListCellRendererComponent(
                            JList<?> list,
                            Object value,
                            int index,
                            boolean selected,
                            boolean focused
                    ) {
                        super.getListCellRendererComponent(
                                list,
                                value,
                                index,
                                selected,
                                focused
                        );

                        if (value instanceof ElectronicInvoice invoice) {
                            setText(
                                    invoice.documentNumber()
                                            + " · "
                                            + invoice.issueDate
                                            + " · "
                                            + UiUtil.currencyFormat.format(
                                            invoice.total()
                                    )
                                            + " · disponible "
                                            + UiUtil.currencyFormat.format(
                                            app.invoiceBalance(invoice)
                                    )
                            );
                        }

                        return this;
                    }
                }
        );

        // Only the text "DESCUENTO" is checked anywhere in this class. Any other selection,
        // including the accented "DEVOLUCIÓN", runs the refund logic.
        JComboBox<String> kindCombo =
                new JComboBox<>(
                        new String[]{"DEVOLUCIÓN", "DESCUENTO"}
                );

        // The stored kind is compared without regard to case. Anything other than DESCUENTO,
        // including a null kind, preselects DEVOLUCIÓN.
        kindCombo.setSelectedItem(
                "DESCUENTO".equalsIgnoreCase(target.creditNoteKind)
                        ? "DESCUENTO"
                        : "DEVOLUCIÓN"
        );

        // Partial scope makes column 5 editable and reads the typed values. Total scope ignores
        // column 5 and credits each row's full available amount.
        JRadioButton partialRadio =
                new JRadioButton("Parcial", true);

        JRadioButton totalRadio =
                new JRadioButton("Total disponible");

        ButtonGroup scopeGroup =
                new ButtonGroup();

        scopeGroup.add(partialRadio);
        scopeGroup.add(totalRadio);

        // These three strings are compared literally in reloadLines, the bulk discount action, the
        // save step, refreshTotals and computeDiscountValue. Renaming one means changing every
        // comparison. They only affect DESCUENTO rows.
        JComboBox<String> discountMode =
                new JComboBox<>(
                        new String[]{
                                "Valor base (sin IVA)",
                                "Porcentaje sobre base",
                                "Valor final NC (incluye IVA)"
                        }
                );

        // The default text comes from LocalDate.toString, which is ISO yyyy-MM-dd, the format
        // LocalDate.parse expects at save.
        JTextField issueDateField =
                new JTextField(
                        target.issueDate.toString()
                );

        JTextField reasonField =
                new JTextField(
                        orEmpty(target.reason)
                );

        JTextField noteField =
                new JTextField(
                        orEmpty(target.note)
                );

        // A new note shows a text prompt instead of a number. The field is made read-only below,
        // and at save a new note gets sequential 0 while an edit keeps its number.
        JTextField sequentialField =
                new JTextField(
                        create
                                ? "Se asigna al procesar SRI"
                                : String.valueOf(target.sequential)
                );

        // The helper is editable and typed as Object. It holds a String prompt followed by
        // GeneralCatalogItem entries, and typed free text arrives as a String.
        JComboBox<Object> reasonHelper =
                new JComboBox<>();

        reasonHelper.addItem("Seleccione / escriba libremente");

        for (GeneralCatalogItem item :
                app.listCatalogItems("MOTIVOS_NC")) {
            reasonHelper.addItem(item);
        }

        reasonHelper.setEditable(true);

        // A catalog item copies its name into reasonField. Free text is copied unless it is blank
        // or starts with "Seleccione", which keeps the prompt item from overwriting the reason.
        reasonHelper.addActionListener(event -> {
            Object selected =
                    reasonHelper.getSelectedItem();

            if (selected instanceof GeneralCatalogItem item) {
                reasonField.setText(item.name);
            } else if (
                    selected != null
                            && !String.valueOf(selected)
                            .startsWith("Seleccione")
                            && !String.valueOf(selected)
                            .isBlank()
            ) {
                reasonField.setText(String.valueOf(selected));
            }
        });

        sequentialField.setEditable(false);

        // Built from an array, the combo selects the first establishment, so reloadEmissionPoints
        // has one on its first run.
        JComboBox<Establishment>
                establishmentCombo =
                new JComboBox<>(
                        establishments.toArray(Establishment[]::new)
                );

        JComboBox<EmissionPointConfig>
                emissionPointCombo =
                new JComboBox<>();

        JLabel balanceLabel =
                new JLabel();

        JLabel totalLabel =
                new JLabel(
                        "$0.00",
                        SwingConstants.RIGHT
                );

        totalLabel.setForeground(
                Theme.primaryAccent
        );

        totalLabel.setFont(
                new Font(
                        "Segoe UI",
                        Font.BOLD,
                        20
                )
        );

        TaxSummaryPanel taxPanel =
                new TaxSummaryPanel();

        // Rebuilds the emission point list for the selected establishment, asking AppService for
        // the points allowed for document code "04". With no establishment the list is left empty,
        // and save then refuses.
        Runnable reloadEmissionPoints = () -> {
            emissionPointCombo.removeAllItems();

            Establishment establishment =
                    (Establishment)
                            establishmentCombo
                                    .getSelectedItem();

            if (establishment != null) {
                for (EmissionPointConfig point :
                        app.listAllowedEmissionPoints(
                                establishment.id,
                                "04"
                        )) {
                    emissionPointCombo.addItem(point);
                }
            }
        };

        // The listener is attached before the edit preselection below, so picking the saved
        // establishment reloads its points.
        establishmentCombo.addActionListener(
                event -> reloadEmissionPoints.run()
        );

        // There is no break, so if several establishments share a code the last match stays
        // selected.
        if (!create) {
            for (Establishment establishment :
                    establishments) {
                if (Objects.equals(
                        establishment.code,
                        target.establishment
                )) {
                    establishmentCombo
                            .setSelectedItem(establishment);
                }
            }
        }

        // The explicit run covers new notes, where nothing above changes the establishment
        // selection.
        reloadEmissionPoints.run();

        // The saved emission point is matched by code only after the list for its establishment
        // has been loaded. If there is no match, the first point added stays selected.
        if (!create) {
            for (int i = 0;
                 i < emissionPointCombo.getItemCount();
                 i++) {
                if (Objects.equals(
                        emissionPointCombo.getItemAt(i).code,
                        target.emissionPoint
                )) {
                    emissionPointCombo.setSelectedIndex(i);
                }
            }
        }

        // The column indexes are fixed: 1 description, 4 available, 5 amount to credit, 8 total.
        // The bulk discount, the table listener, refreshTotals and save all read or write these by
        // number, so reordering the headers breaks them.
        DefaultTableModel linesModel =
                new DefaultTableModel(
                        new String[]{
                                "Código",
                                "Descripción",
                                "Original",
                                "NC previas",
                                "Disponible",
                                "A acreditar",
                                "P.Unit./Base",
                                "IVA %",
                                "Total NC"
                        },
                        0
                ) {
                    @Override
                    public boolean isCellEditable(
                            int row,
                            int column
                    ) {
                        // && binds tighter than ||. Column 5 is editable only in partial scope,
                        // and column 1 is editable only for DESCUENTO, where it holds the generic
                        // line's description.
                        return column == 5
                                && partialRadio.isSelected()
                                || column == 1
                                && "DESCUENTO"
                                .equals(kindCombo.getSelectedItem());
                    }
                };

        JTable linesTable =
                new JTable(linesModel);

        Theme.styleDataTable(linesTable);

        // Commits a cell being edited when focus leaves the table, for example when OK is pressed,
        // so the save step reads the typed value rather than the old one.
        linesTable.putClientProperty(
                "terminateEditOnFocusLost",
                Boolean.TRUE
        );

        // Entry i describes table row i. In refund mode these are the source invoice's own line
        // objects. In discount mode they are generated group lines. Both lists are cleared and
        // filled together in reloadLines.
        List<ElectronicInvoiceLine> displayedLines =
                new ArrayList<>();

        Runnable reloadSourceInvoices = () -> {
            sourceCombo.removeAllItems();

            Object selectedObject =
                    customerCombo.getSelectedItem();

            // The selected customer's key is its id, or its tax ID when the id is blank. Any
            // non-Customer value uses its string form.
            String selectedKey =
                    selectedObject instanceof Customer customer
                            && !blank(customer.id)
                            ? customer.id
                            : selectedObject instanceof Customer customer
                            ? customer.taxId
                            : String.valueOf(selectedObject);

            for (ElectronicInvoice invoice :
                    sourceInvoices) {
                String customerKey =
                        blank(invoice.customerId)
                                ? invoice.customerTaxId
                                : invoice.customerId;

                // An invoice matches by key, or by tax ID against the selected customer. Example:
                // customer C1 with tax ID T also matches an invoice that has no customer id and
                // tax ID T.
                if (Objects.equals(
                        customerKey,
                        selectedKey
                )
                        || selectedObject instanceof Customer customer
                        && Objects.equals(
                        invoice.customerTaxId,
                        customer.taxId
                )) {
                    sourceCombo.addItem(invoice);
                }
            }

            // For an edited note the saved support invoice is reselected. The selection change
            // fires sourceCombo's listener, so reloadLines runs again.
            if (!blank(target.supportElectronicId)) {
                for (int i = 0; i < sourceCombo.getItemCount(); i++) {
                    if (Objects.equals(
                            sourceCombo.getItemAt(i).id,
                            target.supportElectronicId
                    )) {
                        sourceCombo.setSelectedIndex(i);
                    }
                }
            }
        };

        Runnable reloadLines = () -> {
            // Clearing the model and displayedLines together keeps the row-to-line pairing.
            // refreshTotals does nothing while their sizes differ.
            linesModel.setRowCount(0);
            displayedLines.clear();

            ElectronicInvoice source =
                    (ElectronicInvoice)
                            sourceCombo.getSelectedItem();

            if (source == null) {
                return;
            }

            // The note's own id is excluded, so editing a saved note does not count its own lines
            // against the balance. The label floors the available amount at zero.
            double priorBase =
                    app.sumCreditNotesExcluding(
                            source.id,
                            target.id
                    );

            balanceLabel.setText(
                    "Factura "
                            + UiUtil.currencyFormat.format(source.total())
                            + " · NC previas "
                            + UiUtil.currencyFormat.format(priorBase)
                            + " · disponible "
                            + UiUtil.currencyFormat.format(
                            Math.max(
                                    0,
                                    source.total() - priorBase
                            )
                    )
            );

            if ("DESCUENTO".equals(kindCombo.getSelectedItem())) {
                // A discount produces one generic line per IVA code/rate group of the source invoice
                LinkedHashMap<String, ElectronicInvoiceLine> groups =
                        new LinkedHashMap<>();

                // Keeps the summed base per group, while groups keeps the first line of each group
                // with its tax fields. Example: lines of base 100 and 50 under key "A|15.0" and
                // one of 20 under "B|0.0" give two rows, with bases 150 and 20.
                LinkedHashMap<String, Double> sourceGroupBase =
                        new LinkedHashMap<>();

                for (ElectronicInvoiceLine line : source.lines) {
                    String key = lineKey(line);

                    ElectronicInvoiceLine group =
                            groups.get(key);

                    if (group == null) {
                        // The copy keeps the first line's IVA and ICE fields, so the generic item
                        // is taxed like its group. Its product identity, code, description and
                        // price are then replaced.
                        group = copyLine(line);

                        group.productServiceId = "";
                        group.code = discountCode;
                        group.auxiliaryCode = "";
                        group.description = discountDescription;
                        group.quantity = 1;
                        group.discount = 0;
                        group.unitPrice = 0;

                        groups.put(key, group);
                    }

                    sourceGroupBase.merge(
                            key,
                            line.base(),
                            Double::sum
                    );
                }

                for (Map.Entry<String, ElectronicInvoiceLine> entry :
                        groups.entrySet()) {
                    String key = entry.getKey();
                    ElectronicInvoiceLine group = entry.getValue();

                    double originalBase =
                            sourceGroupBase.getOrDefault(
                                    key,
                                    0.0
                            );

                    // Earlier credit notes of both kinds reduce a group's discount room, because
                    // this sum does not filter on creditNoteKind.
                    double priorCreditBase =
                            sumPriorCreditBase(
                                    app,
                                    source.id,
                                    target.id,
                                    key
                            );

                    double available =
                            Math.max(
                                    0,
                                    originalBase - priorCreditBase
                            );

                    // For an edit, the start value is the base of the note's saved lines with this
                    // key. Below it is converted into the units of the selected mode.
                    double amount = 0;

                    for (ElectronicInvoiceLine current :
                            target.lines) {
                        if (lineKey(current).equals(key)) {
                            amount += current.base();
                        }
                    }

                    // Total scope fills the whole room: 100 in percentage mode, the available base
                    // plus IVA in final-value mode, or the available base. Partial scope converts
                    // the saved base. Example: available 200, saved base 50 gives 25 in percentage
                    // mode, or 57.5 in final-value mode at a 15% rate.
                    if (totalRadio.isSelected()) {
                        amount =
                                "Porcentaje sobre base"
                                        .equals(discountMode.getSelectedItem())
                                        ? 100
                                        : "Valor final NC (incluye IVA)"
                                        .equals(discountMode.getSelectedItem())
                                        ? available
                                        * (1 + group.ivaRate / 100)
                                        : available;
                    } else if (
                            "Porcentaje sobre base".equals(discountMode.getSelectedItem())
                                    && available > 0
                    ) {
                        // The available > 0 guard avoids dividing by zero. With no room left the
                        // saved base is shown unconverted.
                        amount = amount * 100 / available;
                    } else if (
                            "Valor final NC (incluye IVA)"
                                    .equals(discountMode.getSelectedItem())
                    ) {
                        amount *= 1 + group.ivaRate / 100;
                    }

                    group.unitPrice = available;

                    displayedLines.add(group);

                    // Turns the row amount back into a base, whatever the mode, so the Total NC
                    // column can add IVA to it.
                    double discountBase =
                            computeDiscountValue(
                                    available,
                                    amount,
                                    String.valueOf(discountMode.getSelectedItem()),
                                    group.ivaRate
                            );

                    // Column 5 holds the amount in the units of the selected mode (percentage,
                    // base or tax-inclusive value). Column 4 holds the available base, which the
                    // bulk action and save parse back.
                    linesModel.addRow(new Object[]{
                            discountCode,
                            discountDescription,
                            formatAmount(originalBase),
                            formatAmount(priorCreditBase),
                            formatAmount(available),
                            formatAmount(amount),
                            UiUtil.currencyFormat.format(available),
                            formatAmount(group.ivaRate),
                            UiUtil.currencyFormat.format(
                                    discountBase
                                            * (1 + group.ivaRate / 100)
                            )
                    });
                }
            } else {
                for (ElectronicInvoiceLine line : source.lines) {
                    // The source invoice's own line object is stored, not a copy, so the refund
                    // path reads it and never changes it.
                    displayedLines.add(line);

                    // Quantity already refunded for this line by other credit notes. DESCUENTO
                    // notes are skipped, so discounts never reduce the returnable quantity.
                    double priorQuantity =
                            sumPriorCreditQuantity(
                                    app,
                                    source.id,
                                    target.id,
                                    line
                            );

                    double original =
                            line.quantity;

                    double available =
                            Math.max(
                                    0,
                                    original - priorQuantity
                            );

                    // Total scope preselects the full available quantity. The first saved line of
                    // an edited note that matches this line replaces it in either scope.
                    double amount =
                            totalRadio.isSelected()
                                    ? available
                                    : 0;

                    for (ElectronicInvoiceLine currentCredit :
                            target.lines) {
                        if (isSameLine(line, currentCredit)) {
                            amount = currentCredit.quantity;
                            break;
                        }
                    }

                    // Column 8 first gets quantity × unit price plus IVA. refreshTotals, called
                    // right after, replaces it using the line's net base per unit.
                    linesModel.addRow(new Object[]{
                            line.code,
                            line.description,
                            formatAmount(original),
                            formatAmount(priorQuantity),
                            formatAmount(available),
                            formatAmount(amount),
                            UiUtil.currencyFormat.format(
                                    line.unitPrice
                            ),
                            formatAmount(line.ivaRate),
                            UiUtil.currencyFormat.format(
                                    amount
                                            * line.unitPrice
                                            * (1 + line.ivaRate / 100)
                            )
                    });
                }
            }

            // Runs once after all rows exist, because the rows added above fire only insert
            // events, which the table listener ignores.
            refreshTotals(
                    linesModel,
                    displayedLines,
                    kindCombo,
                    discountMode,
                    totalLabel,
                    taxPanel
            );
        };

        // The source invoices are rebuilt before the lines, so reloadLines reads the new
        // customer's selection.
        customerCombo.addActionListener(event -> {
            reloadSourceInvoices.run();
            reloadLines.run();
        });

        sourceCombo.addActionListener(
                event -> reloadLines.run()
        );

        kindCombo.addActionListener(event -> {
            // The discount mode combo is enabled only for DESCUENTO. Until the kind is first
            // changed it stays enabled whatever the initial kind.
            discountMode.setEnabled(
                    "DESCUENTO"
                            .equals(kindCombo.getSelectedItem())
            );

            reloadLines.run();
        });

        partialRadio.addActionListener(
                event -> reloadLines.run()
        );

        totalRadio.addActionListener(
                event -> reloadLines.run()
        );

        discountMode.addActionListener(
                event -> reloadLines.run()
        );

        // Only edits to columns 5 and 1 trigger a recalculation. refreshTotals writes column 8,
        // whose update event is ignored here, which keeps the listener from calling itself again.
        linesModel.addTableModelListener(event -> {
            if (
                    event.getType()
                            == TableModelEvent.UPDATE
                            && (
                            event.getColumn() == 5
                                    || event.getColumn() == 1
                    )
            ) {
                refreshTotals(
                        linesModel,
                        displayedLines,
                        kindCombo,
                        discountMode,
                        totalLabel,
                        taxPanel
                );
            }
        });

        // The first fill runs after every listener is attached, so the lines, labels and totals
        // are built from the initial selections.
        reloadSourceInvoices.run();
        reloadLines.run();

        // Working copies of the note's additional fields. AdditionalFieldsDialog edits this list
        // in place, and at save it becomes target.additionalFields.
        List<AdditionalFieldValue> additionalFields =
                new ArrayList<>();

        if (target.additionalFields != null) {
            for (AdditionalFieldValue field :
                    target.additionalFields) {
                additionalFields.add(
                        AdditionalFieldsDialog.copyAdditionalField(
                                field
                        )
                );
            }
        }

        JButton extrasButton =
                Theme.secondaryButton(
                        "Campos adicionales ("
                                + additionalFields.size()
                                + ")"
                );

        extrasButton.addActionListener(event -> {
            AdditionalFieldsDialog
                    .showAdditionalFields(
                            parent,
                            additionalFields
                    );

            // The label is refreshed after the dialog returns, because the list may have grown or
            // shrunk.
            extrasButton.setText(
                    "Campos adicionales ("
                            + additionalFields.size()
                            + ")"
            );
        });

        JPanel scopePanel =
                new JPanel(
                        new FlowLayout(
                                FlowLayout.LEFT,
                                6,
                                0
                        )
                );

        scopePanel.add(partialRadio);
        scopePanel.add(totalRadio);

        // Four columns with label and control alternating put two pairs on each row. The controls
        // array below must therefore keep label-then-control order.
        JPanel header =
                Theme.createCard(
                        new GridLayout(
                                0,
                                4,
                                8,
                                7
                        )
                );

        header.setBorder(
                BorderFactory.createTitledBorder(
                        "NOTA DE CRÉDITO"
                )
        );

        JTextField bulkDiscountField =
                new JTextField("0");

        JButton bulkDiscountButton =
                Theme.primaryButton(
                        "Aplicar descuento"
                );

        bulkDiscountButton.addActionListener(
                event -> {
                    try {
                        // The bulk action only works for DESCUENTO. The exception is caught below
                        // and shown as an error.
                        if (!"DESCUENTO"
                                .equals(kindCombo.getSelectedItem())) {
                            throw new IllegalArgumentException(
                                    "Seleccione DESCUENTO."
                            );
                        }

                        // Partial scope is forced because save and refreshTotals read column 5
                        // only in partial scope, and the bulk action writes its results there.
                        partialRadio.setSelected(true);

                        // A comma is read as a decimal point, so "12,5" becomes 12.5. Any other
                        // bad text throws NumberFormatException, which is shown by the handler
                        // below.
                        double requested =
                                Double.parseDouble(
                                        bulkDiscountField
                                                .getText()
                                                .replace(",", ".")
                                );

                        String mode =
                                String.valueOf(
                                        discountMode.getSelectedItem()
                                );

                        // Sums the room of all rows in the mode's units: available bases, or bases
                        // plus IVA in final-value mode. Percentage mode still builds this sum but
                        // checks against 100 instead.
                        double available = 0;

                        for (int i = 0;
                             i < linesModel.getRowCount();
                             i++) {
                            double rowAvailable =
                                    parseAmount(
                                            linesModel.getValueAt(i, 4)
                                    );

                            available +=
                                    rowAvailable
                                            * (
                                            "Valor final NC (incluye IVA)"
                                                    .equals(mode)
                                                    ? 1 + displayedLines.get(i).ivaRate / 100
                                                    : 1
                                    );
                        }

                        // Negative, infinite or NaN input is refused. In percentage mode more than
                        // 100 is refused, and in the other modes more than the summed room, with a
                        // tiny tolerance for rounding.
                        if (
                                requested < 0
                                        || !Double.isFinite(requested)
                                        || (
                                        "Porcentaje sobre base".equals(mode)
                                                ? requested > 100
                                                : requested > available + 0.00001
                                )
                        ) {
                            throw new IllegalArgumentException(
                                    "Descuento excede saldo disponible."
                            );
                        }

                        double assigned = 0;

                        // Distributes the discount proportionally; the last row takes the rounding remainder
                        for (int i = 0;
                             i < linesModel.getRowCount();
                             i++) {
                            double rowAvailable =
                                    parseAmount(
                                            linesModel.getValueAt(i, 4)
                                    );

                            // Despite its name, this value is in the mode's units: tax-inclusive
                            // in final-value mode, plain base otherwise. It is the row's weight in
                            // the proportional split.
                            double rowAvailableBase =
                                    rowAvailable
                                            * ("Valor final NC (incluye IVA)"
                                            .equals(mode)
                                            ? 1 + displayedLines.get(i).ivaRate / 100
                                            : 1);

                            double rowAmount;

                            if (
                                    "Porcentaje sobre base".equals(mode)
                            ) {
                                // In percentage mode every row gets the same rate. For example, 10
                                // gives 10% of each row's available base.
                                rowAmount = requested;
                            } else if (
                                    i == linesModel.getRowCount() - 1
                            ) {
                                // The last row takes whatever is left, so the rounded shares
                                // always add up to the request. Example: 10 over three equal rows
                                // gives 3.3333, 3.3333 and 3.3334.
                                rowAmount =
                                        requested - assigned;
                            } else {
                                // Each share is the request scaled by the row's weight and rounded
                                // to four decimals. With no room in any row every share is zero,
                                // and the last row still gets the whole request.
                                rowAmount =
                                        available == 0
                                                ? 0
                                                : Math.round(
                                                requested
                                                        * rowAvailableBase
                                                        / available
                                                        * 10000
                                        ) / 10000.0;
                            }

                            // Each write fires the table listener, which runs refreshTotals for
                            // the partly updated table. The call after the loop makes sure the
                            // totals end in step.
                            linesModel.setValueAt(
                                    formatAmount(rowAmount),
                                    i,
                                    5
                            );

                            assigned += rowAmount;
                        }

                        refreshTotals(
                                linesModel,
                                displayedLines,
                                kindCombo,
                                discountMode,
                                totalLabel,
                                taxPanel
                        );
                    } catch (Exception exception) {
                        UiUtil.showError(
                                parent,
                                exception
                        );
                    }
                }
        );

        JPanel bulkDiscountPanel =
                new JPanel(
                        new BorderLayout(5, 0)
                );

        bulkDiscountPanel.add(
                bulkDiscountField,
                BorderLayout.CENTER
        );

        bulkDiscountPanel.add(
                bulkDiscountButton,
                BorderLayout.EAST
        );

        // Strings become labels and components are added as they are, in label/control pairs for
        // the four-column grid.
        Object[] controls = {
                "Cliente *",
                customerCombo,
                "Factura sustento *",
                sourceCombo,
                "Tipo NC *",
                kindCombo,
                "Alcance",
                scopePanel,
                "Modo descuento",
                discountMode,
                "Descuento parcial",
                bulkDiscountPanel,
                "Fecha",
                issueDateField,
                "Establecimiento",
                establishmentCombo,
                "Punto emisión",
                emissionPointCombo,
                "Secuencial",
                sequentialField,
                "Motivo sugerido",
                reasonHelper,
                "Motivo / descripción *",
                reasonField,
                "Observación interna",
                noteField,
                "Disponible",
                balanceLabel
        };

        for (Object control : controls) {
            header.add(
                    control instanceof Component component
                            ? component
                            : new JLabel(String.valueOf(control))
            );
        }

        JPanel content =
                new JPanel(
                        new BorderLayout(10, 10)
                );

        content.setBackground(
                Theme.panelBackground
        );

        content.add(
                header,
                BorderLayout.NORTH
        );

        content.add(
                UiUtil.scrollableTable(linesTable),
                BorderLayout.CENTER
        );

        JLabel hintLabel =
                new JLabel(
                        "En DESCUENTO se genera un ítem genérico configurado "
                                + "en Catálogos generales y se conserva la "
                                + "distribución correcta por tarifa IVA; no se "
                                + "copian los productos originales."
                );

        hintLabel.setForeground(
                Theme.mutedText
        );

        JPanel south =
                new JPanel(
                        new BorderLayout(8, 4)
                );

        south.setOpaque(false);

        south.add(
                hintLabel,
                BorderLayout.NORTH
        );

        JPanel southActions =
                new JPanel(
                        new BorderLayout(8, 0)
                );

        southActions.setOpaque(false);

        southActions.add(
                UiUtil.wrapPanel(new Component[]{extrasButton}),
                BorderLayout.CENTER
        );

        southActions.add(
                taxPanel,
                BorderLayout.EAST
        );

        south.add(
                southActions,
                BorderLayout.SOUTH
        );

        content.add(
                south,
                BorderLayout.SOUTH
        );

        content.setPreferredSize(
                new Dimension(1160, 720)
        );

        // Anything other than OK, including closing the window, discards all input and returns
        // null.
        int choice =
                UiUtil.showFormDialog(
                        parent,
                        content,
                        create
                                ? "Nueva Nota de Crédito TEST"
                                : "Editar Nota de Crédito TEST",
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.PLAIN_MESSAGE
                );

        if (choice != JOptionPane.OK_OPTION) {
            return null;
        }

        try {
            ElectronicInvoice source =
                    (ElectronicInvoice)
                            sourceCombo.getSelectedItem();

            // The selected invoice must still pass DocumentLifecycle's active-authorized check
            // when OK is pressed, not only when it was listed.
            if (
                    source == null
                            || !DocumentLifecycle
                            .isActiveAuthorizedInvoice(source)
            ) {
                throw new IllegalArgumentException(
                        "Seleccione una factura AUTORIZADA."
                );
            }

            if (reasonField.getText().trim().isBlank()) {
                throw new IllegalArgumentException(
                        "Ingrese el motivo."
                );
            }

            boolean discount =
                    "DESCUENTO"
                            .equals(kindCombo.getSelectedItem());

            List<ElectronicInvoiceLine> components =
                    new ArrayList<>();

            for (int i = 0;
                 i < linesModel.getRowCount();
                 i++) {
                // Relies on displayedLines lining up with the table rows, which reloadLines
                // guarantees.
                ElectronicInvoiceLine sourceLine =
                        displayedLines.get(i);

                double originalAvailable =
                        parseAmount(
                                linesModel.getValueAt(i, 4)
                        );

                // Total scope ignores column 5 and uses the full room in the mode's units, the
                // same rule reloadLines uses. Partial scope parses the user's column 5 text, which
                // may throw on bad input.
                double requested =
                        totalRadio.isSelected()
                                ? discount
                                && "Porcentaje sobre base"
                                .equals(discountMode.getSelectedItem())
                                ? 100
                                : discount
                                && "Valor final NC (incluye IVA)"
                                .equals(discountMode.getSelectedItem())
                                ? originalAvailable
                                * (1 + sourceLine.ivaRate / 100)
                                : originalAvailable
                                : parseAmount(
                                linesModel.getValueAt(i, 5)
                        );

                if (
                        !Double.isFinite(requested)
                                || requested < 0
                ) {
                    throw new IllegalArgumentException(
                            "Valor de NC inválido."
                    );
                }

                // Zero or near-zero rows are skipped silently. Only rows with an amount become
                // credit-note lines.
                if (requested <= 0.000001) {
                    continue;
                }

                if (discount) {
                    // The row amount becomes a base. A base above the row's available base by more
                    // than one cent is refused.
                    double discountBase =
                            computeDiscountValue(
                                    originalAvailable,
                                    requested,
                                    String.valueOf(
                                            discountMode.getSelectedItem()
                                    ),
                                    sourceLine.ivaRate
                            );

                    if (
                            discountBase
                                    > originalAvailable + 0.01
                    ) {
                        throw new IllegalArgumentException(
                                "Descuento excede la base disponible."
                        );
                    }

                    // The group line already carries the group's tax fields. It becomes a single
                    // unit priced at the discount base, with the description edited in column 1 or
                    // the catalog default.
                    ElectronicInvoiceLine generic =
                            copyLine(sourceLine);

                    generic.productServiceId = "";
                    generic.code = discountCode;
                    generic.auxiliaryCode = "";
                    generic.quantity = 1;
                    generic.unitPrice = discountBase;
                    generic.discount = 0;
                    generic.description =
                            String.valueOf(linesModel.getValueAt(i, 1))
                                    .trim();

                    if (generic.description.isBlank()) {
                        generic.description = discountDescription;
                    }

                    components.add(generic);
                } else {
                    // A refund is a quantity and may exceed the available quantity only by a tiny
                    // tolerance.
                    if (
                            requested
                                    > originalAvailable + 0.000001
                    ) {
                        throw new IllegalArgumentException(
                                "Devolución excede disponible: "
                                        + sourceLine.description
                        );
                    }

                    ElectronicInvoiceLine refund =
                            copyLine(sourceLine);

                    refund.quantity = requested;
                    // The source line's discount is prorated by quantity. Example: 1 unit out of 4
                    // with a discount of 8 gives a discount of 2. A source quantity of zero or
                    // less gives no discount and avoids dividing by zero.
                    refund.discount =
                            sourceLine.quantity <= 0
                                    ? 0
                                    : sourceLine.discount
                                    * (
                                    requested
                                            / sourceLine.quantity
                            );

                    components.add(refund);
                }
            }

            if (components.isEmpty()) {
                throw new IllegalArgumentException(
                        "Ingrese valor/cantidad a acreditar."
                );
            }

            // Re-read at save time, excluding this note, so credit notes recorded while the dialog
            // was open are counted.
            double priorBase =
                    app.sumCreditNotesExcluding(
                            source.id,
                            target.id
                    );

            double requestedTotal =
                    components.stream()
                            .mapToDouble(
                                    ElectronicInvoiceLine::total
                            )
                            .sum();

            // The new lines' totals may exceed the invoice total minus earlier credits by at most
            // 0.02, which absorbs rounding.
            if (
                    requestedTotal
                            > source.total()
                            - priorBase
                            + 0.02
            ) {
                throw new IllegalArgumentException(
                        "La NC excede saldo disponible."
                );
            }

            Establishment establishment =
                    (Establishment)
                            establishmentCombo.getSelectedItem();

            EmissionPointConfig emissionPoint =
                    (EmissionPointConfig)
                            emissionPointCombo.getSelectedItem();

            if (
                    establishment == null
                            || emissionPoint == null
            ) {
                throw new IllegalArgumentException(
                        "Seleccione establecimiento/punto."
                );
            }

            // Stores the unaccented kind, whatever accented text the combo shows.
            target.creditNoteKind =
                    discount
                            ? "DESCUENTO"
                            : "DEVOLUCION";

            target.establishment =
                    establishment.code;

            target.emissionPoint =
                    emissionPoint.code;

            target.sequential =
                    create ? 0 : target.sequential;

            // Parses the date as ISO yyyy-MM-dd. Other text throws and is reported by the catch
            // below.
            target.issueDate =
                    LocalDate.parse(
                            issueDateField.getText().trim()
                    );

            target.supportElectronicId =
                    source.id;

            // The support document code is fixed at "01" and the number and date come from the
            // source invoice, because this path only uses registered invoices.
            target.supportDocumentCode = "01";
            target.supportDocumentNumber =
                    source.documentNumber();
            target.supportIssueDate =
                    source.issueDate;

            // Customer data always comes from the source invoice. The customer combo only filters
            // which invoices can be chosen.
            target.customerId =
                    source.customerId;

            target.customerName =
                    source.customerName;

            target.customerTaxId =
                    source.customerTaxId;

            target.customerIdType =
                    source.customerIdType;

            target.customerAddress =
                    source.customerAddress;

            target.customerEmail =
                    source.customerEmail;

            target.customerPhone =
                    source.customerPhone;

            target.paymentMethod =
                    source.paymentMethod;

            // The payment term is reset to zero days, whatever the source invoice or the edited
            // note held.
            target.paymentTermDays = 0;
            target.paymentTermUnit = "dias";

            target.reason =
                    reasonField.getText().trim();

            target.note =
                    noteField.getText().trim();

            target.additionalFields =
                    additionalFields;

            // The new lines replace the note's previous lines entirely.
            target.lines = components;

            // AppService runs its own checks. Any exception it throws reaches the catch below.
            app.validateCreditNote(target);

            // Clears the SRI data of an edited note, so the changed document has to be processed
            // again as a draft.
            resetToDraft(target);

            return target;
        } catch (Exception exception) {
            // Every failure is shown as an info message with the exception's text, and the method
            // returns null, which discards the form input.
            UiUtil.showInfo(
                    parent,
                    exception.getMessage()
            );

            return null;
        }
    }

    /**
     * Recomputes column 8, the total label and the tax summary from columns 4 and 5. It does
     * nothing while the row count and displayedLines disagree.
     */
    private static void refreshTotals(
            DefaultTableModel model,
            List<ElectronicInvoiceLine> displayed,
            JComboBox<String> kind,
            JComboBox<String> discountMode,
            JLabel totalLabel,
            TaxSummaryPanel taxPanel
    ) {
        if (model.getRowCount() != displayed.size()) {
            return;
        }

        boolean discount =
                "DESCUENTO"
                        .equals(kind.getSelectedItem());

        double total = 0;

        List<ElectronicInvoiceLine> taxLines =
                new ArrayList<>();

        for (int i = 0;
             i < model.getRowCount();
             i++) {
            try {
                double requested =
                        parseAmount(
                                model.getValueAt(i, 5)
                        );

                double available =
                        parseAmount(
                                model.getValueAt(i, 4)
                        );

                // Discount rows convert the entry into a base. Refund rows multiply the quantity
                // by the net base per unit. Example: base 92 over 4 units, 1 unit credited, 15%
                // IVA gives 23 and a line total of 26.45. A line with no quantity contributes
                // zero.
                double amount =
                        discount
                                ? computeDiscountValue(
                                available,
                                requested,
                                String.valueOf(
                                        discountMode.getSelectedItem()
                                ),
                                displayed.get(i).ivaRate
                        )
                                : requested
                                * (
                                displayed.get(i).quantity <= 0
                                        ? 0
                                        : displayed.get(i).base()
                                        / displayed.get(i).quantity
                        );

                double lineTotal =
                        amount
                                * (1 + displayed.get(i).ivaRate / 100);

                model.setValueAt(
                        UiUtil.currencyFormat.format(lineTotal),
                        i,
                        8
                );

                total += lineTotal;

                // Only rows with an amount produce a one-unit tax line priced at that amount for
                // the tax summary. Copying the line keeps the source's IVA and ICE fields.
                if (amount > 0.000001) {
                    ElectronicInvoiceLine tax =
                            copyLine(displayed.get(i));

                    tax.quantity = 1;
                    tax.unitPrice = amount;
                    tax.discount = 0;

                    taxLines.add(tax);
                }
            } catch (Exception ignored) {
            }
        }

        totalLabel.setText(
                UiUtil.currencyFormat.format(total)
        );

        taxPanel.update(
                taxLines,
                0
        );
    }

    /**
     * Adds up the quantity of matching lines in other non-annulled refund notes against the same
     * invoice. Notes of kind DESCUENTO and the note being edited are skipped.
     */
    private static double sumPriorCreditQuantity(
            AppService app,
            String sourceId,
            String currentId,
            ElectronicInvoiceLine sourceLine
    ) {
        double result = 0;

        for (ElectronicInvoice document :
                app.getAppData().electronicInvoices) {
            if (
                    !document.isCreditNote()
                            || "DESCUENTO"
                            .equalsIgnoreCase(document.creditNoteKind)
                            || !Objects.equals(
                            document.supportElectronicId,
                            sourceId
                    )
                            || Objects.equals(
                            document.id,
                            currentId
                    )
                            || "ANULADO"
                            .equalsIgnoreCase(document.status)
            ) {
                continue;
            }

            for (ElectronicInvoiceLine line :
                    document.lines) {
                if (isSameLine(sourceLine, line)) {
                    result += line.quantity;
                }
            }
        }

        return result;
    }

    /**
     * Adds up the base of lines in the same IVA group across all other non-annulled credit notes
     * against the invoice, whatever their kind.
     */
    private static double sumPriorCreditBase(
            AppService app,
            String sourceId,
            String currentId,
            String key
    ) {
        double result = 0;

        for (ElectronicInvoice document :
                app.getAppData().electronicInvoices) {
            if (
                    !document.isCreditNote()
                            || !Objects.equals(
                            document.supportElectronicId,
                            sourceId
                    )
                            || Objects.equals(
                            document.id,
                            currentId
                    )
                            || "ANULADO"
                            .equalsIgnoreCase(document.status)
            ) {
                continue;
            }

            for (ElectronicInvoiceLine line :
                    document.lines) {
                if (
                        lineKey(line)
                                .equals(key)
                ) {
                    result += line.base();
                }
            }
        }

        return result;
    }

    // Groups lines by SRI IVA code and rate
    private static String lineKey(
            ElectronicInvoiceLine line
    ) {
        // The rate is appended as a double, so a null code with rate 0 gives "|0.0". Both sides of
        // every comparison build the key the same way.
        return orEmpty(line.ivaSriCode)
                + "|"
                + line.ivaRate;
    }

    /**
     * Lines match by product id when the left line has one, otherwise by code. The order matters:
     * with a blank product id on the left, a right line with the same code matches even if it has
     * a product id.
     */
    private static boolean isSameLine(
            ElectronicInvoiceLine left,
            ElectronicInvoiceLine right
    ) {
        return !blank(left.productServiceId)
                ? Objects.equals(
                left.productServiceId,
                right.productServiceId
        )
                : Objects.equals(
                left.code,
                right.code
        );
    }

    /**
     * Turns an entry in the mode's units into a base. Example: 10% of an available 200 is 20, and
     * a final value of 115 at 15% is 100. It refuses non-finite, negative and over-100% values,
     * and callers check the result against the available base.
     */
    private static double computeDiscountValue(
            double available,
            double requested,
            String mode,
            double ivaRate
    ) {
        if (
                !Double.isFinite(requested)
                        || requested < 0
                        || (
                        "Porcentaje sobre base".equals(mode)
                                && requested > 100
                )
        ) {
            throw new IllegalArgumentException(
                    "Descuento fuera de rango."
            );
        }

        return "Porcentaje sobre base".equals(mode)
                ? available * requested / 100.0
                : "Valor final NC (incluye IVA)".equals(mode)
                ? requested / (1 + ivaRate / 100.0)
                : requested;
    }

    /**
     * Builds a new line from the source's identity, price and tax fields. The product id, code and
     * description are the fields callers overwrite to turn the copy into a generic discount item.
     */
    private static ElectronicInvoiceLine copyLine(
            ElectronicInvoiceLine source
    ) {
        ElectronicInvoiceLine target =
                new ElectronicInvoiceLine();

        target.productServiceId =
                source.productServiceId;

        target.sourceReasonId =
                source.sourceReasonId;

        target.code =
                source.code;

        target.auxiliaryCode =
                source.auxiliaryCode;

        target.description =
                source.description;

        target.quantity =
                source.quantity;

        target.unitPrice =
                source.unitPrice;

        target.discount =
                source.discount;

        target.vatProfileCode =
                source.vatProfileCode;

        target.vatRateId =
                source.vatRateId;

        target.ivaSriCode =
                source.ivaSriCode;

        target.ivaRate =
                source.ivaRate;

        target.iceCode =
                source.iceCode;

        target.iceRate =
                source.iceRate;

        return target;
    }

    /**
     * Copies the document fields into a new invoice and copies each line and additional field one
     * by one, so editing the copy's lists leaves the source's lists alone. It relies on a new
     * ElectronicInvoice having its lines and additionalFields lists ready to add to.
     */
    private static ElectronicInvoice copyInvoice(
            ElectronicInvoice source
    ) {
        ElectronicInvoice target =
                new ElectronicInvoice();

        target.id = source.id;
        target.companyId = source.companyId;
        target.issuedBy = source.issuedBy;
        target.documentType = source.documentType;
        target.environment = source.environment;
        target.status = source.status;
        target.issueDate = source.issueDate;

        target.customerId = source.customerId;
        target.customerName = source.customerName;
        target.customerTaxId = source.customerTaxId;
        target.customerIdType = source.customerIdType;
        target.customerAddress = source.customerAddress;
        target.customerEmail = source.customerEmail;
        target.customerPhone = source.customerPhone;

        target.establishment = source.establishment;
        target.emissionPoint = source.emissionPoint;
        target.sequential = source.sequential;
        target.paymentMethod = source.paymentMethod;
        target.paymentTermDays =
                source.paymentTermDays;
        target.paymentTermUnit =
                source.paymentTermUnit;

        target.supportExternal =
                source.supportExternal;

        target.supportOriginalTotal =
                source.supportOriginalTotal;

        target.supportElectronicId =
                source.supportElectronicId;

        target.supportDocumentCode =
                source.supportDocumentCode;

        target.supportDocumentNumber =
                source.supportDocumentNumber;

        target.supportIssueDate =
                source.supportIssueDate;

        target.supportAuthorization =
                source.supportAuthorization;

        target.reason = source.reason;
        target.creditNoteKind =
                source.creditNoteKind;
        target.note = source.note;

        for (ElectronicInvoiceLine line :
                source.lines) {
            target.lines.add(
                    copyLine(line)
            );
        }

        if (source.additionalFields != null) {
            for (AdditionalFieldValue field :
                    source.additionalFields) {
                target.additionalFields.add(
                        AdditionalFieldsDialog
                                .copyAdditionalField(field)
                );
            }
        }

        return target;
    }

    /**
     * Marks the note as BORRADOR and empties its access key, XML, reception, authorization and SRI
     * message fields.
     */
    private static void resetToDraft(
            ElectronicInvoice invoice
    ) {
        invoice.accessKey = "";
        invoice.xmlUnsigned = "";
        invoice.xmlSigned = "";
        invoice.receiptState = "";
        invoice.authorizationState = "";
        invoice.sriMessages = "";
        invoice.status = "BORRADOR";
    }

    private static boolean blank(String value) {
        // Null and whitespace-only strings both count as blank.
        return value == null || value.isBlank();
    }

    private static String orEmpty(String value) {
        // Turns null into an empty string so display and search text never contain "null".
        return value == null ? "" : value;
    }

    private static String formatAmount(double value) {
        // Locale.US forces a dot as decimal separator and four decimals. parseAmount reads these
        // cells back without the comma rules getting in the way.
        return String.format(
                Locale.US,
                "%.4f",
                value
        );
    }

    // Accepts a comma as decimal separator only when no dot is present; otherwise commas are thousands separators
    private static double parseAmount(Object value) {
        // Removes "$" and trims before parsing. Examples: "1,5" gives 1.5 and "1,234.50" gives
        // 1234.5. A null cell becomes "null" and throws NumberFormatException, like any other
        // non-numeric text.
        String text =
                String.valueOf(value)
                        .replace("$", "")
                        .trim();

        String normalized;

        if (
                text.contains(",")
                        && !text.contains(".")
        ) {
            normalized = text.replace(",", ".");
        } else {
            normalized = text.replace(",", "");
        }

        return Double.parseDouble(normalized);
    }
}
