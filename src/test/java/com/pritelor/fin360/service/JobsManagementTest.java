/*
 * Checks tasks, communications, audit history, reports, expense analysis, projection and dashboard
 * figures against a fresh taxpayer database opened by JobsFixture. Most tests put records into app
 * data, save, and call fx.reopen(), so the assertions read what came back from the database and
 * not the objects held in memory. Pages are built directly and driven through the fixture's find,
 * select, click, column and answering helpers. The expected totals are worked out by hand from the
 * amounts entered in each test.
 */
package com.pritelor.fin360.service;

import static com.pritelor.fin360.service.JobsFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.*;
import com.pritelor.fin360.model.Enums.Direction;
import com.pritelor.fin360.ui.*;

import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.*;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Tasks, communications, history, reports, expense analysis, projection and dashboard over a tenant database, through their pages. */
class JobsManagementTest {
    /**
     * JUnit supplies a new temporary directory for each test, so each test starts with its own
     * database and settings.
     */
    @TempDir Path dir;
    private JobsFixture fx;
    private AppService app;
    /**
     * The current year is the reporting year; the tests move a record to last year with
     * minusYears(1) so that it falls outside this year.
     */
    private final int year = LocalDate.now().getYear();

    /**
     * The fixture bootstraps the tenant with the ADMIN owner, so the audit entries written through
     * the pages carry that username.
     */
    @BeforeEach void open() { fx = new JobsFixture(dir); app = fx.app; }
    @AfterEach void close() { fx.close(); }

    /**
     * Covers edit, reopen, close from the button, cancel from the popup menu, reopen again, then
     * the "Cerradas" filter.
     */
    @Test void taskCreatedEditedThenClosedWithAuditAndCancelledFromTheTasksPage() {
        TaskItem a = newTask("Llamar al cliente"), b = newTask("Enviar proforma");
        a.title = "Llamar al cliente ANA"; a.priority = Enums.TaskPriority.ALTA;   // as TasksPage.editTask writes an edit
        app.logAudit(a.companyId, "TAREA", a.id, "EDITAR", a.title); app.save();
        // Reopening first shows that the edited title and priority were persisted, not just held
        // in memory.
        app = fx.reopen();
        TasksPage page = new TasksPage(app);
        JTable table = find(page, JTable.class, t -> true);
        // Each action below acts on the selected row, found by the task id in column 0.
        select(table, a.id);
        find(page, JButton.class, x -> "Cerrar tarea".equals(x.getText())).doClick();
        assertTrue(app.getAppData().auditTrail.stream().anyMatch(e -> e.entityId.equals(a.id) && "CERRAR".equals(e.action) && "ADMIN".equals(e.username)));
        // The same table is reused; the close above is expected to leave b still listed so that it
        // can be selected.
        select(table, b.id);
        JPopupMenu menu = table.getComponentPopupMenu();
        find(menu, JMenuItem.class, x -> "Cancelar tarea".equals(x.getText())).doClick();
        app = fx.reopen();
        TaskItem a2 = task(a.id), b2 = task(b.id);
        assertEquals(Enums.TaskStatus.CERRADA, a2.status); assertNotNull(a2.closedAt);
        assertEquals("Llamar al cliente ANA", a2.title); assertEquals(Enums.TaskPriority.ALTA, a2.priority);
        assertEquals(Enums.TaskStatus.CANCELADA, b2.status); assertNotNull(b2.closedAt);
        page = new TasksPage(app);
        find(page, JComboBox.class, c -> "Todas".equals(c.getItemAt(0))).setSelectedItem("Cerradas");
        // Only a is expected: b was cancelled rather than closed, so the "Cerradas" filter should
        // leave it out.
        assertEquals(List.of(a.id), column(find(page, JTable.class, t -> true), 0));
    }

