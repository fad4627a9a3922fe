/*
 * Runs each configuration job the way its screen does, then restarts the application through
 * JobsFixture.reopen to check that the saved result is what the other services read back. Every
 * test gets a fresh fixture in its own temporary folder, and app must be replaced by the value
 * reopen returns, since later checks read from the restarted instance. Many tests change AppData
 * lists directly, as the pages' save code does, and record the same audit entry. Others drive the
 * real Swing pages through the fixture's fill, click, select, find and answering helpers, where
 * answering supplies dialog answers and returns the messages shown.
 */
package com.pritelor.fin360.service;

import static com.pritelor.fin360.service.JobsFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.pritelor.fin360.einvoice.WindowsCredentialProtector;
import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.*;
import com.pritelor.fin360.model.Enums.Direction;
import com.pritelor.fin360.security.PasswordService;
import com.pritelor.fin360.persistence.WorkstationSettings;
import com.pritelor.fin360.ui.ConfigPage;
import com.pritelor.fin360.ui.MainFrame;
import com.pritelor.fin360.ui.RideOwnerPage;
import com.pritelor.fin360.ui.RideVisualDesignerDialog;
import com.pritelor.fin360.ui.SecurityPage;
import com.pritelor.fin360.ui.SriConfigPage;
import com.pritelor.fin360.ui.UIScaleManager;

import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.MenuSelectionManager;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Configuration, SRI configuration, users, appearance, RIDE formats, data cleanup and Excel export, then read after a restart. */
class JobsConfigurationTest {
    @TempDir Path dir;
    /**
     * Owns the data folder; reopen gives a new AppService over what was saved.
     */
    private JobsFixture fx;
    /**
     * The current service. Because it is a field, lambdas that use it after a reopen read the new
     * instance rather than a captured old one.
     */
    private AppService app;

    /**
     * A new fixture for each test, so no data or settings carry over between tests.
     */
    @BeforeEach void open() { fx = new JobsFixture(dir); app = fx.app; }
    @AfterEach void close() { fx.close(); }

    @Test void catalogCategoryAndCostCentreEditsAreWhatTheOtherScreensOffer() {
        String cid = app.getActiveCompanyId();
        GeneralCatalog segment = app.findActiveCatalog("SEGMENTO");
        List<GeneralCatalogItem> items = app.getAppData().generalCatalogItems.stream().filter(i -> i.catalogId.equals(segment.id)).toList();
        // Renamed and deactivated items stay in the list; only their fields change.
        items.stream().filter(i -> i.name.equals("Nuevo")).findFirst().orElseThrow().name = "Cliente nuevo";   // ConfigPage "Editar valor"
        items.stream().filter(i -> i.name.equals("Ocasional")).findFirst().orElseThrow().active = false;    // "Estado"
        GeneralCatalogItem added = new GeneralCatalogItem(); added.id = UniqueIdUtil.withUniqueSuffix("GCI"); added.catalogId = segment.id; added.code = "MAYORISTA"; added.name = "Mayorista";
        app.getAppData().generalCatalogItems.add(added);
        // The second category is added already inactive, so the active list read after the restart
        // must leave it out.
        NamedItem supplies = new NamedItem(UniqueIdUtil.withUniqueSuffix("CAT"), "Insumos", cid), old = new NamedItem(UniqueIdUtil.withUniqueSuffix("CAT"), "Viejos", cid);
        old.active = false;
        app.getAppData().categories.add(supplies); app.getAppData().categories.add(old);
        // The subcategory points at its parent through parentId, which
        // listSubcategories(supplies.id) is expected to match below.
        NamedItem screws = new NamedItem(); screws.id = UniqueIdUtil.withUniqueSuffix("SUB"); screws.companyId = cid; screws.name = "Tornillos"; screws.parentId = supplies.id; screws.parentName = supplies.name;
        app.getAppData().subcategories.add(screws);
        app.getAppData().costCenters.add(new NamedItem(UniqueIdUtil.withUniqueSuffix("CC"), "Planta", cid));
        app.save();
        app = fx.reopen();
        // ensureGeneralCatalogs runs again after the restart, and the next assertions fail if it
        // brings back Nuevo or reactivates Ocasional.
        app.ensureGeneralCatalogs(cid);
        List<String> names = app.listCatalogItems("SEGMENTO").stream().map(i -> i.name).toList();
        assertTrue(names.containsAll(List.of("Cliente nuevo", "Mayorista")), names.toString());
        assertFalse(names.contains("Nuevo") || names.contains("Ocasional"), names.toString());
        List<String> categories = app.listActiveCategories().stream().map(c -> c.name).toList();
        assertTrue(categories.contains("Insumos") && !categories.contains("Viejos"), categories.toString());
        assertEquals(List.of("Tornillos"), app.listSubcategories(supplies.id).stream().map(s -> s.name).toList());
        assertTrue(app.getAppData().costCenters.stream().anyMatch(c -> cid.equals(c.companyId) && "Planta".equals(c.name) && c.active));
    }

