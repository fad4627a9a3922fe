package com.pritelor.fin360.ui;

import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.FinancialDocument;
import com.pritelor.fin360.model.UserAccount;
import com.pritelor.fin360.multitenant.TenantBootstrap;
import com.pritelor.fin360.multitenant.TenantProfile;
import com.pritelor.fin360.persistence.HsqlDataStore;
import com.pritelor.fin360.persistence.WorkstationSettings;
import com.pritelor.fin360.service.AppService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The start path behind the licence: a tenant database, AppService, TenantBootstrap and MainFrame as
 * App.openTenant makes them (without the master session), then every page of the menu shown through
 * MainFrame's own showPage, for the system owner (ROLE_ADMIN = every permission, plus the owner pages).
 * A page fails when showing or painting it throws, or when it opens a message dialog (UiUtil.showError).
 */
class MainFramePagesTest {
    private static final List<String> PAGES = List.of("dashboard",
            "empresas", "clientes", "productos", "proformas", "pos", "caja-pos",
            "facturas", "notas-credito", "notas-debito", "liquidaciones-compra", "guias-remision", "retenciones-electronicas",
            "documentos", "retenciones-importadas", "cartera", "cobros", "gastos", "pagos", "bancos", "conciliacion",
            "tareas", "comunicaciones", "historial", "config", "sri-config", "seguridad", "respaldos",
            "reportes", "analisis-gastos", "proyeccion", "ride-owner", "owner-cleanup");

    @TempDir Path dir;
    private static volatile String current = "inicio";

