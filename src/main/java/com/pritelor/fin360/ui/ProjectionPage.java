/*
 * Shows a monthly financial projection for the active company as a table and a chart, and lets the
 * user add or remove the plan entries that feed it. Changing the year, scenario or opening
 * balance, or pressing Recalcular, runs refresh, which clears the table and rebuilds it from
 * FinanceAnalytics.monthlySeries over the shared app data. Adding or deleting a plan changes the
 * app data's plan list, saves through app.save() and then runs refresh, so the numbers always
 * follow the stored plans.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.PlanEntry;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.ExcelExporter;
import com.pritelor.fin360.service.FinanceAnalytics;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;

public class ProjectionPage extends AbstractPage {
    /**
     * Nine columns, one for each value of a month point, filled in this order by refresh.
     */
    private final DefaultTableModel model=UiUtil.createTableModel(new String[]{"Mes","Facturado","Cobrado","Gasto doc.","Pagado","Ingreso plan","Gasto plan","Flujo escenario","Saldo proyectado"});
    private final JTable table=new JTable(model); private final ProjectionChart chart=new ProjectionChart(); private final FinanceAnalytics analytics=new FinanceAnalytics();
    private final JComboBox<String> scenario=new JComboBox<>(new String[]{"Conservador","Esperado","Optimista"});
    /**
     * The year selector starts at the current year and is limited to 2020 through 2100 in steps of
     * one.
     */
    private final JSpinner year=new JSpinner(new SpinnerNumberModel(LocalDate.now().getYear(),2020,2100,1));
    /**
     * Opening balance for the cumulative column, bounded to plus or minus one billion and stepping
     * by 100.
     */
    private final JSpinner initial=new JSpinner(new SpinnerNumberModel(0.0,-1_000_000_000.0,1_000_000_000.0,100.0));
    public ProjectionPage(AppService app){super(app,"Proyección financiera","Planifique ingresos, gastos y escenarios financieros.");
        JButton add=Theme.primaryButton("+ Planificar ingreso / gasto");JButton remove=Theme.secondaryButton("Eliminar plan");JButton refresh=Theme.secondaryButton("Recalcular");JButton excel=Theme.successButton("Excel");
        // The spinner change listeners fire on every value change, so each arrow click or
        // committed edit recomputes the whole series.
        add.addActionListener(e->addPlan());remove.addActionListener(e->deletePlan());refresh.addActionListener(e->refresh());excel.addActionListener(e->exportExcel());scenario.addActionListener(e->refresh());year.addChangeListener(e->refresh());initial.addChangeListener(e->refresh());
        JPanel card=Theme.createCard(new BorderLayout(8,8));card.add(UiUtil.wrapPanel(new JLabel("Año:"),year,new JLabel("Escenario:"),scenario,new JLabel("Saldo inicial:"),initial,refresh,add,remove,excel),BorderLayout.NORTH);
        // The table gets 62% of any extra height when the split is resized; the closing refresh
        // fills the page as soon as it is built.
        JSplitPane split=new JSplitPane(JSplitPane.VERTICAL_SPLIT,UiUtil.scrollableTable(table),chart);split.setResizeWeight(.62);card.add(split,BorderLayout.CENTER);add(card,BorderLayout.CENTER);refresh();}

    /**
     * Any exception from choosing the file or exporting is shown as an error dialog; a null path
     * produces no message.
     */
    private void exportExcel(){try{Path path=ExcelExporter.chooseAndExport(this,table,"DEMO_PROYECCION_FINANCIERA");if(path!=null)UiUtil.showInfo(this,"Excel generado: "+path);}catch(Exception ex){UiUtil.showError(this,ex);}}
    /**
     * Rows are cleared before the company check, so with no active company both the table and the
     * chart end up empty. Otherwise the year and opening balance come from the spinners, followed
     * by the two scenario multipliers; choosing Conservador, for example, passes 0.80 and 1.05.
     */
    @Override public void refresh(){model.setRowCount(0);if(!app.hasActiveCompany()){chart.setData(List.of());return;}double[] f=factors();var series=analytics.monthlySeries(app.getAppData(),app.getActiveCompanyId(),((Number)year.getValue()).intValue(),((Number)initial.getValue()).doubleValue(),f[0],f[1]);
        // Each point becomes one row with its month as is and the other eight values formatted as
        // currency; the chart gets the same series, so the two views always match.
        for(var p:series)model.addRow(new Object[]{p.month(),UiUtil.currencyFormat.format(p.issued()),UiUtil.currencyFormat.format(p.collected()),UiUtil.currencyFormat.format(p.received()),UiUtil.currencyFormat.format(p.paid()),UiUtil.currencyFormat.format(p.plannedIncome()),UiUtil.currencyFormat.format(p.plannedExpense()),UiUtil.currencyFormat.format(p.plannedNet()),UiUtil.currencyFormat.format(p.cumulative())});chart.setData(series);}

    // income and expense multipliers for the selected scenario
    private double[] factors(){return switch(String.valueOf(scenario.getSelectedItem())){case "Conservador" -> new double[]{.80,1.05};case "Optimista" -> new double[]{1.20,.95};default -> new double[]{1,1};};}

    /**
     * The default period runs from the 1st of the current month to the 1st of the month eleven
     * months later, covering twelve month starts. Category and cost-center boxes list only active
     * names of the active company, so either may be empty.
     */
    private void addPlan(){if(!app.hasActiveCompany()){UiUtil.showInfo(this,"Seleccione una empresa.");return;}JComboBox<Enums.PlanType> type=new JComboBox<>(Enums.PlanType.values());JTextField concept=new JTextField();JTextField amount=new JTextField();JComboBox<Enums.Frequency> freq=new JComboBox<>(Enums.Frequency.values());JTextField start=new JTextField(LocalDate.now().withDayOfMonth(1).toString());JTextField end=new JTextField(LocalDate.now().plusMonths(11).withDayOfMonth(1).toString());JComboBox<String> category=new JComboBox<>(app.getAppData().categories.stream().filter(x->x.active&&Objects.equals(x.companyId,app.getActiveCompanyId())).map(x->x.name).toArray(String[]::new));JComboBox<String> costCenter=new JComboBox<>(app.getAppData().costCenters.stream().filter(x->x.active&&Objects.equals(x.companyId,app.getActiveCompanyId())).map(x->x.name).toArray(String[]::new));JPanel form=new JPanel(new GridLayout(0,2,8,8));form.add(new JLabel("Tipo"));form.add(type);form.add(new JLabel("Concepto"));form.add(concept);form.add(new JLabel("Valor"));form.add(amount);form.add(new JLabel("Frecuencia"));form.add(freq);form.add(new JLabel("Inicio"));form.add(start);form.add(new JLabel("Fin"));form.add(end);form.add(new JLabel("Categoría"));form.add(category);form.add(new JLabel("Centro costo"));form.add(costCenter);
        // The entry is added to the list only after every field has parsed, so any parse error is
        // shown and nothing is stored. A comma counts as the decimal point: "1500,50" becomes
        // 1500.5, while "1.500,50" fails. A blank end date reuses the start date, and an empty
        // category or cost-center box is stored as an empty string.
        if(UiUtil.showFormDialog(this,form,"Nueva planificación",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)==JOptionPane.OK_OPTION)try{PlanEntry p=new PlanEntry();p.id=UniqueIdUtil.withUniqueSuffix("PLA");p.companyId=app.getActiveCompanyId();p.type=(Enums.PlanType)type.getSelectedItem();p.concept=concept.getText().trim();p.amount=Double.parseDouble(amount.getText().replace(",","."));p.frequency=(Enums.Frequency)freq.getSelectedItem();p.startDate=LocalDate.parse(start.getText().trim());p.endDate=end.getText().isBlank()?p.startDate:LocalDate.parse(end.getText().trim());p.category=Objects.toString(category.getSelectedItem(),"");p.costCenter=Objects.toString(costCenter.getSelectedItem(),"");app.getAppData().plans.add(p);app.save();refresh();}catch(Exception ex){UiUtil.showError(this,ex);}}
    /**
     * Only plans of the active company are offered, each labelled as type · concept · amount. The
     * chosen entry is removed from the shared plan list, saved, and the projection is recomputed.
     */
    private void deletePlan(){if(!app.hasActiveCompany())return;List<PlanEntry> plans=app.getAppData().plans.stream().filter(p->Objects.equals(p.companyId,app.getActiveCompanyId())).toList();if(plans.isEmpty()){UiUtil.showInfo(this,"No hay planes para esta empresa.");return;}JComboBox<PlanEntry> combo=new JComboBox<>(plans.toArray(PlanEntry[]::new));combo.setRenderer(new DefaultListCellRenderer(){@Override public Component getListCellRendererComponent(JList<?> list,Object value,int index,boolean selected,boolean focus){super.getListCellRendererComponent(list,value,index,selected,focus);if(value instanceof PlanEntry p)setText(p.type+" · "+p.concept+" · "+UiUtil.currencyFormat.format(p.amount));return this;}});if(UiUtil.showDialog(this,combo,"Eliminar plan",JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION){PlanEntry p=(PlanEntry)combo.getSelectedItem();app.getAppData().plans.remove(p);app.save();refresh();}}
}
