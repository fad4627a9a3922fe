/*
 * Builds the accounts-receivable screen: a per-document detail table, per-customer totals, aging
 * bands, payment promises and nine KPI labels. `refresh` rebuilds all of them from the
 * application's data whenever a filter changes or an action saves. It scans the active company's
 * issued base documents and folds the linked credit and debit notes into each one. It then splits
 * the signed pending balance into what is owed and what is in the customer's favour, and feeds
 * those figures to the detail rows, the totals, a per-customer map and an aging map. The action
 * methods find the chosen document through the id in the detail table's first model column, hand
 * the change to the `AppService`, then call `refresh`. Detail-table column visibility is kept in
 * user preferences and restored before the first refresh.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.CashMovement;
import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.FinancialDocument;
import com.pritelor.fin360.model.PaymentPromise;
import com.pritelor.fin360.model.TaskItem;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.DocumentStorageService;
import com.pritelor.fin360.service.ExcelExporter;
import com.pritelor.fin360.service.ReportPdfExporter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Cartera y cuentas por cobrar: detalle, resumen por cliente, antigüedad y promesas de pago.
 */
public class ReceivablesPage extends AbstractPage {
    /**
     * Nineteen model columns. Model index 0 holds the document id that `selectedDoc` reads back.
     * Indexes 15–17 (due date, days, aging) start hidden unless preferences say otherwise.
     */
    private final DefaultTableModel detailModel = UiUtil.createTableModel(new String[] { "ID", "Fecha", "Cliente", "RUC/CI", "Tipo", "Documento", "Categoría", "Subcategoría", "Servicio / Producto", "Bruto", "NC", "ND", "Neto", "Cobrado / aplicado", "Saldo", "Vence", "Días", "Antigüedad", "Estado" });
    private final JTable detailTable = new JTable(detailModel);
    /**
     * Filled from refresh's per-customer map, one row per distinct name and tax id pair.
     */
    private final DefaultTableModel clientModel = UiUtil.createTableModel(new String[] { "Cliente", "RUC/CI", "Documentos", "Facturación neta", "Cobrado / aplicado", "Cartera", "Saldo a favor", "Vencido", "Por vencer", "Mora máx." });
    private final JTable clientTable = new JTable(clientModel);
    /**
     * Always six rows, one per aging band, even when a band has no documents.
     */
    private final DefaultTableModel agingModel = UiUtil.createTableModel(new String[] { "Antigüedad", "Documentos", "Saldo" });
    private final JTable agingTable = new JTable(agingModel);
    /**
     * Column 0 carries the promise id that `selectedPromise` looks up. Unlike the other tables,
     * this one ignores the filters and lists every promise of the active company.
     */
    private final DefaultTableModel promiseModel = UiUtil.createTableModel(new String[] { "ID", "Documento", "Cliente", "Fecha promesa", "Valor", "Estado", "Responsable", "Observación" });
    private final JTable promiseTable = new JTable(promiseModel);
    private final JComboBox<String> customer = new JComboBox<>();
    private final JComboBox<String> docType = new JComboBox<>();
    private final JComboBox<String> category = new JComboBox<>();
    private final JComboBox<String> product = new JComboBox<>();
    private final JComboBox<String> month = new JComboBox<>();
    /**
     * Starts at the current year and is limited to 2020–2100. `refresh` only lists documents
     * issued in the selected year.
     */
    private final JSpinner year = new JSpinner(new SpinnerNumberModel(LocalDate.now().getYear(), 2020, 2100, 1));
    private final JTextField search = new JTextField(14);
    /**
     * Raised while `refreshCatalogFilters` rebuilds the combos, so the remove, add and select
     * events it fires do not start nested refresh calls.
     */
    private boolean updatingFilters = false;
    /**
     * Every detail `TableColumn`, keyed by model index and captured once while all columns are
     * still in the view. This is what lets a column removed from the table be added back later.
     */
    private final Map<Integer, TableColumn> detailColumns = new LinkedHashMap<>();
    /**
     * Per-user store for column visibility, one boolean per key made of "c" plus the model index.
     */
    private final Preferences columnPrefs = Preferences.userRoot().node("pritelor/factiva360/cartera/columns");
    /**
     * Not final because the constructor assigns it. The summary toggle hides it and revalidates
     * its parent.
     */
    private JPanel kpiPanel;
    /**
     * The nine KPI labels. `updateKpis` rewrites all of them after each refresh and repeats these
     * titles there.
     */
    private final JLabel gross = UiUtil.createHeaderLabel("Facturación bruta", "$0.00");
    private final JLabel creditNotes = UiUtil.createHeaderLabel("Notas crédito", "$0.00");
    private final JLabel debitNotes = UiUtil.createHeaderLabel("Notas débito", "$0.00");
    private final JLabel billed = UiUtil.createHeaderLabel("Facturación neta", "$0.00");
    private final JLabel collected = UiUtil.createHeaderLabel("Cobrado / aplicado", "$0.00");
    private final JLabel balance = UiUtil.createHeaderLabel("Saldo cartera", "$0.00");
    private final JLabel customerCredit = UiUtil.createHeaderLabel("Saldo a favor clientes", "$0.00");
    private final JLabel overdue = UiUtil.createHeaderLabel("Vencido", "$0.00");
    private final JLabel due30 = UiUtil.createHeaderLabel("Próx. 30 días", "$0.00");

    public ReceivablesPage(AppService app) {
        super(app, "Cartera y cuentas por cobrar", "Consulte saldos, vencimientos, cobros y créditos de clientes.");
        buildFilters();
        // Three-by-three grid for the nine KPI labels, filled in the order listed below.
        kpiPanel = new JPanel(new GridLayout(3, 3, 7, 7));
        kpiPanel.setOpaque(false);
        for (JLabel label : new JLabel[] { gross, creditNotes, debitNotes, billed, collected, balance, customerCredit, overdue, due30 })
            kpiPanel.add(label);
        JTabbedPane tabs = new JTabbedPane();
        // `detailPanel` captures the full column set, which `applySavedColumns` needs before it
        // can hide any column.
        tabs.addTab("Detalle de cartera", detailPanel());
        tabs.addTab("Por cliente", clientPanel());
        tabs.addTab("Antigüedad", agingPanel());
        tabs.addTab("Promesas de pago", promisePanel());
        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.setOpaque(false);
        JPanel top = new JPanel(new BorderLayout(8, 8));
        top.setOpaque(false);
        // `filtersPanel` runs after `kpiPanel` is assigned. The summary toggle uses `kpiPanel`'s
        // parent at click time, and that parent becomes this top panel on the next line.
        top.add(filtersPanel(), BorderLayout.NORTH);
        top.add(kpiPanel, BorderLayout.CENTER);
        content.add(top, BorderLayout.NORTH);
        content.add(tabs, BorderLayout.CENTER);
        add(content, BorderLayout.CENTER);
        installContextMenus();
        // Column visibility is restored before the first fill. Hiding works on the column model
        // only, so `detailModel` still receives every value.
        applySavedColumns();
        // First fill of all four tables and the KPIs.
        refresh();
    }