    @Test
    void everyPageOfTheMenuOpensBehindTheLicence() throws Exception {
        assertFalse(GraphicsEnvironment.isHeadless(),
                "MainFrame needs a display: run under Xvfb with DISPLAY set (.ci/run starts one)");
        List<String> problems = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> problems.add(current + ": excepción en " + t.getName() + ": " + e));
        Thread watcher = new Thread(() -> closeDialogs(problems));
        watcher.setDaemon(true);
        watcher.start();
        MainFrame[] frame = new MainFrame[1];
        try {
            frame[0] = openMainFrame(app -> {});
            AbstractPage last = null;
            for (String id : PAGES) {
                current = id;
                AbstractPage[] shown = new AbstractPage[1];
                try {
                    SwingUtilities.invokeAndWait(() -> {
                        showPage(frame[0], id);
                        frame[0].validate();
                        Container content = frame[0].getContentPane();
                        BufferedImage image = new BufferedImage(content.getWidth(), content.getHeight(), BufferedImage.TYPE_INT_RGB);
                        content.paint(image.getGraphics());
                        shown[0] = findPage(content);
                    });
                } catch (InvocationTargetException e) {
                    problems.add(id + ": " + e.getCause());
                }
                SwingUtilities.invokeAndWait(() -> {}); // work the page posted while opening
                assertNotNull(shown[0], id + ": no page in the workspace");
                assertNotSame(last, shown[0], id + ": not registered, the workspace still shows the page before");
                last = shown[0];
            }
        } finally {
            watcher.interrupt();
            Thread.setDefaultUncaughtExceptionHandler(previous);
            if (frame[0] != null) SwingUtilities.invokeAndWait(frame[0]::dispose);
        }
        assertEquals(List.of(), problems);
    }

    /**
     * A right click on the table of "Comprobantes recibidos" and of "Retenciones importadas" opens the
     * page's own menu; Enter in the document search of "Registrar pago" picks the document and leaves
     * the form open (it is not the form's "Guardar").
     */
    @Test
    void documentPagesOpenTheirOwnMenusAndEnterInTheDocumentSearchOnlyPicks() throws Exception {
        FinancialDocument invoice = new FinancialDocument(); // a received invoice, as an import leaves it
        invoice.id = "DOC-1"; invoice.direction = Enums.Direction.RECIBIDO; invoice.documentType = "FACTURA";
        invoice.number = "001-002-000000045"; invoice.issuerName = "Distribuidora Sierra Cia. Ltda."; invoice.total = 135;
        MainFrame frame = openMainFrame(app -> { invoice.companyId = app.getActiveCompanyId(); app.getAppData().documents.add(invoice); });
        try {
            for (String[] page : new String[][]{{"documentos", "Registrar cobro / pago"}, {"retenciones-importadas", "Ver información de retención"}}) {
                SwingUtilities.invokeAndWait(() -> {
                    showPage(frame, page[0]);
                    JTable table = find(findPage(frame.getContentPane()), JTable.class, t -> true);
                    table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
                    JPopupMenu menu = find(frame.getLayeredPane(), JPopupMenu.class, JPopupMenu::isShowing);
                    List<String> items = menu == null ? List.of() : Arrays.stream(menu.getComponents()).map(c -> c instanceof JMenuItem i ? i.getText() : "").toList();
                    assertTrue(items.contains(page[1]), page[0] + ": " + items);
                    menu.setVisible(false);
                });
            }
            SwingUtilities.invokeAndWait(() -> showPage(frame, "pagos"));
            JButton create = find(findPage(frame.getContentPane()), JButton.class, b -> "+ Registrar pago".equals(b.getText()));
            SwingUtilities.invokeLater(create::doClick);
            JDialog form = null;
            for (int i = 0; i < 100 && form == null; i++, Thread.sleep(100))
                for (Window w : Window.getWindows()) if (w instanceof JDialog d && d.isShowing() && "Registrar pago".equals(d.getTitle())) form = d;
            JComboBox<?> documents = find(form.getContentPane(), JComboBox.class, JComboBox::isEditable);
            JTextField search = (JTextField) documents.getEditor().getEditorComponent();
            SwingUtilities.invokeAndWait(() -> { search.setText("sierra"); search.postActionEvent(); }); // what Enter in the field does
            assertTrue(form.isShowing(), "Enter in the document search closed the form");
            assertSame(invoice, documents.getSelectedItem());
            SwingUtilities.invokeAndWait(form::dispose);
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /**
     * A tenant database, AppService, TenantBootstrap and MainFrame as App.openTenant makes them, for the
     * system owner; data adds test data to the bootstrapped tenant.
     */
    private MainFrame openMainFrame(Consumer<AppService> data) throws Exception {
        Theme.applyMode(Theme.Mode.LIGHT); // as App.main does before any window
        WorkstationSettings settings = WorkstationSettings.forPath(dir.resolve("workstation.properties"));
        settings.setAutoUpdateEnabled(false); // the start-up update check would go to an outside host
        settings.setDocumentsRoot(dir.resolve("comprobantes"));
        AppService app = new AppService(new HsqlDataStore(dir.resolve("1_1790012345001").resolve("pritelor-tenant")), settings);
        TenantProfile profile = new TenantProfile();
        profile.id = "1";
        profile.taxId = "1790012345001";
        profile.companyName = "EMPRESA DE PRUEBA S.A.";
        profile.tradeName = "PRUEBA";
        UserAccount owner = new UserAccount();
        owner.username = "admin";
        owner.displayName = "Administrador";
        owner.systemOwner = true;
        TenantBootstrap.bootstrapTenant(app, profile, owner);
        data.accept(app);
        MainFrame[] frame = new MainFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new MainFrame(app, new UIScaleManager(), () -> {}, () -> {});
            frame[0].setVisible(true);
        });
        return frame[0];
    }

    /** MainFrame's own showPage, as its menu calls it. */
    private static void showPage(MainFrame frame, String id) {
        try {
            Method showPage = MainFrame.class.getDeclaredMethod("showPage", String.class);
            showPage.setAccessible(true);
            showPage.invoke(frame, id);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e.getCause() == null ? e : e.getCause());
        }
    }

    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) return type.cast(c);
            T found = c instanceof Container inner ? find(inner, type, match) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** The page MainFrame put into its workspace: the only AbstractPage showing in the window. */
    private static AbstractPage findPage(Container root) {
        for (Component c : root.getComponents()) {
            if (c instanceof AbstractPage page && page.isShowing()) return page;
            if (c instanceof Container inner) {
                AbstractPage found = findPage(inner);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Notes and closes every message dialog that a page opens (an error or a warning on opening). */
    private static void closeDialogs(List<String> problems) {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                return;
            }
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog dialog && dialog.isShowing()) {
                    problems.add(current + ": diálogo \"" + dialog.getTitle() + "\": " + text(dialog.getContentPane()).trim());
                    SwingUtilities.invokeLater(dialog::dispose);
                }
            }
        }
    }

    private static String text(Container container) {
        StringBuilder out = new StringBuilder();
        for (Component c : container.getComponents()) {
            if (c instanceof JLabel label && label.getText() != null) out.append(label.getText()).append(' ');
            if (c instanceof JTextArea area) out.append(area.getText()).append(' ');
            if (c instanceof Container inner) out.append(text(inner));
        }
        return out.toString();
    }
}
