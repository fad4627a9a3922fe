/*
 * Runs a point-of-sale screen that builds a sale as a list of invoice lines and shows them in a
 * table with a running total, a tax summary and a final-consumer limit hint, then collects payment
 * and emits an electronic invoice. The lines list is the source of truth: each add, removal,
 * quantity edit or tip change goes back through refreshRows, which rebuilds the table and totals
 * from it. createInvoice validates the sale, makes sure an emission point and an open cash session
 * exist, asks for payment and signing details, copies the lines into a new saved invoice and
 * processes it on a background worker. F3, F4 and F8 are bound both through a global key
 * dispatcher and through input maps.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.einvoice.RidePdfRenderer;
import com.pritelor.fin360.einvoice.WindowsCredentialProtector;
import com.pritelor.fin360.model.CommunicationConfig;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.Customer;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicInvoiceLine;
import com.pritelor.fin360.model.EmissionPointConfig;
import com.pritelor.fin360.model.Establishment;
import com.pritelor.fin360.model.PosCashSession;
import com.pritelor.fin360.model.ProductService;
import com.pritelor.fin360.model.RideTemplate;
import com.pritelor.fin360.model.SriCompanyConfig;
import com.pritelor.fin360.model.VatRate;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.CommunicationService;
import com.pritelor.fin360.service.DocumentRecoveryService;
import com.pritelor.fin360.service.ReportPdfExporter;
import com.pritelor.fin360.service.SriInvoiceProcessingService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * The page keeps all sale state in its fields: the lines list, the tip text, the final-consumer
 * box and the selected customer and payment method. createInvoice reads these fields, and
 * clearSale resets them.
 */