    /**
     * Adds the task straight to app data, writes a CREAR audit entry and saves; its due date is
     * tomorrow.
     */
    private TaskItem newTask(String title) {   // as TasksPage.editTask adds a new one
        TaskItem t = new TaskItem();
        t.companyId = app.getActiveCompanyId(); t.dueDate = LocalDate.now().plusDays(1); t.title = title;
        t.id = UniqueIdUtil.withUniqueSuffix("TAR"); app.getAppData().tasks.add(t);
        app.logAudit(t.companyId, "TAREA", t.id, "CREAR", t.title); app.save();
        return t;
    }

    /**
     * orElseThrow fails the test if a reopened database lost the task.
     */
    private TaskItem task(String id) { return app.getAppData().tasks.stream().filter(t -> t.id.equals(id)).findFirst().orElseThrow(); }

    /**
     * A shell script stands in for the mail client; the arguments it receives show what the client
     * would have been asked to compose.
     */
    @Test void savedTemplatesReachTheConfiguredMailClientAndWhatsAppMode() throws Exception {
        Path client = dir.resolve("thunderbird.sh"), out = dir.resolve("compose.txt");
        // The script writes to a .tmp file and then moves it into place, so the polling loop below
        // never reads a half-written file.
        Files.writeString(client, "#!/bin/sh\nprintf '%s\\n' \"$@\" > '" + out + ".tmp' && mv '" + out + ".tmp' '" + out + "'\n");
        assertTrue(client.toFile().setExecutable(true));
        String cid = app.getActiveCompanyId();
        CommunicationConfig c = app.getCommunicationConfig(cid);   // as the communications pages save it
        c.emailSubject = "Comprobante {DOCUMENTO}"; c.emailBody = "Estimado {CLIENTE}: total {TOTAL} de {EMPRESA}"; c.whatsappBody = "Hola {CLIENTE}";
        app.getWorkstationSettings().setLocalEmailClient("THUNDERBIRD");
        app.getWorkstationSettings().setThunderbirdPath(client.toString());
        app.getWorkstationSettings().setWhatsappMode("WEB");
        // Settings and templates are saved and then reloaded by reopen, so the assertions depend
        // on the stored configuration.
        app.saveWorkstationSettings(); app.recordAudit(cid, "COMUNICACION", cid, "ACTUALIZAR", "Plantillas"); app.save();
        app = fx.reopen();
        CommunicationConfig cfg = app.getCommunicationConfig(cid);
        Company company = app.getActiveCompany();
        ElectronicInvoice inv = new ElectronicInvoice();
        inv.companyId = cid; inv.customerName = "ANA PEREZ"; inv.customerEmail = "ana@example.com"; inv.sequential = 7;
        // One line of 1 × 100 at 15% IVA gives the $115.00 that the body template's {TOTAL} is
        // expected to show.
        ElectronicInvoiceLine line = new ElectronicInvoiceLine(); line.quantity = 1; line.unitPrice = 100; line.ivaRate = 15; inv.lines.add(line);
        Path docs = Files.createDirectories(dir.resolve("docs")); Files.writeString(docs.resolve("RIDE.pdf"), "%PDF");
        CommunicationService.sendEmail(inv, company, cfg, docs, app.getWorkstationSettings());
        // The client runs as a separate process, so the test polls for up to about 5 seconds (100
        // × 50 ms) for its output file.
        for (int i = 0; i < 100 && !Files.exists(out); i++) Thread.sleep(50);
        String compose = Files.readString(out);
        assertTrue(compose.startsWith("-compose\n"), compose);
        assertTrue(compose.contains("to='ana@example.com',subject='Comprobante " + inv.displayType() + " " + inv.documentNumber() + "'"), compose);
        assertTrue(compose.contains("body='Estimado ANA PEREZ: total $115.00 de " + company.name + "'"), compose);
        assertTrue(compose.contains("attachment='" + docs.resolve("RIDE.pdf").toUri()), compose);
        // The "nada" path is never created; the error cases below are expected to fail on the
        // email or client check before any attachment is read.
        Path none = dir.resolve("nada");
        inv.customerEmail = "";
        // An empty customer email must be refused with this exact message.
        assertEquals("El cliente no tiene correo configurado.", assertThrows(IllegalArgumentException.class, () -> CommunicationService.sendEmail(inv, company, cfg, none, app.getWorkstationSettings())).getMessage());
        inv.customerEmail = "ana@example.com"; app.getWorkstationSettings().setThunderbirdPath(dir.resolve("falta").toString());
        // A client path that points to no file must be refused with a message starting "Configure
        // Thunderbird".
        assertTrue(assertThrows(IllegalArgumentException.class, () -> CommunicationService.sendEmail(inv, company, cfg, none, app.getWorkstationSettings())).getMessage().startsWith("Configure Thunderbird"));
        assertEquals("WEB", app.getWorkstationSettings().getWhatsappMode());
        inv.customerPhone = "12345";
        // A five-digit phone is expected to be rejected as an invalid WhatsApp number.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> CommunicationService.sendWhatsApp(inv, company, cfg, app.getWorkstationSettings())).getMessage().startsWith("Número WhatsApp no válido"));
    }