    @Test void editedVatRateIsTheOneInvoicesFindFromItsDate() {
        // A rate for all companies (empty companyId) with an end date, and the company's own rate,
        // with no end, starting the day after the first one ends.
        VatRate global = vat("", 15, LocalDate.of(2024, 4, 1), LocalDate.of(2025, 3, 31)), own = vat(app.getActiveCompanyId(), 13, LocalDate.of(2025, 4, 1), null);
        app.save();
        app = fx.reopen();
        ProductService p = new ProductService(); p.companyId = app.getActiveCompanyId(); p.vatProfileCode = "IVA_PRUEBA";
        // The rate is chosen by date. The last day of the general range gives 15, the first day of
        // the company's range gives 13, and a day before either range gives null.
        assertEquals(15.0, app.findProductVatRate(p, LocalDate.of(2025, 3, 31)).percentage);
        assertEquals(13.0, app.findProductVatRate(p, LocalDate.of(2025, 4, 1)).percentage);
        assertNull(app.findProductVatRate(p, LocalDate.of(2024, 3, 31)));
        assertTrue(app.listVatProfileCodes().contains("IVA_PRUEBA"));
        // Both rates are deactivated, not removed. After the restart the profile code is no longer
        // listed and no rate is found for it.
        app.getAppData().vatRates.stream().filter(v -> v.id.equals(global.id) || v.id.equals(own.id)).forEach(v -> v.active = false);   // "Activar / desactivar"
        app.save();
        app = fx.reopen();
        assertFalse(app.listVatProfileCodes().contains("IVA_PRUEBA"));
        assertNull(app.findProductVatRate(p, LocalDate.of(2025, 4, 1)));
    }

    /**
     * Creates a rate with the test's profile code and a name taken from its percentage, and picks
     * between two SRI percentage codes by pct alone. It returns the stored object so tests can
     * match it by id later; saving is left to the caller.
     */
    private VatRate vat(String companyId, double pct, LocalDate from, LocalDate to) {   // as ConfigPage.editVatRate saves a new rate
        VatRate r = new VatRate(); r.id = UniqueIdUtil.withUniqueSuffix("IVA"); r.companyId = companyId; r.profileCode = "IVA_PRUEBA"; r.name = "IVA " + pct;
        r.percentage = pct; r.sriPercentageCode = pct == 15 ? "4" : "10"; r.validFrom = from; r.validTo = to;
        app.getAppData().vatRates.add(r);
        app.recordAudit(app.getActiveCompanyId(), "TARIFA_IVA", r.id, "CREAR", r.profileCode);
        return r;
    }

    @Test void newEstablishmentAndEmissionPointNumberDocumentsUntilThePointIsDeactivated() {
        Establishment est = establishment("002");
        // The point starts its numbering at 25.
        EmissionPointConfig point = point(est, "003", 25);
        app.save();
        app = fx.reopen();
        assertTrue(app.listEstablishments().stream().anyMatch(e -> e.code.equals("002")));
        // Each call returns the current number and moves it on, giving 25 and then 26.
        assertEquals(25, app.nextFiscalSequential("002", "003", "01"));
        assertEquals(26, app.nextFiscalSequential("002", "003", "01"));
        app.getAppData().emissionPoints.stream().filter(p -> p.id.equals(point.id)).forEach(p -> p.active = false);   // "Activar / desactivar"
        app.save();
        app = fx.reopen();
        // Once the point is inactive, asking it for a number is refused with
        // IllegalArgumentException instead of giving 27.
        assertThrows(IllegalArgumentException.class, () -> app.nextFiscalSequential("002", "003", "01"));
    }

