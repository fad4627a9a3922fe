/*
 * Opens the main window on a fresh tenant from JobsFixture and drives it the way its menu does, by
 * calling the frame's private showPage through reflection. The first test walks the PAGES ids in
 * order and paints each page into an image. Any dialog text, any exception thrown by the work and
 * any exception escaping on another thread go into one shared list, which must end empty. The
 * second test checks the popup menus of two document tables and the Enter key in the payment
 * form's document search. Both tests dispose the frame on the Swing thread in finally, whether or
 * not an assertion failed.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.FinancialDocument;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.JobsFixture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static com.pritelor.fin360.service.JobsFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The start path behind the licence: a tenant database, AppService, TenantBootstrap and MainFrame as
 * App.openTenant makes them (without the master session), then every page of the menu shown through
 * MainFrame's own showPage, for the system owner (ROLE_ADMIN = every permission, plus the owner pages).
 * A page fails when showing or painting it throws, or when it opens a dialog (UiUtil.showError).
 */
class MainFramePagesTest {
    /**
     * Page ids in the order they are shown. Each one must bring up a different AbstractPage from
     * the one before, so an unknown id that leaves the previous page on screen fails at the
     * assertNotSame below.
     */
    private static final List<String> PAGES = List.of("dashboard",
            "empresas", "clientes", "productos", "proformas", "pos", "caja-pos",
            "facturas", "notas-credito", "notas-debito", "liquidaciones-compra", "guias-remision", "retenciones-electronicas",
            "documentos", "retenciones-importadas", "cartera", "cobros", "gastos", "pagos", "bancos", "conciliacion",
            "tareas", "comunicaciones", "historial", "config", "sri-config", "seguridad", "respaldos",
            "reportes", "analisis-gastos", "proyeccion", "ride-owner", "owner-cleanup");

    @TempDir Path dir;
    /**
     * Volatile because the uncaught-exception handler reads it on whichever thread failed, and it
     * must see the id the test thread set most recently, so the problem is filed under the page
     * that was showing.
     */
    private static volatile String current = "inicio";

