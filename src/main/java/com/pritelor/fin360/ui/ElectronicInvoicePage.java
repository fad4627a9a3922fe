/*
 * Lists electronic tax documents of one type, or of all types, in a checkbox table with filters
 * and a detail pane, and carries each document through the SRI pipeline: generateXmlCore,
 * validateCore, signCore and sendCore in that order, then authorizeCore. Every stage reads and
 * writes the same ElectronicInvoice fields (status, receiptState, authorizationState, the XML
 * strings, accessKey, sequential), and those fields are the guards that decide which stage may run
 * next. Each stage persists through app.save and stores its XML through the document storage
 * service. processSelected runs the pipeline on a SwingWorker, so background code reaches the
 * table only through safeRefresh and showUiMessage.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.DeepCopy;
import com.pritelor.fin360.einvoice.AccessKeyService;
import com.pritelor.fin360.einvoice.RidePdfRenderer;
import com.pritelor.fin360.einvoice.SriAuthorizedXml;
import com.pritelor.fin360.einvoice.SriCertificationClient;
import com.pritelor.fin360.einvoice.SriElectronicDocumentXmlGenerator;
import com.pritelor.fin360.einvoice.SriInvoiceValidator;
import com.pritelor.fin360.einvoice.WindowsCredentialProtector;
import com.pritelor.fin360.einvoice.XadesBesSigner;
import com.pritelor.fin360.model.AdditionalFieldValue;
import com.pritelor.fin360.model.CommunicationConfig;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.Customer;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicInvoiceLine;
import com.pritelor.fin360.model.EmissionPointConfig;
import com.pritelor.fin360.model.Establishment;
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
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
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
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

public class ElectronicInvoicePage extends AbstractPage {
    /**
     * Column 1 holds the invoice ID that selected() and checkedOrSelected() use to find the
     * invoice again, and column 0 is the check mark for bulk actions; this header order must stay
     * in step with the widths array in the constructor and with the row arrays built in refresh.
     */
    private final DefaultTableModel model = new DefaultTableModel(new String[]{"Sel.","ID","Tipo","Fecha","Documento","Sustento","Cliente","Identificación","Forma pago","Plazo","Subtotal","IVA","Total","Estado local","Recepción SRI","Autorización SRI","Clave acceso"},0){
        // Only the check column can be edited, so clicking it toggles the mark while every other
        // cell stays read-only.
        @Override public boolean isCellEditable(int r,int c){return c==0;}
        // Reporting Boolean for column 0 makes JTable draw and edit it as a checkbox; every other
        // column renders through toString.
        @Override public Class<?> getColumnClass(int c){return c==0?Boolean.class:Object.class;}
    };
    private final JTable table = new JTable(model);
    /**
     * One client instance serves every send and authorization query made from this page, including
     * those made from the background worker.
     */
    private final SriCertificationClient sri = new SriCertificationClient();
    private final JTextArea detail = new JTextArea();
    /**
     * Either the literal ALL or a document type such as FACTURA or NOTA_CREDITO; it filters rows
     * in refresh and, through typeForPage, picks the editor, labels and permissions.
     */
    private final String typeFilter;
    /**
     * Kept as fields so updateActions can relabel and enable them as the selection changes; the
     * constructor fills them from locals of the same name.
     */
    private JButton processButton;
    private JButton consultButton;

    /**
     * Date filters expect ISO text; anything parseDate cannot read counts as no limit.
     */
    private final JTextField from = new JTextField(9);
    private final JTextField to = new JTextField(9);
    private final JTextField customerFilter = new JTextField(16);
    /**
     * The entries are categories that matchesState maps onto the friendlyState labels, not raw
     * status values.
     */
    private final JComboBox<String> stateFilter = new JComboBox<>(new String[]{"TODOS","BORRADOR","EN PROCESO","RECIBIDA","AUTORIZADO","DEVUELTA","ERROR"});

    public ElectronicInvoicePage(AppService app){ this(app,"ALL"); }

    public ElectronicInvoicePage(AppService app, String typeFilter){
        super(app,titleFor(typeFilter),"Cree, procese y consulte comprobantes electrónicos.");
        // A null filter falls back to ALL, the same default titleFor applies before super runs.
        this.typeFilter = typeFilter == null ? "ALL" : typeFilter;
        JButton newButton = Theme.primaryButton(addLabel());
        JButton viewButton = Theme.secondaryButton("Ver detalle");
        JButton editButton = Theme.secondaryButton("Editar / corregir");
        JButton duplicateButton = Theme.secondaryButton("Duplicar factura");
        JButton processButton = Theme.successButton("PROCESAR SRI");
        JButton consultButton = Theme.secondaryButton("Consultar SRI");
        JButton rideButton = Theme.secondaryButton("RIDE PDF");
        JButton communicationButton = Theme.primaryButton("Enviar / comunicar");
        JButton recoverButton = Theme.secondaryButton("Restaurar XML/RIDE");
        JButton traceButton = Theme.secondaryButton("Trazabilidad XML");
        JButton excel = Theme.secondaryButton("Exportar Excel");
        JButton deleteDraftButton = Theme.dangerButton("Eliminar borrador");
        // The locals shadow the fields, so these assignments are what let updateActions reach the
        // buttons; until they run, updateActions returns at once.
        this.processButton = processButton;
        this.consultButton = consultButton;
        JButton cancelButton = Theme.dangerButton("Anular");
        cancelButton.addActionListener(e -> cancelSelected());
        JButton xmlButton = Theme.secondaryButton("Ver XML");
        JButton keyButton = Theme.secondaryButton("Copiar clave");
        JButton accountingButton = Theme.secondaryButton("Integrar en cartera");
        newButton.addActionListener(e -> newDocument(typeForPage()));
        viewButton.addActionListener(e -> showDetailDialog());
        editButton.addActionListener(e -> editDocument());
        duplicateButton.addActionListener(e -> duplicateInvoice());
        processButton.addActionListener(e -> processSelected());
        consultButton.addActionListener(e -> authorizeSelectedBulk());
        rideButton.addActionListener(e -> showRide());
        communicationButton.addActionListener(e -> communicateSelected());
        recoverButton.addActionListener(e -> recoverSelected());
        traceButton.addActionListener(e -> traceXml());
        excel.addActionListener(e -> exportExcel());
        deleteDraftButton.addActionListener(e -> deleteDraft());
        xmlButton.addActionListener(e -> viewXml());
        keyButton.addActionListener(e -> copyKey());
        accountingButton.addActionListener(e -> syncFinance());

        JPanel filters = Theme.createCard(new FlowLayout(FlowLayout.LEFT, 6, 2));
        from.setToolTipText("AAAA-MM-DD"); to.setToolTipText("AAAA-MM-DD");
        JButton apply = Theme.secondaryButton("Aplicar"); JButton clear = Theme.secondaryButton("Limpiar");
        apply.addActionListener(e -> refresh());
        clear.addActionListener(e -> { from.setText(""); to.setText(""); customerFilter.setText(""); stateFilter.setSelectedIndex(0); refresh(); });
        filters.add(new JLabel("Desde")); filters.add(from); filters.add(new JLabel("Hasta")); filters.add(to);
        filters.add(new JLabel("Cliente")); filters.add(customerFilter); filters.add(new JLabel("Estado")); filters.add(stateFilter);
        filters.add(apply); filters.add(clear);
        // The toggle starts selected because the filters start visible; its text always names what
        // the next click will do.
        JToggleButton toggleFilters = new JToggleButton("Ocultar filtros", true);
        toggleFilters.setToolTipText("Mostrar u ocultar filtros para disponer de más espacio");
        toggleFilters.addActionListener(e -> {
            boolean visible = toggleFilters.isSelected();
            filters.setVisible(visible); toggleFilters.setText(visible ? "Ocultar filtros" : "Mostrar filtros");
            // Revalidating the parent lets the layout hand the freed space to the table when the
            // filter card is hidden.
            filters.getParent().revalidate(); filters.getParent().repaint();
        });

        // The detail text refreshes only once a selection change settles, while updateActions runs
        // on every event, so button labels also follow intermediate selections.
        table.getSelectionModel().addListSelectionListener(e -> { if(!e.getValueIsAdjusting()) refreshDetail(); updateActions(); });
        Theme.styleDataTable(table);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // One width per column, seventeen in all, matching the header array in order, with the
        // widest for the access key; they add up to 2087 pixels, and with auto-resize off the
        // table scrolls sideways instead of squeezing columns.
        int[] widths={42,85,125,90,145,145,190,110,90,75,90,80,90,140,120,130,340};
        for(int i=0;i<widths.length;i++) table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        detail.setEditable(false); detail.setLineWrap(true); detail.setWrapStyleWord(true); detail.setBackground(Theme.cardBackground);
        detail.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));

        JPanel northGroup = Theme.createCard(new BorderLayout(8,8));

        JPanel toolbarWrap = new JPanel(); toolbarWrap.setOpaque(false);
        toolbarWrap.setLayout(new BoxLayout(toolbarWrap, BoxLayout.Y_AXIS));
        toolbarWrap.add(filters);
        // Less frequent actions sit behind a single actions button, while the main workflow
        // buttons stay on the visible toolbar row.
        JButton actions = UiUtil.createActionsButton(editButton, duplicateButton, traceButton, xmlButton, keyButton, accountingButton, excel, cancelButton, deleteDraftButton);
        toolbarWrap.add(UiUtil.wrapPanel(toggleFilters, newButton, processButton, communicationButton, recoverButton, viewButton, rideButton, consultButton, actions));
        northGroup.add(toolbarWrap, BorderLayout.NORTH);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, UiUtil.scrollableTable(table), new JScrollPane(detail));
        // A resize weight of 0.7 gives the table seventy percent of any extra height and the
        // detail pane the rest.
        split.setResizeWeight(0.7);
        northGroup.add(split, BorderLayout.CENTER);

        add(northGroup, BorderLayout.CENTER);

        table.addMouseListener(new MouseAdapter(){ @Override public void mouseClicked(MouseEvent e){
            // A left double-click opens the same modal detail dialog as the Ver detalle button.
            if(e.getClickCount()==2 && SwingUtilities.isLeftMouseButton(e)) showDetailDialog();
        }});
        installContextMenu();
        // The initial refresh fills the table and runs updateActions, which needs the button
        // fields assigned above.
        refresh();
    }

    /**
     * The caption follows typeForPage, so the ALL page offers a new FACTURA.
     */
    private String addLabel(){
        switch(typeForPage()){
            case "NOTA_CREDITO":return "+ Nota crédito"; case "NOTA_DEBITO":return "+ Nota débito";
            case "LIQUIDACION_COMPRA":return "+ Liquidación compra"; case "GUIA_REMISION":return "+ Guía remisión";
            default:return "+ Factura";
        }
    }
    /**
     * Maps the ALL page to FACTURA; any other filter is used as the document type itself, for new
     * documents, labels, the export name and the permission checks in deleteDraft and the context
     * menu.
     */
    private String typeForPage(){return "ALL".equals(typeFilter)?"FACTURA":typeFilter;}
    /**
     * Rebuilds every row while keeping check marks: IDs of checked rows are collected first and
     * restored by ID after the model is cleared. If rows A and C were checked and a filter now
     * hides C, A comes back checked and C's mark is lost, since only rows added in this pass
     * exist. Filters apply in order: type, start date, end date, customer text, then state; a
     * document with no issue date is dropped whenever either date bound is set.
     */
    @Override public void refresh(){
        Set<String> checked=new HashSet<>();
        for(int i=0;i<model.getRowCount();i++) if(Boolean.TRUE.equals(model.getValueAt(i,0))) checked.add(String.valueOf(model.getValueAt(i,1)));
        model.setRowCount(0);
        LocalDate start=parseDate(from.getText()), end=parseDate(to.getText());
        String customer=customerFilter.getText().trim().toLowerCase(Locale.ROOT), state=String.valueOf(stateFilter.getSelectedItem());
        for(ElectronicInvoice i:app.listElectronicInvoices()){
            if(!"ALL".equals(typeFilter) && !typeFilter.equalsIgnoreCase(i.documentType)) continue;
            if(start!=null && (i.issueDate==null || i.issueDate.isBefore(start))) continue;
            if(end!=null && (i.issueDate==null || i.issueDate.isAfter(end))) continue;
            // The customer filter is a lowercase substring match over name and tax ID joined by a
            // space, so typing part of either one matches.
            if(!customer.isBlank() && !(orEmpty(i.customerName)+" "+orEmpty(i.customerTaxId)).toLowerCase(Locale.ROOT).contains(customer)) continue;
            if(!matchesState(i,state)) continue;
            // Row values follow the header order; the term cell joins the number and its unit,
            // using dias when the unit is blank.
            model.addRow(new Object[]{checked.contains(i.id),i.id,i.displayType(),i.issueDate,i.documentNumber(),i.supportDocumentNumber,i.customerName,i.customerTaxId,i.paymentMethod,i.paymentTermDays+" "+valueOrDefault(i.paymentTermUnit,"dias"),UiUtil.currencyFormat.format(i.subtotal()),UiUtil.currencyFormat.format(i.iva()),UiUtil.currencyFormat.format(i.total()),friendlyState(i),i.receiptState,i.authorizationState,i.accessKey});
        }
        refreshDetail(); updateActions();
    }
    /**
     * Maps each filter category onto the friendlyState label, except RECIBIDA and DEVUELTA, which
     * also read receiptState directly. RECIBIDA excludes authorized documents so they appear only
     * under AUTORIZADO. A label containing none of the tested words, such as the uncertain-send
     * one, is found under a category only through those receiptState checks.
     */
    private boolean matchesState(ElectronicInvoice i,String state){
        if(state==null || "TODOS".equals(state)) return true;
        String local=friendlyState(i);
        switch(state){
            case "BORRADOR": return local.contains("BORRADOR") || local.contains("LISTO");
            case "EN PROCESO": return local.contains("XML") || local.contains("VALIDADO") || local.contains("FIRMADO") || local.contains("ENVIADO");
            case "RECIBIDA": return "RECIBIDA".equalsIgnoreCase(i.receiptState) && !isAuthorized(i);
            case "AUTORIZADO": return isAuthorized(i);
            case "DEVUELTA": return "DEVUELTA".equalsIgnoreCase(i.receiptState) || local.contains("DEVUELTA");
            case "ERROR": return local.contains("ERROR");
            default: return true;
        }
    }

    /**
     * Converts the view row to the model row before reading the ID, so it stays correct when the
     * table is sorted; the invoice is looked up fresh from app by that ID, and null means no
     * selection or no match.
     */
    private ElectronicInvoice selected(){int r=table.getSelectedRow();if(r<0)return null;int modelIdx=table.convertRowIndexToModel(r);return app.findElectronicInvoice(String.valueOf(model.getValueAt(modelIdx,1)));}
    /**
     * Checked rows win: every checked model row whose ID still resolves is collected, and only
     * when none are checked does it fall back to the selected row. An empty list means neither,
     * which callers treat as nothing to do.
     */
    private List<ElectronicInvoice> checkedOrSelected(){List<ElectronicInvoice> list=new ArrayList<>();for(int i=0;i<model.getRowCount();i++) if(Boolean.TRUE.equals(model.getValueAt(i,0))){ElectronicInvoice inv=app.findElectronicInvoice(String.valueOf(model.getValueAt(i,1)));if(inv!=null)list.add(inv);}if(list.isEmpty()){ElectronicInvoice s=selected();if(s!=null)list.add(s);}return list;}
    /**
     * Maps a document type to the permission that guards creating, editing and deleting it; any
     * type not listed, null included, needs the invoice permission.
     */
    private static String docPermission(String type){return "NOTA_CREDITO".equals(type)?"EINVOICE_CREDIT_NOTE":"NOTA_DEBITO".equals(type)?"EINVOICE_DEBIT_NOTE":"LIQUIDACION_COMPRA".equals(type)?"EINVOICE_PURCHASE_LIQUIDATION":"GUIA_REMISION".equals(type)?"EINVOICE_REMISSION_GUIDE":"EINVOICE_INVOICE";}
    /**
     * Opens the editor matching the type and, if it returns a document, forces it to a draft:
     * sequential 0 so the fiscal number is reserved only during processing, status BORRADOR, and
     * the environment now current in app. The document is appended to the shared list, audited and
     * saved before the table rebuilds; a cancelled editor returns null and changes nothing.
     */
    private void newDocument(String type){if(!app.hasPermission(docPermission(type))){UiUtil.showInfo(this,"Sin permiso para crear este comprobante.");return;}ElectronicInvoice created="NOTA_CREDITO".equals(type)?CreditNoteEditorDialog.showCreditNoteDialog(this,app,null):"NOTA_DEBITO".equals(type)?DebitNoteEditorDialog.editDebitNote(this,app,null):"LIQUIDACION_COMPRA".equals(type)?PurchaseLiquidationEditorDialog.showEditor(this,app,null):"GUIA_REMISION".equals(type)?RemissionGuideEditorDialog.edit(this,app,null):InvoiceEditorDialog.editInvoice(this,app,null);if(created==null)return;created.sequential=0;created.status="BORRADOR";created.environment=app.getSriEnvironment();app.getAppData().electronicInvoices.add(created);app.recordAudit(created.companyId,"COMPROBANTE_ELECTRONICO",created.id,"CREAR_BORRADOR",created.displayType()+" · secuencial pendiente · "+created.environment);app.save();refresh();}
    /**
     * Refuses in this order: no permission, already authorized, already sent per
     * DocumentLifecycle, then asks for confirmation on a returned document. The editor's result
     * replaces the original at the same list index, and every SRI artifact is cleared (access key,
     * both XML stages, receipt and authorization data, messages) so the pipeline rebuilds them;
     * the sequential is kept as the editor returns it. A returned document becomes
     * BORRADOR_CORREGIDO, and the audit action name records the same distinction.
     */
    private void editDocument(){ElectronicInvoice original=selected();if(original==null)return;if(!app.hasPermission(docPermission(original.documentType))){UiUtil.showInfo(this,"Sin permiso para editar este comprobante.");return;}if(isAuthorized(original)){UiUtil.showInfo(this,"El comprobante está AUTORIZADO y es inmutable. Puede duplicarlo para crear uno nuevo.");return;}if(DocumentLifecycle.isInvoiceSent(original)){UiUtil.showInfo(this,"El comprobante ya fue enviado o su recepción es incierta. No se puede editar ni reenviar; utilice Consultar autorización.");return;}boolean returned="DEVUELTA".equalsIgnoreCase(original.receiptState);if(returned&&!UiUtil.confirm(this,"El comprobante fue DEVUELTO. Al editarlo se limpiará la respuesta anterior y deberá validar/corregir antes de un nuevo envío. ¿Continuar?"))return;ElectronicInvoice edited=original.isCreditNote()?CreditNoteEditorDialog.showCreditNoteDialog(this,app,original):original.isDebitNote()?DebitNoteEditorDialog.editDebitNote(this,app,original):original.isPurchaseLiquidation()?PurchaseLiquidationEditorDialog.showEditor(this,app,original):original.isRemissionGuide()?RemissionGuideEditorDialog.edit(this,app,original):InvoiceEditorDialog.editInvoice(this,app,original);if(edited==null)return;edited.status=returned?"BORRADOR_CORREGIDO":"BORRADOR";edited.accessKey="";edited.xmlUnsigned="";edited.xmlSigned="";edited.receiptState="";edited.receiptXml="";edited.authorizationState="";edited.authorizationXml="";edited.authorizedDocumentXml="";edited.authorizationNumber="";edited.authorizedXmlSha256="";edited.authorizationDate="";edited.sriMessages="";int index=app.getAppData().electronicInvoices.indexOf(original);app.getAppData().electronicInvoices.set(index,edited);app.recordAudit(edited.companyId,"COMPROBANTE_ELECTRONICO",edited.id,returned?"CORREGIR_DEVUELTA":"EDITAR","Borrador modificado; trazabilidad previa de devolución preservada en auditoría");app.save();refresh();}
    /**
     * Only invoices can be duplicated; the copy comes from app.duplicateInvoice and the message
     * shows its document number, with the fiscal sequential assigned later during processing.
     */
    private void duplicateInvoice(){ElectronicInvoice original=selected();if(original==null||!original.isInvoice()){UiUtil.showInfo(this,"Seleccione una factura para duplicar.");return;}ElectronicInvoice copy=app.duplicateInvoice(original);UiUtil.showInfo(this,"Se creó un nuevo BORRADOR con los datos de la factura anterior.\nDocumento: "+copy.documentNumber()+"\nEl secuencial fiscal se asignará recién al ejecutar PROCESAR SRI.");refresh();}

    /**
     * Entry point for the PROCESAR SRI action, gated by the send permission. It reviews issue
     * dates, asks for confirmation, then shows a modal progress dialog while a SwingWorker takes
     * each document through whatever stage its state allows, and ends with a summary.
     */
    private void processSelected(){
        if(!app.hasPermission("EINVOICE_SRI_SEND")){UiUtil.showInfo(this,"Su usuario no tiene permiso para firmar/enviar al SRI.");return;}
        List<ElectronicInvoice> selected=checkedOrSelected();
        if(selected.isEmpty()){UiUtil.showInfo(this,"Seleccione uno o más comprobantes.");return;}
        LocalDate today=LocalDate.now();
        // Only documents still open in the pipeline are reviewed: not sent, not authorized, with a
        // date set that differs from today.
        List<ElectronicInvoice> oldDateInvoices=selected.stream()
                .filter(i->!DocumentLifecycle.isInvoiceSent(i)&&!isAuthorized(i)&&i.issueDate!=null&&!today.equals(i.issueDate)).toList();
        if(!oldDateInvoices.isEmpty()){
            Object[] options={"Actualizar a hoy","Mantener fecha","Cancelar"};
            int answer=JOptionPane.showOptionDialog(this,"Hay "+oldDateInvoices.size()+" comprobante(s) guardado(s) con una fecha distinta de hoy.\n\nAntes de enviarlos al SRI conviene revisar la fecha de emisión. ¿Qué desea hacer?","Revisar fecha de emisión",JOptionPane.DEFAULT_OPTION,JOptionPane.WARNING_MESSAGE,null,options,options[0]);
            // Option index 2 is Cancelar and closing the dialog also aborts, while Mantener fecha
            // at index 1 falls through with the dates unchanged.
            if(answer==2||answer==JOptionPane.CLOSED_OPTION) return;
            // Moving the date to today also clears the access key and both XML stages and resets
            // the status to BORRADOR, because generateXmlCore returns early whenever unsigned XML
            // already exists; the reserved sequential is kept.
            if(answer==0){for(ElectronicInvoice i:oldDateInvoices){i.issueDate=today;i.accessKey="";i.xmlUnsigned="";i.xmlSigned="";i.status="BORRADOR";}app.save();}
        }
        if(!UiUtil.confirm(this,"Se procesarán "+selected.size()+" comprobante(s).\n\nEl sistema validará los datos, asignará el secuencial cuando corresponda, generará y firmará el XML y lo enviará al SRI.\n\nLos documentos ya recibidos o autorizados no se volverán a enviar. ¿Continuar?"))return;
        JProgressBar progress=new JProgressBar(0,selected.size());progress.setStringPainted(true);
        JTextArea log=new JTextArea(12,64);log.setEditable(false);log.setFont(new Font(Font.MONOSPACED,Font.PLAIN,12));
        JPanel panel=new JPanel(new BorderLayout(8,8));panel.setBorder(BorderFactory.createEmptyBorder(12,12,12,12));panel.add(new JLabel("Procesando comprobantes SRI en segundo plano…"),BorderLayout.NORTH);panel.add(progress,BorderLayout.CENTER);panel.add(new JScrollPane(log),BorderLayout.SOUTH);
        // The dialog ignores the close button so it cannot be dismissed while the worker runs;
        // done() disposes it.
        JDialog dialog=new JDialog(SwingUtilities.getWindowAncestor(this),"PROCESAR SRI",Dialog.ModalityType.APPLICATION_MODAL);dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);dialog.setContentPane(panel);UiUtil.fitDialog(dialog,this,760,430);
        // Each document takes the first matching branch: already authorized is skipped; awaiting
        // authorization only gets authorizeWithBackoff; any other sent state, a returned document
        // or an ERROR status is skipped; the rest enter the pipeline. There && binds tighter than
        // ||, so generation runs only without unsigned XML, validation and signing only without
        // signed XML, and sending always. A RECIBIDA receipt is then polled for authorization.
        // Exceptions are caught per document, so one failure never stops the batch. Progress is a
        // percentage: 3 of 7 done rounds 42.86 to 43.
        SwingWorker<ProcessResult,String> worker=new SwingWorker<>(){@Override protected ProcessResult doInBackground(){int done=0,authorized=0,pending=0,omitted=0,errors=0;StringBuilder text=new StringBuilder();for(ElectronicInvoice invoice:selected){String line;try{if(isAuthorized(invoice)){omitted++;line="✓ "+invoice.documentNumber()+" ya AUTORIZADO · omitido";}else if(DocumentLifecycle.isInvoiceAwaitingAuthorization(invoice)){pending++;boolean ok=authorizeWithBackoff(invoice);if(ok)authorized++;else errors++;line=(ok?"✓ ":"… ")+invoice.documentNumber()+" consulta autorización";}else if(DocumentLifecycle.isInvoiceSent(invoice)){omitted++;line="! "+invoice.documentNumber()+" · estado bloqueado";}else if("DEVUELTA".equalsIgnoreCase(invoice.receiptState)){omitted++;line="! "+invoice.documentNumber()+" DEVUELTA · requiere corrección";}else if(orEmpty(invoice.status).contains("ERROR")){omitted++;line="! "+invoice.documentNumber()+" ERROR · use Editar / corregir";}
        // Genera, valida y firma solo las etapas faltantes y luego envía.
        else if(blank(invoice.xmlUnsigned)&&!generateXmlCore(invoice,false)||blank(invoice.xmlSigned)&&(!validateCore(invoice,false)||!signCore(invoice,false))||!sendCore(invoice,false)){errors++;line="✗ "+invoice.documentNumber()+" detenido en "+friendlyState(invoice);}else{if("RECIBIDA".equalsIgnoreCase(invoice.receiptState)){authorizeWithBackoff(invoice);}authorized++;line="✓ "+invoice.documentNumber()+" · "+(isAuthorized(invoice)?"AUTORIZADO":"RECIBIDA / pendiente autorización");}}catch(Exception ex){errors++;line="✗ "+invoice.documentNumber()+" · "+ex.getMessage();}done++;setProgress((int)Math.round(done*100.0/selected.size()));publish(line);text.append(line).append('\n');}return new ProcessResult(authorized,pending,omitted,errors,text.toString());}
        // Runs on the event thread with the lines published since the last call, appending each
        // one and scrolling to the end.
        @Override protected void process(List<String> chunks){for(String c:chunks){log.append(c+"\n");log.setCaretPosition(log.getDocument().getLength());}}
        // get() rethrows any failure from doInBackground into the catch; on both paths the dialog
        // is disposed before the message, which ends the modal wait in processSelected. The
        // summary maps the counters: processed, authorization-only queries, skipped and errors.
        @Override protected void done(){try{ProcessResult result=get();safeRefresh();dialog.dispose();UiUtil.showInfo(ElectronicInvoicePage.this,"RESUMEN DEL PROCESO\n\nProcesados: "+result.processedCount()+"\nSolo consulta autorización: "+result.consultedOnlyCount()+"\nOmitidos: "+result.skippedCount()+"\nCon observación/error: "+result.errorCount()+"\n\n"+result.detailLog());}catch(Exception ex){dialog.dispose();UiUtil.showInfo(ElectronicInvoicePage.this,"El proceso terminó con una incidencia: "+ex.getMessage());}}
        };
        // Forwards the worker's progress property, which doInBackground sets from 0 to 100, to the
        // bar.
        worker.addPropertyChangeListener(evt->{if("progress".equals(evt.getPropertyName()))progress.setValue((Integer)evt.getNewValue());});
        // execute must come first: setVisible on an application-modal dialog blocks this thread
        // until done() disposes the dialog.
        worker.execute();dialog.setVisible(true);
    }
    /**
     * Builds the unsigned XML and returns true once it exists. It refuses a document that is sent,
     * authorized, received, returned, in uncertain send or in an ERROR status, and returns true at
     * once when unsigned XML is already present. A credit note may not exceed what remains on its
     * support document plus a 0.02 tolerance: with a support total of 100.00 and 60.00 already
     * credited, 40.02 passes and 40.03 throws. Failures return false and show a message only when
     * ui is true.
     */
    private boolean generateXmlCore(ElectronicInvoice invoice,boolean ui){Company company=app.getActiveCompany();if(invoice==null||company==null)return false;if(DocumentLifecycle.isInvoiceSent(invoice)||isAuthorized(invoice)||"RECIBIDA".equalsIgnoreCase(invoice.receiptState)||"DEVUELTA".equalsIgnoreCase(invoice.receiptState)||"ENVIO_INCIERTO".equalsIgnoreCase(invoice.status)||orEmpty(invoice.status).contains("ERROR")){if(ui)UiUtil.showInfo(this,stateActionMessage(invoice));return false;}try{if(!blank(invoice.xmlUnsigned))return true;app.validateCreditNote(invoice);if(invoice.isCreditNote()){ElectronicInvoice support=app.findElectronicInvoice(invoice.supportElectronicId);if(support==null)throw new IllegalArgumentException("No se encuentra la factura sustento.");double alreadyCredited=app.sumCreditNotesExcluding(support.id,invoice.id);if(invoice.total()>(support.total()-alreadyCredited+.02))throw new IllegalArgumentException("La Nota de Crédito excede el valor disponible del documento sustento.");}SriCompanyConfig cfg=app.getSriConfig(company.id);cfg.matrixAddress=app.getMatrixAddress(company);if(invoice.sequential<=0&&blank(invoice.accessKey))invoice.environment=app.getSriEnvironment();
        // The emission data is copied onto the company SRI config so the generator and validator
        // read this document's own establishment and emission point.
        cfg.establishment=invoice.establishment;cfg.emissionPoint=invoice.emissionPoint;
        // The establishment must be active and belong to the active company, and the emission
        // point must be configured for this document code and allowed for the current user; each
        // missing piece throws and ends generation through the catch.
        Establishment establishment=app.getAppData().establishments.stream().filter(e->Objects.equals(e.companyId,company.id)&&Objects.equals(e.code,invoice.establishment)&&e.active).findFirst().orElse(null);if(establishment==null)throw new IllegalArgumentException("El establecimiento "+invoice.establishment+" no está configurado/activo.");EmissionPointConfig epConfig=app.findEmissionPointConfig(invoice.establishment,invoice.emissionPoint,invoice.sriDocumentCode());if(epConfig==null)throw new IllegalArgumentException("El punto de emisión "+invoice.emissionPoint+" no está configurado para "+invoice.displayType()+".");if(!app.isEmissionPointAllowed(epConfig))throw new SecurityException("El punto de emisión "+invoice.emissionPoint+" no está asignado a su usuario.");cfg.establishmentAddress=establishment.address;
        // The provider field is applied before prevalidation so its result is checked along with
        // the rest.
        app.applyProviderFieldToInvoice(invoice);
        // Prevalidation problems are saved into sriMessages, joined by a vertical bar, so the
        // detail pane and traceXml can show them even when processing ran without dialogs.
        List<String> preflight=SriInvoiceValidator.prevalidate(invoice,company,cfg);if(!preflight.isEmpty()){invoice.sriMessages="PREVALIDACIÓN: "+String.join(" | ",preflight);app.save();if(ui)UiUtil.showInfo(this,"No se puede generar el XML. Corrija primero:\n• "+String.join("\n• ",preflight));return false;}
        // The fiscal sequential is reserved only while it is zero or less. Monthly limits are
        // checked and the issuer assigned first, and the PREVALIDADO status is saved before
        // nextFiscalSequential runs; after the reservation come the new status, the audit and a
        // save, so a later failure leaves the sequential in place for the next attempt.
        if(invoice.sequential<=0){app.checkMonthlyLimitsOn(invoice.sriDocumentCode(),invoice.total(),invoice.issueDate);app.assignInvoiceIssuer(invoice);invoice.status="PREVALIDADO";app.save();invoice.sequential=app.nextFiscalSequential(invoice.establishment,invoice.emissionPoint,invoice.sriDocumentCode());invoice.status="SECUENCIAL_ASIGNADO";app.recordAudit(company.id,"COMPROBANTE_ELECTRONICO",invoice.id,"ASIGNAR_SECUENCIAL",invoice.displayType()+" · "+invoice.documentNumber());app.save();}
        // The access key is rebuilt from the document and issuer RUC on every generation, and any
        // signed XML is cleared because it would no longer match the new unsigned XML.
        invoice.accessKey=AccessKeyService.buildInvoiceAccessKey(invoice,cfg.issuerRuc);invoice.xmlUnsigned=SriElectronicDocumentXmlGenerator.generate(invoice,company,cfg);invoice.xmlSigned="";invoice.status="XML_GENERADO";saveXml(invoice,DocumentStorageService.Stage.GENERADO,invoice.xmlUnsigned);app.recordAudit(company.id,"COMPROBANTE_ELECTRONICO",invoice.id,"GENERAR_XML",invoice.displayType()+" · "+invoice.accessKey);app.save();safeRefresh();if(ui)UiUtil.showInfo(this,"XML generado correctamente.");return true;}catch(Exception e){if(ui)UiUtil.showInfo(this,"No se pudo generar el XML:\n"+e.getMessage());return false;}}

    /**
     * Validates the unsigned XML, generating it first when missing. If the schema file named by
     * schemaFileName exists under config/sri/xsd it is passed to the validator and success sets
     * VALIDADO_XSD; otherwise the validator gets null and success sets VALIDADO_ESTRUCTURA. Any
     * reported error returns false without changing the status.
     */
    private boolean validateCore(ElectronicInvoice invoice,boolean ui){Company company=app.getActiveCompany();if(invoice==null||company==null)return false;if(DocumentLifecycle.isInvoiceSent(invoice)||isAuthorized(invoice)||"RECIBIDA".equalsIgnoreCase(invoice.receiptState)){if(ui)UiUtil.showInfo(this,stateActionMessage(invoice));return false;}try{if(blank(invoice.xmlUnsigned)&&!generateXmlCore(invoice,false))return false;Path xsdPath=Paths.get("config","sri","xsd",SriElectronicDocumentXmlGenerator.schemaFileName(invoice));List<String> errors=SriInvoiceValidator.validateXml(invoice,company,app.getSriConfig(company.id),invoice.xmlUnsigned,Files.isRegularFile(xsdPath)?xsdPath:null);if(errors.isEmpty()){invoice.status=Files.isRegularFile(xsdPath)?"VALIDADO_XSD":"VALIDADO_ESTRUCTURA";app.save();safeRefresh();if(ui)UiUtil.showInfo(this,Files.isRegularFile(xsdPath)?"Validación XSD correcta.":"Validación estructural correcta.\nSiguiente paso: Firmar.");return true;}if(ui)UiUtil.showInfo(this,"Validación con observaciones:\n• "+String.join("\n• ",errors));return false;}catch(Exception e){if(ui)UiUtil.showInfo(this,"No se pudo validar: "+e.getMessage());return false;}}

    /**
     * Signs the unsigned XML with the certificate from resolveSigningInput and verifies the result
     * locally before accepting it; a failed check throws and leaves the status unchanged. Success
     * sets FIRMADO and stores the signed XML under its stage. A null signing input just returns
     * false, and finally overwrites the password array with zero characters whatever the outcome.
     */
    private boolean signCore(ElectronicInvoice invoice,boolean ui){Company company=app.getActiveCompany();if(invoice==null||company==null)return false;if(DocumentLifecycle.isInvoiceSent(invoice)||isAuthorized(invoice)||"RECIBIDA".equalsIgnoreCase(invoice.receiptState)){if(ui)UiUtil.showInfo(this,stateActionMessage(invoice));return false;}char[] password=null;try{if(blank(invoice.xmlUnsigned)){if(ui)UiUtil.showInfo(this,"Genere y valide primero el XML.");return false;}SriCompanyConfig cfg=app.getSriConfig(company.id);SigningInput input=resolveSigningInput(cfg,ui);if(input==null)return false;Path p12=input.path();password=input.password();invoice.xmlSigned=XadesBesSigner.sign(invoice.xmlUnsigned,p12,password);if(!XadesBesSigner.verifySignature(invoice.xmlSigned))throw new IllegalStateException("La firma generada no supera la verificación local.");invoice.status="FIRMADO";saveXml(invoice,DocumentStorageService.Stage.FIRMADO,invoice.xmlSigned);app.recordAudit(company.id,"COMPROBANTE_ELECTRONICO",invoice.id,"FIRMAR",invoice.displayType()+" · firma validada");app.save();safeRefresh();if(ui)UiUtil.showInfo(this,"Firma electrónica validada correctamente.\nSiguiente paso: Enviar al SRI.");return true;}catch(Exception e){if(ui)UiUtil.showInfo(this,"No se pudo firmar: "+e.getMessage());return false;}finally{if(password!=null)Arrays.fill(password,'\0');}}

    /**
     * Sends the signed XML for reception and returns true only for RECIBIDA. Before any network
     * call it rechecks permission, state, credit note rules, the presence of signed XML, the local
     * signature, and the signed XML against the validator without a schema.
     */
    private boolean sendCore(ElectronicInvoice invoice,boolean ui){
        if(!app.hasPermission("EINVOICE_SRI_SEND")){if(ui)UiUtil.showInfo(this,"Su usuario no tiene permiso para enviar al SRI.");return false;}
        Company company=app.getActiveCompany();if(invoice==null||company==null)return false;if(DocumentLifecycle.isInvoiceSent(invoice)||isAuthorized(invoice)||"RECIBIDA".equalsIgnoreCase(invoice.receiptState)||"DEVUELTA".equalsIgnoreCase(invoice.receiptState)||orEmpty(invoice.status).contains("ERROR")){if(ui)UiUtil.showInfo(this,stateActionMessage(invoice));return false;}
        try{app.validateCreditNote(invoice);}catch(Exception e){
            if(ui)UiUtil.showInfo(this,e.getMessage());return false;
        }
        if(blank(invoice.xmlSigned)){if(ui)UiUtil.showInfo(this,"Firme primero el XML.");return false;}
        try{
            if(!XadesBesSigner.verifySignature(invoice.xmlSigned)){
                if(ui)UiUtil.showInfo(this,"ENVÍO BLOQUEADO: la firma no es válida localmente.");return false;
            }List<String> errors=SriInvoiceValidator.validateXml(invoice,company,app.getSriConfig(company.id),invoice.xmlSigned,null);if(!errors.isEmpty()){if(ui)UiUtil.showInfo(this,"ENVÍO BLOQUEADO:\n• "+String.join("\n• ",errors));return false;}
            if(ui&&!UiUtil.confirm(this,"Se enviará "+invoice.displayType()+" al ambiente "+invoice.environment+" del SRI. ¿Continuar?"))return false;
            // The stage file, ENVIADO status and sentAt timestamp are saved before the request, so
            // the record shows the attempt even when no reply arrives; deleteDraft refuses any
            // document with sentAt set.
            saveXml(invoice,DocumentStorageService.Stage.ENVIADO,invoice.xmlSigned);invoice.status="ENVIADO";invoice.sentAt=java.time.LocalDateTime.now();app.save();
            SriCertificationClient.SriResponse response=sri.validate(invoice.xmlSigned,invoice.environment);
            // The local status is derived from the receipt state by
            // DocumentLifecycle.toReceiptState, and the raw reply is written beside the stage
            // files.
            invoice.receiptState=response.getStatus();invoice.receiptXml=response.getXml();invoice.sriMessages=response.getMessages();invoice.status=DocumentLifecycle.toReceiptState(response.getStatus());writeResponse(invoice,"recepcion_response.xml",response.getXml(),DocumentStorageService.Stage.RECIBIDO);
            app.recordAudit(invoice.companyId,"COMPROBANTE_ELECTRONICO",invoice.id,"SRI_RECEPCION_"+invoice.environment,invoice.displayType()+" · "+response.getStatus()+" · "+response.getMessages());
            app.save();
            String sriMessages=orEmpty(response.getMessages());
            // Messages are upper-cased with the root locale so the duplicate-sequential markers
            // below match regardless of case. When a non-RECIBIDA reply carries one, the same
            // access key is queried; if it is AUTORIZADO the authorization is adopted as in
            // authorizeCore and the method returns true. Otherwise app.syncSequentialWithSri
            // adjusts the local counter, the document becomes SECUENCIAL_CONFLICTO, and the next
            // number is appended zero-padded to nine digits, so 1234 reads 000001234.
            String normalizedMessages=sriMessages.toUpperCase(Locale.ROOT);
            // Si el SRI dice "secuencial ya registrado", NO reenviar jamás: sólo consultar la clave.
            if(!"RECIBIDA".equalsIgnoreCase(response.getStatus())&&(normalizedMessages.contains("IDENTIFICADOR: 45")||normalizedMessages.contains("ERROR SECUENCIAL REGISTRADO"))){try{SriCertificationClient.SriResponse authorizationResponse=sri.authorize(invoice.accessKey,invoice.environment);if("AUTORIZADO".equalsIgnoreCase(authorizationResponse.getStatus())){invoice.authorizationState=authorizationResponse.getStatus();invoice.authorizationXml=authorizationResponse.getXml();invoice.authorizedDocumentXml=SriAuthorizedXml.extractVoucher(authorizationResponse.getXml());invoice.authorizationNumber=SriAuthorizedXml.authorizationNumber(authorizationResponse.getXml());invoice.authorizationDate=parseAuthorizationDate(authorizationResponse.getXml());invoice.status="AUTORIZADO";try{new DocumentRecoveryService(app).restoreInvoice(invoice,false);}catch(Exception ignored){}writeResponse(invoice,"autorizacion_response.xml",authorizationResponse.getXml(),DocumentStorageService.Stage.AUTORIZADO);app.integrateInvoiceIntoReceivables(invoice);try{buildRide(invoice,false);}catch(Exception ignored){}safeRefresh();if(ui)UiUtil.showInfo(this,"El SRI informó secuencial registrado, pero la misma clave ya consta AUTORIZADA. Se recuperó la autorización sin reenviar.");return true;}}catch(Exception ignored){}int nextLocal=app.syncSequentialWithSri(invoice);invoice.status="SECUENCIAL_CONFLICTO";invoice.sriMessages=sriMessages+" | Próximo secuencial local: " + String.format(Locale.ROOT,"%09d", nextLocal);app.save();safeRefresh();if(ui) UiUtil.showInfo(this,"El SRI informa que "+invoice.documentNumber()+" ya está registrado.\nEl comprobante actual se conserva para trazabilidad y el próximo secuencial local fue ajustado a "+String.format(Locale.ROOT,"%09d", nextLocal)+".\nGenere un nuevo comprobante con el siguiente secuencial.");return false;}safeRefresh();
            if(ui)UiUtil.showInfo(this,"Recepción SRI: "+response.getStatus()+("RECIBIDA".equalsIgnoreCase(response.getStatus())?"\nEl documento queda bloqueado para reenvío. Consulte autorización.":"\nCorrija el motivo antes de intentar un nuevo envío.")+"\n\n"+response.getMessages());
            // Returning true only for RECIBIDA makes processSelected count every other reply as an
            // error.
            return "RECIBIDA".equalsIgnoreCase(response.getStatus());
        }catch(Exception e){
            // Any exception inside the try marks ENVIO_INCIERTO and is audited; generateXmlCore
            // refuses that status, and stateActionMessage tells the user to query authorization
            // with the same key.
            invoice.status="ENVIO_INCIERTO";
            app.recordAudit(invoice.companyId,"COMPROBANTE_ELECTRONICO",invoice.id,"ENVIO_INCIERTO",e.getMessage());
            app.save();
            if(ui)UiUtil.showInfo(this,"No se recibió una confirmación clara del envío.\nMotivo: "+e.getMessage()+"\nPor seguridad NO se reenviará automáticamente. Use Consultar autorización para verificar el estado con la misma clave.");
            return false;
        }
    }

    /**
     * consultSelectedCore reports through showUiMessage and safeRefresh, so it works whichever
     * thread the progress helper runs it on.
     */
    private void authorizeSelectedBulk(){UiUtil.runWithProgress(this,"Consultar estado en SRI",this::consultSelectedCore);}

    /**
     * Makes one authorization query per document awaiting authorization, without the retries of
     * authorizeWithBackoff. Authorized documents and those not yet received count as omitted; an
     * empty selection returns silently.
     */
    private void consultSelectedCore(){
        List<ElectronicInvoice> selected=checkedOrSelected();
        if(selected.isEmpty())return;
        int ok=0,pending=0,omitted=0;StringBuilder report=new StringBuilder();
        for(ElectronicInvoice invoice:selected){
            if(isAuthorized(invoice)){omitted++;report.append("✓ ").append(invoice.documentNumber()).append(" ya autorizado\n");continue;}
            if(!DocumentLifecycle.isInvoiceAwaitingAuthorization(invoice)){omitted++;report.append("• ").append(invoice.documentNumber()).append(" aún no está RECIBIDA\n");continue;}
            if(authorizeCore(invoice,false)){ok++;report.append("✓ ").append(invoice.documentNumber()).append(" AUTORIZADO\n");}
            else{pending++;report.append("… ").append(invoice.documentNumber()).append(" pendiente / sin autorización final\n");}
        }
        safeRefresh();
        showUiMessage("CONSULTA DE ESTADO SRI\n\nAutorizados: "+ok+"\nPendientes: "+pending+"\nOmitidos: "+omitted+"\n\n"+report);
    }

    /**
     * Queries authorization by access key and copies status, reply, extracted voucher,
     * authorization number and date onto the document, appending the new messages to the old. A
     * blank key returns false, an authorized document returns true without a query, and one not
     * awaiting authorization returns false. On AUTORIZADO it restores the stored files, integrates
     * into receivables and builds the full-page RIDE, ignoring restore and RIDE failures; any
     * other reply is only saved.
     */
    private boolean authorizeCore(ElectronicInvoice invoice,boolean ui){Company company=app.getActiveCompany();if(invoice==null||company==null||blank(invoice.accessKey))return false;if(isAuthorized(invoice)){if(ui)showAuthorizationSummary(invoice);return true;}if(!DocumentLifecycle.isInvoiceAwaitingAuthorization(invoice)){if(ui)UiUtil.showInfo(this,"El comprobante todavía no está listo para consultar autorización.");return false;}try{SriCertificationClient.SriResponse response=sri.authorize(invoice.accessKey,invoice.environment);invoice.authorizationState=response.getStatus();invoice.authorizationXml=response.getXml();invoice.authorizedDocumentXml=SriAuthorizedXml.extractVoucher(response.getXml());invoice.authorizationNumber=SriAuthorizedXml.authorizationNumber(response.getXml());invoice.authorizationDate=parseAuthorizationDate(response.getXml());invoice.sriMessages=(orEmpty(invoice.sriMessages)+" "+orEmpty(response.getMessages())).trim();invoice.status=DocumentLifecycle.toAuthorizationState(response.getStatus(),"RECIBIDA".equalsIgnoreCase(invoice.receiptState));writeResponse(invoice,"autorizacion_response.xml",response.getXml(),DocumentStorageService.Stage.AUTORIZADO);app.recordAudit(invoice.companyId,"COMPROBANTE_ELECTRONICO",invoice.id,"SRI_AUTORIZACION_"+invoice.environment,invoice.displayType()+" · "+response.getStatus()+" · "+response.getMessages());if("AUTORIZADO".equalsIgnoreCase(response.getStatus())){try{new DocumentRecoveryService(app).restoreInvoice(invoice,false);}catch(Exception ignored){}app.integrateInvoiceIntoReceivables(invoice);try{buildRide(invoice,false);}catch(Exception ignored){}}else app.save();safeRefresh();if(ui)showAuthorizationSummary(invoice);return "AUTORIZADO".equalsIgnoreCase(response.getStatus());}catch(Exception e){if(ui)UiUtil.showInfo(this,"No se pudo consultar autorización: "+e.getMessage());return false;}}
    /**
     * A blank authorization state or date shows placeholder text, and the environment is shown as
     * AppService normalizes it.
     */
    private void showAuthorizationSummary(ElectronicInvoice i){UiUtil.showInfo(this,"RESUMEN DE AUTORIZACIÓN\n\nEstado: "+(blank(i.authorizationState)?"PENDIENTE":i.authorizationState)+"\nDocumento: "+i.documentNumber()+"\nCliente: "+i.customerName+"\nFecha y hora: "+(blank(i.authorizationDate)?"Aún no informada":i.authorizationDate)+"\nClave / autorización: "+i.accessKey+"\nAmbiente: "+AppService.normalizeEnvironment(i.environment));}

    /**
     * Integration is allowed only for authorized documents and can be repeated to update the
     * finance record.
     */
    private void syncFinance(){ElectronicInvoice i=selected();if(i==null)return;if(!isAuthorized(i)){UiUtil.showInfo(this,"Solo se integra a cartera un comprobante AUTORIZADO.");return;}app.integrateInvoiceIntoReceivables(i);UiUtil.showInfo(this,"Documento integrado/actualizado en la base financiera.");}

    /**
     * Renders the RIDE PDF to the storage path for the chosen format and returns that path. The
     * establishment is matched by company and code without requiring it to be active, and may be
     * null. A template with a visual layout is deep-copied and the layout blanked, so the renderer
     * gets the plain template while the stored one is left unchanged. Only full-page output
     * records template ID and version on the document; every template use goes through
     * recordRideIssue.
     */
    private Path buildRide(ElectronicInvoice invoice,boolean thermalFormat)throws Exception{
        Company company=app.getActiveCompany();
        Path output=thermalFormat?app.getDocumentStorage().thermalRidePath(invoice,company):app.getDocumentStorage().ridePath(invoice,company);
        Establishment establishment=app.getAppData().establishments.stream().filter(e->Objects.equals(e.companyId,company.id)&&Objects.equals(e.code,invoice.establishment)).findFirst().orElse(null);
        RideTemplate template=app.selectRideTemplate(invoice,thermalFormat);
        if(template!=null&&!blank(template.visualLayout)){
            template=DeepCopy.copy(template);
            template.visualLayout="";
        }
        if(!thermalFormat&&template!=null){invoice.rideTemplateId=template.id;invoice.rideTemplateVersion=template.version;app.save();}
        RidePdfRenderer.renderRide(invoice,company,app.getSriConfig(company.id),establishment,template,output);
        if(template!=null)app.recordRideIssue(invoice,template);
        return output;
    }

    /**
     * A cancelled format choice does nothing; the thermal format is recognised by its Térmico
     * prefix, and the PDF opens in the desktop default viewer, with any failure shown as a
     * message.
     */
    private void showRide(){ElectronicInvoice invoice=selected();if(invoice==null)return;String[] options={"Hoja completa","Térmico / Zebra"};String selected=(String)JOptionPane.showInputDialog(this,"Formato de salida","RIDE",JOptionPane.PLAIN_MESSAGE,null,options,options[0]);if(selected==null)return;try{Path pdf=buildRide(invoice,selected.startsWith("Térmico"));Desktop.getDesktop().open(pdf.toFile());}catch(Exception e){UiUtil.showInfo(this,"No se pudo generar el RIDE: "+e.getMessage());}}

    /**
     * Restores the authorized XML and RIDE for the authorized documents among those checked or
     * selected, letting the recovery service query the SRI when the stored copy is missing;
     * unauthorized ones are dropped without being counted.
     */
    private void recoverSelected(){
        List<ElectronicInvoice> selected=checkedOrSelected();
        if(selected.isEmpty()){UiUtil.showInfo(this,"Marque o seleccione uno o más comprobantes.");return;}
        List<ElectronicInvoice> authorized=selected.stream().filter(ElectronicInvoicePage::isAuthorized).toList();
        if(authorized.isEmpty()){UiUtil.showInfo(this,"Los comprobantes seleccionados no están AUTORIZADOS.");return;}
        if(!UiUtil.confirm(this,"Se restaurarán XML autorizado + RIDE de "+authorized.size()+" comprobante(s).\n\nPrimero se usará la copia guardada en base; solo si falta se consultará al SRI. ¿Continuar?"))return;
        UiUtil.runWithProgress(this,"Recuperación documental",()->{
            int restored=0,fromSri=0,errors=0;StringBuilder detail=new StringBuilder();
            DocumentRecoveryService service=new DocumentRecoveryService(app);
            for(ElectronicInvoice invoice:authorized){
                try{
                    DocumentRecoveryService.RecoveryResult result=service.restoreInvoice(invoice,true);
                    if(result.success()){restored++;if(result.fetchedFromSri())fromSri++;}
                    else{errors++;detail.append(invoice.documentNumber()).append(": ").append(result.message()).append("\n");}
                }catch(Exception e){errors++;detail.append(invoice.documentNumber()).append(": ").append(e.getMessage()).append("\n");}
            }
            // The counters are copied into final locals so the event-thread lambda can read them;
            // the refresh and summary run through invokeLater.
            final int r=restored,sri=fromSri,e=errors;final String msg=detail.toString();
            SwingUtilities.invokeLater(()->{refresh();UiUtil.showInfo(this,"Recuperación terminada.\n\nRestaurados: "+r+"\nConsultados al SRI: "+sri+"\nErrores: "+e+(msg.length()>0?"\n\nDetalle:\n"+msg:""));});
        });
    }

    /**
     * Prepares delivery only for authorized documents with a blank cancellation state, and the
     * skipped count covers both refusals. A failure on one document shows its message and the loop
     * moves to the next.
     */
    private void communicateSelected(){
        List<ElectronicInvoice> selected=checkedOrSelected();
        if(selected.isEmpty())return;
        int sent=0,skipped=0;
        for(ElectronicInvoice invoice:selected){
            if(!isAuthorized(invoice)||!blank(invoice.cancellationState)){skipped++;continue;}
            try{communicateOne(invoice);sent++;}
            catch(Exception e){UiUtil.showInfo(this,"No se pudo preparar "+invoice.documentNumber()+": "+e.getMessage());}
        }
        UiUtil.showInfo(this,"Comunicaciones preparadas: "+sent+"\nOmitidas (no autorizadas): "+skipped);
    }

    /**
     * Refuses a customer marked do-not-contact when the configuration respects privacy
     * preferences; a customer who is not found is not checked. The export folder comes from the
     * first attachment. The channel prompt defaults to the configured channel and AMBOS runs both
     * branches; WhatsApp opens that folder before sendWhatsApp, which gets no attachment list. A
     * cancelled prompt returns before the audit.
     */
    private void communicateOne(ElectronicInvoice invoice)throws Exception{
        Company company=app.getActiveCompany();
        CommunicationConfig config=app.getCommunicationConfig(company.id);
        Customer customer=app.getAppData().customers.stream().filter(c->Objects.equals(c.id,invoice.customerId)).findFirst().orElse(null);
        if(config.respectPrivacyPreferences&&customer!=null&&customer.doNotContact)throw new IllegalArgumentException("Cliente marcado NO CONTACTAR.");
        List<Path> attachments=new DocumentRecoveryService(app).exportInvoiceFiles(invoice);
        Path folder=attachments.get(0).getParent();
        String channel=(String)JOptionPane.showInputDialog(this,"Se entregarán únicamente:\n• XML autorizado\n• RIDE PDF\n\nSeleccione medio de salida","Comunicar comprobante",JOptionPane.PLAIN_MESSAGE,null,new String[]{"EMAIL","WHATSAPP","AMBOS"},config.defaultChannel);
        if(channel==null)return;
        if("EMAIL".equals(channel)||"AMBOS".equals(channel))CommunicationService.sendEmail(invoice,company,config,attachments,app.getWorkstationSettings());
        if("WHATSAPP".equals(channel)||"AMBOS".equals(channel)){Desktop.getDesktop().open(folder.toFile());CommunicationService.sendWhatsApp(invoice,company,config,app.getWorkstationSettings());}
        app.recordAudit(company.id,"COMUNICACION",invoice.id,"PREPARAR_ENVIO",channel+" · XML autorizado + RIDE · "+invoice.documentNumber());
        app.save();
    }

    /**
     * Shows the most advanced XML available: the authorization reply, else signed, else unsigned.
     * It writes that text as VER.xml under the stage it came from and opens the file with the
     * desktop default application.
     */
    private void viewXml(){ElectronicInvoice i=selected();if(i==null)return;try{String xml=!blank(i.authorizationXml)?i.authorizationXml:(!blank(i.xmlSigned)?i.xmlSigned:i.xmlUnsigned);if(blank(xml)){UiUtil.showInfo(this,"Aún no existe XML generado.");return;}Path p=app.getDocumentStorage().invoiceStageNamedXmlPath(i,app.getActiveCompany(),!blank(i.authorizationXml)?DocumentStorageService.Stage.AUTORIZADO:(!blank(i.xmlSigned)?DocumentStorageService.Stage.FIRMADO:DocumentStorageService.Stage.GENERADO),"VER.xml",xml);Desktop.getDesktop().open(p.toFile());}catch(Exception e){UiUtil.showInfo(this,e.getMessage());}}

    /**
     * Shows each stage's XML in its own tab, empty where a stage has none yet; only when all four
     * are blank does it show the state and any saved SRI messages, such as prevalidation notes,
     * instead.
     */
    private void traceXml(){
        ElectronicInvoice invoice=selected();
        if(invoice==null)return;
        if(blank(invoice.xmlUnsigned)&&blank(invoice.xmlSigned)&&blank(invoice.receiptXml)&&blank(invoice.authorizationXml)){
            UiUtil.showInfo(this,"Aún no existe trazabilidad XML para este comprobante.\n\nEstado: "+friendlyState(invoice)+"\n"+(blank(invoice.sriMessages)?"Complete la prevalidación/configuración SRI y vuelva a procesar.":invoice.sriMessages));
            return;
        }
        JTabbedPane tabs=new JTabbedPane();
        tabs.addTab("1 Generado",xmlArea(invoice.xmlUnsigned));
        tabs.addTab("2 Firmado",xmlArea(invoice.xmlSigned));
        tabs.addTab("3 Recibido",xmlArea(invoice.receiptXml));
        tabs.addTab("4 Autorizado",xmlArea(invoice.authorizationXml));
        JDialog dialog=new JDialog(SwingUtilities.getWindowAncestor(this),"Trazabilidad SRI · "+invoice.documentNumber(),Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setContentPane(tabs);UiUtil.fitDialog(dialog,this,1050,720);dialog.setVisible(true);
    }
    /**
     * Wrapping is off so XML lines keep their layout, and the caret goes to zero so the view opens
     * at the top.
     */
    private JComponent xmlArea(String xml){JTextArea area=new JTextArea(orEmpty(xml));area.setEditable(false);area.setLineWrap(false);area.setFont(new Font(Font.MONOSPACED,Font.PLAIN,12));area.setCaretPosition(0);return new JScrollPane(area);}
    /**
     * Copies only a non-blank access key; otherwise nothing happens.
     */
    private void copyKey(){ElectronicInvoice i=selected();if(i!=null&&!blank(i.accessKey))Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(i.accessKey),null);}
    /**
     * Deletes only a true draft: not sent per DocumentLifecycle, no sentAt, no receipt state and
     * no reserved sequential. Without the page's document permission it returns silently; removal
     * is audited and saved after confirmation.
     */
    private void deleteDraft(){if(!app.hasPermission(docPermission(typeForPage())))return;ElectronicInvoice i=selected();if(i==null)return;if(DocumentLifecycle.isInvoiceSent(i)||i.sentAt!=null||!blank(i.receiptState)){UiUtil.showInfo(this,"No se elimina un comprobante que ya fue enviado al SRI. Se conserva para trazabilidad.");return;}if(i.sequential>0){UiUtil.showInfo(this,"El comprobante ya tiene un secuencial fiscal reservado ("+i.documentNumber()+"). Por trazabilidad no puede eliminarse; corríjalo o continúe el proceso.");return;}if(UiUtil.confirm(this,"¿Eliminar borrador "+i.displayType()+" "+i.documentNumber()+"?")){app.getAppData().electronicInvoices.remove(i);app.recordAudit(i.companyId,"COMPROBANTE_ELECTRONICO",i.id,"ELIMINAR_BORRADOR",i.documentNumber());app.save();refresh();}}
    /**
     * Shows header data and one row per line in a modal dialog. Quantities use four decimals and
     * IVA rates two decimals with a percent sign, formatted with the US locale. The separator test
     * works because the prefix Información adicional: with its trailing space is 23 characters, so
     * the bar appears only before the second and later fields. Ampersands and angle brackets are
     * escaped because the label renders as HTML.
     */
    private void showDetailDialog(){ElectronicInvoice invoice=selected();if(invoice==null){UiUtil.showInfo(this,"Seleccione un comprobante.");return;}DefaultTableModel lines=new DefaultTableModel(new Object[]{"Código","Descripción","Cantidad","P. unitario","Descuento","IVA %","Base","IVA","Total"},0){@Override public boolean isCellEditable(int r,int c){return false;}};for(ElectronicInvoiceLine l:invoice.lines)lines.addRow(new Object[]{l.code,l.description,String.format(Locale.US,"%.4f",l.quantity),UiUtil.currencyFormat.format(l.unitPrice),UiUtil.currencyFormat.format(l.discount),String.format(Locale.US,"%.2f%%",l.ivaRate),UiUtil.currencyFormat.format(l.base()),UiUtil.currencyFormat.format(l.iva()),UiUtil.currencyFormat.format(l.total())});JTable linesTable=new JTable(lines);Theme.styleDataTable(linesTable);JTextArea header=new JTextArea();header.setEditable(false);header.setLineWrap(true);header.setWrapStyleWord(true);header.setBackground(Theme.cardBackground);header.setText("Documento: "+invoice.displayType()+" "+invoice.documentNumber()+"\nFecha: "+invoice.issueDate+"\nCliente: "+orEmpty(invoice.customerName)+" · "+orEmpty(invoice.customerTaxId)+"\nDirección: "+orEmpty(invoice.customerAddress)+"\nForma de pago: "+orEmpty(invoice.paymentMethod)+" · Plazo: "+invoice.paymentTermDays+" "+valueOrDefault(invoice.paymentTermUnit,"dias")+"\nEstado: "+friendlyState(invoice)+"\nRecepción SRI: "+valueOrDefault(invoice.receiptState,"-")+" · Autorización: "+valueOrDefault(invoice.authorizationState,"-")+"\nFecha/hora autorización: "+valueOrDefault(invoice.authorizationDate,"-")+"\nClave: "+valueOrDefault(invoice.accessKey,"-")+"\n\nSubtotal: "+UiUtil.currencyFormat.format(invoice.subtotal())+"   IVA: "+UiUtil.currencyFormat.format(invoice.iva())+"   TOTAL: "+UiUtil.currencyFormat.format(invoice.total()));JPanel wrap=new JPanel(new BorderLayout(8,8));wrap.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));wrap.add(new JScrollPane(header),BorderLayout.NORTH);wrap.add(new JScrollPane(linesTable),BorderLayout.CENTER);if(invoice.additionalFields!=null&&!invoice.additionalFields.isEmpty()){StringBuilder b=new StringBuilder("Información adicional: ");for(AdditionalFieldValue v:invoice.additionalFields){if(b.length()>23)b.append(" | ");b.append(orEmpty(v.name)).append(": ").append(orEmpty(v.value));}wrap.add(new JLabel("<html>"+b.toString().replace("&","&amp;").replace("<","&lt;").replace(">","&gt;")+"</html>"),BorderLayout.SOUTH);}JDialog dialog=new JDialog(SwingUtilities.getWindowAncestor(this),"Detalle de "+invoice.displayType()+" · "+invoice.documentNumber(),Dialog.ModalityType.APPLICATION_MODAL);dialog.setContentPane(wrap);UiUtil.fitDialog(dialog,this,1100,680);dialog.setVisible(true);}
    /**
     * Relabels the main action: CONSULTAR SRI while awaiting authorization, ENVIAR AL SRI once
     * signed XML exists, else PROCESAR SRI. It is enabled for a selected document with send
     * permission that is either unsent or awaiting authorization; the consult button needs
     * awaiting plus the same permission.
     */
    private void updateActions(){if(processButton==null)return;ElectronicInvoice invoice=selected();boolean awaiting=DocumentLifecycle.isInvoiceAwaitingAuthorization(invoice);processButton.setText(awaiting?"CONSULTAR SRI":((invoice!=null&&!blank(invoice.xmlSigned))?"ENVIAR AL SRI":"PROCESAR SRI"));processButton.setEnabled(invoice!=null&&app.hasPermission("EINVOICE_SRI_SEND")&&(!DocumentLifecycle.isInvoiceSent(invoice)||awaiting));consultButton.setEnabled(awaiting&&app.hasPermission("EINVOICE_SRI_SEND"));consultButton.setToolTipText(awaiting?"Consulta con la misma clave; conserva XML y secuencial":"Disponible después del envío o de la recepción del SRI.");}

    /**
     * Hands the selected document to CancellationDialog; nothing happens without a selection.
     */
    private void cancelSelected(){ElectronicInvoice invoice=selected();if(invoice==null)return;CancellationDialog.cancelInvoice(this,app,invoice);}
    /**
     * Credit and debit notes add their support document, its date and the reason; other types
     * leave that block out. The next allowed action comes from stateActionMessage.
     */
    private void refreshDetail(){ElectronicInvoice i=selected();if(i==null){detail.setText("Seleccione un comprobante para ver el detalle.");return;}String support=(i.isCreditNote()||i.isDebitNote())?"\nDocumento sustento: "+i.supportDocumentNumber+" · "+i.supportIssueDate+"\nMotivo: "+i.reason+"\n":"";detail.setText("Tipo: "+i.displayType()+"\nDocumento: "+i.documentNumber()+support+"\nCliente: "+i.customerName+" · "+i.customerTaxId+"\nFecha: "+i.issueDate+"\nForma de pago: "+i.paymentMethod+" · Plazo: "+i.paymentTermDays+" "+valueOrDefault(i.paymentTermUnit,"dias")+"\nSubtotal: "+UiUtil.currencyFormat.format(i.subtotal())+"\nIVA: "+UiUtil.currencyFormat.format(i.iva())+"\nTOTAL: "+UiUtil.currencyFormat.format(i.total())+"\n\nEstado operativo: "+friendlyState(i)+"\nRecepción SRI: "+valueOrDefault(i.receiptState,"-")+"\nAutorización SRI: "+valueOrDefault(i.authorizationState,"-")+"\nFecha autorización: "+valueOrDefault(i.authorizationDate,"-")+"\nClave: "+valueOrDefault(i.accessKey,"-")+"\n\nAcción disponible: "+stateActionMessage(i)+"\n\nMensajes SRI:\n"+orEmpty(i.sriMessages));}
    /**
     * The export name carries the page's document type, and a null path means the user cancelled.
     */
    private void exportExcel(){try{java.nio.file.Path out=ExcelExporter.chooseAndExport(this,table,"EXAMPLECO_"+typeForPage());if(out!=null)UiUtil.showInfo(this,"Excel generado:\n"+out);}catch(Exception e){UiUtil.showInfo(this,"No se pudo exportar: "+e.getMessage());}}
    /**
     * The menu is built once; its enablement is recomputed each time it opens, in the listener
     * below.
     */
    private void installContextMenu(){
        JPopupMenu m=new JPopupMenu();
        JMenuItem content=new JMenuItem("Ver detalle completo");
        JMenuItem edit=new JMenuItem("Editar / corregir");
        JMenuItem duplicate=new JMenuItem("Duplicar factura");
        JMenuItem process=new JMenuItem("Procesar SRI");
        JMenuItem consult=new JMenuItem("Consultar autorización");
        JMenuItem ride=new JMenuItem("RIDE PDF");
        JMenuItem communicate=new JMenuItem("Enviar / comunicar");
        JMenuItem traceXml=new JMenuItem("Trazabilidad XML");
        JMenuItem key=new JMenuItem("Copiar clave");
        JMenuItem excel=new JMenuItem("Exportar vista a Excel");
        content.addActionListener(e->showDetailDialog());
        edit.addActionListener(e->editDocument());
        duplicate.addActionListener(e->duplicateInvoice());
        process.addActionListener(e->processSelected());
        consult.addActionListener(e->authorizeSelectedBulk());
        ride.addActionListener(e->showRide());
        communicate.addActionListener(e->communicateSelected());
        traceXml.addActionListener(e->traceXml());
        key.addActionListener(e->copyKey());
        excel.addActionListener(e->exportExcel());
        for(JMenuItem item:new JMenuItem[]{content,edit,duplicate,process,consult,ride,communicate,traceXml,key,excel})m.add(item);
        JMenuItem cancel=new JMenuItem("Anular");
        JMenuItem deleteDraft=new JMenuItem("Eliminar borrador");
        cancel.addActionListener(e->cancelSelected());
        deleteDraft.addActionListener(e->deleteDraft());
        m.add(cancel);m.add(deleteDraft);
        m.addPopupMenuListener(new javax.swing.event.PopupMenuListener(){
            @Override public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e){
                ElectronicInvoice invoice=selected();
                boolean has=invoice!=null;
                boolean sent=DocumentLifecycle.isInvoiceSent(invoice);
                boolean consultable=DocumentLifecycle.isInvoiceAwaitingAuthorization(invoice);
                boolean canSend=app.hasPermission("EINVOICE_SRI_SEND");
                // Every item is first enabled or disabled by selection alone, then the specific
                // items are narrowed; Excel export stays enabled even with nothing selected.
                for(Component c:m.getComponents())c.setEnabled(has);
                // Edit and delete follow the page's document-type permission and need a document
                // not yet sent.
                edit.setEnabled(has&&!sent&&app.hasPermission(docPermission(typeForPage())));
                deleteDraft.setEnabled(has&&!sent&&app.hasPermission(docPermission(typeForPage())));
                consult.setText("Consultar SRI");
                consult.setEnabled(consultable&&canSend);
                process.setText(consultable?"Consultar SRI":"Procesar SRI");
                // Same rule as the toolbar button in updateActions.
                process.setEnabled(has&&canSend&&(!sent||consultable));
                // Communication also needs the COMMUNICATIONS permission; the other conditions
                // match communicateSelected.
                communicate.setEnabled(has&&isAuthorized(invoice)&&blank(invoice.cancellationState)&&app.hasPermission("COMMUNICATIONS"));
                // Cancellation needs send permission, a document either unsent or authorized, and
                // a cancellation state that is blank or still pending.
                cancel.setEnabled(has&&canSend&&(!sent||isAuthorized(invoice))&&(blank(invoice.cancellationState)||"ANULACION_PENDIENTE".equals(invoice.cancellationState)));
                excel.setEnabled(true);
                Theme.styleComponent(m);
            }
            @Override public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e){}
            @Override public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e){}
        });
        UiUtil.setTablePopup(table,m);
    }
    /**
     * Both helpers write through document storage under the active company; writeResponse uses a
     * fixed file name within the stage.
     */
    private void saveXml(ElectronicInvoice i,DocumentStorageService.Stage stage,String content)throws Exception{app.getDocumentStorage().invoiceStageXmlPath(i,app.getActiveCompany(),stage,content);}
    private void writeResponse(ElectronicInvoice i,String fileName,String content,DocumentStorageService.Stage stage)throws Exception{app.getDocumentStorage().invoiceStageNamedXmlPath(i,app.getActiveCompany(),stage,fileName,content);}
    /**
     * Authorization is judged only by authorizationState, compared ignoring case; a null document
     * counts as not authorized.
     */
    private static boolean isAuthorized(ElectronicInvoice i){return i!=null&&"AUTORIZADO".equalsIgnoreCase(i.authorizationState);}
    private static boolean blank(String s){return s==null||s.isBlank();}
    /**
     * Counter order matches the constructor call in doInBackground: processed, authorization-only,
     * skipped, errors, then the log text.
     */
    private record ProcessResult(int processedCount,int consultedOnlyCount,int skippedCount,int errorCount,String detailLog){}
    private static String orEmpty(String s){return s==null?"":s;}
    private static String valueOrDefault(String s,String fallback){return blank(s)?fallback:s;}
    /**
     * Blank or unparseable text yields null, which refresh treats as no bound.
     */
    private static LocalDate parseDate(String s){try{return blank(s)?null:LocalDate.parse(s.trim());}catch(Exception e){return null;}}
    /**
     * Turns the workflow state derived from the document into the label shown in the table and
     * matched by matchesState. RECIBIDA and PENDIENTE_AUTORIZACION share one label, and any state
     * not listed falls to the draft label.
     */
    private static String friendlyState(ElectronicInvoice invoice){
        SriWorkflowState state=SriWorkflowState.from(invoice);
        switch(state){
            case ANULADO:return "ANULADO";
            case ANULACION_PENDIENTE:return "ANULACIÓN PENDIENTE SRI";
            case NO_AUTORIZADO:return "NO AUTORIZADO";
            case AUTORIZADO:return "AUTORIZADO";
            case RECIBIDA:
            case PENDIENTE_AUTORIZACION:return "RECIBIDA · PENDIENTE AUTORIZACIÓN";
            case DEVUELTA:return "DEVUELTA · REQUIERE CORRECCIÓN";
            case ERROR:return "ERROR · REVISAR";
            case ENVIO_INCIERTO:return "ENVÍO INCIERTO · CONSULTAR AUTORIZACIÓN";
            case ENVIADO:return "ENVIADO";
            case FIRMADO:return "FIRMADO";
            case VALIDADO_XSD:return "VALIDADO XSD";
            case VALIDADO_ESTRUCTURA:return "VALIDADO ESTRUCTURA";
            case XML_GENERADO:return "XML GENERADO";
            case SECUENCIAL_ASIGNADO:return "SECUENCIAL ASIGNADO · "+invoice.documentNumber();
            default:return "BORRADOR · SECUENCIAL PENDIENTE";
        }
    }
    /**
     * Picks the guidance by the first matching check: authorized, received or pending
     * authorization, uncertain send, returned, error, then draft or reserved sequential; the
     * refusal paths of the core methods show it to explain why they stopped.
     */
    private static String stateActionMessage(ElectronicInvoice i){
        if(isAuthorized(i))return "AUTORIZADO: no reenviar. Puede generar RIDE, comunicar, exportar o consultar historial.";
        if("RECIBIDA".equalsIgnoreCase(i.receiptState)||"PENDIENTE_AUTORIZACION".equalsIgnoreCase(i.status))return "RECIBIDA: no reenviar. Solo corresponde consultar autorización.";
        if("ENVIO_INCIERTO".equalsIgnoreCase(i.status))return "ENVÍO INCIERTO: no reenviar. Consulte autorización con la misma clave antes de cualquier corrección.";
        if("DEVUELTA".equalsIgnoreCase(i.receiptState))return "DEVUELTA: corrija el comprobante conservando su secuencial antes de reprocesar.";
        if(orEmpty(i.status).contains("ERROR"))return "ERROR LOCAL: revise y corrija el motivo. Si el secuencial ya fue asignado se conserva.";
        return i.sequential<=0?"BORRADOR: el secuencial se asignará al iniciar PROCESAR SRI.":"Puede continuar con el mismo secuencial reservado.";
    }
    /**
     * Tries authorization up to four times, sleeping 2, 4 and 8 seconds between tries, at most 14
     * seconds in all. It stops early with false once authorizationState holds anything other than
     * PENDIENTE, EN PROCESO or NO ENCONTRADO, and an interrupt restores the flag and ends the
     * waits. When the tries run out while the receipt is RECIBIDA, the status becomes
     * PENDIENTE_AUTORIZACION and is saved.
     */
    private boolean authorizeWithBackoff(ElectronicInvoice invoice){
        long[] delays={2000,4000,8000};
        for(int attempts=0;attempts<=delays.length;attempts++){
            if(authorizeCore(invoice,false))return true;
            if(!blank(invoice.authorizationState)&&!"PENDIENTE".equalsIgnoreCase(invoice.authorizationState)&&!"EN PROCESO".equalsIgnoreCase(invoice.authorizationState)&&!"NO ENCONTRADO".equalsIgnoreCase(invoice.authorizationState))return false;
            if(attempts<delays.length){try{Thread.sleep(delays[attempts]);}catch(InterruptedException e){Thread.currentThread().interrupt();break;}}
        }
        if("RECIBIDA".equalsIgnoreCase(invoice.receiptState)){invoice.status="PENDIENTE_AUTORIZACION";app.save();}
        return false;
    }
    /**
     * In PRECONFIGURADA mode the certificate path must name an existing file and the stored
     * password is unprotected, with a prompt when that yields nothing. Any other mode asks for a
     * certificate file and password every time. Prompts run on the event thread, through
     * invokeAndWait when called from the worker, and a cancelled prompt returns null.
     */
    private SigningInput resolveSigningInput(SriCompanyConfig config,boolean ui)throws Exception{
        if("PRECONFIGURADA".equalsIgnoreCase(config.signatureMode)){
            Path p12=blank(config.p12Path)?null:Paths.get(config.p12Path);
            if(p12==null||!Files.isRegularFile(p12)){if(ui)showUiMessage("No se encuentra el certificado preconfigurado.");return null;}
            char[] password=null;
            // A failed unprotect leaves the password null, which leads to the prompt below rather
            // than an error.
            try{password=WindowsCredentialProtector.unprotect(config.p12PasswordProtected);}catch(Exception ignored){}
            if(password==null||password.length==0){
                AtomicReference<char[]> typed=new AtomicReference<>();
                Runnable ask=()->{JPasswordField field=new JPasswordField();if(UiUtil.showFormDialog(this,UiUtil.formGrid("Clave del certificado",field),"Clave del certificado",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)==JOptionPane.OK_OPTION)typed.set(field.getPassword());};
                if(SwingUtilities.isEventDispatchThread())ask.run();else SwingUtilities.invokeAndWait(ask);
                password=typed.get();
            }
            if(password==null||password.length==0){if(ui)showUiMessage("Ingrese la clave del certificado.");return null;}
            return new SigningInput(p12,password);
        }
        AtomicReference<SigningInput> selected=new AtomicReference<>();
        Runnable choose=()->{
            JFileChooser chooser=new JFileChooser();
            if(chooser.showOpenDialog(this)!=JFileChooser.APPROVE_OPTION)return;
            JPasswordField field=new JPasswordField();
            if(UiUtil.showFormDialog(this,field,"Contraseña del certificado (no se guarda)",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)!=JOptionPane.OK_OPTION)return;
            selected.set(new SigningInput(chooser.getSelectedFile().toPath(),field.getPassword()));
        };
        if(SwingUtilities.isEventDispatchThread())choose.run();else SwingUtilities.invokeAndWait(choose);
        return selected.get();
    }
    /**
     * On the event thread the message shows directly; elsewhere it is queued, so background
     * callers do not wait for it.
     */
    private void showUiMessage(String message){if(SwingUtilities.isEventDispatchThread())UiUtil.showInfo(this,message);else SwingUtilities.invokeLater(()->UiUtil.showInfo(this,message));}
    /**
     * Same thread rule as showUiMessage, applied to refresh.
     */
    private void safeRefresh(){if(SwingUtilities.isEventDispatchThread())refresh();else SwingUtilities.invokeLater(this::refresh);}
    /**
     * Carries the certificate path and password from resolveSigningInput to signCore, which zeroes
     * the array after signing.
     */
    private record SigningInput(Path path,char[] password){}
    /**
     * Returns the trimmed text of the first fechaAutorizacion element, with or without a namespace
     * prefix and attributes; a null or unmatched reply gives an empty string. An element named
     * fechaAutorizacion with prefix ns and one attribute, holding a space, T and a space, gives T.
     */
    private static String parseAuthorizationDate(String xml){if(xml==null)return "";java.util.regex.Matcher m=java.util.regex.Pattern.compile("<(?:\\w+:)?fechaAutorizacion[^>]*>([^<]+)</").matcher(xml);return m.find()?m.group(1).trim():"";}
    /**
     * A null or unrecognised filter gets the general title.
     */
    private static String titleFor(String filter){return switch(filter==null?"ALL":filter){case "FACTURA"->"Facturación electrónica · Facturas";case "NOTA_CREDITO"->"Facturación electrónica · Notas de crédito";case "NOTA_DEBITO"->"Facturación electrónica · Notas de débito";case "LIQUIDACION_COMPRA"->"Facturación electrónica · Liquidaciones de compra";case "GUIA_REMISION"->"Facturación electrónica · Guías de remisión";default->"Comprobantes electrónicos";};}

}
