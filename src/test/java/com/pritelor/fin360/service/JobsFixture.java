package com.pritelor.fin360.service;

import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.FinancialDocument;
import com.pritelor.fin360.model.UserAccount;
import com.pritelor.fin360.multitenant.TenantBootstrap;
import com.pritelor.fin360.multitenant.TenantProfile;
import com.pritelor.fin360.persistence.HsqlDataStore;
import com.pritelor.fin360.persistence.WorkstationSettings;
import com.pritelor.fin360.ui.ManualDocumentDialog;
import com.pritelor.fin360.ui.Theme;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.*;
import javax.swing.text.JTextComponent;

/**
 * A taxpayer database opened as App.openTenant opens it, behind the licence (no master session), with its
 * settings and document files in dir; and the Swing helpers that drive the program's own pages and dialogs.
 */
public final class JobsFixture implements AutoCloseable {
    public static final String RUC = "1790012345001";
    private final Path dir;
    private final TenantProfile tenant;
    private HsqlDataStore store;
    public AppService app;

    /** The test taxpayer (RUC, or the RUC given), its database under dir. */
    public JobsFixture(Path dir) { this(dir, RUC); }

    public JobsFixture(Path dir, String ruc) { this(dir, profile(dir, ruc)); }

    /** A taxpayer as MasterLocalStore.createTenant lists it (or a new one, filled in here). */
    public JobsFixture(Path dir, TenantProfile tenant) {
        this.dir = dir; this.tenant = tenant;
        Theme.applyMode(Theme.Mode.LIGHT); // as App.main does before any window
        reopen();
    }

    private static TenantProfile profile(Path dir, String ruc) {
        TenantProfile t = new TenantProfile();
        t.id = "T1"; t.taxId = ruc; t.companyName = "EMPRESA PRUEBA S.A."; t.tradeName = "PRUEBA"; t.documentLimit = 1000;
        t.databasePath = dir.resolve("db").resolve("fin360").toString();
        return t;
    }

    /** Shuts the database down (if open) and opens it again as the next start of the program does. */
    public AppService reopen() {
        if (store != null) store.shutdown();
        store = new HsqlDataStore(Path.of(tenant.databasePath));
        WorkstationSettings settings = WorkstationSettings.forPath(dir.resolve("workstation.properties"));
        settings.setCompanyDocumentsPath(tenant.id, dir.resolve("comprobantes"));
        settings.setDocumentsRoot(dir.resolve("comprobantes"));
        app = new AppService(store, settings);
        UserAccount admin = new UserAccount();
        admin.username = "ADMIN"; admin.displayName = "Administrador"; admin.systemOwner = true;
        TenantBootstrap.bootstrapTenant(app, tenant, admin);
        return app;
    }

    /** Adds a document through ManualDocumentDialog's own save ("Nuevo documento físico / manual"). */
    public FinancialDocument document(Enums.Direction direction, String type, String number, String partyTaxId, String partyName, double total) {
        List<String> shown = answering(() -> {
            ManualDocumentDialog dialog = new ManualDocumentDialog(null, app);
            fill(dialog, "Sentido", direction, "Tipo", type, "Número", number, "RUC / CI tercero", partyTaxId, "Cliente / proveedor", partyName, "Subtotal 0%", total);
            click(dialog, "Guardar documento");
        });
        if (!shown.isEmpty()) throw new IllegalStateException(shown.toString());
        return app.getAppData().documents.get(app.getAppData().documents.size() - 1);
    }

    @Override public void close() { if (store != null) store.shutdown(); store = null; }

    /** A self-signed PKCS12 certificate made with the JDK's keytool, as the README suggests for the SRI stand-in. */
    public static Path certificate(Path p12, String password) throws Exception {
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", password, "-keypass", password, "-alias", "firma",
                "-dname", "CN=Firma Prueba, C=EC", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30").redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes());
        if (keytool.waitFor() != 0) throw new IllegalStateException(output);
        return p12;
    }

