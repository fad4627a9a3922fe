/*
 * Lists a company's electronic withholding receipts (document type 07), lets users create or
 * correct drafts, and drives each draft through generation, signing, SRI reception and
 * authorization. edit() works on a copy and writes it back into the app data list only after
 * validation, clearing every earlier SRI artifact. processAndSend() chains generateCore, signCore,
 * sendCore and authorizeCore on a background worker. Each step skips itself when its output
 * already exists, and the chain stops at the first failure. All state lives on the
 * ElectronicRetention record and is persisted with app.save() after each step. refresh(),
 * updateDetail() and updateActions() then redraw the page from that record.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.einvoice.AccessKeyService;
import com.pritelor.fin360.einvoice.RetentionRidePdfRenderer;
import com.pritelor.fin360.einvoice.SriAuthorizedXml;
import com.pritelor.fin360.einvoice.SriCertificationClient;
import com.pritelor.fin360.einvoice.SriRetentionValidator;
import com.pritelor.fin360.einvoice.SriRetentionXmlGenerator;
import com.pritelor.fin360.einvoice.WindowsCredentialProtector;
import com.pritelor.fin360.einvoice.XadesBesSigner;
import com.pritelor.fin360.model.AdditionalFieldValue;
import com.pritelor.fin360.model.CommunicationConfig;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.Customer;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicRetention;
import com.pritelor.fin360.model.ElectronicRetentionLine;
import com.pritelor.fin360.model.EmissionPointConfig;
import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.Establishment;
import com.pritelor.fin360.model.FinancialDocument;
import com.pritelor.fin360.model.RetentionTaxCatalogEntry;
import com.pritelor.fin360.model.RideTemplate;
import com.pritelor.fin360.model.SriCompanyConfig;
import com.pritelor.fin360.model.SriWorkflowState;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.CommunicationService;
import com.pritelor.fin360.service.DocumentLifecycle;
import com.pritelor.fin360.service.DocumentRecoveryService;
import com.pritelor.fin360.service.DocumentStorageService;
import com.pritelor.fin360.service.ExcelExporter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableModel;

/**
 * Vista principal de retenciones electrónicas.
 */
public class ElectronicRetentionPage extends AbstractPage {

    /**
     * Column 0 holds the retention id, which selected() reads back to look up the record, so it
     * must stay first. The order here must match the row arrays built in refresh() and the width
     * array in the constructor.
     */
    private final DefaultTableModel model = UiUtil.createTableModel(new String[]{
            "ID", "Fecha", "Retención", "Origen", "Proveedor", "RUC",
            "Documento sustento", "Renta/IVA retenido", "Estado", "Recepción", "Autorización"});
    /**
     * Kept as fields only so updateActions() can relabel and enable them. The constructor fills
     * them from same-named local buttons, and until then updateActions() returns early because it
     * checks processButton for null.
     */
    private JButton processButton;
    private JButton consultButton;
    private final JTable table = new JTable(model);
    private final JTextArea detail = new JTextArea();
    /**
     * A single SRI client is shared by sendCore() and authorizeCore(). Each call passes the
     * retention's own environment rather than a page-wide one.
     */
    private final SriCertificationClient sri = new SriCertificationClient();