    private void buildFilters() {
        month.addItem("Todos");
        for (int i = 1; i <= 12; i++) month.addItem(String.format("%02d", i));
        for (JComboBox<String> box : new JComboBox[] { customer, docType, category, product }) box.addItem("Todos");
        // The spinner needs no guard, because refresh never changes the year.
        year.addChangeListener(e -> refresh());
        // Every combo change refreshes, unless `refreshCatalogFilters` is in the middle of
        // rebuilding the lists.
        for (JComboBox<String> box : new JComboBox[] { customer, docType, category, product, month })
            box.addActionListener(e -> { if (!updatingFilters) refresh(); });
        // The search box refreshes only when Enter is pressed, not on each keystroke.
        search.addActionListener(e -> refresh());
    }

    private JPanel filtersPanel() {
        JButton refresh = Theme.secondaryButton("Actualizar");
        JButton clear = Theme.secondaryButton("Limpiar filtros");
        JButton excel = Theme.primaryButton("Exportar Excel");
        JButton statement = Theme.secondaryButton("Estado de cuenta");
        JButton multiCollection = Theme.primaryButton("Cobrar varias facturas");
        JButton promise = Theme.successButton("+ Promesa de pago");
        JButton task = Theme.secondaryButton("Crear tarea de cobro");
        JButton apply = Theme.successButton("Aplicar saldo a favor");
        JButton refund = Theme.warningButton("Devolver saldo a favor");
        JButton columnsButton = Theme.secondaryButton("Columnas");
        JToggleButton summaryToggle = new JToggleButton("Ocultar resumen", true);
        summaryToggle.setToolTipText("Mostrar u ocultar los indicadores de cartera");
        refresh.addActionListener(e -> refresh());
        clear.addActionListener(e -> { customer.setSelectedIndex(0); docType.setSelectedIndex(0); category.setSelectedIndex(0); product.setSelectedIndex(0); month.setSelectedIndex(0); search.setText(""); refresh(); });
        excel.addActionListener(e -> exportCsv());
        statement.addActionListener(e -> showStatement());
        multiCollection.addActionListener(e -> multiCollection());
        promise.addActionListener(e -> newPromise());
        task.addActionListener(e -> createCollectionTask());
        apply.addActionListener(e -> applyCredit());
        refund.addActionListener(e -> refundCredit());
        columnsButton.addActionListener(e -> showColumnMenu(columnsButton));
        // Hiding only changes visibility; the KPI values keep updating on each refresh. The parent
        // must revalidate so the tabs below take over the freed space.
        summaryToggle.addActionListener(e -> { boolean visible = summaryToggle.isSelected(); kpiPanel.setVisible(visible); summaryToggle.setText(visible ? "Ocultar resumen" : "Mostrar resumen"); kpiPanel.getParent().revalidate(); kpiPanel.getParent().repaint(); });
        JPanel filters = new JPanel(new BorderLayout(6, 6));
        filters.setOpaque(false);
        // The first row holds the filters and view controls. The row below holds the actions that
        // work on the selected document or customer.
        filters.add(UiUtil.wrapPanel(new JLabel("Cliente:"), customer, new JLabel("Año:"), year, new JLabel("Mes:"), month, new JLabel("Tipo:"), docType, new JLabel("Categoría:"), category, new JLabel("Servicio/Producto:"), product, new JLabel("Buscar:"), search, refresh, clear, excel, columnsButton, summaryToggle), BorderLayout.NORTH);
        filters.add(UiUtil.wrapPanel(statement, multiCollection, promise, task, apply, refund), BorderLayout.SOUTH);
        return filters;
    }

    private JPanel detailPanel() {
        JPanel panel = Theme.createCard(new BorderLayout());
        panel.add(UiUtil.scrollableTable(detailTable), BorderLayout.CENTER);
        // Auto-resize is off, so the 19 columns keep their preferred widths and the table scrolls
        // sideways.
        detailTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // One width per model column, in model order. This runs before any column is hidden, so
        // view index still equals model index.
        int[] widths = { 90, 85, 190, 105, 110, 145, 145, 145, 180, 85, 85, 85, 85, 110, 95, 90, 60, 100, 120 };
        for (int i = 0; i < widths.length; i++) detailTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        // Must run here, while every column is still present in the view.
        captureDetailColumns();
        return panel;
    } 
    private void captureDetailColumns() {
        // The guard makes repeat calls harmless. Only the first capture, taken with all columns
        // shown, is complete.
        if (!detailColumns.isEmpty()) return;
        for (int view = 0; view < detailTable.getColumnModel().getColumnCount(); view++) {
            TableColumn column = detailTable.getColumnModel().getColumn(view);
            detailColumns.put(column.getModelIndex(), column);
        }
    }

    private boolean detailColumnVisible(int modelIndex) {
        // Visible means present in the column model. The search is by model index because view
        // positions shift as columns are hidden, shown or dragged.
        for (int view = 0; view < detailTable.getColumnModel().getColumnCount(); view++)
            if (detailTable.getColumnModel().getColumn(view).getModelIndex() == modelIndex) return true;
        return false;
    }

    private void setDetailColumnVisible(int modelIndex, boolean visible, boolean persist) {
        TableColumn column = detailColumns.get(modelIndex);
        // Model indexes that were never captured are ignored.
        if (column == null) return;
        boolean current = detailColumnVisible(modelIndex);
        // A column is only added when missing and only removed when present, so a call with the
        // current state changes nothing except the stored preference.
        if (visible && !current) {
            detailTable.addColumn(column);
            int added = detailTable.getColumnModel().getColumnCount() - 1;
            // Conserva un orden cercano al original modelo, sin afectar las columnas previamente ordenadas.
            int target = 0;
            // The target is one past the last view position whose model index is lower. Example:
            // the view holds models 0, 1, 2, 5 and model 3 is appended at view 4. Positions 0–2
            // are lower, so the target is 3, and the column moves from 4 to 3, giving 0, 1, 2, 3,
            // 5.
            for (int view = 0; view < detailTable.getColumnModel().getColumnCount(); view++) {
                int otherModel = detailTable.getColumnModel().getColumn(view).getModelIndex();
                if (otherModel < modelIndex) target = view + 1;
            }
            // `Math.min` keeps the target inside the column count. No move happens when the new
            // column already sits in place, as when its model index is the highest shown.
            if (added != target) detailTable.moveColumn(added, Math.min(target, detailTable.getColumnModel().getColumnCount() - 1));
        } else if (!visible && current) {
            // Removal takes the column out of the view only. `detailColumns` still holds it and
            // `detailModel` keeps its data.
            detailTable.removeColumn(column);
        }
        // Stored as requested even when nothing changed, so the saved choice always matches what
        // the user picked.
        if (persist) columnPrefs.putBoolean("c" + modelIndex, visible);
    }

    private void applySavedColumns() {
        for (int i = 0; i < detailModel.getColumnCount(); i++) {
            // The default shows model columns 0–14 and 18 (Estado) and hides 15–17: the due date,
            // days and aging columns.
            boolean defaultVisible = i < 15 || i == 18;
            boolean visible = columnPrefs.getBoolean("c" + i, defaultVisible);
            // `persist` is false, so defaults are not written; only columns the user has toggled
            // get stored keys.
            setDetailColumnVisible(i, visible, false);
        }
    }

