/*
 * Builds the home dashboard for the active company from nine value cards, a monthly sales chart
 * and a list of attention rows, all of them filled by refresh. The constructor lays out the panels
 * and calls refresh once at the end. The year spinner and the update button call refresh again.
 * refresh counts electronic invoices and retentions straight from the app data and takes money
 * totals and the chart series from FinanceAnalytics for the selected year. It then rebuilds the
 * alert rows from scratch.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.FinanceAnalytics;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/** Tablero de inicio con indicadores y alertas de la empresa activa. */
public class DashboardPage extends AbstractPage {
    private final FinanceAnalytics analytics = new FinanceAnalytics();
    /**
     * Starts at the current calendar year and is bounded to 2020–2100 in steps of one. refresh
     * reads its value as a Number, so only the year-dependent KPIs and chart depend on it.
     */
    private final JSpinner year = new JSpinner(new SpinnerNumberModel(LocalDate.now().getYear(), 2020, 2100, 1));
    /**
     * Each value label starts as a dash from createValueLabel; card() later gives it its accent
     * colour, and refresh overwrites its text.
     */
    private final JLabel pending = createValueLabel(), returned = createValueLabel(), authToday = createValueLabel();
    private final JLabel receivable = createValueLabel(), payable = createValueLabel(), overdue = createValueLabel(), bank = createValueLabel();
    private final JLabel invoiced = createValueLabel(), collected = createValueLabel();
    private final ProjectionChart chart = new ProjectionChart();
    private final JPanel alerts = Theme.createCard(new BorderLayout(8, 8));
    /**
     * Holds one row per attention() call, stacked vertically; refresh empties it before adding
     * rows, so the list never accumulates duplicates across refreshes.
     */
    private final JPanel alertRows = new JPanel();
    public DashboardPage(AppService app) {
        super(app, "Inicio", "Resumen de la empresa y alertas pendientes.");
        // Any spinner change recomputes the whole page, including the counts that do not depend on
        // the year.
        year.addChangeListener(e -> refresh());
        JButton update = Theme.secondaryButton("Actualizar  F5");
        update.addActionListener(e -> refresh());
        JPanel content = new JPanel(new BorderLayout(10, 10));
        content.setOpaque(false);
        
        JPanel top = new JPanel(new GridLayout(1, 3, 10, 10));
        top.setOpaque(false);
        top.add(card("POR PROCESAR", pending, Theme.primaryAccent, "Documentos sin autorización final"));
        top.add(card("ALERTAS / DEVUELTOS", returned, Theme.dangerColor, "Documentos con devolución o error"));
        top.add(card("AUTORIZADOS HOY", authToday, Theme.successColor, "Documentos autorizados en el día"));
        
        // Two rows by three columns exactly fit the six balance and revenue cards added below.
        JPanel bottom = new JPanel(new GridLayout(2, 3, 10, 10));
        bottom.setOpaque(false);
        bottom.add(card("CUENTAS POR COBRAR", receivable, Theme.primaryAccent, "Saldo pendiente de clientes"));
        bottom.add(card("CUENTAS POR PAGAR", payable, Theme.warningColor, "Saldo pendiente a proveedores"));
        bottom.add(card("CARTERA VENCIDA", overdue, Theme.dangerColor, "Documentos emitidos vencidos"));
        bottom.add(card("BANCO SIN CONCILIAR", bank, Theme.warningColor, "Movimientos bancarios pendientes"));
        bottom.add(card("FACTURADO", invoiced, Theme.primaryAccent, "Facturación del año seleccionado"));
        bottom.add(card("COBRADO", collected, Theme.successColor, "Cobros del año seleccionado"));
        
        JPanel header = new JPanel(new BorderLayout(8, 7));
        header.setOpaque(false);
        header.add(UiUtil.wrapPanel(new JLabel("Año:"), year, update), BorderLayout.NORTH);
        header.add(top, BorderLayout.CENTER);
        header.add(bottom, BorderLayout.SOUTH);
        
        content.add(header, BorderLayout.NORTH);
        JPanel grid = new JPanel(new BorderLayout(10, 10)); grid.setOpaque(false);
        JPanel chartCard = Theme.createCard(new BorderLayout(8, 8));
        JLabel chartTitle = new JLabel("Ventas vs presupuesto mensual");
        chartTitle.setFont(Theme.semiboldFont);
        chartCard.add(chartTitle, BorderLayout.NORTH); chartCard.add(chart, BorderLayout.CENTER);
        grid.add(chartCard, BorderLayout.CENTER);
        alertRows.setOpaque(false); alertRows.setLayout(new BoxLayout(alertRows, BoxLayout.Y_AXIS));
        // The rows sit in a scroll pane, so more rows than fit in the 250-pixel-high alert card
        // can still be reached.
        JScrollPane alertScroll = new JScrollPane(alertRows); alertScroll.setBorder(null); alertScroll.getViewport().setBackground(Theme.cardBackground);
        JPanel alertHeader = new JPanel(new BorderLayout()); alertHeader.setOpaque(false);
        JLabel ht = new JLabel("PENDIENTES DE ATENCIÓN");
        ht.setFont(Theme.semiboldFont);
        JLabel hl = new JLabel("Ver todos  →");
        hl.setForeground(Theme.primaryAccent);
        hl.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        alertHeader.add(ht, BorderLayout.WEST); alertHeader.add(hl, BorderLayout.EAST);
        alerts.add(alertHeader, BorderLayout.NORTH); alerts.add(alertScroll, BorderLayout.CENTER);
        // The preferred width keeps the alert column at 360 pixels on the east side, while the
        // chart in CENTER takes the remaining space.
        alerts.setPreferredSize(new Dimension(360, 250)); grid.add(alerts, BorderLayout.EAST);
        // refresh runs only after every component is in place, so the page opens showing figures
        // instead of dashes.
        content.add(grid, BorderLayout.CENTER); add(content, BorderLayout.CENTER); refresh();
    }
    private JLabel createValueLabel(){JLabel l=new JLabel("—",SwingConstants.CENTER);l.setFont(new Font("Segoe UI",Font.BOLD,21));return l;}
    /**
     * Builds one KPI card by recolouring the given label with the accent and placing it under a
     * muted title; the tooltip goes on the card panel. A preferred width of 0 leaves the width to
     * the GridLayout and fixes the height at 70.
     */
    private JPanel card(String title,JLabel value,java.awt.Color accent,String tooltip){JPanel card=Theme.createCompactCard(new BorderLayout(3,3));
        card.setPreferredSize(new Dimension(0,70));
        JLabel titleLabel=new JLabel(title);titleLabel.setForeground(Theme.mutedText);titleLabel.setFont(new Font("Segoe UI",Font.BOLD,11));value.setForeground(accent);card.setToolTipText(tooltip);card.add(titleLabel,BorderLayout.NORTH);card.add(value,BorderLayout.CENTER);return card;}
    /**
     * Appends one attention row with a coloured dot, a caption and the count to alertRows; the
     * caller must revalidate afterwards. The maximum height of 50 stops BoxLayout from stretching
     * rows vertically, while the unbounded width and left alignment make each row span the column.
     */
    private void attention(String text,long count,java.awt.Color color){
        JPanel item=new JPanel(new BorderLayout(8,0));
        item.setOpaque(true);item.setBackground(Theme.surfaceBackground);
        item.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0,0,1,0,Theme.borderColor),
                BorderFactory.createEmptyBorder(10,10,10,10)));
        item.setAlignmentX(Component.LEFT_ALIGNMENT);item.setMaximumSize(new Dimension(Integer.MAX_VALUE,50));
        JLabel marker=new JLabel("●");marker.setForeground(color);marker.setFont(marker.getFont().deriveFont(Font.BOLD,13f));
        JLabel title=new JLabel(text);title.setForeground(Theme.textColor);
        JLabel value=new JLabel(String.valueOf(count));value.setForeground(Theme.primaryText);value.setFont(value.getFont().deriveFont(Font.BOLD,13f));
        item.add(marker,BorderLayout.WEST);item.add(title,BorderLayout.CENTER);item.add(value,BorderLayout.EAST);alertRows.add(item);
    }
    /**
     * With no active company, every value label goes back to a dash, the chart is cleared, and the
     * method returns before any data is read.
     */
    @Override public void refresh(){if(!app.hasActiveCompany()){for(JLabel label:List.of(pending,returned,authToday,receivable,payable,overdue,bank,invoiced,collected))label.setText("—");chart.setData(List.of());return;}
        String companyId=app.getActiveCompanyId();LocalDate today=LocalDate.now();
        // Counts the company's invoices and retentions that are neither authorized nor returned,
        // with state comparisons ignoring case. A null state is never equal, so a document with no
        // states yet counts as pending.
        long pendingDocuments=app.getAppData().electronicInvoices.stream().filter(i->Objects.equals(i.companyId,companyId)&&!"AUTORIZADO".equalsIgnoreCase(i.authorizationState)&&!"DEVUELTA".equalsIgnoreCase(i.receiptState)).count()+
            app.getAppData().electronicRetentions.stream().filter(r->Objects.equals(r.companyId,companyId)&&!"AUTORIZADO".equalsIgnoreCase(r.authorizationState)&&!"DEVUELTA".equalsIgnoreCase(r.receiptState)).count();
        // A document counts as returned if its receipt state is DEVUELTA or its status contains
        // "ERROR" (case-sensitive). orEmpty stops a null status from throwing. An unauthorized
        // document with an error status and no return is counted both here and in pending.
        long returnedDocuments=app.getAppData().electronicInvoices.stream().filter(i->Objects.equals(i.companyId,companyId)&&("DEVUELTA".equalsIgnoreCase(i.receiptState)||orEmpty(i.status).contains("ERROR"))).count()+
            app.getAppData().electronicRetentions.stream().filter(r->Objects.equals(r.companyId,companyId)&&("DEVUELTA".equalsIgnoreCase(r.receiptState)||orEmpty(r.status).contains("ERROR"))).count();
        // Counts documents that are authorized and whose authorization date text matches today in
        // either of the two formats accepted by same().
        long authorizedToday=app.getAppData().electronicInvoices.stream().filter(i->Objects.equals(i.companyId,companyId)&&"AUTORIZADO".equalsIgnoreCase(i.authorizationState)&&same(i.authorizationDate,today)).count()+
            app.getAppData().electronicRetentions.stream().filter(r->Objects.equals(r.companyId,companyId)&&"AUTORIZADO".equalsIgnoreCase(r.authorizationState)&&same(r.authorizationDate,today)).count();
        pending.setText(pendingDocuments+"");returned.setText(returnedDocuments+"");authToday.setText(authorizedToday+"");
        int y=((Number)year.getValue()).intValue();
        // Receivable, payable, invoiced and collected amounts and the unreconciled bank count all
        // come from one KPI computation for the selected year.
        FinanceAnalytics.Kpis data=analytics.computeKpis(app.getAppData(),companyId,y);receivable.setText(UiUtil.currencyFormat.format(data.receivable()));
        payable.setText(UiUtil.currencyFormat.format(data.payable()));bank.setText(data.unreconciledCount()+"");
        invoiced.setText(UiUtil.currencyFormat.format(data.issued()));collected.setText(UiUtil.currencyFormat.format(data.collected()));
        // Overdue means issued, non-retention documents whose due date is strictly before today;
        // the sum adds each one's pending balance from the app. A document due today, or one with
        // no due date, is never included.
        double overdueAmount=app.getAppData().documents.stream().filter(d->Objects.equals(d.companyId,companyId)&&d.direction==Enums.Direction.EMITIDO&&!d.isRetention()&&d.dueDate!=null&&d.dueDate.isBefore(today)).mapToDouble(app::pendingBalance).sum();
        overdue.setText(UiUtil.currencyFormat.format(overdueAmount));
        chart.setData(analytics.monthlySeries(app.getAppData(),companyId,y,0,1,1));
        long lowStock=app.getAppData().productsServices.stream().filter(p->Objects.equals(p.companyId,companyId)&&p.active&&p.trackInventory&&p.stock<=p.minStock).count();
        long openTasks=app.getAppData().tasks.stream().filter(t->Objects.equals(t.companyId,companyId)&&t.status!=Enums.TaskStatus.CERRADA).count();
        // Unlike pendingDocuments, this counts every retention that is not authorized, including
        // returned ones.
        long pendingRetentions=app.getAppData().electronicRetentions.stream().filter(r->Objects.equals(r.companyId,companyId)&&!"AUTORIZADO".equalsIgnoreCase(r.authorizationState)).count();
        // The rows are cleared first, so each refresh shows exactly the rows added here.
        alertRows.removeAll();attention("Comprobantes con errores",returnedDocuments,Theme.dangerColor);attention("Documentos por autorizar",pendingDocuments,Theme.warningColor);
        attention("Retenciones pendientes",pendingRetentions,Theme.accentColor);attention("Nuevos mensajes del SRI",0,Theme.successColor);
        // Children changed after layout, so revalidate and repaint are needed for the new rows to
        // appear.
        alertRows.revalidate();alertRows.repaint();}

    /**
     * True when the text begins with the ISO form of the date, such as a timestamp whose first ten
     * characters are today's yyyy-MM-dd, or contains its dd/MM/yyyy form anywhere. A null value is
     * never a match.
     */
    private static boolean same(String value,LocalDate date){return value!=null&&(value.startsWith(date.toString())||value.contains(date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))));}
    private static String orEmpty(String value){return value==null?"":value;}
}