    /**
     * Builds the toolbar, the table and the detail pane, and wires every button to a handler
     * method. It ends with installContextMenu() and refresh(), so the table is already filled the
     * first time the page is shown.
     */
    public ElectronicRetentionPage(AppService app) {
        super(app, "Retenciones electrónicas", "Cree o importe retenciones y relacione el documento de sustento.");

        JButton newButton = Theme.primaryButton("+ Nueva retención");
        JButton editButton = Theme.secondaryButton("Editar / corregir");
        JButton processButton = Theme.successButton("PROCESAR SRI");
        JButton consultButton = Theme.secondaryButton("Consultar SRI");
        JButton ridePdfButton = Theme.secondaryButton("RIDE PDF");
        JButton traceButton = Theme.secondaryButton("Trazabilidad XML");
        JButton restoreButton = Theme.secondaryButton("Restaurar XML/RIDE");
        JButton excelButton = Theme.secondaryButton("Exportar Excel");
        JButton deleteButton = Theme.dangerButton("Eliminar borrador");

        newButton.addActionListener(e -> edit(null));
        editButton.addActionListener(e -> {
            ElectronicRetention selected = selected();
            if (selected != null) {
                edit(selected);
            }
        });
        processButton.addActionListener(e -> processAndSend());
        consultButton.addActionListener(e -> authorize());
        ridePdfButton.addActionListener(e -> showRide());
        traceButton.addActionListener(e -> trace());
        restoreButton.addActionListener(e -> recoverSelected());
        excelButton.addActionListener(e -> exportExcel());
        deleteButton.addActionListener(e -> deleteDraft());
        this.processButton = processButton;
        this.consultButton = consultButton;
        JButton detailButton = Theme.secondaryButton("Ver detalle");
        JButton cancelButton = Theme.dangerButton("Anular");
        JButton duplicateButton = Theme.secondaryButton("Duplicar retención");
        JButton communicateButton = Theme.secondaryButton("Enviar / comunicar");

        // Shows the detail pane's current text, which is whatever updateDetail() last built for
        // the selection.
        detailButton.addActionListener(e -> UiUtil.showInfo(this, detail.getText()));
        cancelButton.addActionListener(e -> {
            ElectronicRetention ret = selected();
            if (ret != null) CancellationDialog.cancelRetention(this, app, ret);
        });
        duplicateButton.addActionListener(e -> duplicateSelected());
        communicateButton.addActionListener(e -> communicateSelected());

        Theme.styleDataTable(table);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // There is one preferred width per column, in the same order as the model headers. The
        // loop runs over this array's length, so it must keep exactly as many entries as the model
        // has columns.
        int[] retentionColumnWidths = {90, 90, 145, 90, 220, 120, 160, 130, 140, 110, 120};
        for (int i = 0; i < retentionColumnWidths.length; i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(retentionColumnWidths[i]);
        }
        // The detail text is rebuilt only once the selection stops adjusting. Button states are
        // recomputed on every selection event.
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) updateDetail();
            updateActions();
        });
        detail.setEditable(false);
        detail.setLineWrap(true);
        detail.setWrapStyleWord(true);
        detail.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JPanel content = Theme.createCard(new BorderLayout(8, 8));
        // Frequent actions are placed directly in the toolbar. The rest sit inside the grouped
        // actions button built by UiUtil.createActionsButton.
        JPanel actions = UiUtil.wrapPanel(new Component[]{newButton, processButton, detailButton,
                ridePdfButton, consultButton, restoreButton,
                UiUtil.createActionsButton(new JButton[]{editButton, duplicateButton, traceButton,
                        excelButton, communicateButton, cancelButton, deleteButton})});
        content.add(actions, BorderLayout.NORTH);

        JSplitPane split = new JSplitPane(
                JSplitPane.VERTICAL_SPLIT,
                UiUtil.scrollableTable(table),
                new JScrollPane(detail));
        // The table receives 72% of any extra vertical space and the detail pane receives the
        // rest.
        split.setResizeWeight(0.72);

        content.add(split, BorderLayout.CENTER);
        add(content, BorderLayout.CENTER);

        installContextMenu();
        refresh();
    }

    @Override
    public void refresh() {
        model.setRowCount(0);
        for (ElectronicRetention r : app.listElectronicRetentions()) {
            model.addRow(new Object[]{
                    r.id, r.issueDate, r.documentNumber(), r.supportMode, r.supplierName,
                    r.supplierTaxId, r.supportDocumentNumber,
                    UiUtil.currencyFormat.format(r.totalRetained()),
                    friendlyState(r), r.receiptState, r.authorizationState
            });
        }
        updateDetail();
        updateActions();
    }

    /**
     * Returns the stored record behind the selected row, or null when nothing is selected. The
     * view row is converted to a model row so a sorted table does not resolve to the wrong record.
     * The id in column 0 is then looked up through app.findElectronicRetention.
     */
    private ElectronicRetention selected() {
        int row = table.getSelectedRow();
        if (row < 0) {
            return null;
        }
        String id = String.valueOf(model.getValueAt(table.convertRowIndexToModel(row), 0));
        return app.findElectronicRetention(id);
    }

    /**
     * Opens the create dialog when existing is null and the edit dialog otherwise. Authorized,
     * received, or otherwise sent or locked documents are refused before any UI is built. All
     * fields edit the copy named working, and only after OK and successful checks is that copy
     * placed in the app data list. Cancelling therefore leaves the stored record untouched.
     */
    private void edit(ElectronicRetention existing) {
        if (!app.hasPermission("EINVOICE_RETENTION")) {
            UiUtil.showInfo(this, "Sin permiso para editar retenciones.");
            return;
        }
        if (!app.hasActiveCompany()) {
            return;
        }
        // Refusals are checked in this order: authorized first, then received by SRI, then any
        // other sent or locked state as judged by DocumentLifecycle.
        if (existing != null && "AUTORIZADO".equalsIgnoreCase(existing.authorizationState)) {
            UiUtil.showInfo(this, "La retención está AUTORIZADA y no puede modificarse.");
            return;
        }
        if (existing != null && "RECIBIDA".equalsIgnoreCase(existing.receiptState)) {
            UiUtil.showInfo(this,
                    "La retención ya fue RECIBIDA por el SRI. Solo corresponde consultar autorización.");
            return;
        }
        if (existing != null && DocumentLifecycle.isRetentionSent(existing)) {
            UiUtil.showInfo(this, "Documento enviado o bloqueado. Utilice Consultar SRI.");
            return;
        }

        // A returned document (receipt DEVUELTA) or one whose status starts with ERROR is still
        // editable. This flag later saves it as BORRADOR_CORREGIDO instead of BORRADOR and audits
        // it as CORREGIR_DEVUELTA instead of EDITAR.
        boolean returned = existing != null
                && ("DEVUELTA".equalsIgnoreCase(existing.receiptState)
                || emptyIfNull(existing.status).startsWith("ERROR"));

        // For an existing retention the copy keeps its id and sequential, so a corrected document
        // reuses its number.
        ElectronicRetention working = existing == null
                ? new ElectronicRetention(): copy(existing);

        Company company = app.getActiveCompany();
        JCheckBox useImported = new JCheckBox(
                "Usar documento importado desde Documentos Tributarios",
                "IMPORTADO".equalsIgnoreCase(working.supportMode));
        // Purchase invoices that can serve as support documents. The list is read once and reused
        // by the provider and invoice combos for the whole dialog.
        List<FinancialDocument> imported = app.listPurchaseInvoices();

        // El check permanece habilitado aunque todavía no haya facturas importadas.
        useImported.setEnabled(true);
        useImported.setToolTipText(imported.isEmpty()
                ? "Aún no hay facturas importadas elegibles. Puede mantener esta opción visible, importar el documento y volver a abrir la retención."
                : "Seleccione una factura importada para completar automáticamente el sustento.");

        // Maps each issuer tax id to a label of the form name · taxId. putIfAbsent keeps the first
        // label per tax id, so several invoices from one issuer produce a single provider entry. A
        // null tax id becomes the empty-string key.
        LinkedHashMap<String, String> providers = new LinkedHashMap<>();
        for (FinancialDocument doc : imported) {
            providers.putIfAbsent(emptyIfNull(doc.issuerTaxId),
                    emptyIfNull(doc.issuerName) + " · "
                            + emptyIfNull(doc.issuerTaxId));
        }

        JComboBox<String> providerBox = new JComboBox<>(
                providers.keySet().toArray(new String[0]));
        providerBox.setEditable(false);
        // The combo's items are tax ids; this renderer shows the label stored in providers
        // instead, falling back to the raw value.
        providerBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                setText(providers.getOrDefault(String.valueOf(value), String.valueOf(value)));
                return this;
            }
        });

        // Preselects the saved supplier. If that tax id is not among the imported issuers, a
        // non-editable JComboBox keeps its current selection.
        if (!blank(working.supplierTaxId)) {
            providerBox.setSelectedItem(working.supplierTaxId);
        }

        JComboBox<FinancialDocument> docBox = new JComboBox<>();
        docBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof FinancialDocument doc) {
                    setText(doc.number + " · " + doc.issueDate + " · "
                            + UiUtil.currencyFormat.format(doc.total));
                }
                return this;
            }
        });

        JTextField taxId = new JTextField(working.supplierTaxId);
        JTextField name = new JTextField(working.supplierName);
        JTextField supportDoc = new JTextField(working.supportDocumentNumber);
        // The support date defaults to today. The accounting record date defaults to the support
        // date, and to today only when both dates are missing.
        JTextField supportDate = new JTextField(working.supportIssueDate == null
                ? LocalDate.now().toString() : working.supportIssueDate.toString());
        JTextField recordDate = new JTextField(working.accountingRecordDate == null
                ? (working.supportIssueDate == null ? LocalDate.now().toString()
                : working.supportIssueDate.toString())
                : working.accountingRecordDate.toString());
        JTextField supportAuthorization = new JTextField(working.supportAuthorization);
        // Amounts are printed with Locale.US so the decimal separator is a dot. This matches the
        // later Double.parseDouble calls, which first turn commas into dots.
        JTextField subtotal = new JTextField(String.format(Locale.US, "%.2f", working.supportSubtotal));
        JTextField iva = new JTextField(String.format(Locale.US, "%.2f", working.supportIva));

        // Every option starts with a two-character code, and on save substring(0, 2) keeps only
        // that code. For example, "03 - Liquidación de compra" stores "03", so each prefix must
        // stay exactly two characters.
        JComboBox<String> supportType = new JComboBox<>(new String[]{
                "01 - Factura", "03 - Liquidación de compra", "41 - Comprobante de venta"
        });
        JComboBox<String> sustentoCodigo = new JComboBox<>(new String[]{
                "01 - Crédito tributario IVA",
                "02 - Costo o gasto IR",
                "03 - Activo fijo IVA",
                "04 - Activo fijo IR",
                "00 - Otros"
        });
        JComboBox<String> paymentMethod = new JComboBox<>(new String[]{
                "01 - Pago local", "02 - Pago al exterior"
        });
        JCheckBox relatedParty = new JCheckBox("Es parte relacionada", working.relatedParty);

        // Registered suppliers are the company's active customers with role PROVEEDOR. Choosing
        // one, or creating one with the button below, copies its tax id and name into the manual
        // fields.
        List<Customer> providersList = app.getAppData().customers.stream()
                .filter(c -> Objects.equals(c.companyId, company.id) && c.active && c.hasRole("PROVEEDOR"))
                .toList();
        JComboBox<Customer> providerSelect = new JComboBox<>(providersList.toArray(new Customer[0]));
        UiUtil.makeSearchable(providerSelect, customer -> customer.taxId + " · " + customer.name
                + (customer.tradeName == null || customer.tradeName.isBlank() ? ""
                : " · " + customer.tradeName));
        JButton newProviderButton = Theme.secondaryButton("+ Crear proveedor");
        newProviderButton.addActionListener(event -> {
            Customer created = QuickMasterDialogs.createCustomer(this, app, "PROVEEDOR");
            if (created != null) {
                providerSelect.addItem(created);
                providerSelect.setSelectedItem(created);
                taxId.setText(created.taxId);
                name.setText(created.name);
            }
        });
        providerSelect.addActionListener(event -> {
            Customer selected = providerSelect.getSelectedItem() instanceof Customer customer
                    ? customer : null;
            if (selected != null) {
                taxId.setText(selected.taxId);
                name.setText(selected.name);
            }
        });

        // The dialog cannot continue without establishments. The widgets already built at this
        // point are simply discarded.
        List<Establishment> establishments = app.listEstablishments();
        if (establishments.isEmpty()) {
            UiUtil.showInfo(this, "Configure al menos un establecimiento en Configuración SRI.");
            return;
        }
        JComboBox<Establishment> establishmentBox = new JComboBox<>(
                establishments.toArray(new Establishment[0]));
        JComboBox<EmissionPointConfig> pointBox = new JComboBox<>();
        // For a new retention only, the establishment of the default type-07 emission point is
        // preselected. An existing retention instead matches its saved establishment code further
        // down.
        if (existing == null) {
            EmissionPointConfig preferred = app.findDefaultEmissionPoint("07");
            if (preferred != null) {
                Establishment establishment = app.findEstablishment(preferred.establishmentId);
                if (establishment != null) {
                    establishmentBox.setSelectedItem(establishment);
                }
            }
        }
        JTextField date = new JTextField((working.issueDate == null ? LocalDate.now() : working.issueDate).toString());
        JTextField sequential = new JTextField();
        JTextField note = new JTextField(emptyIfNull(working.note));
        sequential.setEditable(false);

        // Read-only model: lines change only through the add and remove buttons. Those buttons
        // keep these rows and the lines list in the same order.
        DefaultTableModel lineModel = new DefaultTableModel(
                new String[]{"Tipo", "Código", "Concepto", "Base imponible", "%", "Valor retenido"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        JTable lineTable = new JTable(lineModel);
        Theme.styleDataTable(lineTable);

        // The lines list holds copies of the working lines, so adds and removes in the dialog
        // reach the record only when save assigns the list.
        List<ElectronicRetentionLine> lines = new ArrayList<>();
        for (ElectronicRetentionLine line : working.lines) {
            lines.add(copyLine(line));
            addLineRow(lineModel, line);
        }

        JLabel totalLabel = new JLabel();
        totalLabel.setForeground(Theme.primaryAccent);
        totalLabel.setFont(totalLabel.getFont().deriveFont(Font.BOLD, 18f));
        // Sums retainedValue over the current lines. It is called once here and again after every
        // add or remove.
        Runnable refreshTotal = () -> totalLabel.setText("TOTAL RETENIDO   "
                + UiUtil.currencyFormat.format(lines.stream()
                .mapToDouble(l -> l.retainedValue).sum()));
        refreshTotal.run();

        // Refills the invoice combo with the imported invoices whose issuer tax id equals the
        // selected provider. It then reselects the saved support invoice by id if that invoice is
        // among them.
        Runnable refreshDocuments = () -> {
            docBox.removeAllItems();
            String selectedRuc = String.valueOf(providerBox.getSelectedItem());
            for (FinancialDocument doc : imported) {
                if (Objects.equals(selectedRuc, doc.issuerTaxId)) {
                    docBox.addItem(doc);
                }
            }
            if (!blank(working.supportFinancialDocumentId)) {
                for (int i = 0; i < docBox.getItemCount(); i++) {
                    if (Objects.equals(docBox.getItemAt(i).id,
                            working.supportFinancialDocumentId)) {
                        docBox.setSelectedIndex(i);
                        break;
                    }
                }
            }
        };
        providerBox.addActionListener(e -> refreshDocuments.run());
        refreshDocuments.run();

        // Copies the selected imported invoice into the manual fields. The base is the sum of four
        // subtotal buckets: subtotal0 40, taxable 100, non-taxable 0 and exempt 10 give 150.00.
        // The invoice's access key becomes the support authorization, and its issue date also
        // becomes the accounting record date. Nothing happens while no invoice is selected.
        Runnable refreshSupport = () -> {
            FinancialDocument selected = (FinancialDocument) docBox.getSelectedItem();
            if (selected == null) {
                return;
            }
            taxId.setText(emptyIfNull(selected.issuerTaxId));
            name.setText(emptyIfNull(selected.issuerName));
            supportDoc.setText(emptyIfNull(selected.number));
            supportDate.setText(String.valueOf(selected.issueDate));
            subtotal.setText(String.format(Locale.US, "%.2f",
                    selected.subtotal0 + selected.subtotalTaxable
                            + selected.subtotalNonTaxable + selected.subtotalExempt));
            iva.setText(String.format(Locale.US, "%.2f", selected.iva));
            supportAuthorization.setText(emptyIfNull(selected.accessKey));
            recordDate.setText(String.valueOf(selected.issueDate));
        };
        docBox.addActionListener(e -> refreshSupport.run());
        // Running the copy at open time only in imported mode keeps the stored manual values when
        // the dialog opens in manual mode.
        if (useImported.isSelected()) {
            refreshSupport.run();
        }

        // Refills the emission points allowed for the chosen establishment and document type 07,
        // reselecting the saved point code for an existing retention. The sequential field shows
        // the stored number for an existing retention. For a new one it shows a placeholder,
        // because numbers are assigned only during processing.
        Runnable refreshEmissionPoints = () -> {
            pointBox.removeAllItems();
            Establishment currentEstablishment = (Establishment) establishmentBox.getSelectedItem();
            if (currentEstablishment != null) {
                for (EmissionPointConfig point : app.listAllowedEmissionPoints(currentEstablishment.id, "07")) {
                    pointBox.addItem(point);
                }
            }
            if (existing != null) {
                for (int i = 0; i < pointBox.getItemCount(); i++) {
                    if (Objects.equals(pointBox.getItemAt(i).code, working.emissionPoint)) {
                        pointBox.setSelectedIndex(i);
                        break;
                    }
                }
            }
            EmissionPointConfig currentPoint = (EmissionPointConfig) pointBox.getSelectedItem();
            if (currentPoint != null) {
                sequential.setText(existing == null ? "Se asigna al procesar SRI" : String.valueOf(working.sequential));
            }
        };
        establishmentBox.addActionListener(e -> refreshEmissionPoints.run());
        pointBox.addActionListener(e -> {
            if (existing == null && pointBox.getSelectedItem() instanceof EmissionPointConfig) {
                sequential.setText("Se asigna al procesar SRI");
            }
        });
        // Selecting the saved establishment fires the combo listener, which refreshes the points.
        // The explicit run below covers the case where the selection did not change.
        if (!blank(working.establishment)) {
            for (Establishment establishment : establishments) {
                if (Objects.equals(establishment.code, working.establishment)) {
                    establishmentBox.setSelectedItem(establishment);
                    break;
                }
            }
        }
        refreshEmissionPoints.run();

        providerBox.setPreferredSize(new Dimension(300, 30));
        docBox.setPreferredSize(new Dimension(300, 30));

        JPanel importedPanel = UiUtil.formGrid(
                "Proveedor *", providerBox,
                "Factura sustento *", docBox);
        importedPanel.setBorder(BorderFactory.createTitledBorder("Documento importado"));
        if (imported.isEmpty()) {
            JLabel noInvoicesNote = new JLabel(
                    "No hay facturas importadas elegibles. "
                            + "Importe XML/PDF en Documentos Tributarios y vuelva a abrir.");
            noInvoicesNote.setForeground(Theme.warningColor);
            importedPanel.add(noInvoicesNote);
        }

        JPanel providerPanel = new JPanel(new BorderLayout(5, 0));
        providerPanel.setOpaque(false);
        providerPanel.add(providerSelect, BorderLayout.CENTER);
        providerPanel.add(newProviderButton, BorderLayout.EAST);
        JPanel manualPanel = UiUtil.twoColumnForm(
                "Proveedor registrado", providerPanel,
                "Proveedor / razón social *", name,
                "RUC / identificación proveedor *", taxId,
                "Tipo documento *", supportType,
                "Número documento *", supportDoc,
                "Fecha emisión *", supportDate,
                "Autorización / clave sustento", supportAuthorization,
                "Código sustento ATS *", sustentoCodigo,
                "Pago local/exterior *", paymentMethod,
                "Relación", relatedParty,
                "Subtotal / base documento *", subtotal,
                "IVA documento", iva);
        manualPanel.setBorder(BorderFactory.createTitledBorder("Datos manuales del documento sustento"));

        // Enables exactly one of the two support panels. In imported mode the manual fields are
        // also overwritten from the chosen invoice.
        Runnable applySupportModeEnabled = () -> {
            boolean fromImported = useImported.isSelected();
            setEnabledRecursive(importedPanel, fromImported);
            setEnabledRecursive(manualPanel, !fromImported);
            if (fromImported) {
                refreshSupport.run();
            }
        };
        useImported.addActionListener(e -> applySupportModeEnabled.run());
        applySupportModeEnabled.run();

        // Copia de trabajo de los campos adicionales; se editan en una ventana aparte.
        List<AdditionalFieldValue> retentionAdditionalFields = new ArrayList<>();
        if (working.additionalFields != null) {
            for (AdditionalFieldValue field : working.additionalFields) {
                retentionAdditionalFields.add(AdditionalFieldsDialog.copyAdditionalField(field));
            }
        }
        JButton additionalButton = Theme.primaryButton("+ Agregar impuesto");
        JButton removeButton = Theme.dangerButton("Quitar impuesto");
        JButton extraFieldsButton = Theme.secondaryButton(
                "Campos adicionales (" + retentionAdditionalFields.size() + ")");
        // The dialog edits the list in place, so the button label is recomputed from the list's
        // size afterwards.
        extraFieldsButton.addActionListener(event -> {
            AdditionalFieldsDialog.showAdditionalFields(this, retentionAdditionalFields);
            extraFieldsButton.setText(
                    "Campos adicionales (" + retentionAdditionalFields.size() + ")");
        });

        // Adds one tax line to the lines list. Any parse failure or failed check is caught at the
        // end and shown to the user, and then nothing is added.
        additionalButton.addActionListener(e -> {
            try {
                // The accounting record date is parsed first because the catalog codes offered are
                // the ones valid on that date. A bad date aborts before the tax type is even
                // asked.
                LocalDate accountingDate = LocalDate.parse(recordDate.getText().trim());
                String taxType = (String) JOptionPane.showInputDialog(
                        this,
                        "Tipo de impuesto",
                        "Detalle retención",
                        JOptionPane.PLAIN_MESSAGE,
                        null,
                        new String[]{"RENTA", "IVA"},
                        "RENTA");
                if (taxType == null) {
                    return;
                }
                List<RetentionTaxCatalogEntry> allCatalogRows =
                        app.listRetentionTaxCatalog(taxType, accountingDate);
                if (allCatalogRows.isEmpty()) {
                    throw new IllegalArgumentException("No existen códigos activos para " + taxType + ".");
                }
                JComboBox<RetentionTaxCatalogEntry> code = new JComboBox<>(
                        allCatalogRows.toArray(new RetentionTaxCatalogEntry[0]));
                code.setMaximumRowCount(16);

                JTextField conceptSearch = new JTextField();
                conceptSearch.setToolTipText("Escriba código o parte del concepto, por ejemplo 303, honorarios, IVA");
                // Filters the full catalog by code or name, ignoring case; typing 303, for
                // example, keeps only entries whose code or name contains 303. The previous
                // selection survives only while the query is empty, otherwise the first match is
                // selected.
                Runnable filterCodes = () -> {
                    String query = conceptSearch.getText().trim().toLowerCase(Locale.ROOT);
                    Object currentSelection = code.getSelectedItem();
                    code.removeAllItems();
                    for (RetentionTaxCatalogEntry entry : allCatalogRows) {
                        String searchable = (emptyIfNull(entry.code)
                                + " " + emptyIfNull(entry.name)).toLowerCase(Locale.ROOT);
                        if (query.isBlank() || searchable.contains(query)) {
                            code.addItem(entry);
                        }
                    }
                    if (code.getItemCount() > 0) {
                        if (currentSelection instanceof RetentionTaxCatalogEntry selected && query.isBlank()) {
                            code.setSelectedItem(selected);
                        } else {
                            code.setSelectedIndex(0);
                        }
                    }
                };
                conceptSearch.getDocument().addDocumentListener(new DocumentListener() {
                    @Override public void insertUpdate(DocumentEvent event) { filterCodes.run(); }
                    @Override public void removeUpdate(DocumentEvent event) { filterCodes.run(); }
                    @Override public void changedUpdate(DocumentEvent event) { filterCodes.run(); }
                });
                // The default base is the support IVA for IVA lines and the support subtotal for
                // RENTA lines. A comma decimal separator is accepted because it is replaced with a
                // dot.
                double defaultBase = "IVA".equals(taxType)
                        ? Double.parseDouble(iva.getText().replace(",", "."))
                        : Double.parseDouble(subtotal.getText().replace(",", "."));
                JTextField base = new JTextField(String.format(Locale.US, "%.2f", defaultBase));
                JTextField percentage = new JTextField();
                JLabel percentageRule = new JLabel();
                // Fixed-percentage codes show their catalog percentage read-only. Free-percentage
                // codes start blank and editable, and a rule label says which case applies.
                Runnable updatePercentage = () -> {
                    if (code.getSelectedItem() instanceof RetentionTaxCatalogEntry entry) {
                        percentage.setText(entry.freePercentage ? ""
                                : String.format(Locale.US, "%.2f", entry.percentage));
                        percentage.setEditable(entry.freePercentage);
                        percentageRule.setText(entry.freePercentage
                                ? "Porcentaje libre permitido" : "Porcentaje definido por catálogo");
                    }
                };
                code.addActionListener(event -> updatePercentage.run());
                updatePercentage.run();

                JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
                form.add(new JLabel("Buscar código / concepto"));
                form.add(conceptSearch);
                form.add(new JLabel("Impuesto / código"));
                form.add(code);
                form.add(new JLabel("Base imponible"));
                form.add(base);
                form.add(new JLabel("Porcentaje"));
                form.add(percentage);
                form.add(new JLabel("Regla"));
                form.add(percentageRule);
                if (UiUtil.showFormDialog(this, form, "Detalle retención",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
                    return;
                }
                // The typed percentage is parsed only for free-percentage codes. Otherwise the
                // catalog percentage is taken.
                RetentionTaxCatalogEntry selectedCode =
                        (RetentionTaxCatalogEntry) code.getSelectedItem();
                ElectronicRetentionLine line = new ElectronicRetentionLine();
                line.catalogId = selectedCode.id;
                line.taxType = selectedCode.taxType;
                line.code = selectedCode.code;
                line.name = selectedCode.name;
                line.base = Double.parseDouble(base.getText().replace(",", "."));
                line.percentage = selectedCode.freePercentage
                        ? Double.parseDouble(percentage.getText().replace(",", "."))
                        : selectedCode.percentage;
                // The base must be finite and positive, and the percentage finite and between 0
                // and 100 inclusive. A 0% line is therefore accepted, but a zero base is not.
                if (!Double.isFinite(line.base) || line.base <= 0
                        || !Double.isFinite(line.percentage)
                        || line.percentage < 0 || line.percentage > 100) {
                    throw new IllegalArgumentException(
                            "Base positiva y porcentaje entre 0 y 100 obligatorios.");
                }
                // Rounds to cents. Base 123.45 at 10% gives 1234.5, Math.round rounds the half up
                // to 1235, and dividing by 100 gives 12.35. Base 1000 at 2.75% gives 27.50.
                line.retainedValue = Math.round(line.base * line.percentage) / 100.0;
                // Each line stores the support document number as typed at the moment the line is
                // added.
                line.supportDocumentNumber = supportDoc.getText().trim();

                lines.add(line);
                addLineRow(lineModel, line);
                refreshTotal.run();
            } catch (Exception ex) {
                UiUtil.showInfo(this, "No se pudo agregar la retención: " + ex.getMessage());
            }
        });

        // List and model indices line up because both are appended and removed together. The view
        // row is converted first in case the table is sorted.
        removeButton.addActionListener(e -> {
            int viewRow = lineTable.getSelectedRow();
            if (viewRow >= 0) {
                int row = lineTable.convertRowIndexToModel(viewRow);
                lines.remove(row);
                lineModel.removeRow(row);
                refreshTotal.run();
            }
        });

        JPanel header = UiUtil.twoColumnForm(
                "Modo documento sustento", useImported,
                "Establecimiento *", establishmentBox,
                "Punto de emisión *", pointBox,
                "Fecha retención *", date,
                "Fecha registro contable *", recordDate,
                "Secuencial", sequential,
                "Observación", note);

        // Holds whichever support panel matches the mode. On every toggle it is emptied and
        // refilled, and date pickers and theme styling are reapplied to the attached panel.
        JPanel changingSupportPanel = new JPanel(new BorderLayout());
        Runnable refreshSupportPanel = () -> {
            changingSupportPanel.removeAll();
            changingSupportPanel.add(
                    useImported.isSelected() ? importedPanel : manualPanel,
                    BorderLayout.NORTH);
            DatePicker.attachCalendars(changingSupportPanel);
            Theme.styleComponent(changingSupportPanel);
            changingSupportPanel.revalidate();
            changingSupportPanel.repaint();
        };
        // This is a second listener on the same checkbox. applySupportModeEnabled sets the enable
        // states, and this one swaps the visible panel.
        useImported.addActionListener(e -> refreshSupportPanel.run());
        refreshSupportPanel.run();

        JPanel top = new JPanel(new BorderLayout(8, 8));
        top.add(header, BorderLayout.NORTH);
        top.add(changingSupportPanel, BorderLayout.CENTER);

        JPanel linesPanel = new JPanel(new BorderLayout(6, 6));
        linesPanel.setBorder(BorderFactory.createTitledBorder("Detalle de retención"));
        linesPanel.add(UiUtil.scrollableTable(lineTable), BorderLayout.CENTER);
        JPanel linesButtons = new JPanel(new BorderLayout(8, 0));
        linesButtons.setOpaque(false);
        JPanel actionsPanel = UiUtil.wrapPanel(new Component[]{
                additionalButton, removeButton, extraFieldsButton});
        linesButtons.add(actionsPanel, BorderLayout.CENTER);
        JPanel totalCard = Theme.createCompactCard(new FlowLayout(FlowLayout.RIGHT, 8, 5));
        totalCard.add(totalLabel);
        linesButtons.add(totalCard, BorderLayout.EAST);
        linesPanel.add(linesButtons, BorderLayout.SOUTH);

        // El contenido superior se desplaza para que todo el formulario quede accesible.
        JScrollPane topScrollPane = new JScrollPane(top);
        topScrollPane.setBorder(null);
        topScrollPane.getVerticalScrollBar().setUnitIncrement(18);

        JSplitPane main = new JSplitPane(
                JSplitPane.VERTICAL_SPLIT,
                topScrollPane,
                linesPanel);
        main.setResizeWeight(0.52);
        // The divider starts at 380 pixels, and the resize weight gives the form 52% of any extra
        // height.
        main.setDividerLocation(380);

        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.add(main, BorderLayout.CENTER);
        panel.setPreferredSize(new Dimension(1180, 760));

        // Anything but OK discards the working copy together with every line and additional-field
        // change.
        if (UiUtil.showFormDialog(this, panel,
                existing == null ? "Nueva retención TEST" : "Editar retención TEST",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        try {
            Establishment establishment = (Establishment) establishmentBox.getSelectedItem();
            EmissionPointConfig point = (EmissionPointConfig) pointBox.getSelectedItem();
            // The checks run in this order: location, at least one line, an invoice in imported
            // mode, then the dates, then the required supplier and document fields.
            // LocalDate.parse throws on bad text, and the catch below shows that message.
            if (establishment == null || point == null) {
                throw new IllegalArgumentException("Establecimiento y punto de emisión son obligatorios.");
            }
            if (lines.isEmpty()) {
                throw new IllegalArgumentException("Agregue al menos una retención de RENTA o IVA.");
            }
            if (useImported.isSelected() && docBox.getSelectedItem() == null) {
                throw new IllegalArgumentException("Seleccione una factura importada o use modo manual.");
            }

            // All whitespace is removed from the tax id, not only at its ends.
            String providerRuc = taxId.getText().replaceAll("\\s", "").trim();
            String providerName = name.getText().trim();
            String supportNumber = supportDoc.getText().trim();
            LocalDate supportDateValue = LocalDate.parse(supportDate.getText().trim());
            LocalDate retentionDate = LocalDate.parse(date.getText().trim());
            if (providerRuc.isBlank() || providerName.isBlank() || supportNumber.isBlank()) {
                throw new IllegalArgumentException("Complete proveedor, identificación y documento sustento.");
            }

            // The duplicate check excludes this retention's own id, so saving an edit does not
            // flag itself. The user may still continue after confirming.
            if (app.hasDuplicateRetention(providerRuc, supportNumber, working.id)
                    && !UiUtil.confirm(this,
                    "Ya existe una retención relacionada con este proveedor y documento sustento. "
                            + "¿Desea continuar y revisar manualmente la posible duplicidad?")) {
                return;
            }

            // Counts the days from the support issue to the retention date. For example, a support
            // issued 40 days earlier with a threshold of 30 asks for confirmation. A threshold of
            // 0 or less disables the warning, and a retention dated before its support gives a
            // negative count that never triggers it.
            long retentionAgeDays = ChronoUnit.DAYS.between(supportDateValue, retentionDate);
            int warnAfterDays =
                    app.getOwnerSystemConfig().retentionAgeWarningDays;
            if (warnAfterDays > 0 && retentionAgeDays > warnAfterDays
                    && !UiUtil.confirm(this,
                    "ALERTA OPERATIVA\n\nHan transcurrido " + retentionAgeDays
                            + " días entre el documento sustento y la fecha de retención. "
                            + "El umbral configurado es " + warnAfterDays + " días.\n\n"
                            + "Revise el plazo aplicable antes de emitir. "
                            + "¿Desea guardar el borrador de todos modos?")) {
                return;
            }

            working.companyId = company.id;
            working.supportMode = useImported.isSelected() ? "IMPORTADO" : "MANUAL";
            working.issueDate = retentionDate;
            working.establishment = establishment.code;
            working.emissionPoint = point.code;
            // A new retention gets sequential 0, meaning not yet assigned. generateCore later
            // takes the real number.
            working.sequential = existing == null ? 0 : working.sequential;
            working.supplierTaxId = providerRuc;
            working.supplierName = providerName;
            working.supportDocumentNumber = supportNumber;
            working.supportIssueDate = supportDateValue;
            working.supportSubtotal = Double.parseDouble(subtotal.getText().replace(",", "."));
            working.supportIva = Double.parseDouble(iva.getText().replace(",", "."));
            // Only the two-character code of each combo choice is stored.
            working.supportDocumentCode = String.valueOf(supportType.getSelectedItem()).substring(0, 2);
            working.supportCode = String.valueOf(sustentoCodigo.getSelectedItem()).substring(0, 2);
            working.paymentLocalExternal = String.valueOf(paymentMethod.getSelectedItem()).substring(0, 2);
            working.relatedParty = relatedParty.isSelected();
            working.accountingRecordDate = LocalDate.parse(recordDate.getText().trim());
            working.supportAuthorization = supportAuthorization.getText().trim();
            FinancialDocument selectedDocument = useImported.isSelected()
                    ? (FinancialDocument) docBox.getSelectedItem() : null;
            working.supportFinancialDocumentId = selectedDocument == null ? "" : selectedDocument.id;
            working.note = note.getText().trim();
            working.additionalFields = retentionAdditionalFields;
            working.lines = lines;

            // New retentions get a fresh RET-prefixed id and are appended to the list. Edits
            // replace the original at its list position and fail if it is no longer in the list.
            if (existing == null) {
                working.id = UniqueIdUtil.withUniqueSuffix("RET");
                app.getAppData().electronicRetentions.add(working);
            } else {
                int index = app.getAppData().electronicRetentions.indexOf(existing);
                if (index < 0) {
                    throw new IllegalStateException("La retención ya no existe.");
                }
                app.getAppData().electronicRetentions.set(index, working);
            }

            // Any edit invalidates earlier SRI output. The key, both XMLs, and the receipt and
            // authorization data are cleared, so the next processing regenerates and re-signs from
            // the edited fields.
            working.sentAt = null;
            working.status = returned ? "BORRADOR_CORREGIDO" : "BORRADOR";
            working.accessKey = "";
            working.xmlUnsigned = "";
            working.xmlSigned = "";
            working.receiptState = "";
            working.receiptXml = "";
            working.authorizationState = "";
            working.authorizationXml = "";
            working.authorizedDocumentXml = "";
            working.authorizationNumber = "";
            working.authorizedXmlSha256 = "";
            working.authorizationDate = "";
            working.sriMessages = "";
            // The audit action is CREAR, CORREGIR_DEVUELTA or EDITAR. The record is saved before
            // refresh() so the table shows the stored copy.
            app.recordAudit(company.id, "RETENCION_ELECTRONICA", working.id,
                    existing == null ? "CREAR" : returned ? "CORREGIR_DEVUELTA" : "EDITAR",
                    working.documentNumber() + " · " + working.supportMode + " · " + supportNumber);
            app.save();
            refresh();
        } catch (Exception ex) {
            UiUtil.showInfo(this, ex.getMessage());
        }
    }


    /**
     * Runs the whole SRI pipeline for the selected retention on a SwingWorker while an
     * application-modal progress dialog blocks the page. An authorized retention only shows its
     * summary. A returned or errored one must be edited first.
     */
    private void processAndSend() {
        ElectronicRetention ret = selected();
        if (ret == null) {
            return;
        }
        if (!app.hasPermission("EINVOICE_SRI_SEND")) {
            UiUtil.showInfo(this, "Sin permiso para procesar comprobantes SRI.");
            return;
        }
        if ("AUTORIZADO".equalsIgnoreCase(ret.authorizationState)) {
            showAuth(ret);
            return;
        }
        if ("DEVUELTA".equalsIgnoreCase(ret.receiptState)
                || emptyIfNull(ret.status).startsWith("ERROR")) {
            UiUtil.showInfo(this,
                    "La retención requiere corrección antes de volver a procesar.");
            return;
        }

        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        bar.setStringPainted(true);
        bar.setString("Procesando retención en segundo plano…");
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this),
                "PROCESAR SRI · RETENCIÓN", Dialog.ModalityType.APPLICATION_MODAL);
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        panel.add(new JLabel("El secuencial se asignará únicamente cuando el documento esté listo para generar XML."),
                BorderLayout.NORTH);
        panel.add(bar, BorderLayout.CENTER);
        dialog.setContentPane(panel);
        // Closing the dialog is disabled so the user cannot act while the worker is still changing
        // the retention.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        UiUtil.fitDialog(dialog, this, 620, 180);

        new SwingWorker<RetentionProcessResult, Void>() {
            @Override
            protected RetentionProcessResult doInBackground() {
                try {
                    // Documento ya enviado o recibido: solo se consulta la autorización,
                    // nunca se reenvía.
                    if (DocumentLifecycle.isRetentionAwaitingAuthorization(ret)) {
                        // notify is false so individual steps stay silent; only the final result
                        // is shown by done().
                        boolean authorized = authorizeCore(ret, false);
                        return new RetentionProcessResult(authorized, authorized
                                ? "Retención AUTORIZADA."
                                : "Retención pendiente de autorización; no se reenviará.");
                    }
                    // Any other sent or locked state stops here without contacting SRI.
                    if (DocumentLifecycle.isRetentionSent(ret)) {
                        return new RetentionProcessResult(false,
                                "El estado actual bloquea el procesamiento.");
                    }

                    // Each step runs only when its output is missing, and && stops at the first
                    // false. A retention whose XML is already generated resumes at signing, and
                    // one already signed goes straight to sending.
                    boolean ok = (blank(ret.xmlUnsigned) ? generateCore(ret, false) : true)
                            && (blank(ret.xmlSigned) ? signCore(ret, false) : true)
                            && sendCore(ret, false);
                    // Authorization is queried right after a RECIBIDA receipt. Its return value is
                    // not needed, because the message below reads authorizationState directly.
                    if (ok && "RECIBIDA".equalsIgnoreCase(ret.receiptState)) {
                        // Tras una recepción confirmada se consulta inmediatamente la autorización.
                        authorizeCore(ret, false);
                    }
                    return new RetentionProcessResult(ok, ok
                            ? ("AUTORIZADO".equalsIgnoreCase(ret.authorizationState)
                            ? "Retención AUTORIZADA."
                            : "Retención RECIBIDA; autorización pendiente.")
                            : "El proceso se detuvo en: " + friendlyState(ret));
                } catch (Exception ex) {
                    // Exceptions become a failed result, so done() always receives a value from
                    // get().
                    return new RetentionProcessResult(false, "Incidencia: " + ex.getMessage());
                }
            }

            @Override
            protected void done() {
                // done() runs on the event thread, and disposing the dialog first releases the
                // modal setVisible call below.
                dialog.dispose();
                safeRefresh();
                try {
                    RetentionProcessResult result = get();
                    UiUtil.showInfo(ElectronicRetentionPage.this, result.message());
                } catch (Exception ex) {
                    UiUtil.showInfo(ElectronicRetentionPage.this,
                            "No se pudo completar el proceso: " + ex.getMessage());
                }
            }
        }.execute();
        // The dialog is shown after execute(), so the worker is already running; setVisible blocks
        // here until done() disposes it.
        dialog.setVisible(true);
    }

    /**
     * Returns the linked imported invoice when it exists. Otherwise it builds an unsaved
     * FinancialDocument from the manual support fields, with id "MANUAL:" plus the retention id,
     * direction RECIBIDO and type FACTURA. The whole subtotal goes into subtotalTaxable, and the
     * total is subtotal plus IVA: 100.00 + 15.00 gives 115.00.
     */
    private FinancialDocument supportFor(ElectronicRetention retention) {
        FinancialDocument doc = app.findFinancialDocument(retention.supportFinancialDocumentId);
        if (doc != null) {
            return doc;
        }
        FinancialDocument manual = new FinancialDocument();
        manual.id = "MANUAL:" + retention.id;
        manual.companyId = retention.companyId;
        manual.direction = Enums.Direction.RECIBIDO;
        manual.documentType = "FACTURA";
        manual.number = retention.supportDocumentNumber;
        manual.issueDate = retention.supportIssueDate;
        manual.issuerTaxId = retention.supplierTaxId;
        manual.issuerName = retention.supplierName;
        manual.subtotalTaxable = retention.supportSubtotal;
        manual.iva = retention.supportIva;
        manual.total = retention.supportSubtotal + retention.supportIva;
        return manual;
    }

    /**
     * Generates XML for the selected retention with messages enabled.
     */
    private void generate() {
        ElectronicRetention ret = selected();
        if (ret == null) {
            return;
        }
        generateCore(ret, true);
    }

    /**
     * Builds and validates the unsigned XML, assigning the fiscal sequential on first use. It
     * returns true at once if XML already exists, and false if the document was already sent or
     * has a receipt state. Validation runs twice: on a throwaway copy before any sequential is
     * taken, and on the real XML afterwards. Any exception turns into false, with a message only
     * when notify is true.
     */
    private boolean generateCore(ElectronicRetention ret, boolean notify) {
        Company company = app.getActiveCompany();
        if (ret == null || company == null) {
            return false;
        }
        if (DocumentLifecycle.isRetentionSent(ret) || !blank(ret.receiptState)) {
            if (notify) {
                showUiMessage("El comprobante ya fue enviado al SRI. No se genera nuevamente.");
            }
            return false;
        }
        try {
            if (!blank(ret.xmlUnsigned)) {
                return true;
            }
            FinancialDocument supportDocument = supportFor(ret);
            SriCompanyConfig config = app.getSriConfig(company.id);
            Establishment establishment = app.getAppData().establishments.stream()
                    .filter(item -> Objects.equals(item.companyId, company.id)
                            && Objects.equals(item.code, ret.establishment) && item.active)
                    .findFirst().orElse(null);
            if (establishment == null) {
                throw new IllegalArgumentException("Establecimiento no configurado.");
            }
            EmissionPointConfig point = app.findEmissionPointConfig(
                    ret.establishment, ret.emissionPoint, "07");
            if (point == null) {
                throw new IllegalArgumentException("Punto de emisión no configurado para retenciones.");
            }
            if (!app.isEmissionPointAllowed(point)) {
                throw new SecurityException("El punto de emisión no está asignado a su usuario.");
            }
            // The addresses are written into the config object returned by getSriConfig just
            // before generation, so the XML carries the current matrix and establishment
            // addresses.
            config.matrixAddress = app.getMatrixAddress(company);
            config.establishmentAddress = establishment.address;
            // Mientras no haya secuencial ni clave de acceso se toma el ambiente vigente.
            if (ret.sequential <= 0 && blank(ret.accessKey)) {
                ret.environment = app.getSriEnvironment();
            }

            app.applyProviderFieldToRetention(ret);

            // Prevalidación sobre una copia antes de consumir el secuencial, para que
            // datos inválidos no consuman el siguiente número fiscal.
            ElectronicRetention prevalidation = copy(ret);
            prevalidation.environment = ret.environment;
            // The copy gets sequential 1 when none is assigned, so an access key and XML can be
            // built just for validation. Neither the key nor that XML is kept.
            if (prevalidation.sequential <= 0) prevalidation.sequential = 1;
            prevalidation.accessKey = AccessKeyService.buildRetentionAccessKey(
                    prevalidation, config.issuerRuc);
            String prevalidationXml = SriRetentionXmlGenerator.generate(
                    prevalidation, company, config, supportDocument);
            SriRetentionValidator.Result prevalidationResult =
                    SriRetentionValidator.validate(prevalidation, company, config, prevalidationXml);
            if (!prevalidationResult.valid()) {
                throw new IllegalArgumentException(
                        "Prevalidación: " + prevalidationResult.message());
            }

            // The sequential is assigned only once. Monthly limits are checked for the retained
            // total, the issuer is assigned, and status PREVALIDADO is saved. Then
            // nextFiscalSequential is called and the number saved with SECUENCIAL_ASIGNADO. If a
            // later step fails, the number stays on the retention and is reused on the next
            // attempt.
            if (ret.sequential <= 0) {
                app.checkMonthlyLimitsOn("07", ret.totalRetained(), ret.issueDate);
                app.assignRetentionIssuer(ret);
                ret.status = "PREVALIDADO";
                app.save();
                ret.sequential = app.nextFiscalSequential(
                        ret.establishment, ret.emissionPoint, "07");
                ret.status = "SECUENCIAL_ASIGNADO";
                app.recordAudit(ret.companyId, "RETENCION_ELECTRONICA", ret.id,
                        "ASIGNAR_SECUENCIAL", ret.documentNumber());
                app.save();
            }
            // The access key is rebuilt from the real sequential and the XML is generated from it.
            // A failing second validation throws after the sequential is already stored.
            ret.accessKey = AccessKeyService.buildRetentionAccessKey(ret, config.issuerRuc);
            ret.xmlUnsigned = SriRetentionXmlGenerator.generate(ret, company, config, supportDocument);
            SriRetentionValidator.Result validation = SriRetentionValidator.validate(
                    ret, company, config, ret.xmlUnsigned);
            if (!validation.valid()) {
                throw new IllegalArgumentException(
                        "Prevalidación " + validation.schemaName() + ":\n" + validation.message());
            }
            // Clearing xmlSigned forces a new signature over the newly generated XML.
            ret.xmlSigned = "";
            ret.status = "XML_GENERADO";
            app.getDocumentStorage().retentionStageXmlPath(
                    ret, company, DocumentStorageService.Stage.GENERADO, ret.xmlUnsigned);
            app.recordAudit(company.id, "RETENCION_ELECTRONICA", ret.id,
                    "GENERAR_XML", ret.accessKey);
            app.save();
            safeRefresh();
            if (notify) showUiMessage("XML de retención generado.");
            return true;
        } catch (Exception ex) {
            if (notify) showUiMessage("No se pudo generar: " + ex.getMessage());
            return false;
        }
    }

    private void sign() {
        ElectronicRetention ret = selected();
        if (ret != null) {
            signCore(ret, true);
        }
    }

    /**
     * Signs xmlUnsigned with XAdES-BES and verifies the result locally before storing it in the
     * FIRMADO stage and marking it FIRMADO. It requires the send permission, an unsent status and
     * existing XML. The certificate password is wiped in finally on every outcome, including a
     * failed verification.
     */
    private boolean signCore(ElectronicRetention ret, boolean notify) {
        if (!app.hasPermission("EINVOICE_SRI_SEND")) {
            if (notify) showUiMessage("Sin permiso para firmar/enviar.");
            return false;
        }
        Company company = app.getActiveCompany();
        if (ret == null || company == null) return false;
        if (DocumentLifecycle.isRetentionSent(ret) || !blank(ret.receiptState)) {
            if (notify) showUiMessage("El documento ya fue enviado; no se vuelve a firmar.");
            return false;
        }
        if (blank(ret.xmlUnsigned)) {
            if (notify) showUiMessage("Genere primero el XML.");
            return false;
        }
        char[] password = null;
        try {
            SriCompanyConfig config = app.getSriConfig(company.id);
            SigningInput sign = resolveSigningInput(config);
            // null means the user cancelled or the preconfigured certificate is unusable. Any
            // message has already been shown, so this simply returns false.
            if (sign == null) {
                return false;
            }
            password = sign.password();
            ret.xmlSigned = XadesBesSigner.sign(ret.xmlUnsigned, sign.path(), password);
            if (!XadesBesSigner.verify(ret.xmlSigned)) {
                throw new IllegalStateException("La firma generada no supera la validación local.");
            }
            ret.status = "FIRMADO";
            app.getDocumentStorage().retentionStageXmlPath(
                    ret, company, DocumentStorageService.Stage.FIRMADO, ret.xmlSigned);
            app.recordAudit(company.id, "RETENCION_ELECTRONICA", ret.id,
                    "FIRMAR", "XAdES-BES validada");
            app.save();
            safeRefresh();
            if (notify) showUiMessage("Retención firmada y validada.");
            return true;
        } catch (Exception ex) {
            if (notify) showUiMessage("No se pudo firmar: " + ex.getMessage());
            return false;
        } finally {
            if (password != null) Arrays.fill(password, '\0');
        }
    }

    /**
     * PRECONFIGURADA mode reads the stored certificate path and unprotects the saved password. A
     * missing file or an empty password shows a message and returns null. Otherwise the user picks
     * a file and types a password. From the worker thread, invokeAndWait runs those dialogs on the
     * event thread and blocks until they close. The AtomicReference carries the choice back and
     * stays null on cancel.
     */
    private SigningInput resolveSigningInput(SriCompanyConfig config) throws Exception {
        if ("PRECONFIGURADA".equalsIgnoreCase(config.signatureMode)) {
            Path path = blank(config.p12Path) ? null : Paths.get(config.p12Path);
            if (path == null || !Files.isRegularFile(path)) {
                showUiMessage("No se encuentra el certificado preconfigurado.");
                return null;
            }
            char[] password = WindowsCredentialProtector.unprotect(config.p12PasswordProtected);
            if (password.length == 0) {
                showUiMessage("No existe clave preconfigurada.");
                return null;
            }
            return new SigningInput(path, password);
        }
        AtomicReference<SigningInput> selected = new AtomicReference<>();
        Runnable chooser = () -> {
            JFileChooser fileChooser = new JFileChooser();
            if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
            JPasswordField password = new JPasswordField();
            if (UiUtil.showDialog(this, password, "Clave del certificado",
                    JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
            selected.set(new SigningInput(fileChooser.getSelectedFile().toPath(), password.getPassword()));
        };
        // Called directly when already on the event thread, because invokeAndWait cannot be called
        // from that thread.
        if (SwingUtilities.isEventDispatchThread()) chooser.run();
        else SwingUtilities.invokeAndWait(chooser);
        return selected.get();
    }

    private void send() {
        ElectronicRetention ret = selected();
        if (ret != null) {
            sendCore(ret, true);
        }
    }

    /**
     * Sends the signed XML to SRI reception. It refuses documents already sent, authorized,
     * received, returned or in error, and it requires a signature that still verifies locally. It
     * returns true only when SRI answers RECIBIDA.
     */
    private boolean sendCore(ElectronicRetention ret, boolean notify) {
        if (!app.hasPermission("EINVOICE_SRI_SEND")) {
            if (notify) showUiMessage("Sin permiso para enviar.");
            return false;
        }
        Company company = app.getActiveCompany();
        if (ret == null || company == null) return false;
        if (DocumentLifecycle.isRetentionSent(ret)
                || "AUTORIZADO".equalsIgnoreCase(ret.authorizationState)
                || "RECIBIDA".equalsIgnoreCase(ret.receiptState)
                || "DEVUELTA".equalsIgnoreCase(ret.receiptState)
                || emptyIfNull(ret.status).startsWith("ERROR")) {
            if (notify) {
                showUiMessage("El estado actual bloquea un nuevo envío: "
                        + friendlyState(ret));
            }
            return false;
        }
        if (blank(ret.xmlSigned)) {
            if (notify) showUiMessage("Firme primero la retención.");
            return false;
        }
        try {
            if (!XadesBesSigner.verify(ret.xmlSigned)) {
                throw new IllegalStateException("Firma XML inválida localmente.");
            }
            // The file, the ENVIADO status and the send time are saved before the network call.
            // The record therefore reads as sent even if the call never returns.
            app.getDocumentStorage().retentionStageXmlPath(
                    ret, company, DocumentStorageService.Stage.ENVIADO, ret.xmlSigned);
            ret.status = "ENVIADO";
            ret.sentAt = LocalDateTime.now();
            app.save();
            // Uses the environment stored on the retention, which generateCore fixed before the
            // sequential was taken.
            SriCertificationClient.SriResponse response = sri.validate(ret.xmlSigned, ret.environment);
            ret.receiptState = response.getStatus();
            ret.receiptXml = response.getXml();
            ret.sriMessages = response.getMessages();
            // status is mapped from the SRI reply by DocumentLifecycle, while receiptState keeps
            // the raw SRI value.
            ret.status = DocumentLifecycle.toReceiptState(response.getStatus());
            app.getDocumentStorage().retentionStageNamedXmlPath(
                    ret, company, DocumentStorageService.Stage.RECIBIDO,
                    "recepcion_response.xml", response.getXml());
            app.recordAudit(ret.companyId, "RETENCION_ELECTRONICA", ret.id,
                    "SRI_RECEPCION_" + ret.environment,
                    response.getStatus() + " · " + response.getMessages());
            app.save();
            safeRefresh();
            if (notify) showUiMessage("Recepción SRI: " + response.getStatus()
                    + "\n\n" + response.getMessages());
            return "RECIBIDA".equalsIgnoreCase(response.getStatus());
        } catch (Exception ex) {
            // On any exception the status becomes ENVIO_INCIERTO and nothing is resent
            // automatically, because SRI may still have received the document. The user is told to
            // query authorization instead.
            ret.status = "ENVIO_INCIERTO";
            app.recordAudit(ret.companyId, "RETENCION_ELECTRONICA", ret.id,
                    "ENVIO_INCIERTO", ex.getMessage());
            app.save();
            if (notify) showUiMessage(
                    "No existe confirmación clara del envío. Por seguridad no se reenviará automáticamente. "
                            + "Use Consultar autorización.\n\n" + ex.getMessage());
            return false;
        }
    }

    /**
     * Runs authorizeCore with messages enabled under a progress indicator, then refreshes the
     * table.
     */
    private void authorize() {
        ElectronicRetention ret = selected();
        if (ret != null) {
            UiUtil.runWithProgress(this, "Consultar SRI", () -> {
                authorizeCore(ret, true);
                safeRefresh();
            });
        }
    }

    /**
     * Queries SRI authorization with the existing access key and does nothing without one. An
     * already authorized retention only shows its summary. The response fills the authorization
     * state, the raw XML, the embedded voucher, number and date, and appends its messages to those
     * from reception. Status is derived from the reply plus whether reception was RECIBIDA. It
     * returns true only for AUTORIZADO.
     */
    private boolean authorizeCore(ElectronicRetention ret, boolean notify) {
        Company company = app.getActiveCompany();
        if (ret == null || company == null || blank(ret.accessKey)) return false;
        if ("AUTORIZADO".equalsIgnoreCase(ret.authorizationState)) {
            // showAuth opens a dialog, so it is posted to the event thread; this method also runs
            // on the worker.
            if (notify) SwingUtilities.invokeLater(() -> showAuth(ret));
            return true;
        }
        if (!DocumentLifecycle.isRetentionAwaitingAuthorization(ret)) {
            if (notify) showUiMessage("El documento todavía no está listo para consultar autorización.");
            return false;
        }
        try {
            SriCertificationClient.SriResponse response = sri.authorize(
                    ret.accessKey, ret.environment);
            ret.authorizationState = response.getStatus();
            ret.authorizationXml = response.getXml();
            // The voucher, number and date are all taken from the same response XML.
            ret.authorizedDocumentXml = SriAuthorizedXml.extractVoucher(response.getXml());
            ret.authorizationNumber = SriAuthorizedXml.authorizationNumber(response.getXml());
            ret.authorizationDate = parseDate(response.getXml());
            ret.sriMessages = (emptyIfNull(ret.sriMessages) + " "
                    + emptyIfNull(response.getMessages())).trim();
            ret.status = DocumentLifecycle.toAuthorizationState(
                    response.getStatus(),
                    "RECIBIDA".equalsIgnoreCase(ret.receiptState));
            app.getDocumentStorage().retentionStageNamedXmlPath(
                    ret, company, DocumentStorageService.Stage.AUTORIZADO,
                    "autorizacion_response.xml", response.getXml());
            app.recordAudit(ret.companyId, "RETENCION_ELECTRONICA", ret.id,
                    "SRI_AUTORIZACION_" + ret.environment,
                    response.getStatus());
            // For an authorized response the authorized XML and RIDE are restored through
            // DocumentRecoveryService. Any failure there is ignored, and the authorization data is
            // still saved below.
            if ("AUTORIZADO".equalsIgnoreCase(response.getStatus())) {
                try {
                    new DocumentRecoveryService(app).restoreRetention(ret, false);
                } catch (Exception ignored) {
                }
            }
            app.save();
            safeRefresh();
            if (notify) SwingUtilities.invokeLater(() -> showAuth(ret));
            return "AUTORIZADO".equalsIgnoreCase(response.getStatus());
        } catch (Exception ex) {
            if (notify) {
                showUiMessage("No se pudo consultar autorización: " + ex.getMessage());
            }
            return false;
        }
    }

    /**
     * Refreshes directly on the event thread and otherwise posts refresh() there, since the
     * pipeline methods also run on the worker.
     */
    private void safeRefresh() {
        if (SwingUtilities.isEventDispatchThread()) {
            refresh();
        } else {
            SwingUtilities.invokeLater(this::refresh);
        }
    }

    /**
     * Shows the message on the event thread no matter which thread calls it.
     */
    private void showUiMessage(String message) {
        if (SwingUtilities.isEventDispatchThread()) {
            UiUtil.showInfo(this, message);
        } else {
            SwingUtilities.invokeLater(() -> UiUtil.showInfo(this, message));
        }
    }

    /**
     * A blank state shows as PENDIENTE and a blank date as "Aún no informada".
     */
    private void showAuth(ElectronicRetention ret) {
        UiUtil.showInfo(this,
                "RESUMEN DE AUTORIZACIÓN\n\n"
                        + "Estado: " + valueOrDefault(ret.authorizationState, "PENDIENTE") + "\n"
                        + "Retención: " + ret.documentNumber() + "\n"
                        + "Proveedor: " + ret.supplierName + "\n"
                        + "Fecha y hora: " + valueOrDefault(ret.authorizationDate, "Aún no informada") + "\n"
                        + "Clave / autorización: " + ret.accessKey);
    }

    /**
     * Shows the four stored XML stages in pipeline order in a modal dialog. Missing stages appear
     * as empty text.
     */
    private void trace() {
        ElectronicRetention ret = selected();
        if (ret == null) {
            return;
        }
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("1 Generado", xmlArea(ret.xmlUnsigned));
        tabs.addTab("2 Firmado", xmlArea(ret.xmlSigned));
        tabs.addTab("3 Recibido", xmlArea(ret.receiptXml));
        tabs.addTab("4 Autorizado", xmlArea(ret.authorizationXml));
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this),
                "Trazabilidad SRI · " + ret.documentNumber(), Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setContentPane(tabs);
        UiUtil.fitDialog(dialog, this, 1000, 700);
        dialog.setVisible(true);
    }

    private JComponent xmlArea(String value) {
        JTextArea area = new JTextArea(emptyIfNull(value));
        area.setEditable(false);
        area.setLineWrap(false);
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        area.setCaretPosition(0);
        return new JScrollPane(area);
    }

    /**
     * Returns silently without the edit permission. Only documents never sent and without a
     * receipt state can be removed. The record is taken out of the app list, saved and the table
     * refreshed.
     */
    private void deleteDraft() {
        if (!app.hasPermission("EINVOICE_RETENTION")) {
            return;
        }
        ElectronicRetention ret = selected();
        if (ret == null) {
            return;
        }
        if (DocumentLifecycle.isRetentionSent(ret) || !blank(ret.receiptState)) {
            UiUtil.showInfo(this, "No se elimina una retención ya enviada al SRI.");
            return;
        }
        if (UiUtil.confirm(this, "¿Eliminar borrador " + ret.documentNumber() + "?")) {
            app.getAppData().electronicRetentions.remove(ret);
            app.save();
            refresh();
        }
    }

    /**
     * The button label follows the stage: CONSULTAR SRI while awaiting authorization, ENVIAR AL
     * SRI once signed XML exists, PROCESAR SRI otherwise. Processing stays enabled for unsent
     * documents or ones awaiting authorization, and consult only for the latter. Both require the
     * send permission.
     */
    private void updateActions() {
        if (processButton == null) {
            return;
        }
        ElectronicRetention ret = selected();
        boolean awaitingAuthorization =
                DocumentLifecycle.isRetentionAwaitingAuthorization(ret);
        processButton.setText(awaitingAuthorization
                ? "CONSULTAR SRI"
                : ret != null && !blank(ret.xmlSigned)
                ? "ENVIAR AL SRI"
                : "PROCESAR SRI");
        // Un documento ya enviado solo queda habilitado para consultar autorización.
        processButton.setEnabled(ret != null
                && app.hasPermission("EINVOICE_SRI_SEND")
                && (!DocumentLifecycle.isRetentionSent(ret) || awaitingAuthorization));
        consultButton.setEnabled(awaitingAuthorization
                && app.hasPermission("EINVOICE_SRI_SEND"));
        consultButton.setToolTipText(awaitingAuthorization
                ? "Consulta con la clave existente"
                : "Disponible después del envío o de la recepción del SRI.");
    }

    /**
     * Copies the selected retention as a new draft with a new id and sequential 0. All SRI and
     * cancellation data are cleared, while supplier, support and lines are kept. The copy is
     * appended, audited and saved.
     */
    private void duplicateSelected() {
        ElectronicRetention ret = selected();
        if (ret == null) {
            return;
        }
        ElectronicRetention clone = copy(ret);
        clone.id = UniqueIdUtil.withUniqueSuffix("RET");
        clone.sequential = 0;
        clone.status = "BORRADOR";
        clone.accessKey = "";
        clone.xmlUnsigned = "";
        clone.xmlSigned = "";
        clone.receiptState = "";
        clone.receiptXml = "";
        clone.authorizationState = "";
        clone.authorizationXml = "";
        clone.authorizationDate = "";
        clone.sriMessages = "";
        clone.sentAt = null;
        clone.cancellationState = "";
        app.getAppData().electronicRetentions.add(clone);
        app.recordAudit(clone.companyId, "RETENCION_ELECTRONICA", clone.id,
                "DUPLICAR", ret.documentNumber());
        app.save();
        refresh();
    }

    private void communicateSelected() {
        ElectronicRetention selected = selected();
        // Only authorized retentions that have no cancellation state can be communicated.
        if (selected == null
                || !"AUTORIZADO".equalsIgnoreCase(selected.authorizationState)
                || !blank(selected.cancellationState)) {
            UiUtil.showInfo(this, "Seleccione una retención autorizada.");
            return;
        }
        if (!app.hasPermission("COMMUNICATIONS")) {
            UiUtil.showInfo(this, "Sin permiso de comunicaciones.");
            return;
        }
        try {
            Company company = app.getActiveCompany();
            CommunicationConfig config = app.getCommunicationConfig(company.id);
            Customer customer = app.getAppData().customers.stream()
                    .filter(item -> Objects.equals(item.companyId, company.id)
                            && Objects.equals(item.taxId, selected.supplierTaxId))
                    .findFirst().orElse(null);
            if (customer == null) {
                throw new IllegalArgumentException(
                        "Registre el correo/teléfono del proveedor en Terceros.");
            }
            // The supplier's do-not-contact flag blocks delivery only when the communication
            // config enables privacy preferences.
            if (config.respectPrivacyPreferences && customer.doNotContact) {
                throw new IllegalArgumentException(
                        "Proveedor marcado NO CONTACTAR.");
            }
            // An anonymous ElectronicInvoice carries the retention into CommunicationService.
            // Type, number and total are overridden with retention values, and only the fields set
            // below are filled.
            ElectronicInvoice carrier = new ElectronicInvoice() {
                @Override
                public String displayType() {
                    return "RETENCIÓN";
                }

                @Override
                public String documentNumber() {
                    return selected.documentNumber();
                }

                @Override
                public double total() {
                    return selected.totalRetained();
                }
            };
            carrier.customerName = selected.supplierName;
            carrier.customerEmail = customer.email;
            carrier.customerPhone = customer.phone;
            carrier.issueDate = selected.issueDate;
            carrier.accessKey = selected.accessKey;
            // The files are exported before the channel is chosen. The folder of the first file is
            // opened on the WhatsApp path so the user can attach them by hand.
            List<Path> files = new DocumentRecoveryService(app).exportRetentionFiles(selected);
            Path folder = files.get(0).getParent();
            String channel = (String) JOptionPane.showInputDialog(
                    this,
                    "Se entregarán únicamente:\n"
                            + "• XML autorizado\n"
                            + "• RIDE PDF\n\nSeleccione medio de salida",
                    "Comunicar retención",
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    new String[]{"EMAIL", "WHATSAPP", "AMBOS"},
                    config.defaultChannel);
            // Cancelling the channel choice returns without sending anything or writing an audit
            // record.
            if (channel == null) {
                return;
            }
            if ("EMAIL".equals(channel) || "AMBOS".equals(channel)) {
                CommunicationService.sendEmail(carrier, company, config, files,
                        app.getWorkstationSettings());
            }
            if ("WHATSAPP".equals(channel) || "AMBOS".equals(channel)) {
                Desktop.getDesktop().open(folder.toFile());
                CommunicationService.sendWhatsApp(carrier, company, config,
                        app.getWorkstationSettings());
            }
            app.recordAudit(company.id, "COMUNICACION", selected.id,
                    "PREPARAR_ENVIO", channel + " · XML autorizado + RIDE "
                            + "· " + selected.documentNumber());
            app.save();
        } catch (Exception ex) {
            UiUtil.showError(this, ex);
        }
    }

    /**
     * Restores the authorized XML and RIDE with the second argument true, while authorizeCore
     * passes false. The message reports whether the data came from SRI or from local storage.
     */
    private void recoverSelected() {
        ElectronicRetention retention = selected();
        if (retention == null) {
            UiUtil.showInfo(this, "Seleccione una retención.");
            return;
        }
        try {
            DocumentRecoveryService.RecoveryResult result =
                    new DocumentRecoveryService(app).restoreRetention(retention, true);
            UiUtil.showInfo(this, result.success()
                    ? "XML autorizado y RIDE restaurados.\nOrigen: "
                    + (result.fetchedFromSri() ? "consulta SRI" : "base local")
                    : result.message());
        } catch (Exception exception) {
            UiUtil.showError(this, exception);
        }
    }

    private void updateDetail() {
        ElectronicRetention ret = selected();
        if (ret == null) {
            detail.setText("Seleccione una retención.");
            return;
        }
        // Days from support to retention: a support six days before the retention gives 6, and a
        // missing date on either side gives 0.
        long days = ret.supportIssueDate != null && ret.issueDate != null
                ? ChronoUnit.DAYS.between(ret.supportIssueDate, ret.issueDate)
                : 0;
        detail.setText(
                "Documento: " + ret.documentNumber() + "\n"
                        + "Origen: " + ret.supportMode + "\n"
                        + "Proveedor: " + ret.supplierName + " · " + ret.supplierTaxId + "\n"
                        + "Documento sustento: " + ret.supportDocumentNumber
                        + " · " + ret.supportIssueDate + "\n"
                        + "Días entre sustento y retención: " + days + "\n"
                        + "Total retenido: " + UiUtil.currencyFormat.format(ret.totalRetained()) + "\n\n"
                        + "Estado: " + friendlyState(ret) + "\n"
                        + "Recepción: " + valueOrDefault(ret.receiptState, "-") + "\n"
                        + "Autorización: " + valueOrDefault(ret.authorizationState, "-") + "\n"
                        + "Fecha autorización: " + valueOrDefault(ret.authorizationDate, "-") + "\n"
                        + "Clave: " + valueOrDefault(ret.accessKey, "-") + "\n\n"
                        + emptyIfNull(ret.sriMessages));
    }

    /**
     * Chooses the company's active default template for code 07, else any active 07 template, else
     * passes null to the renderer. The PDF goes into the RIDE stage folder, named from the
     * document number with each dash turned into an underscore (A-B becomes A_B). It is then
     * opened with the desktop's default application.
     */
    private void showRide() {
        ElectronicRetention ret = selected();
        if (ret == null) {
            UiUtil.showInfo(this, "Seleccione una retención.");
            return;
        }
        try {
            Company company = app.getActiveCompany();
            RideTemplate template = app.getAppData().rideTemplates.stream()
                    .filter(item -> item.active
                            && Objects.equals(item.companyId, company.id)
                            && "07".equals(item.documentCode))
                    .filter(item -> item.defaultTemplate)
                    .findFirst()
                    .orElse(app.getAppData().rideTemplates.stream()
                            .filter(item -> item.active
                                    && Objects.equals(item.companyId, company.id)
                                    && "07".equals(item.documentCode))
                            .findFirst().orElse(null));
            Path folder = app.getDocumentStorage()
                    .retentionStageDirectory(ret, company, DocumentStorageService.Stage.RIDE);
            Path output = folder.resolve(
                    "RIDE_RET_" + ret.documentNumber().replace('-', '_') + ".pdf");
            Customer supplier = app.getAppData().customers.stream()
                    .filter(customer -> Objects.equals(customer.companyId, company.id)
                            && Objects.equals(customer.taxId, ret.supplierTaxId))
                    .findFirst().orElse(null);
            RetentionRidePdfRenderer.renderRideForPaper(ret, company,
                    app.getSriConfig(company.id), template, supplier, output);
            Desktop.getDesktop().open(output.toFile());
        } catch (Exception ex) {
            UiUtil.showInfo(this, "No se pudo generar RIDE de retención: " + ex.getMessage());
        }
    }

    /**
     * A null path means nothing was exported, and then no message is shown.
     */
    private void exportExcel() {
        try {
            Path path = ExcelExporter.chooseAndExport(this, table, "ACME_RETENCIONES");
            if (path != null) {
                UiUtil.showInfo(this, "Excel generado: " + path);
            }
        } catch (Exception ex) {
            UiUtil.showInfo(this, ex.getMessage());
        }
    }

    /**
     * Builds a context menu with the same actions as the toolbar. Enable states are recomputed
     * each time the menu opens: every item first depends on a selection, then specific rules
     * narrow edit, delete, consult, process, communicate and cancel.
     */
    private void installContextMenu() {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem view = new JMenuItem("Ver detalle");
        JMenuItem edit = new JMenuItem("Editar / corregir");
        JMenuItem duplicate = new JMenuItem("Duplicar retención");
        JMenuItem process = new JMenuItem("Procesar SRI");
        JMenuItem consult = new JMenuItem("Consultar SRI");
        JMenuItem ride = new JMenuItem("RIDE PDF");
        JMenuItem communicate = new JMenuItem("Enviar / comunicar");
        JMenuItem trace = new JMenuItem("Trazabilidad XML");
        JMenuItem copy = new JMenuItem("Copiar clave");
        JMenuItem excel = new JMenuItem("Exportar Excel");
        JMenuItem cancel = new JMenuItem("Anular");
        JMenuItem delete = new JMenuItem("Eliminar borrador");

        view.addActionListener(e -> UiUtil.showInfo(this, detail.getText()));
        edit.addActionListener(e -> {
            ElectronicRetention ret = selected();
            if (ret != null) {
                edit(ret);
            }
        });
        duplicate.addActionListener(e -> duplicateSelected());
        process.addActionListener(e -> processAndSend());
        consult.addActionListener(e -> authorize());
        ride.addActionListener(e -> showRide());
        communicate.addActionListener(e -> communicateSelected());
        trace.addActionListener(e -> trace());
        copy.addActionListener(e -> {
            ElectronicRetention ret = selected();
            if (ret != null) {
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(emptyIfNull(ret.accessKey)), null);
            }
        });
        excel.addActionListener(e -> exportExcel());
        cancel.addActionListener(e -> {
            ElectronicRetention ret = selected();
            if (ret != null) CancellationDialog.cancelRetention(this, app, ret);
        });
        delete.addActionListener(e -> deleteDraft());
        for (JMenuItem item : new JMenuItem[]{
                view, edit, duplicate, process, consult, ride, communicate, trace,
                copy, excel, cancel, delete
        }) {
            menu.add(item);
        }
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                ElectronicRetention ret = selected();
                boolean any = ret != null;
                boolean sent = DocumentLifecycle.isRetentionSent(ret);
                boolean awaiting = DocumentLifecycle.isRetentionAwaitingAuthorization(ret);
                boolean send = app.hasPermission("EINVOICE_SRI_SEND");
                for (Component component : menu.getComponents()) {
                    component.setEnabled(any);
                }
                edit.setEnabled(any && !sent && app.hasPermission("EINVOICE_RETENTION"));
                delete.setEnabled(any && !sent && app.hasPermission("EINVOICE_RETENTION"));
                consult.setEnabled(awaiting && send);
                process.setText(awaiting ? "Consultar SRI" : "Procesar SRI");
                process.setEnabled(any && send && (!sent || awaiting));
                communicate.setEnabled(any
                        && "AUTORIZADO".equalsIgnoreCase(ret.authorizationState)
                        && blank(ret.cancellationState)
                        && app.hasPermission("COMMUNICATIONS"));
                // Cancelling requires the send permission and either an unsent or an authorized
                // document. The cancellation state must also be blank or still
                // ANULACION_PENDIENTE.
                cancel.setEnabled(any && send
                        && (!sent || "AUTORIZADO".equalsIgnoreCase(ret.authorizationState))
                        && (blank(ret.cancellationState)
                        || "ANULACION_PENDIENTE".equals(ret.cancellationState)));
                // Excel export works on the whole table, so it stays enabled even with no
                // selection.
                excel.setEnabled(true);
                Theme.styleComponent(menu);
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        UiUtil.setTablePopup(table, menu);
    }

    /**
     * Applies the enabled flag to the container and every nested component, so fields inside the
     * form grids' subpanels are reached too.
     */
    private static void setEnabledRecursive(Container container, boolean enabled) {
        container.setEnabled(enabled);
        for (Component component : container.getComponents()) {
            component.setEnabled(enabled);
            if (component instanceof Container child) {
                setEnabledRecursive(child, enabled);
            }
        }
    }

    private static void addLineRow(DefaultTableModel model, ElectronicRetentionLine line) {
        model.addRow(new Object[]{
                line.taxType, line.code, line.name,
                UiUtil.currencyFormat.format(line.base),
                String.format(Locale.US, "%.2f", line.percentage),
                UiUtil.currencyFormat.format(line.retainedValue)
        });
    }

    /**
     * A cancellation state takes priority over everything, then NO AUTORIZADO, then a label for
     * the SriWorkflowState derived from the record. Any state not listed falls back to "BORRADOR ·
     * SECUENCIAL PENDIENTE".
     */
    private static String friendlyState(ElectronicRetention retention) {
        if (!blank(retention.cancellationState)) {
            return retention.cancellationState;
        }
        if ("NO AUTORIZADO".equalsIgnoreCase(retention.authorizationState)) {
            return "NO AUTORIZADO";
        }
        // El texto visible se deriva de la máquina de estados SRI.
        SriWorkflowState state = SriWorkflowState.from(retention);
        return switch (state) {
            case AUTORIZADO -> "AUTORIZADO";
            case PENDIENTE_AUTORIZACION, RECIBIDA -> "RECIBIDA · PENDIENTE AUTORIZACIÓN";
            case DEVUELTA -> "DEVUELTA · REQUIERE CORRECCIÓN";
            case ENVIO_INCIERTO -> "ENVÍO INCIERTO · CONSULTAR AUTORIZACIÓN";
            case ERROR -> "ERROR · REVISAR";
            case SECUENCIAL_ASIGNADO -> "SECUENCIAL ASIGNADO · "
                    + retention.documentNumber();
            case XML_GENERADO -> "XML GENERADO";
            case FIRMADO -> "FIRMADO";
            case ENVIADO -> "ENVIADO";
            default -> "BORRADOR · SECUENCIAL PENDIENTE";
        };
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    private static String valueOrDefault(String value, String fallback) {
        return blank(value) ? fallback : value;
    }

    /**
     * Copies fields one by one; used for edit working copies, prevalidation and duplicates. Lines
     * go through copyLine, and additional fields through
     * AdditionalFieldsDialog.copyAdditionalField, into the target's own lists. Adding or removing
     * entries on the copy therefore leaves the source's lists unchanged. Fields not assigned here
     * keep the new object's defaults.
     */
    private static ElectronicRetention copy(ElectronicRetention source) {
        ElectronicRetention target = new ElectronicRetention();
        target.id = source.id;
        target.companyId = source.companyId;
        target.issuedBy = source.issuedBy;
        target.environment = source.environment;
        target.issueDate = source.issueDate;
        target.establishment = source.establishment;
        target.emissionPoint = source.emissionPoint;
        target.sequential = source.sequential;
        target.supplierTaxId = source.supplierTaxId;
        target.supplierName = source.supplierName;
        target.supportMode = source.supportMode;
        target.supportFinancialDocumentId = source.supportFinancialDocumentId;
        target.supportDocumentCode = source.supportDocumentCode;
        target.supportCode = source.supportCode;
        target.subjectType = source.subjectType;
        target.relatedParty = source.relatedParty;
        target.accountingRecordDate = source.accountingRecordDate;
        target.supportAuthorization = source.supportAuthorization;
        target.paymentLocalExternal = source.paymentLocalExternal;
        target.supportDocumentNumber = source.supportDocumentNumber;
        target.supportIssueDate = source.supportIssueDate;
        target.supportSubtotal = source.supportSubtotal;
        target.supportIva = source.supportIva;
        target.status = source.status;
        target.accessKey = source.accessKey;
        target.xmlUnsigned = source.xmlUnsigned;
        target.xmlSigned = source.xmlSigned;
        target.receiptState = source.receiptState;
        target.receiptXml = source.receiptXml;
        target.authorizationState = source.authorizationState;
        target.authorizationXml = source.authorizationXml;
        target.authorizationDate = source.authorizationDate;
        target.sriMessages = source.sriMessages;
        target.note = source.note;
        if (source.additionalFields != null) {
            for (AdditionalFieldValue field : source.additionalFields) {
                target.additionalFields.add(AdditionalFieldsDialog.copyAdditionalField(field));
            }
        }
        target.createdAt = source.createdAt;
        for (ElectronicRetentionLine line : source.lines) {
            target.lines.add(copyLine(line));
        }
        return target;
    }

    private static ElectronicRetentionLine copyLine(ElectronicRetentionLine source) {
        ElectronicRetentionLine target = new ElectronicRetentionLine();
        target.catalogId = source.catalogId;
        target.taxType = source.taxType;
        target.code = source.code;
        target.name = source.name;
        target.base = source.base;
        target.percentage = source.percentage;
        target.retainedValue = source.retainedValue;
        target.supportDocumentNumber = source.supportDocumentNumber;
        target.supportDocumentCode = source.supportDocumentCode;
        return target;
    }

    /**
     * Returns the trimmed text of the first fechaAutorizacion element, with or without a namespace
     * prefix such as ns2:. It returns an empty string for null XML or when there is no match. The
     * pattern only captures text that contains no nested tags.
     */
    private static String parseDate(String xml) {
        if (xml == null) {
            return "";
        }
        Matcher matcher = Pattern.compile(
                        "<(?:\\w+:)?fechaAutorizacion[^>]*>([^<]+)</")
                .matcher(xml);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    /**
     * Hands the path and password from resolveSigningInput to signCore, which wipes the array
     * after use.
     */
    private record SigningInput(Path path, char[] password) {
    }

    /**
     * Worker result holding a success flag and the message that done() shows.
     */
    private record RetentionProcessResult(boolean success, String message) {
    }
}