    /**
     * Runs action on the event thread, as a click does, with the work it posts, and answers each dialog it opens.
     * Without values each dialog is closed (cancelled). With values, a file chooser takes the Path given; any other
     * dialog is filled (see fill), then an option pane's first button (OK, Yes) or else "Guardar" is pressed.
     * Returns each dialog's title and text.
     */
    public static List<String> answering(Runnable action, Object... labelsAndValues) {
        Set<Window> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<String> shown = new ArrayList<>();
        Timer timer = new Timer(100, e -> {
            for (Window w : Window.getWindows()) {
                if (!(w instanceof JDialog d) || !d.isShowing() || !seen.add(d)) continue;
                shown.add(d.getTitle() + "\n" + texts(d));
                Runnable answer = d::dispose;
                JFileChooser chooser = find(d, JFileChooser.class, c -> true);
                JOptionPane pane = find(d, JOptionPane.class, p -> true);
                AbstractButton button = find(pane != null ? pane : d, JButton.class, b -> pane != null ? b.getText() != null && !b.getText().isEmpty() : "Guardar".equals(b.getText()));
                for (Object value : labelsAndValues) if (chooser != null && value instanceof Path file) { chooser.setSelectedFile(file.toFile()); answer = chooser::approveSelection; }
                if (labelsAndValues.length > 0 && chooser == null && button != null) { fill(d, labelsAndValues); answer = button::doClick; }
                SwingUtilities.invokeLater(answer);
            }
        });
        timer.start();
        try {
            SwingUtilities.invokeAndWait(action);
            SwingUtilities.invokeAndWait(() -> {});
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error error) throw error;
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        } finally {
            timer.stop();
        }
        return shown;
    }

    /** Sets the field placed right after each label (whose text starts so): a combo selects the value, a text field takes its text. */
    public static void fill(Container root, Object... labelsAndValues) {
        for (int i = 0; i + 1 < labelsAndValues.length; i += 2) {
            Component field = after(root, String.valueOf(labelsAndValues[i]));
            if (field instanceof JComboBox<?> combo) combo.setSelectedItem(labelsAndValues[i + 1]);
            if (field instanceof JTextComponent text) text.setText(String.valueOf(labelsAndValues[i + 1]));
        }
    }

    /** The component placed right after the label whose text starts with label (forms of label/field pairs). */
    public static Component after(Container root, String label) {
        Component[] row = root.getComponents();
        for (int i = 0; i < row.length; i++) {
            if (row[i] instanceof JLabel l && l.getText() != null && l.getText().startsWith(label) && i + 1 < row.length) return row[i + 1];
            if (row[i] instanceof Container inner) { Component found = after(inner, label); if (found != null) return found; }
        }
        return null;
    }

    /** The first component of the type that passes the test, searched depth first (menus included). */
    @SuppressWarnings("unchecked")
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        Component[] children = root instanceof JMenu m ? m.getMenuComponents() : root.getComponents();
        for (Component c : children) {
            if (type.isInstance(c) && test.test((T) c)) return (T) c;
            if (c instanceof Container k) { T hit = find(k, type, test); if (hit != null) return hit; }
        }
        return null;
    }

    /** Clicks the button (or menu item) with that text. */
    public static void click(Container root, String text) {
        find(root, AbstractButton.class, b -> text.equals(b.getText())).doClick();
    }

    /** The texts of the labels and text components in the container. */
    public static String texts(Container root) {
        StringBuilder out = new StringBuilder();
        for (Component c : root.getComponents()) {
            if (c instanceof JLabel l && l.getText() != null) out.append(l.getText()).append('\n');
            if (c instanceof JTextComponent t) out.append(t.getText()).append('\n');
            if (c instanceof Container inner) out.append(texts(inner));
        }
        return out.toString();
    }

    /** The values of a table's column, as shown. */
    public static List<Object> column(JTable table, int col) {
        List<Object> values = new ArrayList<>();
        for (int r = 0; r < table.getRowCount(); r++) values.add(table.getValueAt(r, col));
        return values;
    }

    /** Selects the row whose first column holds id. */
    public static void select(JTable table, String id) {
        int row = column(table, 0).indexOf(id);
        if (row < 0) throw new IllegalArgumentException(id + " not listed");
        table.setRowSelectionInterval(row, row);
    }

    /** Waits for a dialog with this title that a page opened on the event thread (a form, or "Gestor Nortia" for a message). */
    public static JDialog showing(String title) throws InterruptedException {
        for (int i = 0; i < 100; i++, Thread.sleep(100))
            for (Window w : Window.getWindows()) if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())) return d;
        throw new AssertionError("No se mostró: " + title);
    }
}