    @Test
    void everyPageOfTheMenuOpensBehindTheLicence() throws Exception {
        // A headless environment makes creating a frame throw, so the test stops here with a
        // message that says why.
        assertFalse(GraphicsEnvironment.isHeadless(),
                "MainFrame needs a display: run under Xvfb with DISPLAY set (.ci/run starts one)");
        // Synchronized because the exception handler can add to the list from other threads while
        // the test thread is adding to it.
        List<String> problems = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Catches exceptions that escape any thread without its own handler, such as a listener
        // failing later on another thread. Those would otherwise only be printed and never fail
        // the test. The previous handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> problems.add(current + ": excepción en " + t.getName() + ": " + e));
        MainFrame[] frame = new MainFrame[1];
        try (JobsFixture fx = new JobsFixture(dir)) {
            AppService app = fx.app;
            app.getWorkstationSettings().setAutoUpdateEnabled(false); // the start-up update check would go to an outside host
            // Every string that answering returns is recorded as a start-up problem, so a dialog
            // during start-up fails the final assertEquals instead of stopping the run.
            JobsFixture.answering(() -> {
                frame[0] = new MainFrame(app, new UIScaleManager(), () -> {}, () -> {});
                frame[0].setVisible(true);
            }).forEach(dialog -> problems.add("inicio: diálogo " + dialog.trim()));
            // Null for the first page, so assertNotSame accepts whatever page comes first.
            AbstractPage last = null;
            for (String id : PAGES) {
                current = id;
                AbstractPage[] shown = new AbstractPage[1];
                try {
                    JobsFixture.answering(() -> {
                        showPage(frame[0], id);
                        frame[0].validate();
                        Container content = frame[0].getContentPane();
                        // BufferedImage rejects a zero width or height, so the frame must already
                        // be laid out with a non-empty content pane by setVisible and validate.
                        BufferedImage image = new BufferedImage(content.getWidth(), content.getHeight(), BufferedImage.TYPE_INT_RGB);
                        content.paint(image.getGraphics());
                        // Finds the page component that is actually showing in the content pane
                        // after the switch.
                        shown[0] = JobsFixture.find(content, AbstractPage.class, AbstractPage::isShowing);
                    }).forEach(dialog -> problems.add(id + ": diálogo " + dialog.trim()));
                } catch (RuntimeException e) {
                    // The exception is recorded. If the page never appeared, however, the
                    // assertNotNull below still stops the test at this id.
                    problems.add(id + ": " + e);
                }
                assertNotNull(shown[0], id + ": no page in the workspace");
                assertNotSame(last, shown[0], id + ": not registered, the workspace still shows the page before");
                last = shown[0];
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            if (frame[0] != null) SwingUtilities.invokeAndWait(frame[0]::dispose);
        }
        // Comparing with an empty list makes a failure print every collected problem at once.
        assertEquals(List.of(), problems);
    }

    /**
     * A right click on the table of "Comprobantes recibidos" and of "Retenciones importadas" opens the
     * page's own menu; Enter in the document search of "Registrar pago" picks the document and leaves
     * the form open (it is not the form's "Guardar").
     */
    @Test
    void documentPagesOpenTheirOwnMenusAndEnterInTheDocumentSearchOnlyPicks() throws Exception {
        // Array holder so the frame made inside the Swing lambda is reachable from finally.
        MainFrame[] frame = new MainFrame[1];
        try (JobsFixture fx = new JobsFixture(dir)) {
            // A received invoice whose supplier name contains "Sierra". The lower-case search
            // below must pick this exact object.
            FinancialDocument invoice = fx.document(Enums.Direction.RECIBIDO, "FACTURA", "001-002-000000045", "0912345678001", "Distribuidora Sierra Cia. Ltda.", 135);
            fx.app.getWorkstationSettings().setAutoUpdateEnabled(false); // the start-up update check would go to an outside host
            SwingUtilities.invokeAndWait(() -> { frame[0] = new MainFrame(fx.app, new UIScaleManager(), () -> {}, () -> {}); frame[0].setVisible(true); });
            // Each pair is a page id and a menu item its table's popup must contain. The empty
            // text for "pagos" only shows that page, so its "+ Registrar pago" button is in the
            // content pane when it is searched for below.
            for (String[] page : new String[][]{{"documentos", "Registrar cobro / pago"}, {"retenciones-importadas", "Ver información de retención"}, {"pagos", ""}}) {
                SwingUtilities.invokeAndWait(() -> {
                    showPage(frame[0], page[0]);
                    if (page[1].isEmpty()) return;
                    JTable table = find(find(frame[0].getContentPane(), AbstractPage.class, AbstractPage::isShowing), JTable.class, t -> true);
                    // A synthetic right-button press at (5, 5) with the popup-trigger flag set to
                    // true, dispatched straight to the table.
                    table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
                    // Only a popup placed in the frame's layered pane is found here. When none is
                    // showing, menu is null and the next line gives an empty list, so the
                    // assertion reports the page instead of throwing a NullPointerException.
                    JPopupMenu menu = find(frame[0].getLayeredPane(), JPopupMenu.class, JPopupMenu::isShowing);
                    List<String> items = menu == null ? List.of() : Arrays.stream(menu.getComponents()).map(c -> c instanceof JMenuItem i ? i.getText() : "").toList();
                    assertTrue(items.contains(page[1]), page[0] + ": " + items);
                    // Hides the popup so it does not stay open over the next page.
                    menu.setVisible(false);
                });
            }
            // invokeLater lets the test thread go on while the click's handler runs. A form that
            // blocks while it is shown would otherwise hold invokeAndWait until it closed.
            SwingUtilities.invokeLater(find(frame[0].getContentPane(), JButton.class, b -> "+ Registrar pago".equals(b.getText()))::doClick);
            JDialog form = JobsFixture.showing("Registrar pago");
            // The document picker is told apart from the form's other combo boxes by being
            // editable. Its editor's text field is the search box.
            JComboBox<?> documents = find(form.getContentPane(), JComboBox.class, JComboBox::isEditable);
            JTextField search = (JTextField) documents.getEditor().getEditorComponent();
            // A lower-case fragment of the supplier name, so the test expects the search to match
            // regardless of case.
            SwingUtilities.invokeAndWait(() -> { search.setText("sierra"); search.postActionEvent(); }); // what Enter in the field does
            assertTrue(form.isShowing(), "Enter in the document search closed the form");
            // Identity check: the selected item must be the stored document object, not a copy or
            // its text.
            assertSame(invoice, documents.getSelectedItem());
            SwingUtilities.invokeAndWait(form::dispose);
        } finally {
            if (frame[0] != null) SwingUtilities.invokeAndWait(frame[0]::dispose);
        }
    }

    /** MainFrame's own showPage, as its menu calls it. */
    private static void showPage(MainFrame frame, String id) {
        // showPage is looked up with getDeclaredMethod and made accessible, so it is reached even
        // though it is not public.
        try {
            Method showPage = MainFrame.class.getDeclaredMethod("showPage", String.class);
            showPage.setAccessible(true);
            showPage.invoke(frame, id);
        } catch (ReflectiveOperationException e) {
            // InvocationTargetException wraps what showPage itself threw. Unwrapping it puts the
            // page's real exception into the problems list. Lookup failures have no cause and are
            // rethrown as they are.
            throw new RuntimeException(e.getCause() == null ? e : e.getCause());
        }
    }
}