    /**
     * The third entry belongs to company "OTRA" and must never appear on the active company's
     * page.
     */
    @Test void historyPageFiltersTheAuditTrailByEntityAndText() {
        String cid = app.getActiveCompanyId();
        app.recordAudit(cid, "TAREA", "T1", "CREAR", "Llamar a Ana");
        app.recordAudit(cid, "COBRO", "C1", "REGISTRAR", "Cobro factura 7 de Ana");
        app.recordAudit("OTRA", "TAREA", "T2", "CREAR", "Llamar a Ana en otra empresa");
        app.save();
        HistoryPage page = new HistoryPage(app);
        JTable table = find(page, JTable.class, t -> true);
        // The entity combo is found because its first item is "TODAS"; choosing "TAREA" should
        // leave only this company's task entry.
        find(page, JComboBox.class, c -> "TODAS".equals(c.getItemAt(0))).setSelectedItem("TAREA");
        assertEquals(List.of("Llamar a Ana"), column(table, 5));
        find(page, JComboBox.class, c -> "TODAS".equals(c.getItemAt(0))).setSelectedItem("TODAS");
        // The search field is picked out by its width of 18 columns.
        JTextField search = find(page, JTextField.class, f -> f.getColumns() == 18);
        // postActionEvent fires the field's action listeners as pressing Enter would; lowercase
        // "ana" is expected to match "Ana".
        search.setText("ana"); search.postActionEvent();
        // Sorting makes the check independent of the table's row order.
        assertEquals(List.of("Cobro factura 7 de Ana", "Llamar a Ana"), column(table, 5).stream().sorted().toList());
        Customer ana = new Customer(); ana.companyId = cid; ana.taxId = "0912345678"; ana.name = "ANA PEREZ";   // as CustomersPage saves one
        String anaId = app.saveCustomer(ana).id;
        search.setText(""); find(page, JComboBox.class, c -> "TODAS".equals(c.getItemAt(0))).setSelectedItem("TERCERO");
        // Column 3 holds the entity id; saving a customer is expected to add an audit row under
        // the entity "TERCERO".
        assertEquals(List.of(anaId), column(table, 3), "customers are audited as TERCERO");
    }