    private void showColumnMenu(Component anchor) {
        JPopupMenu menu = new JPopupMenu();
        // A new menu is built on each click, so every checkbox starts from its column's current
        // visibility.
        for (int modelIndex = 0; modelIndex < detailModel.getColumnCount(); modelIndex++) {
            final int column = modelIndex;
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(detailModel.getColumnName(modelIndex), detailColumnVisible(modelIndex));
            // `column` is copied to a final local because the lambda cannot capture the changing
            // loop variable.
            item.addActionListener(e -> setDetailColumnVisible(column, item.isSelected(), true));
            menu.add(item);
        }
        menu.addSeparator();
        JMenuItem restore = new JMenuItem("Restaurar columnas");
        // Restore writes the default set back into preferences, replacing earlier choices.
        restore.addActionListener(e -> {
            for (int i = 0; i < detailModel.getColumnCount(); i++)
                setDetailColumnVisible(i, i < 15 || i == 18, true);
        });
        menu.add(restore);
        Theme.styleComponent(menu);
        // Shown directly below the button that opened it.
        menu.show(anchor, 0, anchor.getHeight());
    }

    private JPanel clientPanel() {
        JPanel panel = Theme.createCard(new BorderLayout());
        panel.add(UiUtil.scrollableTable(clientTable), BorderLayout.CENTER);
        return panel;
    }

    private JPanel agingPanel() {
        JPanel panel = Theme.createCard(new BorderLayout());
        panel.add(UiUtil.scrollableTable(agingTable), BorderLayout.CENTER);
        return panel;
    }

    private JPanel promisePanel() {
        JButton edit = Theme.secondaryButton("Editar");
        JButton paid = Theme.successButton("Marcar cumplida");
        JButton missed = Theme.warningButton("Marcar incumplida");
        edit.addActionListener(e -> { PaymentPromise promise = selectedPromise(); if (promise != null) editPromise(promise); });
        // Both status buttons write straight onto the selected promise object, then save and
        // rebuild the tables. With no selection they do nothing.
        paid.addActionListener(e -> { PaymentPromise promise = selectedPromise(); if (promise != null) { promise.status = Enums.PromiseStatus.CUMPLIDA; app.save(); refresh(); } });
        missed.addActionListener(e -> { PaymentPromise promise = selectedPromise(); if (promise != null) { promise.status = Enums.PromiseStatus.INCUMPLIDA; app.save(); refresh(); } });
        JPanel panel = Theme.createCard(new BorderLayout(8, 8));
        panel.add(UiUtil.wrapPanel(edit, paid, missed), BorderLayout.NORTH);
        panel.add(UiUtil.scrollableTable(promiseTable), BorderLayout.CENTER);
        return panel;
    }