    /**
     * Builds a branch with the given code and the same audit entry the page records; it is added
     * to AppData but not saved here.
     */
    private Establishment establishment(String code) {   // as SriConfigPage.editEst saves a new one
        Establishment e = new Establishment(); e.companyId = app.getActiveCompanyId(); e.code = code; e.commercialName = "SUCURSAL " + code;
        e.address = "Av. Sur " + code; e.type = "SUCURSAL"; e.id = UniqueIdUtil.withUniqueSuffix("EST");
        app.getAppData().establishments.add(e);
        app.recordAudit(e.companyId, "ESTABLECIMIENTO", e.id, "CREAR", e.code);
        return e;
    }

    /**
     * A point for document code 01 in the current SRI environment, numbered from next; as with
     * establishment, saving is left to the caller.
     */
    private EmissionPointConfig point(Establishment est, String code, int next) {   // as SriConfigPage.editPoint saves a new one
        EmissionPointConfig p = new EmissionPointConfig(); p.companyId = est.companyId; p.establishmentId = est.id; p.code = code; p.documentCode = "01";
        p.environment = app.getSriEnvironment(); p.nextSequential = next; p.id = UniqueIdUtil.withUniqueSuffix("PE");
        app.getAppData().emissionPoints.add(p);
        app.recordAudit(p.companyId, "PUNTO_EMISION", p.id, "CREAR", code);
        return p;
    }