    /**
     * Builds one dataset that feeds every report, then checks each report's summary label and row
     * count, one filter, and the Excel and PDF exports.
     */
    @Test void eachReportOfTheReportsCentreIsBuiltFromTheDataAndExported() throws Exception {
        String cid = app.getActiveCompanyId();
        FinancialDocument inv = fx.document(Direction.EMITIDO, "FACTURA", "001-001-000000001", "0912345678", "ANA PEREZ", 100);
        fx.document(Direction.EMITIDO, "NOTA DE CRÉDITO", "001-001-000000002", "0912345678", "ANA PEREZ", 10);
        fx.document(Direction.EMITIDO, "NOTA DE DÉBITO", "001-001-000000003", "0912345678", "ANA PEREZ", 5);
        fx.document(Direction.RECIBIDO, "FACTURA", "002-001-000000010", "1790000000001", "PROVEEDOR UNO", 40);
        fx.document(Direction.RECIBIDO, "RETENCIÓN", "002-001-000000011", "1790000000001", "PROVEEDOR UNO", 2);
        // The 30 collected against the 100 invoice leaves the saldo of 70 expected in rows 0 and
        // 5.
        cash(Enums.CashType.COBRO, 30, "EFECTIVO").documentId = inv.id;
        ElectronicInvoice e = new ElectronicInvoice(); e.id = "EI1"; e.companyId = cid; e.customerName = "ANA PEREZ"; e.customerTaxId = "0912345678";
        for (double[] l : new double[][]{{2, 50, 15}, {1, 10, 0}}) { ElectronicInvoiceLine x = new ElectronicInvoiceLine(); x.quantity = l[0]; x.unitPrice = l[1]; x.ivaRate = l[2]; e.lines.add(x); }
        app.getAppData().electronicInvoices.add(e);
        CashMovement pos = cash(Enums.CashType.COBRO, 125, "EFECTIVO"); pos.electronicDocumentId = e.id; pos.cashSessionId = "CAJA1";
        PosCashSession s = new PosCashSession(); s.id = "CAJA1"; s.companyId = cid; s.username = "ADMIN"; s.openingCash = 20; s.expectedCash = 145; s.countedCash = 144; s.difference = -1; s.status = "CERRADA";
        app.getAppData().posCashSessions.add(s);
        ElectronicRetention r = new ElectronicRetention(); r.id = "RT1"; r.companyId = cid; r.supplierName = "PROVEEDOR UNO";
        ElectronicRetentionLine rl = new ElectronicRetentionLine(); rl.retainedValue = 4; r.lines.add(rl); app.getAppData().electronicRetentions.add(r);
        // A credit of 200 and a debit of 50 give the 150.00 expected in the report with two
        // records.
        bank(200, 0, Enums.ReconciliationStatus.CONCILIADO); bank(0, 50, Enums.ReconciliationStatus.PENDIENTE);
        for (String kind : new String[]{"PRODUCTO", "SERVICIO"}) { ProductService p = new ProductService(); p.id = UniqueIdUtil.withUniqueSuffix("PS"); p.companyId = cid; p.kind = kind; p.name = kind; p.stock = 8; app.getAppData().productsServices.add(p); }
        app.save();
        app = fx.reopen();
        long audits = app.getAppData().auditTrail.stream().filter(a -> cid.equals(a.companyId)).count();
        // One row per report in combo order: the record-count label, the total and the saldo (null
        // where no saldo is shown). Row 11's 157.00 is 100 + 10 + 5 + 40 + 2 across the five
        // documents. The last row's count is taken from the audit trail because the saves above
        // add entries.
        String[][] expected = {{"Registros: 1", "100.00", "70.00"}, {"Ítems: 2", "125.00", null}, {"Registros: 1", "10.00", null}, {"Registros: 1", "5.00", null},
                {"Registros: 1", "4.00", null}, {"Registros: 1", "100.00", "70.00"}, {"Registros: 1", "40.00", "40.00"}, {"Registros: 1", "125.00", null},
                {"Registros: 1", "145.00", null}, {"Registros: 2", "150.00", null}, {"Registros: 1", "8.00", null}, {"Registros: 5", "157.00", null}, {"Registros: " + audits, "0.00", null}};
        ReportsPage page = new ReportsPage(app);
        JComboBox<?> type = find(page, JComboBox.class, c -> "Facturas emitidas".equals(c.getItemAt(0)));
        JTable table = find(page, JTable.class, t -> true);
        // The loop below assumes exactly 13 reports.
        assertEquals(13, type.getItemCount());
        for (int i = 0; i < 13; i++) {
            // refresh() is called after each selection so that the label and table are rebuilt
            // before they are read.
            type.setSelectedIndex(i); page.refresh();
            String text = find(page, JLabel.class, l -> l.getText().startsWith("Registros") || l.getText().startsWith("Ítems")).getText();
            // Report index 1 labels its sum "Total detalle"; every other report uses "Total".
            String want = expected[i][0] + (i == 1 ? "   · Total detalle: $" : "   · Total: $") + expected[i][1] + (expected[i][2] == null ? "" : "   · Saldo: $" + expected[i][2]);
            assertEquals(want, text, String.valueOf(type.getItemAt(i)));
            // The digits of the count label must equal the table's row count.
            assertEquals(Integer.parseInt(expected[i][0].replaceAll("\\D", "")), table.getRowCount());
        }
        type.setSelectedItem("Documentos tributarios");
        // The text filter is found by its 15 columns; "proveedor uno" should keep only that
        // supplier's two received documents.
        find(page, JTextField.class, f -> f.getColumns() == 15).setText("proveedor uno"); page.refresh();
        assertEquals(List.of("002-001-000000010", "002-001-000000011"), column(table, 2).stream().sorted().toList());
        // Clearing the filter before switching back to "Facturas emitidas" keeps the export to the
        // one emitted invoice.
        find(page, JTextField.class, f -> f.getColumns() == 15).setText("");
        type.setSelectedItem("Facturas emitidas");
        Path xlsx = dir.resolve("reporte.xlsx"), pdf = dir.resolve("reporte.pdf");
        ExcelExporter.exportTable(table, xlsx);
        try (XSSFWorkbook wb = new XSSFWorkbook(Files.newInputStream(xlsx))) {
            Sheet sh = wb.getSheetAt(0);
            // A last row index of 1 means a header plus one data row; cells 8 and 9 hold the total
            // and the saldo.
            assertEquals(1, sh.getLastRowNum());
            assertEquals("001-001-000000001", sh.getRow(1).getCell(2).getStringCellValue());
            assertEquals(100.0, sh.getRow(1).getCell(8).getNumericCellValue());
            assertEquals(70.0, sh.getRow(1).getCell(9).getNumericCellValue());
        }
        ReportPdfExporter.writeTablePdf(table, pdf, "Facturas emitidas");
        try (PDDocument doc = PDDocument.load(pdf.toFile())) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("Facturas emitidas") && text.contains("001-001-000000001") && text.contains("ANA PEREZ"), text);
        }
    }

    /**
     * Adds the movement to app data without saving, so a caller can still change it (as documentId
     * is set above) before app.save().
     */
    private CashMovement cash(Enums.CashType type, double amount, String method) {
        CashMovement m = new CashMovement(); m.id = UniqueIdUtil.withUniqueSuffix("MOV"); m.companyId = app.getActiveCompanyId();
        m.type = type; m.amount = amount; m.paymentMethod = method; m.date = LocalDate.now();
        app.getAppData().cashMovements.add(m);
        return m;
    }

    private void bank(double credit, double debit, Enums.ReconciliationStatus status) {
        BankMovement b = new BankMovement(); b.id = UniqueIdUtil.withUniqueSuffix("BAN"); b.companyId = app.getActiveCompanyId();
        b.date = LocalDate.now(); b.credit = credit; b.debit = debit; b.reconciliationStatus = status; b.description = "MOVIMIENTO";
        app.getAppData().bankMovements.add(b);
    }

    /**
     * Only this year's received documents are grouped here: the retention, the emitted invoice and
     * last year's invoice should all be left out.
     */
    @Test void expenseAnalysisGroupsReceivedDocumentsByCategoryNetOfCreditNotes() {
        fx.document(Direction.RECIBIDO, "FACTURA", "002-001-000000001", "1790000000001", "LUZ S.A.", 300).category = "Servicios";
        fx.document(Direction.RECIBIDO, "NOTA DE CRÉDITO", "002-001-000000002", "1790000000001", "LUZ S.A.", 50).category = "Servicios";
        fx.document(Direction.RECIBIDO, "FACTURA", "002-001-000000003", "1790000000002", "FERRETERIA", 750);
        fx.document(Direction.RECIBIDO, "RETENCIÓN", "002-001-000000004", "1790000000002", "FERRETERIA", 30);
        fx.document(Direction.EMITIDO, "FACTURA", "001-001-000000001", "0912345678", "ANA PEREZ", 900);
        FinancialDocument old = fx.document(Direction.RECIBIDO, "FACTURA", "002-001-000000005", "1790000000002", "FERRETERIA", 400);
        old.issueDate = old.issueDate.minusYears(1); old.category = "Servicios";
        app.save();
        app = fx.reopen();
        JTable table = find(new ExpenseAnalysisPage(app), JTable.class, t -> true);
        // Servicios is 300 − 50 = 250 over two documents, and the uncategorised invoice is 750. Of
        // the 1000 in total these make 25% and 75%.
        assertEquals(List.of("Servicios", "Sin categoría"), column(table, 0));
        assertEquals(List.of(2, 1), column(table, 1));
        assertEquals(List.of("$250.00", "$750.00"), column(table, 2));
        assertEquals(List.of(String.format("%.1f%%", 25.0), String.format("%.1f%%", 75.0)), column(table, 4));
    }

    @Test void projectionMonthsFollowThePlansAndTheScenarioOnRecalculate() {
        plan(Enums.PlanType.INGRESO, Enums.Frequency.MENSUAL, 1000, YearMonth.of(year, 1), YearMonth.of(year, 12), true);
        plan(Enums.PlanType.GASTO, Enums.Frequency.ANUAL, 1200, YearMonth.of(year, 3), YearMonth.of(year + 1, 12), true);
        plan(Enums.PlanType.GASTO, Enums.Frequency.UNICO, 300, YearMonth.of(year, 6), null, true);
        plan(Enums.PlanType.INGRESO, Enums.Frequency.MENSUAL, 5000, YearMonth.of(year, 1), YearMonth.of(year, 12), false);
        app.save();
        app = fx.reopen();
        // The expected net is 1000 × 0.80 = 800 each month, less 1200 × 1.05 = 1260 in March and
        // 300 × 1.05 = 315 in June. The inactive 5000 plan is not counted, and the annual plan
        // falls only once in this year.
        double[] net = IntStream.rangeClosed(1, 12).mapToDouble(m -> 800 - (m == 3 ? 1260 : 0) - (m == 6 ? 315 : 0)).toArray();
        var series = new FinanceAnalytics().monthlySeries(app.getAppData(), app.getActiveCompanyId(), year, 0, .80, 1.05);
        double run = 0;
        ProjectionPage page = new ProjectionPage(app);
        // The page is expected to open on "Conservador", and its figures must equal the series
        // computed with 0.80 and 1.05.
        assertEquals("Conservador", find(page, JComboBox.class, c -> "Conservador".equals(c.getItemAt(0))).getSelectedItem());
        // The projection table is the one with nine columns; column 7 is the month's net and
        // column 8 the running total.
        JTable table = find(page, JTable.class, t -> t.getColumnCount() == 9);
        for (int m = 0; m < 12; m++) {
            run += net[m];
            assertEquals(net[m], series.get(m).plannedNet(), 1e-9); assertEquals(run, series.get(m).cumulative(), 1e-9);
            assertEquals(UiUtil.currencyFormat.format(net[m]), table.getValueAt(m, 7));
            assertEquals(UiUtil.currencyFormat.format(run), table.getValueAt(m, 8));
        }
        // A further one-off expense of 100 in December, scaled by 1.05, should lower December's
        // running total by 105 after Recalcular.
        plan(Enums.PlanType.GASTO, Enums.Frequency.UNICO, 100, YearMonth.of(year, 12), null, true);   // as addPlan stores one
        app.save();
        find(page, JButton.class, b -> "Recalcular".equals(b.getText())).doClick();
        assertEquals(UiUtil.currencyFormat.format(run - 105), table.getValueAt(11, 8));
    }

    /**
     * A null end makes the plan a single month, with endDate equal to startDate.
     */
    private void plan(Enums.PlanType type, Enums.Frequency freq, double amount, YearMonth start, YearMonth end, boolean active) {
        PlanEntry p = new PlanEntry(); p.id = UniqueIdUtil.withUniqueSuffix("PLA"); p.companyId = app.getActiveCompanyId();
        p.type = type; p.frequency = freq; p.amount = amount; p.active = active; p.concept = type + " " + amount;
        p.startDate = start.atDay(1); p.endDate = end == null ? p.startDate : end.atDay(1);
        app.getAppData().plans.add(p);
    }

    /**
     * The expected KPIs are sales of 900 (1000 − 100, leaving out the non-taxable and last-year
     * invoices), 200 collected, 300 bought, 120 paid (100 + 20), 700 receivable (900 − 200) and
     * 180 payable (300 − 120). Bank figures are 500 credit and 80 debit, and the final 1 is
     * expected from the single pending bank movement.
     */
    @Test void dashboardKpisCountTheYearsTaxableDocumentsCashAndBank() {
        fx.document(Direction.EMITIDO, "FACTURA", "001-001-000000001", "0912345678", "ANA PEREZ", 1000);
        fx.document(Direction.EMITIDO, "NOTA DE CRÉDITO", "001-001-000000002", "0912345678", "ANA PEREZ", 100);
        fx.document(Direction.EMITIDO, "FACTURA", "001-001-000000003", "0912345678", "ANA PEREZ", 500).taxEligible = false;
        FinancialDocument old = fx.document(Direction.EMITIDO, "FACTURA", "001-001-000000004", "0912345678", "ANA PEREZ", 400);
        old.issueDate = old.issueDate.minusYears(1);
        fx.document(Direction.RECIBIDO, "FACTURA", "002-001-000000001", "1790000000001", "LUZ S.A.", 300);
        fx.document(Direction.RECIBIDO, "RETENCIÓN", "002-001-000000002", "1790000000001", "LUZ S.A.", 30);
        // The 50 settled by COMPENSACION_CREDITO is expected not to count towards the 200
        // collected.
        cash(Enums.CashType.COBRO, 200, "EFECTIVO"); cash(Enums.CashType.COBRO, 50, "COMPENSACION_CREDITO");
        cash(Enums.CashType.PAGO, 100, "TRANSFERENCIA"); cash(Enums.CashType.DEVOLUCION_CLIENTE, 20, "EFECTIVO");
        bank(500, 0, Enums.ReconciliationStatus.CONCILIADO); bank(0, 80, Enums.ReconciliationStatus.PENDIENTE);
        app.save();
        app = fx.reopen();
        assertEquals(new FinanceAnalytics.Kpis(900, 200, 300, 120, 700, 180, 500, 80, 1), new FinanceAnalytics().computeKpis(app.getAppData(), app.getActiveCompanyId(), year));
        DashboardPage page = new DashboardPage(app);
        Container card = find(page, JLabel.class, l -> "CUENTAS POR COBRAR".equals(l.getText())).getParent();
        assertNotNull(find(card, JLabel.class, l -> "$700.00".equals(l.getText())));
        // Each movement is reversed through its own cash page, and answering fills the "Motivo"
        // field of the dialog that opens. The unchanged KPIs below show that a movement and its
        // reversal cancel out.
        for (CashMovement reversed : List.of(cash(Enums.CashType.COBRO, 20, "EFECTIVO"), cash(Enums.CashType.PAGO, 30, "EFECTIVO"))) {
            CashPage cashPage = new CashPage(app, reversed.type);
            answering(() -> { select(find(cashPage, JTable.class, t -> true), reversed.id); click(cashPage, "Reversar"); }, "Motivo", "error de registro");
        }
        assertEquals(new FinanceAnalytics.Kpis(900, 200, 300, 120, 700, 180, 500, 80, 1), new FinanceAnalytics().computeKpis(app.getAppData(), app.getActiveCompanyId(), year));
        // Index month − 1 picks the current month from the series, since every movement is dated
        // today.
        var month = new FinanceAnalytics().monthlySeries(app.getAppData(), app.getActiveCompanyId(), year, 0, 1, 1).get(LocalDate.now().getMonthValue() - 1);
        assertEquals(List.of(200.0, 120.0), List.of(month.collected(), month.paid()));
        // The expense page's "Pagado" figure is expected to show only the 100 payment, not the 20
        // refund to the customer.
        assertNotNull(find(new ExpenseAnalysisPage(app), JLabel.class, l -> l.getText().contains("Pagado") && l.getText().contains("$100.00")));
    }
}