    @Override
    public void refresh() {
        // The catalog combos are rebuilt first and their previous selections restored, so the
        // filter values read below are the restored ones.
        refreshCatalogFilters();
        // All four models are emptied before the company check, so with no active company the
        // tables end up blank.
        detailModel.setRowCount(0);
        clientModel.setRowCount(0);
        agingModel.setRowCount(0);
        promiseModel.setRowCount(0);
        String activeCompanyId = app.getActiveCompanyId();
        if (activeCompanyId == null || activeCompanyId.isBlank()) {
            // With no active company, all KPIs show zero and nothing else is filled.
            updateKpis(0, 0, 0, 0, 0, 0, 0, 0, 0);
            return;
        }

        int selectedYear = (Integer) year.getValue();
        int selectedMonth = month.getSelectedIndex() == 0 ? 0 : month.getSelectedIndex();
        String customerFilter = String.valueOf(customer.getSelectedItem());
        String typeFilter = String.valueOf(docType.getSelectedItem());
        String categoryFilter = String.valueOf(category.getSelectedItem());
        String productFilter = String.valueOf(product.getSelectedItem());
        // Lowercased with the root locale, as is the searched text below, so matching ignores
        // case.
        String query = search.getText().trim().toLowerCase(Locale.ROOT);

        double totalGross = 0, totalCredit = 0, totalDebit = 0, totalSales = 0;
        double totalPaid = 0, totalBalance = 0, totalCustomerCredit = 0;
        double totalOverdue = 0, totalDue30 = 0;

        // Customer rows sort by key, ignoring case. The key joins name and tax id, so one name
        // with two tax ids gives two rows.
        Map<String, Agg> clientAgg = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Insertion order fixes the band order. Seeding all six bands first keeps empty bands as
        // zero rows.
        Map<String, Agg> agingAgg = new LinkedHashMap<>();
        String[] bands = { "Por vencer", "1–30 días", "31–60 días", "61–90 días", "91–180 días", "Más de 180 días" };
        for (String band : bands) agingAgg.put(band, new Agg());

        for (FinancialDocument document : app.getAppData().documents) {
            if (!Objects.equals(activeCompanyId, document.companyId)) continue;
            // Credit notes, debit notes and retentions never get their own row. The notes are
            // folded into their base document through `relatedTotal`.
            if (document.direction != Enums.Direction.EMITIDO || document.isRetention() || document.isCreditNote() || document.isDebitNote()) continue;
            // Documents that are not tax eligible, have no issue date or belong to another year
            // are skipped. The null check must come before `getYear`.
            if (!document.taxEligible || document.issueDate == null || document.issueDate.getYear() != selectedYear) continue;
            if (selectedMonth > 0 && document.issueDate.getMonthValue() != selectedMonth) continue;

            String clientName = document.partyDisplay();
            String clientRuc = document.partyTaxId();
            // The customer filter compares against `partyDisplay` exactly. The next three compare
            // against `documentType`, `category` and `productService`.
            if (!"Todos".equals(customerFilter) && !Objects.equals(customerFilter, clientName)) continue;
            if (!"Todos".equals(typeFilter) && !Objects.equals(typeFilter, document.documentType)) continue;
            if (!"Todos".equals(categoryFilter) && !Objects.equals(categoryFilter, document.category)) continue;
            if (!"Todos".equals(productFilter) && !Objects.equals(productFilter, document.productService)) continue;
            // Free-text search looks for the query inside name, tax id, number, description,
            // category and product joined with spaces. `safe` turns null fields into empty
            // strings.
            if (!query.isBlank() && !(safe(clientName) + " " + safe(clientRuc) + " " + safe(document.number) + " " + safe(document.description) + " " + safe(document.category) + " " + safe(document.productService)).toLowerCase(Locale.ROOT).contains(query)) continue;

            // Totals of the credit notes and debit notes linked to this document by number.
            double creditAmount = relatedTotal(document, true);
            double debitAmount = relatedTotal(document, false);
            // Net billing is clamped at zero. Example: a total of 100 with credit notes of 30 and
            // debit notes of 5 gives 75. Credit notes of 120 on a 100 invoice give 0, not -20.
            double netBilled = Math.max(0, document.total - creditAmount + debitAmount);
            // Only `COBRO` cash movements for this document id count as collected.
            double applied = app.sumCashByType(document.id, Enums.CashType.COBRO);
            // The sign of pending carries two meanings. Positive means the customer owes; negative
            // means a balance in the customer's favour. For example, -15 gives debitBalance 0 and
            // creditBalance 15.
            double pending = app.pendingBalance(document);
            double debitBalance = Math.max(0, pending);
            double creditBalance = Math.max(0, -pending);
            // Without a due date, the issue date plus 30 days is used. Example: an undated invoice
            // issued 40 days ago counts as 10 days overdue.
            LocalDate dueDate = document.dueDate == null ? document.issueDate.plusDays(30) : document.dueDate;
            // Days overdue are 0 when nothing is owed or the due date is today or later. Otherwise
            // they are the day count from the due date to today.
            long daysOverdue = debitBalance <= 0 ? 0 : Math.max(0, ChronoUnit.DAYS.between(dueDate, LocalDate.now()));
            String band = band(dueDate, debitBalance);
            // Status is decided in this order: customer credit above 0.009 wins, then a debt of at
            // most 0.009 counts as collected, then a past due date, then any collection makes it
            // partial. Example: 40 pending with a due date of yesterday gives VENCIDA even if 60
            // was already collected.
            String status = creditBalance > 0.009 ? "SALDO A FAVOR"
                    : (debitBalance <= 0.009 ? "COBRADA" : dueDate.isBefore(LocalDate.now()) ? "VENCIDA" : applied > 0 ? "PARCIAL" : "PENDIENTE");

            // Row values must follow the 19 headers in `detailModel`, and ID must stay first
            // because `selectedDoc` reads model column 0. The aging column shows "Saldo a favor"
            // instead of the band for rows with customer credit.
            detailModel.addRow(new Object[] { document.id, document.issueDate, clientName, clientRuc,
                    document.documentType, document.number, document.category, document.subcategory,
                    document.productService, UiUtil.currencyFormat.format(document.total),
                    UiUtil.currencyFormat.format(creditAmount), UiUtil.currencyFormat.format(debitAmount),
                    UiUtil.currencyFormat.format(netBilled), UiUtil.currencyFormat.format(applied),
                    formatSigned(pending), dueDate, daysOverdue,
                    creditBalance > 0.009 ? "Saldo a favor" : band, status });

            // Totals add every listed document. The overdue and next-30-days figures only take
            // positive debit balances.
            totalGross += document.total;
            totalCredit += creditAmount;
            totalDebit += debitAmount;
            totalSales += netBilled;
            totalPaid += applied;
            totalBalance += debitBalance;
            totalCustomerCredit += creditBalance;
            if (debitBalance > 0 && dueDate.isBefore(LocalDate.now())) totalOverdue += debitBalance;
            // The next-30-days window runs from today through today plus 30, both included. A
            // document due today lands here, not in overdue.
            if (debitBalance > 0 && !dueDate.isBefore(LocalDate.now()) && !dueDate.isAfter(LocalDate.now().plusDays(30))) totalDue30 += debitBalance;

            // The key is the name and tax id joined by a NUL character; the two are split apart
            // again when the rows are written.
            Agg aggregate = clientAgg.computeIfAbsent(safe(clientName) + "\0" + safe(clientRuc), key -> new Agg());
            aggregate.count++;
            aggregate.total += netBilled;
            aggregate.paid += applied;
            aggregate.balance += debitBalance;
            aggregate.credit += creditBalance;
            // Per customer, any debt not yet overdue goes to `due30`. Unlike the KPI, there is no
            // 30-day ceiling here.
            if (debitBalance > 0 && dueDate.isBefore(LocalDate.now())) aggregate.overdue += debitBalance;
            else if (debitBalance > 0) aggregate.due30 += debitBalance;
            // `maxDays` keeps the largest days-overdue value among the customer's documents.
            aggregate.maxDays = Math.max(aggregate.maxDays, (int) daysOverdue);

            // Aging only counts documents that still owe something, so collected rows and rows
            // with customer credit add nothing to any band.
            if (debitBalance > 0) {
                Agg age = agingAgg.get(band);
                age.count++;
                age.balance += debitBalance;
            }
        }

        for (Map.Entry<String, Agg> entry : clientAgg.entrySet()) {
            // Limit -1 keeps an empty tax id as a second part. The length check covers a key with
            // no separator at all.
            String[] parts = entry.getKey().split("\0", -1);
            Agg value = entry.getValue();
            clientModel.addRow(new Object[] { parts[0], parts.length > 1 ? parts[1] : "", value.count,
                    UiUtil.currencyFormat.format(value.total), UiUtil.currencyFormat.format(value.paid),
                    UiUtil.currencyFormat.format(value.balance), UiUtil.currencyFormat.format(value.credit),
                    UiUtil.currencyFormat.format(value.overdue), UiUtil.currencyFormat.format(value.due30),
                    value.maxDays });
        }
        for (Map.Entry<String, Agg> entry : agingAgg.entrySet())
            agingModel.addRow(new Object[] { entry.getKey(), entry.getValue().count, UiUtil.currencyFormat.format(entry.getValue().balance) });

        // Promises ignore year, month and every other filter; the only limit is the active
        // company.
        for (PaymentPromise promise : app.getAppData().paymentPromises) {
            if (!Objects.equals(activeCompanyId, promise.companyId)) continue;
            FinancialDocument document = app.findFinancialDocument(promise.documentId);
            // If the linked document cannot be found, its id is shown in place of the number and
            // the customer cell is blank.
            promiseModel.addRow(new Object[] { promise.id, document == null ? promise.documentId : document.number,
                    document == null ? "" : document.partyDisplay(), promise.promiseDate,
                    UiUtil.currencyFormat.format(promise.amount), promise.status, promise.responsible, promise.note });
        }

        updateKpis(totalGross, totalCredit, totalDebit, totalSales, totalPaid, totalBalance, totalCustomerCredit, totalOverdue, totalDue30);
    }

    /**
     * Sums the totals of issued credit notes (when `credit` is true) or debit notes (when false)
     * from the same company whose `modifiedDocument` equals the original's number. The link is by
     * number, not id. All documents are rescanned on each call, twice per listed row. Example:
     * credit notes of 10 and 15 against one invoice give 25.
     */
    private double relatedTotal(FinancialDocument original, boolean credit) {
        double result = 0;
        for (FinancialDocument document : app.getAppData().documents)
            if (Objects.equals(original.companyId, document.companyId) && document.direction == Enums.Direction.EMITIDO && Objects.equals(document.modifiedDocument, original.number))
                if (credit && document.isCreditNote()) result += document.total;
                else if (!credit && document.isDebitNote()) result += document.total;
        return result;
    }

    private void refreshCatalogFilters() {
        // The flag is set before any combo changes and cleared in `finally`, so a failure while
        // rebuilding cannot leave combo events suppressed.
        updatingFilters = true;
        try {
            // `String.valueOf` turns a missing selection into "null", which `select` then fails to
            // find, so that combo falls back to index 0.
            String selectedCustomer = String.valueOf(customer.getSelectedItem());
            String selectedType = String.valueOf(docType.getSelectedItem());
            String selectedCategory = String.valueOf(category.getSelectedItem());
            String selectedProduct = String.valueOf(product.getSelectedItem());
            String activeCompanyId = app.getActiveCompanyId();
            customer.removeAllItems(); docType.removeAllItems(); category.removeAllItems(); product.removeAllItems();
            customer.addItem("Todos"); docType.addItem("Todos"); category.addItem("Todos"); product.addItem("Todos");
            // Customers and document types come from the active company's issued documents of any
            // year, so they can list values that have no rows under the current filters.
            app.getAppData().documents.stream().filter(d -> Objects.equals(activeCompanyId, d.companyId) && d.direction == Enums.Direction.EMITIDO).map(FinancialDocument::partyDisplay).filter(s -> s != null && !s.isBlank()).distinct().sorted().forEach(customer::addItem);
            app.getAppData().documents.stream().filter(d -> Objects.equals(activeCompanyId, d.companyId) && d.direction == Enums.Direction.EMITIDO).map(d -> d.documentType).filter(s -> s != null && !s.isBlank()).distinct().sorted().forEach(docType::addItem);
            // Categories and products come from the active catalog entries of the company, not
            // from the documents.
            app.getAppData().categories.stream().filter(c -> c.active && Objects.equals(c.companyId, activeCompanyId)).map(c -> c.name).distinct().sorted().forEach(category::addItem);
            app.getAppData().productsServices.stream().filter(p -> p.active && Objects.equals(activeCompanyId, p.companyId)).map(p -> p.name).distinct().sorted().forEach(product::addItem);
            // Previous choices are restored when they still exist in the rebuilt lists.
            select(customer, selectedCustomer); select(docType, selectedType); select(category, selectedCategory); select(product, selectedProduct);
        } finally { updatingFilters = false; }
    }

