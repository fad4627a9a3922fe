/*
 * Lists the active company's issued or received documents with their total, amount collected or
 * paid, and remaining balance, and lets the user change due dates and notes, open a per-document
 * statement, and export the view. For received documents it also adds the approval chain and
 * payment registration. Each change follows the same order: selected() reads the document id from
 * column 0, the FinancialDocument is changed, the change is audited, app.save() persists it, and
 * refresh() rebuilds every row from app data. Buttons and context-menu items call the same private
 * methods, so both paths behave the same.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.CashMovement;
import com.pritelor.fin360.model.Enums.ApprovalState;
import com.pritelor.fin360.model.Enums.CashType;
import com.pritelor.fin360.model.Enums.Direction;
import com.pritelor.fin360.model.FinancialDocument;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.ExcelExporter;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class DocumentBalancePage extends AbstractPage {
    /**
     * The column order here must match the row arrays built in refresh(), and selected() depends
     * on column 0 holding the document id.
     */
    private final Direction direction; private final DefaultTableModel model=UiUtil.createTableModel(new String[]{"ID","Fecha","Documento","Cliente / Proveedor","Categoría","Servicio / Producto","Total","Cobrado / Pagado","Saldo","Vencimiento","Estado","Aprobación","Observación"}); private final JTable table=new JTable(model);
    /**
     * The title, subtitle, collected-or-paid cash type and status labels all depend on the
     * direction fixed here, and the approval and payment buttons exist only for RECIBIDO.
     */
    public DocumentBalancePage(AppService s,Direction d){super(s,d== Direction.EMITIDO?"Facturación y cuentas por cobrar":"Gastos y cuentas por pagar",d== Direction.EMITIDO?"Lo facturado se mantiene separado de lo efectivamente cobrado.":"Cada paso de aprobación es independiente: Solicitar → Revisar → Aprobar → Programar → Registrar pago."); direction=d; JButton refresh=Theme.secondaryButton("Actualizar");JButton due=Theme.secondaryButton("Editar vencimiento");JButton note=Theme.secondaryButton("Observación");JButton state=Theme.secondaryButton("Estado de cuenta");refresh.addActionListener(e->refresh());due.addActionListener(e->editDue());note.addActionListener(e->editObservation());state.addActionListener(e->showStatement());JPanel actions=UiUtil.wrapPanel(refresh,due,note,state); if(direction== Direction.RECIBIDO){JButton solicitar=Theme.secondaryButton("Solicitar");JButton revisar=Theme.secondaryButton("Revisar");JButton aprobar=Theme.successButton("Aprobar");JButton programar=Theme.warningButton("Programar");JButton pay=Theme.primaryButton("Registrar pago");
        // Each step names the single state it must come from, so the chain is IMPORTADO_VALIDAR →
        // SOLICITADO → REVISADO → APROBADO → PROGRAMADO, and setState refuses any jump or repeat.
        solicitar.addActionListener(e->setState(ApprovalState.SOLICITADO,ApprovalState.IMPORTADO_VALIDAR));
        revisar.addActionListener(e->setState(ApprovalState.REVISADO,ApprovalState.SOLICITADO));
        aprobar.addActionListener(e->setState(ApprovalState.APROBADO,ApprovalState.REVISADO));
        programar.addActionListener(e->setState(ApprovalState.PROGRAMADO,ApprovalState.APROBADO));
        pay.addActionListener(e->registerPayment());
        actions.add(solicitar);actions.add(revisar);actions.add(aprobar);actions.add(programar);actions.add(pay);}
        // The context menu is installed once the table exists, and the final refresh() fills the
        // table on first display.
        JPanel content=Theme.createCard(new BorderLayout(8,8));content.add(actions,BorderLayout.NORTH);content.add(UiUtil.scrollableTable(table),BorderLayout.CENTER);add(content,BorderLayout.CENTER);installContextMenu();refresh();}
    /**
     * With no active company the table stays empty. Only tax-eligible, non-retention documents of
     * this direction are listed. Paid is the document's COBRO or PAGO sum, and the balance is
     * clamped at zero. The status is checked in this order: settled when under a cent remains,
     * otherwise VENCIDO when past due, then PARCIAL, then PENDIENTE. For example, a total of 100
     * with 40 paid and a due date of yesterday gives a balance of 60 and the status VENCIDO, not
     * PARCIAL. The last column shows the classification note and falls back to the plain note when
     * that is blank.
     */
    @Override public void refresh(){model.setRowCount(0);String c=app.getActiveCompanyId();if(c.isBlank())return;for(FinancialDocument d:app.getAppData().documents) if(Objects.equals(c,d.companyId)&&d.direction==direction&&d.taxEligible&&!d.isRetention()){CashType t=direction== Direction.EMITIDO?CashType.COBRO:CashType.PAGO;double paid=app.sumCashByType(d.id,t);double bal=Math.max(0,d.total-paid);String st=bal<=0.009?(direction== Direction.EMITIDO?"COBRADA":"PAGADO"):d.dueDate!=null&&d.dueDate.isBefore(LocalDate.now())?"VENCIDO":paid>0?"PARCIAL":"PENDIENTE";model.addRow(new Object[]{d.id,d.issueDate,d.number,d.partyDisplay(),d.category,d.productService,UiUtil.currencyFormat.format(d.total),UiUtil.currencyFormat.format(paid),UiUtil.currencyFormat.format(bal),d.dueDate,st,d.approvalState,d.classificationNote!=null&&!d.classificationNote.isBlank()?d.classificationNote:d.note});}}

    /**
     * The menu repeats the toolbar actions and adds the Excel export, and the approval and payment
     * items are added only for received documents.
     */
    private void installContextMenu(){
        JPopupMenu menu=new JPopupMenu();
        JMenuItem due=new JMenuItem("Editar vencimiento");
        JMenuItem note=new JMenuItem("Observación");
        JMenuItem state=new JMenuItem("Estado de cuenta");
        JMenuItem solicitar=new JMenuItem("Solicitar");
        JMenuItem revisar=new JMenuItem("Revisar");
        JMenuItem aprobar=new JMenuItem("Aprobar");
        JMenuItem programar=new JMenuItem("Programar");
        JMenuItem pay=new JMenuItem("Registrar pago");
        JMenuItem excel=new JMenuItem("Exportar vista a Excel");
        due.addActionListener(e->editDue());
        note.addActionListener(e->editObservation());
        state.addActionListener(e->showStatement());
        solicitar.addActionListener(e->setState(ApprovalState.SOLICITADO,ApprovalState.IMPORTADO_VALIDAR));
        revisar.addActionListener(e->setState(ApprovalState.REVISADO,ApprovalState.SOLICITADO));
        aprobar.addActionListener(e->setState(ApprovalState.APROBADO,ApprovalState.REVISADO));
        programar.addActionListener(e->setState(ApprovalState.PROGRAMADO,ApprovalState.APROBADO));
        pay.addActionListener(e->registerPayment());
        excel.addActionListener(e->exportExcel());
        menu.add(due);menu.add(note);menu.add(state);
        if(direction== Direction.RECIBIDO){
            menu.addSeparator();
            menu.add(solicitar);menu.add(revisar);menu.add(aprobar);menu.add(programar);menu.add(pay);
        }
        menu.addSeparator();
        menu.add(excel);
        UiUtil.setTablePopup(table,menu);
    }
    /**
     * The file prefix is CXP for received and CXC for issued. A null path shows no message, and
     * export errors go to an error dialog.
     */
    private void exportExcel(){try{Path p=ExcelExporter.chooseAndExport(this,table,"PRITELOR_"+(direction== Direction.RECIBIDO?"CXP":"CXC"));if(p!=null) UiUtil.showInfo(this,"Excel generado: "+p);}catch(Exception ex){UiUtil.showError(this,ex);}}
    /**
     * The view row is converted to a model row so the id is still right if the table is sorted or
     * filtered. It returns null when nothing is selected, and most callers then do nothing.
     */
    private FinancialDocument selected(){int r=table.getSelectedRow();if(r<0)return null;r=table.convertRowIndexToModel(r);return app.findFinancialDocument(String.valueOf(model.getValueAt(r,0)));}
    // Moves the document one approval step forward, only from the expected previous state.
    private void setState(ApprovalState target,ApprovalState required){FinancialDocument d=selected();if(d==null)return;if(d.approvalState!=required){UiUtil.showInfo(this,"Para pasar a "+target+" el documento debe estar en "+required+".\nEstado actual: "+d.approvalState);return;}d.approvalState=target;app.recordAudit(d.companyId,"DOCUMENTO",d.id,"APROBACION",required+" -> "+target);app.save();refresh();}
    /**
     * Cancel (null) leaves the date as it is. Empty or malformed text fails LocalDate.parse and
     * shows "Fecha no válida.", so this dialog cannot clear a due date. The audit stores the raw,
     * untrimmed input.
     */
    private void editDue(){FinancialDocument d=selected();if(d==null)return;String s=JOptionPane.showInputDialog(this,"Fecha de vencimiento (AAAA-MM-DD)",d.dueDate==null?"":d.dueDate.toString());if(s!=null)try{d.dueDate=LocalDate.parse(s.trim());app.recordAudit(d.companyId,"DOCUMENTO",d.id,"EDITAR_VENCIMIENTO",s);app.save();refresh();}catch(Exception e){UiUtil.showInfo(this,"Fecha no válida.");}}
    /**
     * The trimmed text is stored even when it is empty, and refresh() then shows the document's
     * plain note instead.
     */
    private void editObservation(){FinancialDocument d=selected();if(d==null)return;String v=JOptionPane.showInputDialog(this,"Observación interna / clasificación",d.classificationNote==null?"":d.classificationNote);if(v!=null){d.classificationNote=v.trim();app.recordAudit(d.companyId,"DOCUMENTO",d.id,"OBSERVACION",v);app.save();refresh();}}
    /**
     * Payment requires APROBADO or PROGRAMADO and a pending balance above one cent. The suggested
     * amount uses Locale.US, and commas are turned into dots before parsing. Amounts must be above
     * zero and at most half a cent over the maximum. For example, with a maximum of 250.00,
     * entering "250,004" gives 250.004, which is accepted. Because that is at least max−0.01, the
     * document becomes PAGADO, while 100 would leave its state unchanged. The new PAGO movement is
     * dated today. Parse errors and rule violations are shown by showError without adding a
     * movement.
     */
    private void registerPayment(){FinancialDocument d=selected();if(d==null)return;if(d.approvalState!=ApprovalState.PROGRAMADO&&d.approvalState!=ApprovalState.APROBADO){UiUtil.showInfo(this,"El gasto debe estar APROBADO o PROGRAMADO antes de registrar el pago.");return;}double max=Math.max(0,app.pendingBalance(d));if(max<=0.009){UiUtil.showInfo(this,"Este documento ya no tiene saldo pendiente. Si necesita corregir un pago, utilice Pagos > Reversar.");return;}String s=JOptionPane.showInputDialog(this,"Valor a pagar (saldo máximo "+UiUtil.currencyFormat.format(max)+")",String.format(Locale.US,"%.2f",max));if(s==null)return;try{double amount=Double.parseDouble(s.replace(",","."));if(amount<=0)throw new IllegalArgumentException("El valor debe ser mayor que cero.");if(amount>max+.005)throw new IllegalArgumentException("El pago no puede superar el saldo pendiente de "+UiUtil.currencyFormat.format(max)+".");CashMovement m=new CashMovement();m.id=UniqueIdUtil.withUniqueSuffix("PAG");m.companyId=d.companyId;m.type=CashType.PAGO;m.documentId=d.id;m.date=LocalDate.now();m.amount=amount;app.getAppData().cashMovements.add(m);if(amount>=max-0.01)d.approvalState=ApprovalState.PAGADO;app.recordAudit(d.companyId,"PAGO",m.id,"CREAR_DESDE_CXP",d.number+" · "+amount);app.save();refresh();}catch(Exception e){UiUtil.showError(this,e);}}
    /**
     * The statement starts at the document total and lists the document's matching movements by
     * date, with null dates first, then by createdAt. Voided movements are shown as REVERSADO but
     * do not lower the running balance. For example, with a total of 100 and movements of 30, 20
     * voided, and 50, the balance column reads 70, 70, 20. The header balance comes from
     * pendingBalance instead, and Escape closes the modal dialog.
     */
    private void showStatement(){FinancialDocument d=selected();if(d==null){UiUtil.showInfo(this,"Seleccione un documento.");return;}CashType ct=direction== Direction.RECIBIDO?CashType.PAGO:CashType.COBRO;DefaultTableModel sm=UiUtil.createTableModel(new String[]{"Fecha","Movimiento","Referencia","Débito","Crédito","Saldo","Estado"});double bal=d.total;sm.addRow(new Object[]{d.issueDate,"Documento "+d.number,"",UiUtil.currencyFormat.format(d.total),"",UiUtil.currencyFormat.format(bal),"ORIGEN"});for(CashMovement mv:app.getAppData().cashMovements.stream().filter(m->Objects.equals(m.documentId,d.id)&&m.type==ct).sorted(Comparator.comparing((CashMovement m)->m.date==null?LocalDate.MIN:m.date).thenComparing(m->m.createdAt)).toList()){if(!mv.voided)bal-=mv.amount;sm.addRow(new Object[]{mv.date,ct==CashType.PAGO?"Pago":"Cobro",value(mv.bankReference),"",UiUtil.currencyFormat.format(mv.amount),UiUtil.currencyFormat.format(Math.max(0,bal)),mv.voided?"REVERSADO":"APLICADO"});}JTable table=new JTable(sm);Theme.styleDataTable(table);JLabel lab=new JLabel("<html><b>"+d.partyDisplay()+"</b><br>"+d.number+" · Total "+UiUtil.currencyFormat.format(d.total)+" · Saldo "+UiUtil.currencyFormat.format(Math.max(0,app.pendingBalance(d)))+"</html>");JPanel p=new JPanel(new BorderLayout(8,8));p.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));p.add(lab,BorderLayout.NORTH);p.add(UiUtil.scrollableTable(table),BorderLayout.CENTER);JDialog dlg=new JDialog(SwingUtilities.getWindowAncestor(this),"Estado de cuenta",Dialog.ModalityType.APPLICATION_MODAL);dlg.setContentPane(p);UiUtil.fitDialog(dlg,this,900,540);dlg.getRootPane().registerKeyboardAction(e->dlg.dispose(),KeyStroke.getKeyStroke("ESCAPE"),JComponent.WHEN_IN_FOCUSED_WINDOW);dlg.setVisible(true);}
    /**
     * A null bank reference is shown as an empty cell.
     */
    private static String value(String s){return s==null?"":s;}
}