    /**
     * The certificate password is stored in protected form and reloaded after a restart. The
     * page's test button must then show exactly one message, saying the certificate is valid for
     * the current date.
     */
    @Test void storedCertificateAndItsProtectedPasswordPassTheCertificateTest() throws Exception {
        Path p12 = JobsFixture.certificate(dir.resolve("firma.p12"), "Clave123");
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());   // the protector keeps its key under user.home
        try {
            SriCompanyConfig config = app.getSriConfig(app.getActiveCompanyId());   // as SriConfigPage.saveGeneral stores it
            config.p12Path = p12.toString(); config.signatureMode = "PRECONFIGURADA";
            config.p12PasswordProtected = WindowsCredentialProtector.protect("Clave123".toCharArray());
            app.save();
            app = fx.reopen();
            SriCompanyConfig stored = app.getSriConfig(app.getActiveCompanyId());
            assertEquals("PRECONFIGURADA", stored.signatureMode);
            // The stored value carries the JCE1: prefix and does not contain the plain password.
            assertTrue(stored.p12PasswordProtected.startsWith("JCE1:") && !stored.p12PasswordProtected.contains("Clave123"));
            SriConfigPage page = new SriConfigPage(app);
            List<String> shown = answering(() -> click(page, "Probar certificado"));
            assertTrue(shown.size() == 1 && shown.get(0).contains("Certificado válido para la fecha actual."), shown.toString());
        } finally {
            // user.home is restored even when an assertion fails, because it is a JVM-wide
            // property that other tests share.
            System.setProperty("user.home", home);
        }
    }

    @Test void userWithARoleGetsItsPermissionsAndPointsOnly() {
        Establishment est = establishment("003");
        EmissionPointConfig p1 = point(est, "001", 1), p2 = point(est, "002", 1);
        RoleProfile role = new RoleProfile(); role.id = UniqueIdUtil.withUniqueSuffix("ROL"); role.name = "Caja";   // as SecurityPage.editRole
        // The role grants only customer viewing and company selection; the checks below expect
        // COMPANY_EDIT and system-owner rights to be denied.
        role.permissions.addAll(List.of("CUSTOMER_VIEW", "COMPANY_SELECT"));
        app.getAppData().roles.add(role);
        UserAccount u = new UserAccount(); u.username = "CAJERO"; u.displayName = "Cajero"; u.roleIds.add(role.id);   // as SecurityPage saves a new user
        // The user may use only the second point, which is also set as the default.
        u.allowedEmissionPointIds.add(p2.id); u.defaultEmissionPointId = p2.id; u.id = UniqueIdUtil.withUniqueSuffix("USR");
        PasswordService.Hash hash = PasswordService.hashPassword("Cambiar123".toCharArray());
        u.passwordSalt = hash.salt(); u.passwordHash = hash.hash(); u.mustChangePassword = true;
        app.getAppData().users.add(u);
        app.recordAudit(app.getActiveCompanyId(), "USUARIO", u.id, "CREAR", u.username);
        app.save();
        app = fx.reopen();
        assertFalse(app.login("CAJERO", "otra".toCharArray()));
        // The user was stored as CAJERO, so the login is expected to match the name regardless of
        // case. The wrong password tried just before must fail.
        assertTrue(app.login("cajero", "Cambiar123".toCharArray()));
        assertTrue(app.getCurrentUser().mustChangePassword);
        assertTrue(app.hasPermission("CUSTOMER_VIEW") && app.hasPermission("COMPANY_SELECT"));
        assertFalse(app.hasPermission("COMPANY_EDIT") || app.isSystemOwner());
        // Only the allowed point is listed for this branch and document code 01.
        assertEquals(List.of(p2.id), app.listAllowedEmissionPoints(est.id, "01").stream().map(p -> p.id).toList());
        // Numbering on the point not assigned to the user is refused with SecurityException. The
        // assigned point gives 1, its starting number.
        assertThrows(SecurityException.class, () -> app.nextFiscalSequential("003", "001", "01"));
        assertEquals(1, app.nextFiscalSequential("003", "002", "01"));
        // Purging company data needs a permission this role does not grant.
        assertThrows(SecurityException.class, () -> app.purgeCompanyData(app.getActiveCompanyId(), Set.of("tasks")));
        // Deactivating the role takes effect at once for the logged-in user, with no save and no
        // new login.
        app.getAppData().roles.stream().filter(r -> r.id.equals(role.id)).forEach(r -> r.active = false);
        assertFalse(app.hasPermission("CUSTOMER_VIEW"));
    }

    @Test void appearanceChosenInTheMenuIsWhatTheNextStartApplies() {
        app.getWorkstationSettings().setAutoUpdateEnabled(false);   // the start-up update check would go to an outside host
        answering(() -> {
            MainFrame frame = new MainFrame(app, new UIScaleManager(), () -> {}, () -> {});
            frame.setVisible(true);
            click(frame, "Administrador");   // the account menu
            // Clicking the account button opens a popup. The first element of the menu selection
            // path is that popup, whose items are clicked next.
            JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            for (String item : List.of("Oscuro corporativo", "Fondo del sistema", "70%")) click(menu, item);
            frame.dispose();
        });
        // A new settings object is read from the file, so the choices must already be written to
        // disk when the frame closes, not only held in memory.
        WorkstationSettings next = WorkstationSettings.forPath(dir.resolve("workstation.properties"));   // what App.main reads at the next start
        assertEquals(List.of("DARK", false, 70), List.of(next.getAppearanceMode(), next.isWallpaperEnabled(), next.getWallpaperOpacity()));
    }

    @Test void rideTemplateExportedAndImportedComesBackAsADraftCopy() throws Exception {
        RideTemplate t = new RideTemplate(); t.id = UniqueIdUtil.withUniqueSuffix("RIDE"); t.companyId = app.getActiveCompanyId(); t.name = "Factura corporativa";
        t.layout = "MODERNO"; t.primaryColor = "#112233"; t.accentColor = "#445566"; t.showLogo = false; t.showPaymentBlock = false;
        t.version = 3; t.publishState = "PUBLICADO"; t.active = true;
        app.getAppData().rideTemplates.add(t); app.save();
        // bad declares an unknown format and is used to check the refusal message.
        Path file = dir.resolve("Factura_corporativa.scgttride"), bad = Files.writeString(dir.resolve("otro.scgttride"), "format=OTRO\nname=X\n");
        RideOwnerPage page = new RideOwnerPage(app);
        // Exports, then imports, the same file. Before each button the template row is selected in
        // the table whose first column is ID, and the file chooser is answered with file.
        for (String button : List.of("Exportar al Diseñador", "Importar desde Diseñador"))
            answering(() -> { select(find(page, JTable.class, x -> x.getColumnName(0).equals("ID")), t.id); click(page, button); }, "Archivo", file);
        assertTrue(answering(() -> click(page, "Importar desde Diseñador"), "Archivo", bad).toString().contains("Formato RIDE no reconocido."));
        app = fx.reopen();
        // After the restart, c is the template with another id, which the import created, and o is
        // the original.
        RideTemplate c = app.getAppData().rideTemplates.stream().filter(r -> !r.id.equals(t.id)).findFirst().orElseThrow(), o = app.findRideTemplate(t.id);
        assertEquals("Copia de Factura corporativa - BORRADOR", c.name);
        // The copy keeps the layout, colours and block settings but starts inactive, at version 1
        // and in draft state. The original keeps version 3, its published state and its name.
        assertEquals(List.of(false, 1, "BORRADOR", "MODERNO", "#112233", "#445566", false, false, true),
                List.of(c.active, c.version, c.publishState, c.layout, c.primaryColor, c.accentColor, c.showLogo, c.showPaymentBlock, c.showAuthorizationBlock));
        assertEquals(List.of(true, 3, "PUBLICADO", "Factura corporativa"), List.of(o.active, o.version, o.publishState, o.name));
    }

    @Test void rideDesignerKeepsADraggedBoxWhereItWasDroppedWhenAPropertyIsApplied() throws Exception {
        RideTemplate t = new RideTemplate(); RideVisualDesignerDialog.ensureLayout(t);
        // edit blocks while the modal designer is open. It is therefore started later on the event
        // thread, and its result comes back through this future.
        CompletableFuture<Boolean> saved = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> saved.complete(RideVisualDesignerDialog.edit(null, t)));
        // showing waits for the window with this title.
        JDialog designer = showing("Diseñador visual RIDE");
        // All component work runs on the event thread, in the order a user would act: press, drag,
        // set font and size, apply, then save.
        SwingUtilities.invokeAndWait(() -> {
            JComponent page = find(designer, JComponent.class, c -> c.getClass().getSimpleName().equals("PagePanel"));
            // The page's pixel size is scaled by 210 and 297, so the point lies 20 and 15 of those
            // units from the page's top-left corner.
            int x = (int) (20 * page.getWidth() / 210.0), y = (int) (15 * page.getHeight() / 297.0);   // inside LOGO, at 6 mm from the top left
            // Press, drag 40 pixels to the right and release there, with the first button held.
            for (int[] event : new int[][]{{MouseEvent.MOUSE_PRESSED, 0}, {MouseEvent.MOUSE_DRAGGED, 40}, {MouseEvent.MOUSE_RELEASED, 40}})
                page.dispatchEvent(new MouseEvent(page, event[0], 0, MouseEvent.BUTTON1_DOWN_MASK, x + event[1], y, 1, false, MouseEvent.BUTTON1));
            fill(designer, "Fuente", "COURIER");
            JSpinner size = (JSpinner) after(designer, "Tamaño"); size.setValue(size.getNextValue());   // the spinner's up arrow
            // The element is applied after the drag; the test fails if applying the font and size
            // puts the box back where it was.
            click(designer, "Aplicar elemento"); click(designer, "Guardar");
        });
        // true means the designer was closed through Guardar; the wait is capped at ten seconds.
        assertTrue(saved.get(10, TimeUnit.SECONDS));
        // visualLayout holds entries separated by ; with fields separated by :. The first entry
        // must be LOGO, and its second field, a position, must now be past 10.
        String[] logo = t.visualLayout.split(";")[0].split(":");
        assertEquals("LOGO", logo[0]);
        assertTrue(Double.parseDouble(logo[1]) > 10, t.visualLayout);
        // The element data must show the new font and a size of 10 after one step up.
        assertTrue(t.visualElementData.contains("|COURIER|10|"), t.visualElementData);
    }

    @Test void companyDataIsCountedThenPurgedByScope() throws Exception {
        String cid = app.getActiveCompanyId();
        // Two documents of the active company, one issued and one received.
        fx.document(Direction.EMITIDO, "FACTURA", "001-001-000000001", "0912345678", "ANA PEREZ", 100);
        fx.document(Direction.RECIBIDO, "FACTURA", "002-001-000000001", "1790000000001", "LUZ S.A.", 40);
        // One task in the active company and one in another company, which the purge below must
        // leave in place.
        for (String company : new String[]{cid, "OTRA"}) { TaskItem t = new TaskItem(); t.id = UniqueIdUtil.withUniqueSuffix("TAR"); t.companyId = company; t.title = "Tarea " + company; app.getAppData().tasks.add(t); }
        app.save();
        Set<String> scopes = Set.of("documents", "customers", "tasks");
        // Four records are counted for the three scopes of the active company, and the other
        // company's task is not among them.
        assertEquals(4, app.countCompanyRecords(cid, scopes));
        // Purging customers alone is refused with IllegalArgumentException. The full purge just
        // after still removes 4, so the refused call removed nothing.
        assertThrows(IllegalArgumentException.class, () -> app.purgeCompanyData(cid, Set.of("customers")));
        assertEquals(4, app.purgeCompanyData(cid, scopes));
        app = fx.reopen();
        assertEquals(0, app.countCompanyRecords(cid, scopes));
        // After the restart only the other company's task is left, and an audit entry records the
        // cleanup.
        assertEquals(List.of("Tarea OTRA"), app.getAppData().tasks.stream().map(t -> t.title).toList());
        assertTrue(app.getAppData().auditTrail.stream().anyMatch(a -> cid.equals(a.companyId) && "LIMPIEZA_DATOS".equals(a.action)));
    }

    @Test void tableExportedToXlsxAsShownWithTypedCells() throws Exception {
        DefaultTableModel model = new DefaultTableModel(new Object[]{"Fecha", "Cliente", "Total", "Participación"}, 0);
        // Cells arrive as text, a LocalDate and a double, in mixed formats that include a
        // thousands comma and percentages with a decimal comma.
        model.addRow(new Object[]{"2025-01-15", "ANA", "1,234.50", "75,0%"});
        model.addRow(new Object[]{LocalDate.of(2025, 2, 1), "BETO", 100.0, "25,0%"});
        model.addRow(new Object[]{"2025-03-01", "ZETA", "9.99", "0,0%"});
        JTable table = new JTable(model);
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);
        // The filter keeps ANA and BETO. The export writes what the table shows, so ZETA is
        // missing from the file.
        sorter.setRowFilter(RowFilter.regexFilter("ANA|BETO", 1)); table.setRowSorter(sorter);
        Path xlsx = dir.resolve("tabla.xlsx");
        ExcelExporter.exportTable(table, xlsx);
        try (XSSFWorkbook wb = new XSSFWorkbook(Files.newInputStream(xlsx))) {
            Sheet sh = wb.getSheetAt(0);
            // The last row index is 2: the header in row 0 and the two visible rows below it.
            assertEquals(2, sh.getLastRowNum());
            Row ana = sh.getRow(1), beto = sh.getRow(2);
            assertEquals(List.of("ANA", "BETO"), List.of(ana.getCell(1).getStringCellValue(), beto.getCell(1).getStringCellValue()));
            assertEquals(LocalDate.of(2025, 1, 15), ana.getCell(0).getLocalDateTimeCellValue().toLocalDate());
            assertEquals(LocalDate.of(2025, 2, 1), beto.getCell(0).getLocalDateTimeCellValue().toLocalDate());
            // Text amounts become numbers, so 1,234.50 becomes 1234.5, and percentages become
            // fractions, so 75,0% becomes 0.75.
            assertEquals(List.of(1234.5, 100.0, 0.75, 0.25), List.of(ana.getCell(2).getNumericCellValue(), beto.getCell(2).getNumericCellValue(),
                    ana.getCell(3).getNumericCellValue(), beto.getCell(3).getNumericCellValue()));
        }
        // A table with no columns and no rows is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> ExcelExporter.exportTable(new JTable(), dir.resolve("vacia.xlsx")));
    }

    @Test void activeVatRateEditedAndSavedInItsForm() throws Exception {
        ConfigPage page = new ConfigPage(app, new UIScaleManager(), () -> {});
        // editVatRate is private, so the test calls it by reflection on a real page.
        Method edit = ConfigPage.class.getDeclaredMethod("editVatRate", VatRate.class); edit.setAccessible(true);
        VatRate general = app.getAppData().vatRates.stream().filter(v -> "IVA015".equals(v.id) && v.active).findFirst().orElseThrow();
        // A one-element array, so the lambda can store the method's result.
        Object[] saved = {null};   // the "Editar" button of Configuración general > IVA / ICE
        // Reflection errors are rethrown unchecked, because the block cannot throw checked
        // exceptions. answering fills Nombre and Porcentaje in the form that opens.
        List<String> shown = answering(() -> { try { saved[0] = edit.invoke(page, general); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); } },
                "Nombre", "IVA 15% general", "Porcentaje", "15.5");
        // true means the edit was saved, so the rate was not refused as overlapping its own dates.
        assertEquals(true, saved[0], "not refused as overlapping itself: " + shown);
        app = fx.reopen();
        // After the restart there is exactly one IVA015, holding the edited name and percentage.
        assertEquals(List.of("IVA 15% general 15.5"), app.getAppData().vatRates.stream().filter(v -> "IVA015".equals(v.id)).map(v -> v.name + " " + v.percentage).toList(), "reopened without a second seeded IVA015");
    }

    @Test void seededRetentionCodeGetsANewVersionWhenItsPercentageChanges() {
        RetentionTaxCatalogEntry seeded = app.getAppData().retentionTaxCatalog.stream().filter(e -> "RETIVA01".equals(e.id)).findFirst().orElseThrow();
        // The copy is changed and passed, together with the seeded entry, to updateEntry.
        RetentionTaxCatalogEntry draft = RetentionCatalogService.copy(seeded);
        draft.percentage = 35;   // as RetentionCatalogPanel.edit saves it
        RetentionCatalogService.updateEntry(app, seeded, draft);
        app = fx.reopen();
        // Only one IVA entry with code 1 is listed after the restart, carrying the new 35 percent.
        assertEquals(List.of(35.0), app.listRetentionTaxCatalog("IVA", null).stream().filter(e -> "1".equals(e.code)).map(e -> e.percentage).toList());
        assertFalse(app.getAppData().retentionTaxCatalog.stream().filter(e -> "RETIVA01".equals(e.id)).findFirst().orElseThrow().active, "the old version is kept, inactive");
    }

    @Test void closedRetentionVersionKeepsItsEndWhenOnlyItsConceptIsEdited() {
        RetentionTaxCatalogEntry next = RetentionCatalogService.copy(app.getAppData().retentionTaxCatalog.stream().filter(e -> "RETIVA01".equals(e.id)).findFirst().orElseThrow());
        // An empty id marks a new version; this one starts ten days from now.
        next.id = ""; next.percentage = 35; next.validFrom = LocalDate.now().plusDays(10);   // a new version saved as RetentionCatalogPanel does
        RetentionCatalogService.saveCatalog(app, List.of(next));
        // The old version, given an end by the save above, is edited only in its name.
        RetentionTaxCatalogEntry old = app.getAppData().retentionTaxCatalog.stream().filter(e -> "RETIVA01".equals(e.id)).findFirst().orElseThrow(), draft = RetentionCatalogService.copy(old);
        draft.name = "Concepto corregido";   // RetentionCatalogPanel.edit
        RetentionCatalogService.updateEntry(app, old, draft);
        app = fx.reopen();
        RetentionTaxCatalogEntry stored = app.getAppData().retentionTaxCatalog.stream().filter(e -> "RETIVA01".equals(e.id)).findFirst().orElseThrow();
        assertEquals("Concepto corregido", stored.name);
        // Its end date stays at the day before the new version starts.
        assertEquals(next.validFrom.minusDays(1), stored.validTo, "the old version still ends the day before the new one");
    }

    @Test void sriSettingsWithAShortRucOrALongEstablishmentCodeAreRefused() {
        SriConfigPage page = new SriConfigPage(app);
        String ruc = app.getSriConfig(app.getActiveCompanyId()).issuerRuc;
        // A six-digit RUC is refused with the 13-digit message, and the stored RUC is kept.
        List<String> shown = answering(() -> { fill(page, "RUC emisor SRI", "179001"); click(page, "Guardar configuración"); });
        assertTrue(shown.toString().contains("RUC SRI debe tener 13 dígitos."), shown.toString());
        // A four-character establishment code goes through the add form. After saving and
        // restarting, no code longer than three characters is found.
        shown = answering(() -> click(page, "+ Agregar establecimiento"), "Código", "1234", "Nombre comercial", "SUCURSAL", "Dirección", "Av. Sur", "Tipo", "SUCURSAL");
        app.save();
        app = fx.reopen();
        assertEquals(ruc, app.getSriConfig(app.getActiveCompanyId()).issuerRuc);
        assertFalse(app.listEstablishments().stream().anyMatch(e -> e.code.length() > 3), shown.toString());
    }

    @Test void userEditWithNoCompanyTickedIsRefusedAndKeepsItsCompanies() throws Exception {
        String cid = app.getActiveCompanyId();
        RoleProfile role = new RoleProfile(); role.id = UniqueIdUtil.withUniqueSuffix("ROL"); role.name = "Caja"; role.permissions.add("CUSTOMER_VIEW");
        app.getAppData().roles.add(role);
        UserAccount u = new UserAccount(); u.id = UniqueIdUtil.withUniqueSuffix("USR"); u.username = "CAJERO"; u.displayName = "Cajero"; u.roleIds.add(role.id); u.allowedCompanyIds.add(cid);
        app.getAppData().users.add(u); app.save();
        SecurityPage page = new SecurityPage(app);
        // The edit form is modal, so the row selection and the click are queued on the event
        // thread, and the test waits for the form with showing.
        SwingUtilities.invokeLater(() -> { select(find(page, JTable.class, t -> t.getColumnName(1).equals("Usuario")), u.id); click(page, "Editar"); });
        JDialog form = showing("Editar usuario");
        // Unticking the only company, whose box ends with the fixture RUC, leaves no company
        // selected.
        SwingUtilities.invokeAndWait(() -> { find(form, JCheckBox.class, c -> c.getText().endsWith(JobsFixture.RUC)).setSelected(false); click(form, "Guardar"); });
        // The refusal appears in its own dialog; setting its value to OK closes it.
        JOptionPane refusal = find(showing("Gestor Nortia"), JOptionPane.class, p -> true);
        assertEquals("Seleccione al menos una empresa o marque acceso a todas.", refusal.getMessage());
        SwingUtilities.invokeAndWait(() -> refusal.setValue(JOptionPane.OK_OPTION));
        app.save();
        app = fx.reopen();
        // The stored set still holds the one company; it was not saved empty.
        assertEquals(Set.of(cid), app.getAppData().users.stream().filter(x -> x.id.equals(u.id)).findFirst().orElseThrow().allowedCompanyIds, "not emptied to all companies");
    }

    @Test void administratorEditKeepsItsRoleAndATooShortResetPasswordIsRefusedWithItsMessage() {
        UserAccount admin = app.getCurrentUser(), cashier = new UserAccount();
        // A cashier with a known hash, so the test can see that a refused reset leaves it as it
        // was.
        cashier.id = UniqueIdUtil.withUniqueSuffix("USR"); cashier.username = "CAJERO"; cashier.displayName = "Cajero"; cashier.passwordHash = "h";
        app.getAppData().users.add(cashier);
        SecurityPage page = new SecurityPage(app);
        JTable users = find(page, JTable.class, t -> t.getColumnName(1).equals("Usuario"));
        // Only the display name is changed in the administrator's form.
        List<String> shown = answering(() -> { select(users, admin.id); click(page, "Editar"); }, "Nombre para mostrar", "Administradora");
        // The administrator keeps ROLE_ADMIN, and with it CUSTOMER_EDIT, after the save.
        assertEquals(List.of("Administradora", true), List.of(admin.displayName, admin.roleIds.contains("ROLE_ADMIN")), shown.toString());
        assertTrue(app.hasPermission("CUSTOMER_EDIT"));
        // Five characters is below the minimum of six.
        shown = answering(() -> { select(users, cashier.id); click(page, "Restablecer clave"); }, "Nueva contraseña", "abc12", "Confirmar contraseña", "abc12");
        assertTrue(shown.toString().contains("Clave mínima de 6 caracteres."), shown.toString());
        // The refused reset leaves the stored hash as it was.
        assertEquals("h", cashier.passwordHash);
    }
}