    private void select(JComboBox<String> combo, String value) {
        for (int i = 0; i < combo.getItemCount(); i++) if (Objects.equals(value, combo.getItemAt(i))) { combo.setSelectedIndex(i); return; }
        if (combo.getItemCount() > 0) combo.setSelectedIndex(0);
    }

    private String band(LocalDate dueDate, double balance) {
        // A zero or negative balance returns "Por vencer". That is what the aging column shows for
        // a fully collected document.
        if (balance <= 0) return "Por vencer";
        // Days since the due date pick the band, with each upper bound included. Example: due 31
        // days ago gives "31–60 días"; due today gives 0 days and "Por vencer".
        long days = ChronoUnit.DAYS.between(dueDate, LocalDate.now());
        if (days <= 0) return "Por vencer";
        if (days <= 30) return "1–30 días";
        if (days <= 60) return "31–60 días";
        if (days <= 90) return "61–90 días";
        if (days <= 180) return "91–180 días";
        return "Más de 180 días";
    }

    private void updateKpis(double totalGross, double totalCredit, double totalDebit, double totalSales, double totalPaid,
            double totalBalance, double totalCustomerCredit, double totalOverdue, double totalDue30) {
        // Rewrites all nine labels with their fixed titles and the totals passed in.
        setKpi(gross, "Facturación bruta", totalGross); setKpi(creditNotes, "Notas crédito", totalCredit); setKpi(debitNotes, "Notas débito", totalDebit);
        setKpi(billed, "Facturación neta", totalSales); setKpi(collected, "Cobrado / aplicado", totalPaid); setKpi(balance, "Saldo cartera", totalBalance);
        setKpi(customerCredit, "Saldo a favor clientes", totalCustomerCredit); setKpi(overdue, "Vencido", totalOverdue); setKpi(due30, "Próx. 30 días", totalDue30);
    }

    private void setKpi(JLabel label, String title, double value) {
        // The label text is HTML, with a bold title line and a larger value line beneath it.
        label.setText("<html><b style='color:#0B1F33'>" + title + "</b><br><span style='font-size:16px;color:#0F5E8C'>"
                + UiUtil.currencyFormat.format(value) + "</span></html>");
    }

    private String formatSigned(double value) {
        // Values below -0.009 get a minus sign before the formatted absolute value; for example,
        // -15 shows as minus 15.00. Values from -0.009 upward go to the formatter unchanged.
        return value < -0.009 ? "-" + UiUtil.currencyFormat.format(Math.abs(value)) : UiUtil.currencyFormat.format(value);
    }

    private FinancialDocument selectedDoc() {
        int row = detailTable.getSelectedRow();
        if (row < 0) return null;
        // Converting the view row to the model row keeps sorting from shifting the selection. The
        // id is then read from model column 0 and passed to the lookup.
        int model = detailTable.convertRowIndexToModel(row);
        return app.findFinancialDocument(String.valueOf(detailModel.getValueAt(model, 0)));
    }

    private PaymentPromise selectedPromise() {
        int row = promiseTable.getSelectedRow();
        if (row < 0) return null;
        // Same view-to-model conversion, then a search of the promise list by id. The result is
        // null when nothing matches.
        int model = promiseTable.convertRowIndexToModel(row);
        String id = String.valueOf(promiseModel.getValueAt(model, 0));
        return app.getAppData().paymentPromises.stream().filter(x -> Objects.equals(x.id, id)).findFirst().orElse(null);
    }

    private void newPromise() {
        FinancialDocument document = selectedDoc();
        if (document == null) { UiUtil.showInfo(this, "Seleccione una factura en Detalle de cartera."); return; }
        // Only a pending balance above 0.009 allows a promise. A negative balance gets the
        // customer-credit message instead.
        double pending = app.pendingBalance(document);
        if (pending <= 0.009) { UiUtil.showInfo(this, pending < -0.009 ? "La factura tiene saldo a favor. Use Aplicar saldo a favor o Devolver saldo a favor." : "La factura no tiene saldo pendiente."); return; }
        PaymentPromise promise = new PaymentPromise();
        // Defaults: a new prefixed id, a date one week from today, and an amount equal to the
        // whole pending balance.
        promise.id = UniqueIdUtil.withUniqueSuffix("PRO"); promise.companyId = document.companyId; promise.documentId = document.id; promise.promiseDate = LocalDate.now().plusDays(7); promise.amount = pending;
        // The promise joins the list only after the dialog succeeds; it is then audited, saved and
        // shown by refresh. Cancelling leaves no trace.
        if (editPromise(promise)) { app.getAppData().paymentPromises.add(promise); app.recordAudit(promise.companyId, "PROMESA", promise.id, "CREAR", document.number); app.save(); refresh(); }
    }

