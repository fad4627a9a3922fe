/*
 * Summarises the active company's received documents, excluding retentions, for a chosen year and
 * either the whole year or one month. It fills five KPI cards and a per-category table, where
 * credit notes count as negative amounts. Changing either combo calls refresh(), which rebuilds
 * the cards and rows. Double-clicking a category opens its documents in a dialog, and both the
 * summary and the detail can be exported to Excel.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.model.Enums.CashType;
import com.pritelor.fin360.model.Enums.Direction;
import com.pritelor.fin360.model.Enums.PlanType;
import com.pritelor.fin360.model.FinancialDocument;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.ExcelExporter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class ExpenseAnalysisPage extends AbstractPage {
    private final JComboBox<Integer> year=new JComboBox<>();
    /**
     * Index 0 is "Año completo", and indices 1 to 12 follow Month.values(), so the selected index
     * equals LocalDate.getMonthValue() for a chosen month.
     */
    private final JComboBox<String> month=new JComboBox<>();
    /**
     * refresh() always fills the "Pagado vinculado" column with "—".
     */
    private final DefaultTableModel catModel=UiUtil.createTableModel(new String[]{"Categoría","Documentos","Gasto documentado","Pagado vinculado","Participación"});
    private final JTable catTable=new JTable(catModel);
    /**
     * The five cards are removed and rebuilt on each refresh.
     */
    private final JPanel kpis=new JPanel(new GridLayout(1,5,8,8));
    public ExpenseAnalysisPage(AppService service){super(service,"Control de gastos","Analice gastos por período, categoría y centro de costo.");
        // Years run from 2024 to two years past the current one. They are selected before the
        // listeners are added, so no refresh fires here.
        for(int y=2024;y<=LocalDate.now().getYear()+2;y++)year.addItem(y);year.setSelectedItem(LocalDate.now().getYear());
        month.addItem("Año completo");for(Month m:Month.values())month.addItem(m.getDisplayName(TextStyle.FULL,new Locale("es","ES")));
        // build() must run first because it places the kpis panel and table that refresh() fills.
        year.addActionListener(e->refresh());month.addActionListener(e->refresh());build();refresh();}
    private void build(){JPanel root=Theme.createCard(new BorderLayout(8,8));JButton excel=Theme.successButton("Excel");excel.addActionListener(e->exportSummary());root.add(UiUtil.wrapPanel(new JLabel("Año:"),year,new JLabel("Mes:"),month,excel),BorderLayout.NORTH);
        JPanel body=new JPanel(new BorderLayout(8,8));body.setOpaque(false);body.add(kpis,BorderLayout.NORTH);body.add(UiUtil.scrollableTable(catTable),BorderLayout.CENTER);root.add(body,BorderLayout.CENTER);add(root,BorderLayout.CENTER);catTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);catTable.addMouseListener(new MouseAdapter(){@Override public void mouseClicked(MouseEvent e){if(e.getClickCount()==2)showCategoryDetail();}});}
    /**
     * A TreeMap keeps the categories in alphabetical order. Nothing is drawn if no year is
     * selected.
     */
    @Override public void refresh(){if(year.getSelectedItem()==null)return;int y=(Integer)year.getSelectedItem();int m=month.getSelectedIndex();String c=app.getActiveCompanyId();Map<String,List<FinancialDocument>> cats=new TreeMap<>();double doc=0;int count=0;
        // A credit note subtracts its total from doc, but it still counts as one document. A null
        // or blank category is grouped under "Sin categoría".
        for(FinancialDocument f:app.getAppData().documents)if(Objects.equals(c,f.companyId)&&f.direction==Direction.RECIBIDO&&!f.isRetention()&&f.issueDate!=null&&f.issueDate.getYear()==y&&(m<=0||f.issueDate.getMonthValue()==m)){doc+=f.isCreditNote()?-f.total:f.total;count++;cats.computeIfAbsent(f.category==null||f.category.isBlank()?"Sin categoría":f.category,k->new ArrayList<>()).add(f);}
        // Paid includes every non-voided PAGO of the company dated in the period, even ones whose
        // documents are outside the counted set, so "Pendiente" is only approximate.
        double paid=app.getAppData().cashMovements.stream().filter(p->Objects.equals(c,p.companyId)&&!p.voided&&p.type==CashType.PAGO&&p.date!=null&&p.date.getYear()==y&&(m==0||p.date.getMonthValue()==m)).mapToDouble(p->p.amount).sum();
        // The budget adds all active GASTO plans without any period filter.
        double budget=app.getAppData().plans.stream().filter(p->Objects.equals(c,p.companyId)&&p.active&&p.type==PlanType.GASTO).mapToDouble(p->p.amount).sum();
        // Pendiente is clamped at zero, so documents of 1000 with 1200 paid show 0.
        kpis.removeAll();kpis.add(UiUtil.createHeaderLabel("Gasto documentado",UiUtil.currencyFormat.format(doc)));kpis.add(UiUtil.createHeaderLabel("Pagado",UiUtil.currencyFormat.format(paid)));kpis.add(UiUtil.createHeaderLabel("Pendiente aprox.",UiUtil.currencyFormat.format(Math.max(0,doc-paid))));kpis.add(UiUtil.createHeaderLabel("Documentos",String.valueOf(count)));kpis.add(UiUtil.createHeaderLabel("Presupuesto base",UiUtil.currencyFormat.format(budget)));
        catModel.setRowCount(0);
        // Participation is the category's net total divided by the overall total, or 0 when that
        // total is 0. For example, 250 of 1000 shows "25.0%", using the default locale's decimal
        // mark.
        for(var e:cats.entrySet()){double v=e.getValue().stream().mapToDouble(f->f.isCreditNote()?-f.total:f.total).sum();double p=doc==0?0:v/doc;catModel.addRow(new Object[]{e.getKey(),e.getValue().size(),UiUtil.currencyFormat.format(v),"—",String.format("%.1f%%",p*100)});}
        kpis.revalidate();kpis.repaint();}
    /**
     * The category key is read from model column 0, which holds the same "Sin categoría" label
     * used in refresh().
     */
    private void showCategoryDetail(){int r=catTable.getSelectedRow();if(r<0)return;String cat=String.valueOf(catModel.getValueAt(catTable.convertRowIndexToModel(r),0));int y=(Integer)year.getSelectedItem();int m=month.getSelectedIndex();String c=app.getActiveCompanyId();DefaultTableModel dm=UiUtil.createTableModel(new String[]{"Fecha","Documento","Proveedor","Total","Centro costo","Estado"});
        // The same period and direction filter as refresh() is used. A blank category matches the
        // "Sin categoría" row.
        for(FinancialDocument f:app.getAppData().documents){String ca=f.category==null||f.category.isBlank()?"Sin categoría":f.category;if(Objects.equals(c,f.companyId)&&f.direction==Direction.RECIBIDO&&!f.isRetention()&&f.issueDate!=null&&f.issueDate.getYear()==y&&(m==0||f.issueDate.getMonthValue()==m)&&ca.equals(cat))dm.addRow(new Object[]{f.issueDate,f.number,f.partyDisplay(),UiUtil.currencyFormat.format(f.total),f.costCenter,f.approvalState});}
        // The export file name includes the category, and the detail is shown in a modal message
        // dialog.
        JTable t=new JTable(dm);JScrollPane sp=UiUtil.scrollableTable(t);sp.setPreferredSize(new Dimension(850,420));JButton excel=Theme.successButton("Exportar Excel");JPanel pnl=new JPanel(new BorderLayout(6,6));pnl.add(sp,BorderLayout.CENTER);pnl.add(UiUtil.wrapPanel(excel),BorderLayout.SOUTH);excel.addActionListener(e->{try{Path p=ExcelExporter.chooseAndExport(this,t,"PRITELOR_GASTOS_"+cat);if(p!=null)UiUtil.showInfo(this,"Excel generado: "+p);}catch(Exception ex){UiUtil.showError(this,ex);}});JOptionPane.showMessageDialog(this,pnl,"Detalle · "+cat,JOptionPane.PLAIN_MESSAGE);}
    /**
     * The confirmation also reports how many category rows were exported.
     */
    private void exportSummary(){try{java.nio.file.Path p=ExcelExporter.chooseAndExport(this,catTable,"PRITELOR_ANALISIS_GASTOS");if(p!=null)UiUtil.showInfo(this,"Excel generado: "+p+"\nCategorías: "+catTable.getRowCount());}catch(Exception ex){UiUtil.showError(this,ex);}}
}