public class PointOfSalePage extends AbstractPage {
    /**
     * Installed in addNotify and removed in removeNotify. It is null while the page is detached,
     * and that null check keeps a second dispatcher from being added.
     */
    private KeyEventDispatcher shortcutDispatcher;
    /**
     * Only column 3, the quantity, is editable. Model row i always matches lines.get(i) because
     * refreshRows rebuilds the rows in list order, and the quantity listener relies on that match.
     */
    private final DefaultTableModel model = new DefaultTableModel(new String[]{"Código","Aux.","Descripción","Cantidad","P.Unit.","IVA %","ICE","Total"},0){public boolean isCellEditable(int r,int c){return c==3;}};
    /**
     * lines holds the current sale, and the table is only a view rebuilt from it.
     */
    private final JTable table=new JTable(model); private final List<ElectronicInvoiceLine> lines=new ArrayList<>();
    private final JComboBox<Customer> customer=new JComboBox<>(); private final JCheckBox finalConsumer=new JCheckBox("Consumidor final");
    private final JTextField search=new JTextField(); private final JTextField qty=new JTextField("1"); private final JTextField tip=new JTextField("0.00");
    private final JLabel total=new JLabel("$0.00", SwingConstants.RIGHT);
    private final JLabel consumerHint = new JLabel();
    private final TaxSummaryPanel taxSummary = new TaxSummaryPanel();
    /**
     * createInvoice takes the first two characters of the chosen entry as the invoice payment
     * code, and only the entry starting with "01" counts as cash.
     */
    private final JComboBox<String> payment=new JComboBox<>(new String[]{"01 - SIN UTILIZACION DEL SISTEMA FINANCIERO","16 - TARJETA DE DEBITO","19 - TARJETA DE CREDITO","20 - OTROS CON UTILIZACION DEL SISTEMA FINANCIERO"});
    public PointOfSalePage(AppService app){
        super(app,"Punto de venta","Venta rápida con búsqueda, cobro y emisión electrónica.");
        JButton c=Theme.secondaryButton("+ Cliente"),p=Theme.secondaryButton("+ Ítem"),add=Theme.primaryButton("Agregar [Enter]"),rm=Theme.dangerButton("Quitar"),clear=Theme.secondaryButton("Nueva venta [F4]"),pay=Theme.successButton("Cobrar y emitir [F8]");
        // After a customer is created the combo is reloaded so the new record appears, then
        // selected. reloadCustomers leaves it out if it is inactive, belongs to another company or
        // lacks the CLIENTE role.
        c.addActionListener(e->{Customer cu=QuickMasterDialogs.createCustomer(this,app,"CLIENTE");if(cu!=null){reloadCustomers();customer.setSelectedItem(cu);}});
        // A newly created item is put into the search field and added at once with the current
        // quantity, through the same lookup a typed search uses.
        p.addActionListener(e->{ProductService ps=QuickMasterDialogs.createProductService(this,app,"PRODUCTO");if(ps!=null){search.setText(ps.code);addFromSearch();}});
        add.addActionListener(e->addFromSearch());rm.addActionListener(e->removeSelected());clear.addActionListener(e->clearSale(true));pay.addActionListener(e->createInvoice());
        // Ticking final consumer disables the customer combo, and createInvoice then ignores
        // whatever the combo has selected.
        search.addActionListener(e->addFromSearch());finalConsumer.addActionListener(e->{customer.setEnabled(!finalConsumer.isSelected());updateConsumerHint();});
        // Each change to the tip text rebuilds the rows, so the total, the tax summary and the
        // hint follow what is typed. Unreadable tip text counts as zero through tipValue.
        tip.getDocument().addDocumentListener(new javax.swing.event.DocumentListener(){public void insertUpdate(javax.swing.event.DocumentEvent e){refreshRows();}public void removeUpdate(javax.swing.event.DocumentEvent e){refreshRows();}public void changedUpdate(javax.swing.event.DocumentEvent e){refreshRows();}});
        // Reacts only to edits in the quantity column for rows inside the lines range. A comma
        // decimal is accepted, so "2,5" becomes 2.5, and zero or negative values are raised to
        // 0.0001. Unreadable input is ignored and the old quantity stays. The events fired by
        // refreshRows report all columns rather than column 3, so they do not re-enter this
        // branch.
        table.getModel().addTableModelListener(e->{if(e.getColumn()==3&&e.getFirstRow()>=0&&e.getFirstRow()<lines.size()){try{double q=Double.parseDouble(String.valueOf(model.getValueAt(e.getFirstRow(),3)).replace(",","."));lines.get(e.getFirstRow()).quantity=Math.max(0.0001,q);refreshRows();}catch(Exception ignored){}}});
        Theme.styleDataTable(table);table.setRowHeight(36);total.setFont(total.getFont().deriveFont(Font.BOLD,30f));total.setForeground(Theme.primaryAccent);
        consumerHint.setForeground(Theme.mutedText);
        JPanel left=UiUtil.fieldWithButton(customer,c),searchPanel=new JPanel(new BorderLayout(6,0));searchPanel.setOpaque(false);qty.setPreferredSize(new Dimension(72,30));searchPanel.add(search,BorderLayout.CENTER);
        searchPanel.add(qty,BorderLayout.EAST);searchPanel.add(add,BorderLayout.SOUTH);
        JPanel form=Theme.createCard(new BorderLayout(10,8));
        JLabel taxHint=new JLabel("IVA: se aplica automáticamente según vigencia de la empresa y configuración del producto/servicio.");taxHint.setForeground(Theme.mutedText);
        form.add(UiUtil.formGrid("Cliente",left,"Tipo de venta",finalConsumer,"Buscar código / auxiliar / producto [F3]",searchPanel,"Forma de pago",payment,"Propina",tip,"Tarifa IVA",taxHint),BorderLayout.CENTER);
        JPanel hintRow=new JPanel(new BorderLayout());hintRow.setOpaque(false);hintRow.add(consumerHint,BorderLayout.WEST);form.add(hintRow,BorderLayout.SOUTH);
        JPanel center=Theme.createCard(new BorderLayout(8,8));center.add(form,BorderLayout.NORTH);center.add(new JScrollPane(table),BorderLayout.CENTER);
        JPanel actions=new JPanel(new BorderLayout(8,8));actions.setOpaque(false);actions.add(UiUtil.wrapPanel(p,rm,clear),BorderLayout.WEST);
        JPanel totals=new JPanel(new BorderLayout(10,0));totals.setOpaque(false);JLabel tl=new JLabel("TOTAL");tl.setFont(tl.getFont().deriveFont(Font.BOLD,13f));totals.add(tl,BorderLayout.WEST);totals.add(total,BorderLayout.CENTER);totals.add(pay,BorderLayout.EAST);
        JPanel east=new JPanel(new BorderLayout(6,6));east.setOpaque(false);east.add(taxSummary,BorderLayout.CENTER);east.add(totals,BorderLayout.SOUTH);
        actions.add(east,BorderLayout.EAST);center.add(actions,BorderLayout.SOUTH);add(center,BorderLayout.CENTER);
        installShortcuts();
        // Shortcuts are bound on the panel here. The root-pane bindings and the global dispatcher
        // are added in addNotify, once the page is inside a window.
        reloadCustomers();updateConsumerHint();
    }
    /**
     * Reloads customers and recomputes the totals and the hint, so they reflect current data such
     * as a changed final-consumer limit.
     */
    @Override public void refresh(){reloadCustomers();refreshRows();}
    /**
     * Restores the previous selection by id rather than by object identity, so the same customer
     * stays selected after the list is rebuilt. If that customer no longer qualifies, the combo
     * keeps whatever it selected while the items were added. Each entry is shown as tax id and
     * name, plus the trade name when it is not blank.
     */
    private void reloadCustomers(){Object sel=customer.getSelectedItem();customer.removeAllItems();for(Customer c:app.getAppData().customers)if(Objects.equals(c.companyId,app.getActiveCompanyId())&&c.active&&c.hasRole("CLIENTE"))customer.addItem(c);if(sel instanceof Customer cs)for(int i=0;i<customer.getItemCount();i++)if(Objects.equals(customer.getItemAt(i).id,cs.id)){customer.setSelectedIndex(i);break;}UiUtil.makeSearchable(customer,c->c.taxId+" · "+c.name+(c.tradeName==null||c.tradeName.isBlank()?"":" · "+c.tradeName));}
    /**
     * The lookup is case-insensitive over active, invoiceable items of the active company. An item
     * matches on an exact code, an exact auxiliary code or a name containing the text, and the
     * first match in list order wins. Because all three tests share one filter, typing "ab" can
     * pick an item named "Tabla" that comes before an item coded "ab".
     */
    private void addFromSearch(){if(!app.hasActiveCompany())return;String q=search.getText().trim().toLowerCase();if(q.isBlank())return;ProductService ps=app.getAppData().productsServices.stream().filter(x->Objects.equals(x.companyId,app.getActiveCompanyId())&&x.active&&x.allowInvoice).filter(x->x.code!=null&&x.code.toLowerCase().equals(q)||x.auxiliaryCode!=null&&x.auxiliaryCode.toLowerCase().equals(q)||x.name!=null&&x.name.toLowerCase().contains(q)).findFirst().orElse(null);
        // When nothing matches, the user may create the item; cancelling either prompt adds
        // nothing. A bad quantity, no VAT rate in force today and a stock shortage all end in an
        // info message from the catch. Stock is checked only for inventory-tracked products that
        // disallow negative stock, with a 0.0001 tolerance: a stock of 5 accepts 5.00005 but
        // rejects 5.001.
        if(ps==null){if(!UiUtil.confirm(this,"No existe el ítem '"+search.getText().trim()+"'. ¿Desea crearlo ahora?"))return;ps=QuickMasterDialogs.createProductService(this,app,"PRODUCTO");if(ps==null)return;}try{double q1=Double.parseDouble(qty.getText().replace(",","."));boolean tv=app.isTourismVatApplicable(ps,LocalDate.now());VatRate vr=app.resolveVatRate(ps,LocalDate.now());if(vr==null)throw new IllegalArgumentException("El ítem no tiene IVA vigente.");if("PRODUCTO".equalsIgnoreCase(ps.kind)&&ps.trackInventory&&!ps.allowNegativeStock&&q1>ps.stock+0.0001)throw new IllegalArgumentException("Stock insuficiente. Disponible: "+ps.stock);
            // The line copies the price, the VAT rate and the ICE data at the moment it is added,
            // so later changes to the item do not reach lines already in the sale. Without ICE the
            // ICE fields are empty and the rate is 0.
            ElectronicInvoiceLine line=new ElectronicInvoiceLine();line.productServiceId=ps.id;line.code=ps.code;line.auxiliaryCode=ps.auxiliaryCode;line.description=ps.name;line.quantity=q1;line.unitPrice=ps.referencePrice;line.vatProfileCode=vr.profileCode;line.vatRateId=vr.id;line.ivaSriCode=vr.sriPercentageCode;line.ivaRate=vr.percentage;line.tourismVatApplied=tv;line.tourismDecree=tv?app.getTourismVatDecree():"";line.iceCode=ps.iceApplies?ps.iceCode:"";line.iceDescription=ps.iceApplies?ps.iceDescription:"";line.iceRate=ps.iceApplies?ps.iceAdValoremRate:0.0;
            // Resets the quantity to "1", empties the search field and puts focus back on it, so
            // the next code can be typed at once.
            lines.add(line);search.setText("");qty.setText("1");refreshRows();search.requestFocusInWindow();}catch(Exception ex){UiUtil.showInfo(this,ex.getMessage());}
    }
    /**
     * A negative or unreadable tip counts as 0, and "1,50" reads as 1.50.
     */
    private double tipValue(){try{return Math.max(0,Double.parseDouble(tip.getText().trim().replace(",",".")));}catch(Exception ex){return 0;}}
    /**
     * Example: lines totalling 10.00 and 5.50 with a tip of "1,50" give 17.00.
     */
    private double currentTotal(){return lines.stream().mapToDouble(ElectronicInvoiceLine::total).sum()+tipValue();}
    private double finalConsumerLimit(){return app.finalConsumerLimit();}
    /**
     * Formats quantity and VAT percent with two decimals in the US locale and money through the
     * shared currency format. sub adds up the line totals for the large total label.
     */
    private void refreshRows(){model.setRowCount(0);double sub=0;for(ElectronicInvoiceLine l:lines){model.addRow(new Object[]{l.code,l.auxiliaryCode,l.description,String.format(Locale.US,"%.2f",l.quantity),UiUtil.currencyFormat.format(l.unitPrice),String.format(Locale.US,"%.2f",l.ivaRate),UiUtil.currencyFormat.format(l.ice()),UiUtil.currencyFormat.format(l.total())});sub+=l.total();}
        double g=sub+tipValue();total.setText(UiUtil.currencyFormat.format(g));taxSummary.update(lines,tipValue());updateConsumerHint();}
    /**
     * Shows the blocking warning only when final consumer is ticked and the total exceeds the
     * limit by more than half a cent. With a limit of 50.00, a total of 50.00 shows the normal
     * hint and 50.01 shows the warning. createInvoice passes the flag and the total to
     * app.validateSale, and an exception there stops the sale.
     */
    private void updateConsumerHint(){double lim=finalConsumerLimit(),t=currentTotal();if(finalConsumer.isSelected()&&t>lim+0.005){consumerHint.setForeground(Theme.dangerColor);consumerHint.setText("Consumidor final bloqueado: total "+UiUtil.currencyFormat.format(t)+" supera el límite configurado de "+UiUtil.currencyFormat.format(lim)+".");}else{consumerHint.setForeground(Theme.mutedText);consumerHint.setText("Límite consumidor final de esta empresa: "+UiUtil.currencyFormat.format(lim)+". Puede cambiarlo en Empresas / Contribuyentes.");}}
    /**
     * Converts the view row to a model index before removing it; that index equals the position in
     * lines.
     */
    private void removeSelected(){int r=table.getSelectedRow();if(r<0)return;lines.remove(table.convertRowIndexToModel(r));refreshRows();}
    /**
     * With confirm true it asks only when the sale has lines. After a settled emission it is
     * called with false, so the sale resets without a prompt. It also unticks final consumer and
     * re-enables the customer combo.
     */
    private void clearSale(boolean confirm){if(confirm&&!lines.isEmpty()&&!UiUtil.confirm(this,"¿Limpiar la venta actual?"))return;lines.clear();finalConsumer.setSelected(false);customer.setEnabled(true);refreshRows();tip.setText("0.00");search.setText("");qty.setText("1");search.requestFocusInWindow();}
    /**
     * Checks run in order: at least one line, validateSale, a default emission point for type
     * "01", that point's establishment, then an open cash session for it. With no open session the
     * user enters an opening float and a session is opened. Cancelling or a failure stops the sale
     * before the payment dialog appears.
     */
    private void createInvoice(){if(lines.isEmpty()){UiUtil.showInfo(this,"Agregue al menos un ítem.");return;}Customer c=finalConsumer.isSelected()?null:(Customer)customer.getSelectedItem();try{app.validateSale(finalConsumer.isSelected(),c,currentTotal());}catch(IllegalArgumentException ex){UiUtil.showInfo(this,ex.getMessage());return;}EmissionPointConfig ep=app.findDefaultEmissionPoint("01");if(ep==null){UiUtil.showInfo(this,"Su usuario no tiene un punto de emisión de factura asignado.");return;}Establishment est=app.findEstablishment(ep.establishmentId);if(est==null){UiUtil.showInfo(this,"Establecimiento no disponible.");return;}PosCashSession session=app.findOpenPosSession(ep.id);if(session==null){JTextField open=new JTextField("0.00");if(UiUtil.showFormDialog(this,UiUtil.formGrid("Punto de emisión",new JLabel(est.code+"-"+ep.code),"Fondo inicial de caja",open),"Abrir caja para este punto de venta",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)!=JOptionPane.OK_OPTION)return;try{session=app.openPosSession(ep,Double.parseDouble(open.getText().trim().replace(",",".")));}catch(Exception ex){UiUtil.showInfo(this,ex.getMessage());return;}}
        // pm is the two-character code of the chosen entry, for example "19" for the credit card
        // entry, and cash is true only for "01".
        String pm=String.valueOf(payment.getSelectedItem()).substring(0,2),pmName=String.valueOf(payment.getSelectedItem());boolean cash=pm.startsWith("01");
        JTextField received=new JTextField(String.format(Locale.US,"%.2f",currentTotal()));JTextField reference=new JTextField();JLabel change=new JLabel(UiUtil.currencyFormat.format(0),SwingConstants.RIGHT);change.setFont(change.getFont().deriveFont(Font.BOLD,30f));change.setForeground(Theme.primaryAccent);
        // The change amount is recalculated on each edit of the received field. It shows "-" when
        // the text is unreadable and never goes below zero: receiving 20.00 against 17.35 shows
        // 2.65. The received field is enabled only for cash, and the reference field only for
        // other methods.
        Runnable calc=()->{try{double r=Double.parseDouble(received.getText().trim().replace(",","."));change.setText(UiUtil.currencyFormat.format(Math.max(0,r-currentTotal())));}catch(Exception ex){change.setText("-");}};received.getDocument().addDocumentListener(new javax.swing.event.DocumentListener(){public void insertUpdate(javax.swing.event.DocumentEvent e){calc.run();}public void removeUpdate(javax.swing.event.DocumentEvent e){calc.run();}public void changedUpdate(javax.swing.event.DocumentEvent e){calc.run();}});received.setEnabled(cash);reference.setEnabled(!cash);
        // For cash, the amount received may fall short of the total by at most half a cent. Change
        // is rounded to cents: (20.00 - 17.35) * 100 rounds to 265, giving 2.65. For other payment
        // methods rec and vuelto stay 0.
        if(UiUtil.showFormDialog(this,UiUtil.formGrid("Total venta",new JLabel(UiUtil.currencyFormat.format(currentTotal())),"Forma de pago",new JLabel(pmName),"Propina",new JLabel(UiUtil.currencyFormat.format(tipValue())),"Efectivo recibido",received,"VUELTO",change,"Referencia (tarjeta/transferencia)",reference,"Ambiente SRI",new JLabel(app.getSriEnvironment())),"Cobro y emisión POS",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)!=JOptionPane.OK_OPTION)return;double rec=0,vuelto=0;try{if(cash){rec=Double.parseDouble(received.getText().trim().replace(",","."));if(rec+0.005<currentTotal())throw new IllegalArgumentException("El efectivo recibido es menor al total de la venta.");vuelto=Math.round((rec-currentTotal())*100)/100.0;}}catch(Exception ex){UiUtil.showInfo(this,ex.getMessage());return;}
        
        // In the PRODUCCION environment the user must confirm once more. A null signing input
        // means a dialog was cancelled, so no invoice is created.
        String env=app.getSriEnvironment();if("PRODUCCION".equals(env)&&!UiUtil.confirm(this,"ATENCIÓN · SRI PRODUCCIÓN\n\nEsta operación generará un comprobante fiscal real, asignará secuencial y lo transmitirá al SRI.\n\n¿Cobrar y emitir en PRODUCCIÓN?"))return;SigningInput sig;try{sig=resolveSigningInput();if(sig==null)return;}catch(Exception ex){UiUtil.showInfo(this,"Firma electrónica: "+ex.getMessage());return;}
        // The invoice gets an id with the prefix "FE" and today's date, starts with sequential 0
        // and has a payment term of 0 days.
        ElectronicInvoice inv=new ElectronicInvoice();
inv.id=UniqueIdUtil.withUniqueSuffix("FE");
inv.companyId=app.getActiveCompanyId();
inv.documentType="FACTURA";
inv.environment=env;
inv.issueDate=LocalDate.now();
inv.establishment=est.code;
inv.emissionPoint=ep.code;
inv.sequential=0;
inv.paymentMethod=pm;
inv.tip=tipValue();
inv.paymentTermDays=0;
inv.paymentTermUnit="dias";
        // A final-consumer sale uses a fixed name, tax id and id type and leaves customerId unset.
        // Otherwise the customer's own id type is used; when that is blank, a 13-character tax id
        // gives "04" and any other gives "05".
        if(finalConsumer.isSelected()){inv.customerName="CONSUMIDOR FINAL";inv.customerTaxId="9999999999999";inv.customerIdType="07";}
        else{inv.customerId=c.id;inv.customerName=c.name;inv.customerTaxId=c.taxId;inv.customerIdType=c.idType!=null&&!c.idType.isBlank()?c.idType:(c.taxId!=null&&c.taxId.length()==13?"04":"05");inv.customerAddress=c.address;inv.customerEmail=c.email;inv.customerPhone=c.phone;}
        // Each line is copied field by field, so the invoice owns its own line objects and
        // clearSale can empty lines without changing the invoice.
        for(ElectronicInvoiceLine src:lines){ElectronicInvoiceLine l=new ElectronicInvoiceLine();l.productServiceId=src.productServiceId;l.code=src.code;l.auxiliaryCode=src.auxiliaryCode;l.description=src.description;l.quantity=src.quantity;l.unitPrice=src.unitPrice;l.discount=src.discount;l.vatProfileCode=src.vatProfileCode;l.vatRateId=src.vatRateId;l.ivaSriCode=src.ivaSriCode;l.ivaRate=src.ivaRate;l.tourismVatApplied=src.tourismVatApplied;l.tourismDecree=src.tourismDecree;l.iceCode=src.iceCode;l.iceDescription=src.iceDescription;l.iceRate=src.iceRate;inv.lines.add(l);}
        // The invoice is added to the data, audited and saved before transmission starts, so it
        // stays on record even if processing fails.
        inv.note="Emitida desde Punto de Venta";app.getAppData().electronicInvoices.add(inv);app.recordAudit(inv.companyId,"PUNTO_VENTA",inv.id,"INICIAR_EMISION","POS · "+UiUtil.currencyFormat.format(inv.total())+" · "+inv.environment);app.save();
        // The values the worker needs are copied into final locals first. The wait dialog is
        // application-modal and ignores the close button, so setVisible blocks until the worker's
        // done() disposes it. Only an authorized result opens the completion dialog. Any other
        // result shows the number, environment, status, cash details and message, and an exception
        // from get() is shown as an incident.
        PosCashSession openedSession=session;double receivedAmount=rec,changeAmount=vuelto;String ref=reference.getText().trim();JProgressBar progress=new JProgressBar();progress.setIndeterminate(true);JPanel waitPanel=new JPanel(new BorderLayout(8,8));waitPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(15,15,15,15));waitPanel.add(new JLabel("Procesando factura: validar → firmar → enviar → autorizar SRI…"),BorderLayout.NORTH);waitPanel.add(progress,BorderLayout.CENTER);JDialog wait=new JDialog(SwingUtilities.getWindowAncestor(this),"Cobrar y emitir",java.awt.Dialog.ModalityType.APPLICATION_MODAL);wait.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);wait.setContentPane(waitPanel);UiUtil.fitDialog(wait,this,520,150);
        // Emission runs off the EDT; the payment is registered once SRI authorized, received or left the invoice pending.
        new SwingWorker<SriInvoiceProcessingService.Result,Void>(){protected SriInvoiceProcessingService.Result doInBackground(){return new SriInvoiceProcessingService(app).processInvoice(inv,sig.getKeyPath(),sig.getKeyPassword());}protected void done(){wait.dispose();try{SriInvoiceProcessingService.Result r=get();boolean settled=r.isAuthorized()||r.isReceived()||"PENDIENTE_AUTORIZACION".equalsIgnoreCase(r.getStatus());if(settled){app.registerPosCollection(inv,ep,openedSession,receivedAmount,changeAmount,ref);clearSale(false);}if(r.isAuthorized())showCompletedSale(inv,cash,receivedAmount,changeAmount,r.getMessage());else{String msg="Factura: "+inv.documentNumber()+"\nAmbiente: "+inv.environment+"\nEstado: "+r.getStatus()+"\n"+(cash?"Efectivo recibido: "+UiUtil.currencyFormat.format(receivedAmount)+"\nVuelto: "+UiUtil.currencyFormat.format(changeAmount)+"\n":"")+"\n"+r.getMessage();UiUtil.showInfo(PointOfSalePage.this,msg);}}catch(Exception ex){UiUtil.showInfo(PointOfSalePage.this,"La emisión terminó con una incidencia: "+ex.getMessage());}}}.execute();wait.setVisible(true);}

    /**
     * Renders the RIDE PDF to the storage path for this invoice and the active company, using the
     * matching establishment (which may be null) and the default template. A template use is
     * recorded only when a template exists. The PDF is rendered again on every call, so each RIDE
     * or print click writes the file anew.
     */
    private Path buildRide(ElectronicInvoice invoice)throws Exception{Company company=app.getActiveCompany();Path ride=app.getDocumentStorage().ridePath(invoice,company);Establishment establishment=app.getAppData().establishments.stream().filter(e->Objects.equals(e.companyId,company.id)&&Objects.equals(e.code,invoice.establishment)).findFirst().orElse(null);RideTemplate tpl=app.defaultRideTemplateFor(invoice);RidePdfRenderer.renderRide(invoice,company,app.getSriConfig(company.id),establishment,tpl,ride);if(tpl!=null)app.recordRideIssue(invoice,tpl);return ride;}
    /**
     * Each button catches its own errors, so a failed action leaves the dialog open. "Nueva venta"
     * only closes the dialog and refocuses search, because done() has already cleared the sale.
     */
    private void showCompletedSale(ElectronicInvoice inv,boolean cash,double received,double change,String sriMessage){JDialog dialog=new JDialog(SwingUtilities.getWindowAncestor(this),"Venta completada",java.awt.Dialog.ModalityType.APPLICATION_MODAL);JPanel p=new JPanel(new BorderLayout(10,10));p.setBorder(javax.swing.BorderFactory.createEmptyBorder(14,14,14,14));StringBuilder text=new StringBuilder("<html><b>VENTA COMPLETADA</b><br><br>Factura: ").append(inv.documentNumber()).append("<br>Cliente: ").append(inv.customerName).append("<br>Total: ").append(UiUtil.currencyFormat.format(inv.total()));if(cash)text.append("<br>Recibido: ").append(UiUtil.currencyFormat.format(received)).append("<br>Vuelto: ").append(UiUtil.currencyFormat.format(change));text.append("<br><br><b>SRI: AUTORIZADA</b><br>Pago: registrado en caja</html>");JLabel content=new JLabel(text.toString());content.setBorder(javax.swing.BorderFactory.createEmptyBorder(4,4,12,4));p.add(content,BorderLayout.CENTER);JButton ride=Theme.primaryButton("RIDE PDF"),print=Theme.secondaryButton("Imprimir"),mail=Theme.secondaryButton("Correo"),wa=Theme.secondaryButton("WhatsApp"),both=Theme.secondaryButton("Correo + WhatsApp"),next=Theme.successButton("Nueva venta [F4]");p.add(UiUtil.wrapPanel(ride,print,mail,wa,both,next),BorderLayout.SOUTH);ride.addActionListener(e->{try{Desktop.getDesktop().open(buildRide(inv).toFile());}catch(Exception ex){UiUtil.showInfo(this,ex.getMessage());}});print.addActionListener(e->{try{ReportPdfExporter.printWithDialog(buildRide(inv),this);}catch(Exception ex){UiUtil.showInfo(this,ex.getMessage());}});mail.addActionListener(e->{try{communicate(inv,true,false);}catch(Exception ex){UiUtil.showInfo(this,ex.getMessage());}});wa.addActionListener(e->{try{communicate(inv,false,true);}catch(Exception ex){UiUtil.showInfo(this,ex.getMessage());}});both.addActionListener(e->{try{communicate(inv,true,true);}catch(Exception ex){UiUtil.showInfo(this,ex.getMessage());}});next.addActionListener(e->{dialog.dispose();SwingUtilities.invokeLater(()->search.requestFocusInWindow());});dialog.setContentPane(p);dialog.setMinimumSize(new Dimension(760,240));UiUtil.fitDialog(dialog,this,820,280);dialog.setVisible(true);}
    /**
     * The do-not-contact flag is honoured only when the configuration asks to respect privacy
     * preferences. The invoice files are exported, and the first file's folder is used; for
     * WhatsApp that folder is opened first, ignoring failures, before sending. If a send throws,
     * the error reaches the button handler and no audit entry is saved.
     */
    private void communicate(ElectronicInvoice inv,boolean email,boolean whatsapp)throws Exception{Company company=app.getActiveCompany();CommunicationConfig cfg=app.getCommunicationConfig(company.id);Customer cu=app.getAppData().customers.stream().filter(c->Objects.equals(c.id,inv.customerId)).findFirst().orElse(null);if(cfg.respectPrivacyPreferences&&cu!=null&&cu.doNotContact)throw new IllegalArgumentException("Cliente marcado NO CONTACTAR.");List<Path> files=new DocumentRecoveryService(app).exportInvoiceFiles(inv);Path folder=files.get(0).getParent();if(email)CommunicationService.sendEmail(inv,company,cfg,files,app.getWorkstationSettings());if(whatsapp){try{Desktop.getDesktop().open(folder.toFile());}catch(Exception ignored){}CommunicationService.sendWhatsApp(inv,company,cfg,app.getWorkstationSettings());}app.recordAudit(company.id,"COMUNICACION",inv.id,"POS_ENVIO",(email?"EMAIL ":"")+(whatsapp?"WHATSAPP":"")+" · XML autorizado + RIDE · "+inv.documentNumber());app.save();}
    /**
     * Carries the certificate path and password from resolveSigningInput into the background
     * worker, which reads them through these getters.
     */
    private record SigningInput(Path keyPath, char[] keyPassword){public Path getKeyPath(){return keyPath;}
        public char[] getKeyPassword(){return keyPassword;}}

    /**
     * In PRECONFIGURADA mode the configured file must exist. The stored protected password is
     * tried first, and the user is prompted only if unprotecting fails or yields nothing; an empty
     * typed password is rejected. In any other mode the user picks a certificate file and types
     * its password for this emission. Returning null means a dialog was cancelled.
     */
    private SigningInput resolveSigningInput()throws Exception{SriCompanyConfig cfg=app.getSriConfig(app.getActiveCompanyId());if("PRECONFIGURADA".equalsIgnoreCase(cfg.signatureMode)){Path p=cfg.p12Path==null||cfg.p12Path.isBlank()?null:Paths.get(cfg.p12Path);if(p==null||!Files.isRegularFile(p))throw new IllegalStateException("No se encuentra el certificado preconfigurado. Revise Configuración SRI.");char[] pass=null;try{pass=WindowsCredentialProtector.unprotect(cfg.p12PasswordProtected);}catch(Exception ignored){}if(pass==null||pass.length==0){JPasswordField pf=new JPasswordField();if(UiUtil.showFormDialog(this,UiUtil.formGrid("Clave del certificado",pf),"Clave del certificado",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)!=JOptionPane.OK_OPTION)return null;pass=pf.getPassword();}if(pass.length==0)throw new IllegalStateException("Ingrese la clave del certificado.");return new SigningInput(p,pass);}JFileChooser ch=new JFileChooser();if(ch.showOpenDialog(this)!=JFileChooser.APPROVE_OPTION)return null;JPasswordField pf=new JPasswordField();if(UiUtil.showFormDialog(this,UiUtil.formGrid("Clave del certificado",pf),"Firma electrónica para esta emisión",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)!=JOptionPane.OK_OPTION)return null;return new SigningInput(ch.getSelectedFile().toPath(),pf.getPassword());}

    
    /**
     * Lists active, invoiceable items of the active company and refilters them on each keystroke
     * by a substring of code, auxiliary code and name. Results are sorted by name ignoring case
     * and capped at 200, with the first selected. Confirming puts the chosen code into the search
     * field and selects it, so Enter then adds the line through addFromSearch.
     */
    private void openProductSearch(){if(!app.hasActiveCompany())return;JTextField query=new JTextField(search.getText());DefaultListModel<ProductService> m=new DefaultListModel<>();JList<ProductService> list=new JList<>(m);list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);list.setCellRenderer(new DefaultListCellRenderer(){public Component getListCellRendererComponent(JList<?> l,Object value,int i,boolean s,boolean f){super.getListCellRendererComponent(l,value,i,s,f);if(value instanceof ProductService ps)setText((ps.code==null?"":ps.code)+(ps.auxiliaryCode==null||ps.auxiliaryCode.isBlank()?"":" / "+ps.auxiliaryCode)+" · "+ps.name+" · "+UiUtil.currencyFormat.format(ps.referencePrice)+(ps.trackInventory?" · stock "+String.format(Locale.US,"%.2f",ps.stock):""));return this;}});Runnable fill=()->{String q=query.getText().trim().toLowerCase(Locale.ROOT);m.clear();app.getAppData().productsServices.stream().filter(x->Objects.equals(x.companyId,app.getActiveCompanyId())&&x.active&&x.allowInvoice).filter(x->q.isBlank()||((x.code==null?"":x.code)+" "+(x.auxiliaryCode==null?"":x.auxiliaryCode)+" "+(x.name==null?"":x.name)).toLowerCase(Locale.ROOT).contains(q)).sorted(Comparator.comparing(x->x.name==null?"":x.name,String.CASE_INSENSITIVE_ORDER)).limit(200).forEach(m::addElement);if(!m.isEmpty())list.setSelectedIndex(0);};query.getDocument().addDocumentListener(new javax.swing.event.DocumentListener(){public void insertUpdate(javax.swing.event.DocumentEvent e){fill.run();}public void removeUpdate(javax.swing.event.DocumentEvent e){fill.run();}public void changedUpdate(javax.swing.event.DocumentEvent e){fill.run();}});fill.run();JPanel p=new JPanel(new BorderLayout(8,8));p.add(UiUtil.fieldWithButton(query,iconButton(AppIcons.vectorIcon("search",15),"Buscar")),BorderLayout.NORTH);p.add(new JScrollPane(list),BorderLayout.CENTER);p.setPreferredSize(new Dimension(720,440));if(UiUtil.showFormDialog(this,p,"Buscar producto / servicio [F3]",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)==JOptionPane.OK_OPTION){ProductService selected=list.getSelectedValue();if(selected!=null){search.setText(selected.code);search.requestFocusInWindow();search.selectAll();}}}
    /**
     * The button is not focusable, so clicking it leaves focus in the query field.
     */
    private static JButton iconButton(Icon icon,String tooltip){JButton b=Theme.secondaryButton("");b.setIcon(icon);b.setToolTipText(tooltip);b.setFocusable(false);return b;}
    /**
     * Handles F3, F4 and F8 only while the page is showing and its window is the active window. A
     * handled key is consumed and true is returned, so the focus manager dispatches it no further.
     * Other keys return false and pass through to normal handling.
     */
    @Override public void addNotify(){super.addNotify();SwingUtilities.invokeLater(this::installRootShortcuts);if(shortcutDispatcher==null){shortcutDispatcher=event->{if(!isShowing()||event.getID()!=KeyEvent.KEY_PRESSED||KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow()!=SwingUtilities.getWindowAncestor(this))return false;switch(event.getKeyCode()){case KeyEvent.VK_F3->openProductSearch();case KeyEvent.VK_F4->clearSale(true);case KeyEvent.VK_F8->createInvoice();default->{return false;}}event.consume();return true;};KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(shortcutDispatcher);}}
    /**
     * Removes the dispatcher before detaching, so a detached page no longer reacts to function
     * keys. Resetting it to null lets the next addNotify install a new one.
     */
    @Override public void removeNotify(){if(shortcutDispatcher!=null){KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(shortcutDispatcher);shortcutDispatcher=null;}super.removeNotify();}
    /**
     * Binds the same keys on the root pane when there is one, and does nothing without a root
     * pane.
     */
    private void installRootShortcuts(){JRootPane root=SwingUtilities.getRootPane(this);if(root==null)return;bindShortcuts(root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW),root.getActionMap());}
    private void installShortcuts(){bindShortcuts(getInputMap(WHEN_IN_FOCUSED_WINDOW),getActionMap());}
    /**
     * The panel and the root pane share these action keys, so both input maps run the same three
     * operations.
     */
    private void bindShortcuts(InputMap map,ActionMap actions){map.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3,0),"pritelor-pos-search");actions.put("pritelor-pos-search",new AbstractAction(){public void actionPerformed(ActionEvent event){openProductSearch();}});map.put(KeyStroke.getKeyStroke(KeyEvent.VK_F4,0),"pritelor-pos-clear");actions.put("pritelor-pos-clear",new AbstractAction(){public void actionPerformed(ActionEvent event){clearSale(true);}});map.put(KeyStroke.getKeyStroke(KeyEvent.VK_F8,0),"pritelor-pos-invoice");actions.put("pritelor-pos-invoice",new AbstractAction(){public void actionPerformed(ActionEvent event){createInvoice();}});}
}