    private boolean editPromise(PaymentPromise promise) {
        JTextField date = new JTextField(promise.promiseDate == null ? "" : promise.promiseDate.toString());
        // The amount is written with a dot as decimal point, which the parser below expects.
        JTextField value = new JTextField(String.format(Locale.US, "%.2f", promise.amount));
        JTextField responsible = new JTextField(promise.responsible);
        JTextField comment = new JTextField(promise.note);
        JComboBox<Enums.PromiseStatus> status = new JComboBox<>(Enums.PromiseStatus.values()); status.setSelectedItem(promise.status);
        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8)); form.add(new JLabel("Fecha promesa")); form.add(date); form.add(new JLabel("Valor")); form.add(value); form.add(new JLabel("Estado")); form.add(status); form.add(new JLabel("Responsable")); form.add(responsible); form.add(new JLabel("Observación")); form.add(comment);
        // Returns false on cancel without touching the promise.
        if (UiUtil.showFormDialog(this, form, "Promesa de pago", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return false;
        // Both values are parsed and checked before any field is assigned, so a bad date or a zero
        // or negative amount leaves the promise unchanged. The date must be in year-month-day form
        // for `LocalDate.parse`, and a comma decimal is accepted, so 12,50 reads as 12.5. An
        // existing promise is saved and refreshed here; a new one is handled by `newPromise`.
        try { LocalDate parsedDate = LocalDate.parse(date.getText().trim()); double parsedAmount = Double.parseDouble(value.getText().replace(",", ".").trim()); if (parsedAmount <= 0) throw new IllegalArgumentException(); promise.promiseDate = parsedDate; promise.amount = parsedAmount; promise.status = (Enums.PromiseStatus) status.getSelectedItem(); promise.responsible = responsible.getText().trim(); promise.note = comment.getText().trim(); if (app.getAppData().paymentPromises.contains(promise)) { app.save(); refresh(); } return true; } catch (Exception e) { UiUtil.showInfo(this, "Revise fecha y valor positivo."); return false; }
    }

    private void createCollectionTask() {
        FinancialDocument document = selectedDoc();
        if (document == null) { UiUtil.showInfo(this, "Seleccione una factura."); return; }
        double pending = app.pendingBalance(document);
        // Same 0.009 threshold as for promises: a credit balance and a settled balance each get
        // their own message.
        if (pending <= 0.009) { UiUtil.showInfo(this, pending < -0.009 ? "Este documento tiene saldo a favor; no corresponde crear tarea de cobro." : "Este documento no tiene saldo pendiente."); return; }
        TaskItem task = new TaskItem();
        // The task is high priority, due tomorrow, and linked to the document id under a fixed
        // related type.
        task.id = UniqueIdUtil.withUniqueSuffix("TAR"); task.companyId = document.companyId; task.title = "Gestionar cobro · " + document.number + " · " + document.partyDisplay(); task.description = "Saldo pendiente: " + UiUtil.currencyFormat.format(pending); task.priority = Enums.TaskPriority.ALTA; task.dueDate = LocalDate.now().plusDays(1); task.relatedType = "FACTURA_CXC"; task.relatedId = document.id;
        // No refresh follows, because nothing on this page lists tasks.
        app.getAppData().tasks.add(task); app.recordAudit(document.companyId, "TAREA", task.id, "CREAR_DESDE_CXC", document.number); app.save(); UiUtil.showInfo(this, "Tarea de cobro creada.");
    }

    private void applyCredit() {
        FinancialDocument origin = selectedDoc();
        if (origin == null) { UiUtil.showInfo(this, "Seleccione la factura que tiene saldo a favor."); return; }
        // `available` comes from the `AppService` and caps the default amount offered below.
        double available = app.documentCreditBalance(origin);
        if (available <= 0.009) { UiUtil.showInfo(this, "La factura seleccionada no tiene saldo a favor disponible."); return; }
        // Candidate targets are other issued invoices of the same company and customer that are
        // tax eligible and still owe more than 0.009. They are sorted oldest first, with undated
        // ones last.
        List<FinancialDocument> targets = app.getAppData().documents.stream()
                .filter(d -> Objects.equals(origin.companyId, d.companyId) && d.direction == Enums.Direction.EMITIDO && d.isInvoice()
                        && !Objects.equals(d.id, origin.id) && d.taxEligible && sameParty(origin, d) && app.pendingBalance(d) > 0.009)
                .sorted(Comparator.comparing(d -> d.issueDate == null ? LocalDate.MAX : d.issueDate)).toList();
        if (targets.isEmpty()) { UiUtil.showInfo(this, "No existen facturas pendientes del mismo cliente para compensar. Puede mantener el saldo a favor o devolverlo al cliente."); return; }
        JComboBox<FinancialDocument> destination = new JComboBox<>(targets.toArray(new FinancialDocument[0]));
        // The renderer shows number, date and current pending balance, recomputed every time the
        // list paints.
        destination.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                super.getListCellRendererComponent(list, value, index, selected, focus);
                if (value instanceof FinancialDocument d) setText(d.number + " · " + d.issueDate + " · pendiente " + UiUtil.currencyFormat.format(app.pendingBalance(d)));
                return this;
            }
        });
        JTextField amount = new JTextField();
        // The default amount is the smaller of the available credit and the chosen invoice's debt.
        // Example: 40 available and 25 pending gives 25.00; with 60 pending it gives 40.00. The
        // field is reset whenever the target changes, replacing any edit.
        Runnable defaultAmount = () -> { FinancialDocument target = (FinancialDocument) destination.getSelectedItem(); amount.setText(String.format(Locale.US, "%.2f", Math.min(available, target == null ? 0 : app.pendingBalance(target)))); };
        // Run once so the field holds a value before the dialog opens.
        destination.addActionListener(e -> defaultAmount.run()); defaultAmount.run();
        JLabel availableLabel = new JLabel("Saldo a favor disponible: " + UiUtil.currencyFormat.format(available));
        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8)); form.add(new JLabel("Factura destino")); form.add(destination); form.add(new JLabel("Valor a aplicar")); form.add(amount); form.add(new JLabel("Disponible")); form.add(availableLabel);
        if (UiUtil.showFormDialog(this, form, "Aplicar saldo a favor", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
        // The amount is not checked here; its limits are left to `compensateBalance`. Any
        // exception, including a parse error, is shown as a message and no refresh happens.
        try { FinancialDocument target = (FinancialDocument) destination.getSelectedItem(); double value = Double.parseDouble(amount.getText().replace(",", ".").trim()); app.compensateBalance(origin, target, value); refresh(); UiUtil.showInfo(this, "Saldo a favor aplicado correctamente.\nOrigen: " + origin.number + "\nDestino: " + target.number + "\nValor: " + UiUtil.currencyFormat.format(value)); } catch (Exception e) { UiUtil.showInfo(this, "No se pudo aplicar el saldo: " + e.getMessage()); }
    }

    private void refundCredit() {
        FinancialDocument origin = selectedDoc();
        if (origin == null) { UiUtil.showInfo(this, "Seleccione la factura que tiene saldo a favor."); return; }
        double available = app.documentCreditBalance(origin);
        if (available <= 0.009) { UiUtil.showInfo(this, "La factura seleccionada no tiene saldo a favor disponible."); return; }
        // Defaults to refunding the whole available credit.
        JTextField amount = new JTextField(String.format(Locale.US, "%.2f", available));
        JTextField reference = new JTextField("Devolución al cliente por saldo a favor");
        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8)); form.add(new JLabel("Saldo disponible")); form.add(new JLabel(UiUtil.currencyFormat.format(available))); form.add(new JLabel("Valor a devolver")); form.add(amount); form.add(new JLabel("Referencia / observación")); form.add(reference);
        if (UiUtil.showFormDialog(this, form, "Devolver saldo a favor", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
        // As in `applyCredit`, the amount's limits are left to `app.refundCredit`. On error only
        // the message is shown and the tables are not rebuilt.
        try { double value = Double.parseDouble(amount.getText().replace(",", ".").trim()); app.refundCredit(origin, value, reference.getText().trim()); refresh(); UiUtil.showInfo(this, "Devolución registrada por " + UiUtil.currencyFormat.format(value) + ".\nEl saldo a favor del cliente fue actualizado."); } catch (Exception e) { UiUtil.showInfo(this, "No se pudo registrar la devolución: " + e.getMessage()); }
    }

    private boolean sameParty(FinancialDocument first, FinancialDocument second) {
        // Non-digits are stripped from both tax ids, so ids that differ only in punctuation or
        // spacing still match.
        String ruc1 = safe(first.partyTaxId()).replaceAll("\\D", ""); String ruc2 = safe(second.partyTaxId()).replaceAll("\\D", "");
        // When the first document's id has no digits, the display names are compared ignoring case
        // instead. The choice of rule follows the first argument only.
        return (!ruc1.isBlank()) ? ruc1.equals(ruc2) : safe(first.partyDisplay()).equalsIgnoreCase(safe(second.partyDisplay()));
    }

    private void showStatement() {
        String party = null;
        // A selected customer row takes precedence over a selected detail row.
        if (clientTable.getSelectedRow() >= 0) party = String.valueOf(clientModel.getValueAt(clientTable.convertRowIndexToModel(clientTable.getSelectedRow()), 0));
        else { FinancialDocument document = selectedDoc(); if (document != null) party = document.partyDisplay(); }
        if (party == null || party.isBlank()) { UiUtil.showInfo(this, "Seleccione un cliente o una factura."); return; }
        // `clientName` is a final copy of the party so the lambdas below can capture it.
        String activeCompanyId = app.getActiveCompanyId(); String clientName = party; Set<String> documentIds = new HashSet<>(); List<StatementEvent> events = new ArrayList<>();
        // Unlike refresh, no year, month or type filter applies. Every issued, tax-eligible,
        // non-retention document whose display name matches exactly is included, notes as well.
        for (FinancialDocument document : app.getAppData().documents)
            if (Objects.equals(activeCompanyId, document.companyId) && document.direction == Enums.Direction.EMITIDO && !document.isRetention() && Objects.equals(clientName, document.partyDisplay()) && document.taxEligible) {
                // Credit notes reduce the balance; invoices and debit notes add to it. Order 10
                // places documents before cash movements on the same date.
                documentIds.add(document.id); double amount = document.isCreditNote() ? -document.total : document.total; String label = document.isCreditNote() ? "NOTA CRÉDITO" : (document.isDebitNote() ? "NOTA DÉBITO" : "FACTURA"); events.add(new StatementEvent(document.issueDate, 10, label + " " + document.number, amount));
            }
        // Only non-voided movements tied to one of the collected document ids count.
        for (CashMovement movement : app.getAppData().cashMovements)
            if (!movement.voided && Objects.equals(activeCompanyId, movement.companyId) && documentIds.contains(movement.documentId)) {
                double amount; String label;
                // Collections lower the balance. Credit compensations and refunds to the customer
                // raise it. Any other movement type is skipped.
                if (movement.type == Enums.CashType.COBRO) { amount = -movement.amount; label = "COBRO" + (("COMPENSACION_CREDITO".equals(movement.paymentMethod)) ? " / COMPENSACIÓN" : ""); }
                else if (movement.type == Enums.CashType.COMPENSACION_CREDITO) { amount = movement.amount; label = "APLICACIÓN DE SALDO A FAVOR"; }
                else if (movement.type == Enums.CashType.DEVOLUCION_CLIENTE) { amount = movement.amount; label = "DEVOLUCIÓN AL CLIENTE"; }
                else continue;
                events.add(new StatementEvent(movement.date, 20, label + " " + safe(movement.receiptConcept), amount));
            }
        // Events are sorted by date, with undated events first. The order field breaks ties, so a
        // same-day invoice comes before its payment.
        events.sort(Comparator.comparing((StatementEvent e) -> e.date == null ? LocalDate.MIN : e.date).thenComparingInt(e -> e.order));
        List<String> textLines = new ArrayList<>();
        textLines.add("Fecha        Movimiento                                      Débito/Crédito       Saldo");
        textLines.add("--------------------------------------------------------------------------------------------------------------");
        // Running balance for the PDF text. Example: an invoice of 100 then a collection of 120
        // gives 100, then -20, and the footer reports a customer credit of 20.
        double balanceRunning = 0;
        for (StatementEvent event : events) {
            balanceRunning += event.amount;
            // Fixed-width columns for the PDF text, with `pad` cutting labels at 47 characters.
            textLines.add(String.format(Locale.US, "%-12s %-47s %14s %16s", String.valueOf(event.date), pad(event.label, 47), (event.amount < 0 ? "-" : "+") + UiUtil.currencyFormat.format(Math.abs(event.amount)), formatSigned(balanceRunning)));
        }
        textLines.add(""); if (balanceRunning < -0.009) textLines.add("#SALDO A FAVOR DEL CLIENTE: " + UiUtil.currencyFormat.format(-balanceRunning)); else textLines.add("#SALDO PENDIENTE: " + UiUtil.currencyFormat.format(Math.max(0, balanceRunning)));
        DefaultTableModel model = UiUtil.createTableModel(new String[] { "Fecha", "Movimiento", "Débito", "Crédito", "Saldo" });
        // The same running balance is computed again for the on-screen table, where credits appear
        // as positive numbers in the Crédito column.
        double displayBalance = 0;
        for (StatementEvent event : events) {
            displayBalance += event.amount;
            model.addRow(new Object[] { event.date, event.label, event.amount > 0 ? UiUtil.currencyFormat.format(event.amount) : "", event.amount < 0 ? UiUtil.currencyFormat.format(-event.amount) : "", UiUtil.currencyFormat.format(displayBalance) });
        }
        // The row sorter lets the user reorder rows, but each Saldo value stays the one computed
        // in date order.
        JTable statementTable = new JTable(model); statementTable.setAutoCreateRowSorter(true); statementTable.setRowHeight(25);
        JScrollPane scroll = UiUtil.scrollableTable(statementTable); scroll.setPreferredSize(new Dimension(920, 520));
        // The header shows a debt of at least zero, and adds the customer credit when the final
        // balance is below -0.009.
        JLabel header = new JLabel("Cliente: " + party + "     Saldo: " + UiUtil.currencyFormat.format(Math.max(0, displayBalance)) + (displayBalance < -0.009 ? "     Saldo a favor: " + UiUtil.currencyFormat.format(-displayBalance) : "")); header.setFont(header.getFont().deriveFont(Font.BOLD, 14f));
        JButton pdf = Theme.primaryButton("PDF"); JButton print = Theme.secondaryButton("Imprimir"); JButton close = Theme.secondaryButton("Cerrar"); JPanel actions = UiUtil.wrapPanel(pdf, print, close);
        JPanel panel = new JPanel(new BorderLayout(8, 8)); panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12)); panel.add(header, BorderLayout.NORTH); panel.add(scroll, BorderLayout.CENTER); panel.add(actions, BorderLayout.SOUTH);
        // The dialog is modal to the whole application and Escape disposes it. `setVisible` at the
        // end blocks until the dialog closes.
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), "Estado de cuenta · " + party, Dialog.ModalityType.APPLICATION_MODAL); dialog.setContentPane(panel); UiUtil.fitDialog(dialog, this, 980, 650); dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Each click writes a new timestamped PDF from `textLines` and opens it. Print does the
        // same, then sends the file to a print dialog.
        pdf.addActionListener(e -> { try { Path path = statementReportPath(clientName); ReportPdfExporter.writeCompanyReport(path, app.getActiveCompany(), "ESTADO DE CUENTA", clientName, textLines); ReportPdfExporter.openPdf(path); } catch (Exception ex) { UiUtil.showError(this, ex); } });
        print.addActionListener(e -> { try { Path path = statementReportPath(clientName); ReportPdfExporter.writeCompanyReport(path, app.getActiveCompany(), "ESTADO DE CUENTA", clientName, textLines); ReportPdfExporter.printWithDialog(path, this); } catch (Exception ex) { UiUtil.showInfo(this, ex.getMessage()); } });
        close.addActionListener(e -> dialog.dispose()); dialog.setVisible(true);
    }

    private void multiCollection() {
        String party = null;
        // Same selection rule as the statement: a customer row wins over a detail row.
        if (clientTable.getSelectedRow() >= 0) party = String.valueOf(clientModel.getValueAt(clientTable.convertRowIndexToModel(clientTable.getSelectedRow()), 0));
        else { FinancialDocument selected = selectedDoc(); if (selected != null) party = selected.partyDisplay(); }
        if (party == null || party.isBlank()) { UiUtil.showInfo(this, "Seleccione un cliente o factura."); return; }
        String currentParty = party;
        List<FinancialDocument> invoices = app.getAppData().documents.stream()
                .filter(d -> Objects.equals(d.companyId, app.getActiveCompanyId()) && d.direction == Enums.Direction.EMITIDO && d.isInvoice() && d.taxEligible && Objects.equals(currentParty, d.partyDisplay()) && app.pendingBalance(d) > 0.009).toList();
        if (invoices.isEmpty()) { UiUtil.showInfo(this, "No hay facturas pendientes."); return; }
        // Column 0 reports `Boolean` so it renders as a checkbox. Only the checkbox and the amount
        // column can be edited.
        DefaultTableModel invoiceModel = new DefaultTableModel(new String[] { "Cobrar", "Factura", "Saldo", "Aplicar" }, 0){ public Class<?> getColumnClass(int c){ return c==0? Boolean.class : Object.class; } public boolean isCellEditable(int r,int c){ return c==0||c==3; } };
        // Every row starts checked, with the full pending balance as its amount, written with a
        // dot decimal.
        for (FinancialDocument invoice : invoices) invoiceModel.addRow(new Object[] { true, invoice.number, UiUtil.currencyFormat.format(app.pendingBalance(invoice)), String.format(Locale.US, "%.2f", app.pendingBalance(invoice)) });
        JTable grid = new JTable(invoiceModel); JComboBox<String> method = new JComboBox<>(new String[] { "01 - EFECTIVO", "16 - TARJETA DÉBITO", "19 - TARJETA CRÉDITO", "20 - TRANSFERENCIA / OTROS" }); JTextField reference = new JTextField(); JTextField note = new JTextField("Cobro agrupado");
        JPanel form = new JPanel(new BorderLayout(8, 8)); form.add(new JScrollPane(grid), BorderLayout.CENTER); form.add(UiUtil.formGrid("Forma de cobro", method, "Referencia / depósito", reference, "Observación", note), BorderLayout.SOUTH); form.setPreferredSize(new Dimension(760, 460));
        if (UiUtil.showFormDialog(this, form, "Cobro de varias facturas · " + party, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
        // Row i maps to `invoices.get(i)` because rows were added in list order and the grid has
        // no sorter. Unchecked rows and amounts of zero or less are skipped. A single unparsable
        // amount throws, and then nothing is registered.
        try { Map<FinancialDocument, Double> payments = new LinkedHashMap<>(); for (int i = 0; i < invoiceModel.getRowCount(); i++) if (Boolean.TRUE.equals(invoiceModel.getValueAt(i, 0))) { double value = Double.parseDouble(String.valueOf(invoiceModel.getValueAt(i, 3)).replace(",", ".")); if (value > 0) payments.put(invoices.get(i), value); }
            // The payment method code is the first two characters of the chosen item, such as 01
            // or 20.
            app.registerGroupedCollection(payments, String.valueOf(method.getSelectedItem()).substring(0, 2), reference.getText().trim(), note.getText().trim()); refresh(); UiUtil.showInfo(this, "Cobro agrupado registrado."); } catch (Exception e) { UiUtil.showInfo(this, e.getMessage()); }
    }

    /**
     * Reports go into a REPORTES/ESTADOS_CUENTA folder under the company directory, created if
     * needed. The file name adds the cleaned customer name and a timestamp to the second.
     */
    private Path statementReportPath(String party) throws Exception { Path folder = app.getDocumentStorage().companyDirectory(app.getActiveCompany()).resolve("REPORTES").resolve("ESTADOS_CUENTA"); Files.createDirectories(folder); return folder.resolve("ESTADO_CUENTA_" + DocumentStorageService.safe(party) + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".pdf"); }
    /**
     * Pads with spaces up to `width`, or cuts down to `width`; null counts as empty.
     */
    private static String pad(String value, int width) { String v = safe(value); return v.length() >= width ? v.substring(0, width) : v + " ".repeat(width - v.length()); }
    /**
     * Exports the detail table through `ExcelExporter` under a fixed file-name prefix. A null path
     * shows no message.
     */
    private void exportCsv() { try { Path path = ExcelExporter.chooseAndExport(this, detailTable, "ACME_CARTERA_CXC"); if (path != null) UiUtil.showInfo(this, "Excel generado: " + path); } catch (Exception e) { UiUtil.showError(this, e); } }

    /**
     * Right-click menus repeat the toolbar actions on the detail and customer tables, so the same
     * selection rules apply to them.
     */
    private void installContextMenus() {
        JPopupMenu detailMenu = new JPopupMenu();
        JMenuItem statement = new JMenuItem("Estado de cuenta");
        JMenuItem multi = new JMenuItem("Cobrar varias facturas");
        JMenuItem promise = new JMenuItem("Crear promesa de pago");
        JMenuItem task = new JMenuItem("Crear tarea de cobro");
        JMenuItem apply = new JMenuItem("Aplicar saldo a favor");
        JMenuItem refund = new JMenuItem("Devolver saldo a favor");
        JMenuItem export = new JMenuItem("Exportar detalle a Excel");
        statement.addActionListener(e -> showStatement());
        multi.addActionListener(e -> multiCollection());
        promise.addActionListener(e -> newPromise());
        task.addActionListener(e -> createCollectionTask());
        apply.addActionListener(e -> applyCredit());
        refund.addActionListener(e -> refundCredit());
        export.addActionListener(e -> exportCsv());
        detailMenu.add(statement); detailMenu.add(multi); detailMenu.add(promise); detailMenu.add(task); detailMenu.addSeparator(); detailMenu.add(apply); detailMenu.add(refund); detailMenu.addSeparator(); detailMenu.add(export);
        UiUtil.setTablePopup(detailTable, detailMenu);
        JPopupMenu clientMenu = new JPopupMenu(); JMenuItem clientStatement = new JMenuItem("Estado de cuenta del cliente"); JMenuItem clientExport = new JMenuItem("Exportar clientes a Excel");
        clientStatement.addActionListener(e -> showStatement()); clientExport.addActionListener(e -> { try { Path path = ExcelExporter.chooseAndExport(this, clientTable, "ACME_CARTERA_CLIENTES"); if (path != null) UiUtil.showInfo(this, "Excel generado: " + path); } catch (Exception ex) { UiUtil.showError(this, ex); } });
        clientMenu.add(clientStatement); clientMenu.add(clientExport); UiUtil.setTablePopup(clientTable, clientMenu);
    }

    /**
     * Accumulator shared by the customer and aging maps. The aging map only uses `count` and
     * `balance`.
     */
    private static class Agg { int count; int maxDays; double total; double paid; double balance; double credit; double overdue; double due30; }
    /**
     * `order` sorts same-date events: 10 for documents, 20 for cash movements.
     */
    private record StatementEvent(LocalDate date, int order, String label, double amount) {}
    /**
     * Null becomes the empty string, so concatenations and comparisons above never see null.
     */
    private static String safe(String v) { return v == null ? "" : v; }
}
