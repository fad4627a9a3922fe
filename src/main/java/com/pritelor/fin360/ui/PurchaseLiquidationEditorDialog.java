/*
 * Edits a purchase liquidation (document type LIQUIDACION_COMPRA) in a modal dialog and returns
 * the result without saving it. showEditor works on a fresh invoice or on a copy made by
 * copyInvoice and copyLine, so the caller's object and its lines are never touched. The supplier,
 * date, establishment and emission-point fields and a table of item lines, kept in a list that
 * mirrors the table rows, are gathered into one form. On OK the choices are checked and written
 * into the working copy, which is reset to a draft with no access key or XML. It returns null on
 * cancel, with no active company, or when a check fails.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.UniqueIdUtil;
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
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * Static-only helper; the private constructor keeps it from being instantiated.
 */
public final class PurchaseLiquidationEditorDialog {
    private PurchaseLiquidationEditorDialog(){}

    /**
     * A new document gets an id with the "LC" prefix, the active company, the app's SRI
     * environment and today's date; an existing one is copied so that cancelling leaves it
     * unchanged.
     */
    public static ElectronicInvoice showEditor(Component parent,AppService app,ElectronicInvoice original){Company company=app.getActiveCompany();if(company==null)return null;boolean create=original==null;ElectronicInvoice working=create?new ElectronicInvoice():copyInvoice(original);if(create){working.id=UniqueIdUtil.withUniqueSuffix("LC");working.companyId=company.id;working.documentType="LIQUIDACION_COMPRA";working.environment=app.getSriEnvironment();working.issueDate=LocalDate.now();}
        // Suppliers are the active customers of this company holding the PROVEEDOR role; the
        // stored supplier is preselected when it is in that list. A supplier created from the
        // quick dialog is appended to the box and selected, so it can be used without reopening
        // the editor.
        List<Customer> suppliers=app.getAppData().customers.stream().filter(c->Objects.equals(c.companyId,company.id)&&c.active&&c.hasRole("PROVEEDOR")).toList();JComboBox<Customer> supplier=new JComboBox<>(suppliers.toArray(Customer[]::new));UiUtil.makeSearchable(supplier);suppliers.stream().filter(c->Objects.equals(c.id,working.customerId)).findFirst().ifPresent(supplier::setSelectedItem);JButton addSupplier=Theme.secondaryButton("+ Proveedor");addSupplier.addActionListener(e->{Customer created=QuickMasterDialogs.createCustomer(parent,app,"PROVEEDOR");if(created!=null){supplier.addItem(created);supplier.setSelectedItem(created);}});
        // emission points allowed for document code 03
        JTextField issueDate=new JTextField(working.issueDate==null?LocalDate.now().toString():working.issueDate.toString());List<Establishment> establishments=app.listEstablishments();JComboBox<Establishment> establishment=new JComboBox<>(establishments.toArray(Establishment[]::new));JComboBox<EmissionPointConfig> emission=new JComboBox<>();Runnable loadEmission=()->{emission.removeAllItems();Establishment selected=(Establishment)establishment.getSelectedItem();if(selected!=null)for(EmissionPointConfig pc:app.listAllowedEmissionPoints(selected.id,"03"))emission.addItem(pc);};establishment.addActionListener(e->loadEmission.run());loadEmission.run();establishments.stream().filter(x->Objects.equals(x.code,working.establishment)).findFirst().ifPresent(establishment::setSelectedItem);for(int i=0;i<emission.getItemCount();i++)if(Objects.equals(emission.getItemAt(i).code,working.emissionPoint)){emission.setSelectedIndex(i);break;}JTextField note=new JTextField(orEmpty(working.note));
        // The lines list and the table model are kept in step, so the list index always equals the
        // model row; both add and remove change the two together before recomputing the tax
        // summary. A new item's price is prefilled from its reference price with two decimals in
        // US format, so 12.5 shows as "12.50" and parses back as is. The VAT rate is looked up for
        // the date typed at that moment, and ICE fields are filled only when the product applies
        // ICE, otherwise they stay empty with a rate of 0. Any failure, including a bad date or
        // number, is shown as a message and no line is added. Removal converts the view row to the
        // model index before deleting from both.
        DefaultTableModel tm=new DefaultTableModel(new String[]{"Código","Aux.","Descripción","Cant.","P.Unit.","IVA %","ICE","Total"},0);List<ElectronicInvoiceLine> lines=new ArrayList<>();for(ElectronicInvoiceLine line:working.lines){ElectronicInvoiceLine c=copyLine(line);lines.add(c);tm.addRow(row(c));}JTable table=new JTable(tm);Theme.styleDataTable(table);TaxSummaryPanel summary=new TaxSummaryPanel();Runnable totals=()->summary.update(lines,0);totals.run();JButton addItem=Theme.primaryButton("+ Bien / servicio");JButton removeItem=Theme.dangerButton("Quitar");addItem.addActionListener(e->{try{List<ProductService> items=app.getAppData().productsServices.stream().filter(p->Objects.equals(p.companyId,company.id)&&p.active).toList();if(items.isEmpty())throw new IllegalArgumentException("No hay ítems activos.");JComboBox<ProductService> item=new JComboBox<>(items.toArray(ProductService[]::new));UiUtil.makeSearchable(item);JTextField qty=new JTextField("1");JTextField price=new JTextField("0.00");item.addActionListener(x->{ProductService p=(ProductService)item.getSelectedItem();if(p!=null)price.setText(String.format(Locale.US,"%.2f",p.referencePrice));});item.setSelectedIndex(0);JPanel form=UiUtil.formGrid("Ítem",item,"Cantidad",qty,"Precio",price);if(UiUtil.showFormDialog(parent,form,"Agregar",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)!=JOptionPane.OK_OPTION)return;ProductService p=(ProductService)item.getSelectedItem();VatRate v=app.findProductVatRate(p,LocalDate.parse(issueDate.getText().trim()));if(v==null)throw new IllegalArgumentException("Sin tarifa IVA.");ElectronicInvoiceLine line=new ElectronicInvoiceLine();line.productServiceId=p.id;line.code=p.code;line.auxiliaryCode=p.auxiliaryCode;line.description=p.name;line.quantity=Double.parseDouble(qty.getText().replace(",","."));line.unitPrice=Double.parseDouble(price.getText().replace(",","."));line.vatProfileCode=v.profileCode;line.vatRateId=v.id;line.ivaSriCode=v.sriPercentageCode;line.ivaRate=v.percentage;line.iceCode=p.iceApplies?p.iceCode:"";line.iceDescription=p.iceApplies?p.iceDescription:"";line.iceRate=p.iceApplies?p.iceAdValoremRate:0;lines.add(line);tm.addRow(row(line));totals.run();}catch(Exception ex){UiUtil.showInfo(parent,ex.getMessage());}});removeItem.addActionListener(e->{int row=table.getSelectedRow();if(row>=0){int model=table.convertRowIndexToModel(row);lines.remove(model);tm.removeRow(model);totals.run();}});
        // The header form sits on top, the scrollable line table in the middle, and the item
        // buttons with the tax summary at the bottom.
        JPanel form=UiUtil.twoColumnForm("Proveedor *",UiUtil.fieldWithButton(supplier,addSupplier),"Fecha",issueDate,"Establecimiento",establishment,"Punto emisión 03",emission,"Observación",note);JPanel body=new JPanel(new BorderLayout(8,8));body.add(form,BorderLayout.NORTH);body.add(new JScrollPane(table),BorderLayout.CENTER);JPanel south=new JPanel(new BorderLayout());south.add(UiUtil.wrapPanel(addItem,removeItem),BorderLayout.WEST);south.add(summary,BorderLayout.EAST);body.add(south,BorderLayout.SOUTH);body.setPreferredSize(new Dimension(1120,650));
        // without a stored id type, a 13-digit tax id gets "04", anything else "05"
        if(UiUtil.showFormDialog(parent,body,create?"Nueva liquidación de compra":"Editar liquidación de compra",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)!=JOptionPane.OK_OPTION)return null;try{Customer s=(Customer)supplier.getSelectedItem();if(s==null||lines.isEmpty())throw new IllegalArgumentException("Proveedor e ítems son obligatorios.");Establishment e=(Establishment)establishment.getSelectedItem();EmissionPointConfig ep=(EmissionPointConfig)emission.getSelectedItem();if(e==null||ep==null)throw new IllegalArgumentException("Configure punto de emisión 03.");working.issueDate=LocalDate.parse(issueDate.getText().trim());working.establishment=e.code;working.emissionPoint=ep.code;working.customerId=s.id;working.customerName=s.name;working.customerTaxId=s.taxId;working.customerIdType=orEmpty(s.idType).isBlank()?(orEmpty(s.taxId).replaceAll("\\D","").length()==13?"04":"05"):s.idType;working.customerAddress=orEmpty(s.address);working.customerEmail=orEmpty(s.email);working.customerPhone=orEmpty(s.phone);working.lines=lines;working.note=note.getText().trim();working.paymentMethod="01";working.status="BORRADOR";working.accessKey="";working.xmlUnsigned="";working.xmlSigned="";return working;}catch(Exception ex){UiUtil.showInfo(parent,ex.getMessage());return null;}}
    /**
     * Quantity and IVA percent use two decimals in US format; price, ICE and total go through the
     * shared currency format, with ICE and total computed by the line itself.
     */
    private static Object[] row(ElectronicInvoiceLine line){return new Object[]{line.code,line.auxiliaryCode,line.description,String.format(Locale.US,"%.2f",line.quantity),UiUtil.currencyFormat.format(line.unitPrice),String.format(Locale.US,"%.2f",line.ivaRate),UiUtil.currencyFormat.format(line.ice()),UiUtil.currencyFormat.format(line.total())};}
    /**
     * Builds a new line holding every field read here, so edits made in the dialog never reach the
     * source line.
     */
    private static ElectronicInvoiceLine copyLine(ElectronicInvoiceLine source){ElectronicInvoiceLine l=new ElectronicInvoiceLine();l.productServiceId=source.productServiceId;l.code=source.code;l.auxiliaryCode=source.auxiliaryCode;l.description=source.description;l.quantity=source.quantity;l.unitPrice=source.unitPrice;l.discount=source.discount;l.vatProfileCode=source.vatProfileCode;l.vatRateId=source.vatRateId;l.ivaSriCode=source.ivaSriCode;l.ivaRate=source.ivaRate;l.iceCode=source.iceCode;l.iceDescription=source.iceDescription;l.iceRate=source.iceRate;return l;}
    /**
     * Copies the identity, header, sequential number and note, and deep-copies the lines; the
     * customer details, status and keys are filled in again from the chosen supplier when OK is
     * pressed.
     */
    private static ElectronicInvoice copyInvoice(ElectronicInvoice source){ElectronicInvoice r=new ElectronicInvoice();r.id=source.id;r.companyId=source.companyId;r.documentType=source.documentType;r.environment=source.environment;r.issueDate=source.issueDate;r.customerId=source.customerId;r.establishment=source.establishment;r.emissionPoint=source.emissionPoint;r.sequential=source.sequential;r.note=source.note;source.lines.forEach(l->r.lines.add(copyLine(l)));return r;}
    /**
     * Turns null into an empty string so that blank checks and stored fields never see null.
     */
    private static String orEmpty(String v){return v==null?"":v;}
}
