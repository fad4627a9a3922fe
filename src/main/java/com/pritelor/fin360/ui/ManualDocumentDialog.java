/*
 * A modal dialog for entering a paper or manual financial document for the active company, or for
 * completing an existing one in place. The constructor fills the lookup combos, load() copies an
 * existing document into the fields, and build() lays out the form. The save button runs save(),
 * which reads and checks every field before it writes to the document. A new document is checked
 * for a duplicate number and reported to the license and import services before it joins the
 * document list. Every successful save records an audit entry, persists the data through the
 * service and sets the flag that callers read with isSaved() once the modal dialog returns.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.FinancialDocument;
import com.pritelor.fin360.model.ProductService;
import com.pritelor.fin360.service.AppService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.time.LocalDate;
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * The dialog blocks the whole application while shown, and its title and save-button text depend
 * on whether a document was passed in.
 */
public class ManualDocumentDialog extends JDialog {
    /**
     * existing is null when creating; when it is set, save() writes into that same object rather
     * than a copy. saved turns true only at the end of a successful save(), so cancel, closing the
     * window or any refused input leave it false.
     */
    private final AppService app; private final FinancialDocument existing; private boolean saved=false;
    /**
     * EMITIDO is listed first, so a new document starts as issued. In save(), EMITIDO puts the
     * active company in the issuer fields and the typed party in the counterparty fields, and
     * RECIBIDO swaps them.
     */
    private final JComboBox<Enums.Direction> direction=new JComboBox<>(new Enums.Direction[]{Enums.Direction.EMITIDO,Enums.Direction.RECIBIDO});
    /**
     * The selected type is stored as plain text. When save() finds d.isRetention() true, the total
     * is copied into retentionAmount and the approval state becomes IMPORTADO_VALIDAR. taxEligible
     * is set false only for a retention whose source is PDF_ONLY.
     */
    private final JComboBox<String> type=new JComboBox<>(new String[]{"FACTURA","NOTA DE VENTA","LIQUIDACIÓN DE COMPRA","NOTA DE CRÉDITO","NOTA DE DÉBITO","RETENCIÓN","TICKET","DOCUMENTO FINANCIERO","OTRO AUTORIZADO"});
    /**
     * The date starts as today in ISO form, which is the form LocalDate.parse in save() accepts.
     * If total is left at 0, save() fills it with the sum of the subtotals and IVA, so 100 taxable
     * plus 15 IVA gives 115. For the exempt split, a document holding 40 exempt with 100 entered
     * keeps 40 exempt and 60 non-taxable. With 30 entered it keeps 30 exempt and 0 non-taxable.
     */
    private final JTextField date=new JTextField(LocalDate.now().toString()),number=new JTextField(),partyTaxId=new JTextField(),partyName=new JTextField(),subtotal0=new JTextField("0.00"),taxable=new JTextField("0.00"),nonTaxable=new JTextField("0.00"),iva=new JTextField("0.00"),total=new JTextField("0.00"),payment=new JTextField(),supportDoc=new JTextField();
    /**
     * save() reads category, subcategory and cost center from each editor's text, so typed names
     * are stored as they are. The product fields change only when a ProductService is selected, so
     * with no selection an edited document keeps its earlier product. The detail note is also
     * copied into the description.
     */
    private final JComboBox<String> category,subcategory,costCenter; private final JComboBox<ProductService> product; private final JTextArea note=new JTextArea(3,30),classNote=new JTextArea(2,30);
    /**
     * The lookup combos are built before load() so it can select values in them. Lists hold only
     * active entries of the active company. Category, subcategory and cost center are editable so
     * unlisted names can be typed in. The product combo is not editable and starts with no
     * selection, so its selection is a listed ProductService or none.
     */
    public ManualDocumentDialog(Window owner,AppService app){this(owner,app,null);} public ManualDocumentDialog(Window owner,AppService app,FinancialDocument existing){super(owner,existing==null?"Nuevo documento físico / manual":"Editar / completar documento",Dialog.ModalityType.APPLICATION_MODAL);this.app=app;this.existing=existing; category=new JComboBox<>(app.getAppData().categories.stream().filter(x->x.active && Objects.equals(x.companyId,app.getActiveCompanyId())).map(x->x.name).toArray(String[]::new));category.setEditable(true); subcategory=new JComboBox<>(app.getAppData().subcategories.stream().filter(x->x.active && Objects.equals(x.companyId,app.getActiveCompanyId())).map(x->x.name).toArray(String[]::new));subcategory.setEditable(true); costCenter=new JComboBox<>(app.getAppData().costCenters.stream().filter(x->x.active && Objects.equals(x.companyId,app.getActiveCompanyId())).map(x->x.name).toArray(String[]::new));costCenter.setEditable(true); product=new JComboBox<>(app.getAppData().productsServices.stream().filter(x->x.active && Objects.equals(x.companyId,app.getActiveCompanyId())).toArray(ProductService[]::new)); product.setEditable(false); product.setSelectedIndex(-1); if(existing!=null)load(existing);build();}
    /**
     * The direction combo offers only EMITIDO and RECIBIDO, so DESCONOCIDO is shown as EMITIDO. A
     * stored type the list does not hold, such as "DOCUMENTO PDF", is added so it is kept on save.
     * The single "No objeto / exento" field shows subtotalNonTaxable plus subtotalExempt.
     */
    private void load(FinancialDocument d){direction.setSelectedItem(d.direction==Enums.Direction.DESCONOCIDO?Enums.Direction.EMITIDO:d.direction);if(d.documentType!=null&&((DefaultComboBoxModel<String>)type.getModel()).getIndexOf(d.documentType)<0)type.addItem(d.documentType);type.setSelectedItem(d.documentType);date.setText(d.issueDate==null?LocalDate.now().toString():d.issueDate.toString());number.setText(orEmpty(d.number));partyTaxId.setText(orEmpty(d.partyTaxId()));partyName.setText(orEmpty(d.partyDisplay()));subtotal0.setText(String.valueOf(d.subtotal0));taxable.setText(String.valueOf(d.subtotalTaxable));nonTaxable.setText(String.valueOf(d.subtotalNonTaxable+d.subtotalExempt));iva.setText(String.valueOf(d.iva));total.setText(String.valueOf(d.total));payment.setText(orEmpty(d.paymentMethod));supportDoc.setText(orEmpty(d.modifiedDocument));category.setSelectedItem(orEmpty(d.category));subcategory.setSelectedItem(orEmpty(d.subcategory));costCenter.setSelectedItem(orEmpty(d.costCenter));note.setText(orEmpty(d.note));classNote.setText(orEmpty(d.classificationNote)); if(d.productServiceId!=null&&!d.productServiceId.isBlank())for(int i=0;i<product.getItemCount();i++)if(Objects.equals(product.getItemAt(i).id,d.productServiceId)){product.setSelectedIndex(i);break;}}
    /**
     * The form uses a four-column grid filled two label and field pairs per row. The two note
     * areas span all four columns with weighty 0.5, so they share the spare height. The form sits
     * in a scroll pane. The size is at most 920 by 690 and shrinks to the usable screen area less
     * a margin. The calendar and theme helpers are called only after every component has been
     * added.
     */
    private void build(){setLayout(new BorderLayout(10,10));JPanel form=new JPanel(new GridBagLayout());form.setBorder(new EmptyBorder(12,12,0,12));GridBagConstraints g=new GridBagConstraints();g.insets=new Insets(4,4,4,4);g.fill=GridBagConstraints.HORIZONTAL;g.weightx=1;int r=0;addRow(form,g,r++,"Sentido",direction,"Tipo",type);addRow(form,g,r++,"Fecha (AAAA-MM-DD)",date,"Número / secuencial",number);addRow(form,g,r++,"RUC / CI tercero",partyTaxId,"Cliente / proveedor",partyName);addRow(form,g,r++,"Subtotal 0%",subtotal0,"Subtotal IVA",taxable);addRow(form,g,r++,"No objeto / exento",nonTaxable,"IVA",iva);addRow(form,g,r++,"Total",total,"Forma de pago",payment);addRow(form,g,r++,"Documento sustento",supportDoc,"Categoría",category);addRow(form,g,r++,"Subcategoría",subcategory,"Centro de costo",costCenter);addRow(form,g,r++,"Producto / servicio",product,"", new JLabel(""));g.gridy=r++;g.gridx=0;g.gridwidth=4;form.add(new JLabel("Detalle / observación del documento"),g);g.gridy=r++;g.fill=GridBagConstraints.BOTH;g.weighty=.5;form.add(new JScrollPane(note),g);g.gridy=r++;g.weighty=0;g.fill=GridBagConstraints.HORIZONTAL;form.add(new JLabel("Observación interna de clasificación"),g);g.gridy=r++;g.fill=GridBagConstraints.BOTH;g.weighty=.5;form.add(new JScrollPane(classNote),g);add(new JScrollPane(form),BorderLayout.CENTER);JButton save=Theme.primaryButton(existing==null?"Guardar documento":"Guardar cambios"),cancel=Theme.secondaryButton("Cancelar");save.addActionListener(e->save());cancel.addActionListener(e->dispose());JPanel ac=new JPanel(new FlowLayout(FlowLayout.RIGHT));ac.add(cancel);ac.add(save);add(ac,BorderLayout.SOUTH);DatePicker.attachCalendars(this);Theme.styleComponent(this);Rectangle wa=GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();setSize(Math.min(920,wa.width-30),Math.min(690,wa.height-45));UiUtil.centerDialog(this,getOwner());}
    /**
     * Labels get weight 0.18 and fields 0.32, so extra width goes mostly to the fields. weighty,
     * fill and gridwidth are reset on each call because build() changes them for the note rows.
     * The product row passes an empty label pair to fill its right half.
     */
    private void addRow(JPanel p,GridBagConstraints g,int r,String leftLabel,Component ca,String rightLabel,Component cb){g.gridy=r;g.weighty=0;g.fill=GridBagConstraints.HORIZONTAL;g.gridwidth=1;g.gridx=0;g.weightx=.18;p.add(new JLabel(leftLabel),g);g.gridx=1;g.weightx=.32;p.add(ca,g);g.gridx=2;g.weightx=.18;p.add(new JLabel(rightLabel),g);g.gridx=3;g.weightx=.32;p.add(cb,g);}
    /**
     * A comma is read as the decimal point, so "12,50" gives 12.5, and a blank field is 0. Text
     * that cannot be read, such as "1.234,56" (which becomes "1.234.56"), is refused.
     */
    private double num(JTextField f){String text=f.getText().trim();try{return text.isEmpty()?0:Double.parseDouble(text.replace(",","."));}catch(NumberFormatException e){throw new IllegalArgumentException("Valor inválido: "+text+". Use la coma o el punto decimal, sin separador de miles.");}}
    /**
     * A company and a document number are required. The due date is set to 30 days after the issue
     * date only when none exists. The date and amounts are read before the document is touched,
     * so a refused edit leaves it as it was. Of "No objeto / exento", the exempt amount already held
     * stays exempt up to the value entered, and the rest is non-taxable.
     */
    private void save(){Company c=app.getActiveCompany();if(c==null){UiUtil.showInfo(this,"Seleccione una empresa.");return;}if(number.getText().isBlank()){UiUtil.showInfo(this,"Ingrese el número o secuencial del documento.");return;}LocalDate issueDate;double subtotal0Value,taxableValue,nonTaxableValue,ivaValue,totalValue;try{issueDate=LocalDate.parse(date.getText().trim());}catch(Exception e){UiUtil.showInfo(this,"Fecha inválida. Use AAAA-MM-DD.");return;}try{subtotal0Value=num(subtotal0);taxableValue=num(taxable);nonTaxableValue=num(nonTaxable);ivaValue=num(iva);totalValue=num(total);}catch(IllegalArgumentException e){UiUtil.showInfo(this,e.getMessage());return;}FinancialDocument d=existing==null?new FinancialDocument():existing;boolean isNew=existing==null;if(isNew){d.id=UniqueIdUtil.withUniqueSuffix("DOC");d.companyId=c.id;}d.direction=(Enums.Direction)direction.getSelectedItem();d.documentType=String.valueOf(type.getSelectedItem());d.issueDate=issueDate;if(d.dueDate==null)d.dueDate=d.issueDate.plusDays(30);d.number=number.getText().trim();if(d.direction==Enums.Direction.EMITIDO){d.issuerTaxId=c.taxId;d.issuerName=c.name;d.counterpartyTaxId=partyTaxId.getText().trim();d.counterpartyName=partyName.getText().trim();}else{d.counterpartyTaxId=c.taxId;d.counterpartyName=c.name;d.issuerTaxId=partyTaxId.getText().trim();d.issuerName=partyName.getText().trim();}d.subtotal0=subtotal0Value;d.subtotalTaxable=taxableValue;d.subtotalExempt=Math.min(d.subtotalExempt,nonTaxableValue);d.subtotalNonTaxable=nonTaxableValue-d.subtotalExempt;d.iva=ivaValue;d.total=totalValue;if(d.total==0)d.total=d.subtotal0+d.subtotalTaxable+d.subtotalNonTaxable+d.subtotalExempt+d.iva;d.paymentMethod=payment.getText().trim();d.modifiedDocument=supportDoc.getText().trim();d.category=String.valueOf(category.getEditor().getItem());d.subcategory=String.valueOf(subcategory.getEditor().getItem());d.costCenter=String.valueOf(costCenter.getEditor().getItem());if(product.getSelectedItem() instanceof ProductService ps){d.productServiceId=ps.id;d.productService=ps.name;}d.note=note.getText().trim();d.description=d.note;d.classificationNote=classNote.getText().trim();if(isNew){d.source=Enums.SourceType.MANUAL;d.sourceFile="Documento físico/manual";}d.taxEligible=!d.isRetention()||d.source!=Enums.SourceType.PDF_ONLY;d.validationStatus="VALIDADO";if(d.isRetention()){d.retentionAmount=d.total;d.approvalState=Enums.ApprovalState.IMPORTADO_VALIDAR;}if(isNew&&app.hasDuplicateDocument(c.id,d.accessKey,d.number)){UiUtil.showInfo(this,"Ya existe un documento con ese número en la empresa activa.");return;}if(isNew){try{app.reportDocumentToLicense(d);app.reportImportedDocument(d,"MANUAL");}catch(Exception e){UiUtil.showInfo(this,e.getMessage());return;}app.getAppData().documents.add(d);}if(d.direction==Enums.Direction.EMITIDO)app.ensureCustomerForDocument(d);app.recordAudit(d.companyId,"DOCUMENTO",d.id,isNew?"CREAR_MANUAL":"EDITAR_DOCUMENTO",d.number);app.save();saved=true;dispose();}
    /**
     * Callers check isSaved() after the dialog closes to decide whether to refresh. orEmpty turns
     * null into "" so text fields and combo selections never receive null.
     */
    public boolean isSaved(){return saved;} private static String orEmpty(String v){return v==null?"":v;}
}
