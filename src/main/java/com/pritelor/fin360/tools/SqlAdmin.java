/*
 * A Swing tool that lets a user pick a taxpayer registered in the local master store, browse that
 * taxpayer's HSQLDB file database and run any SQL against it. startApp checks the install folder,
 * reads the tenant list from MasterLocalStore and builds the window, then shuts the master store
 * down in its finally block once the window is showing. The window's listeners read the current
 * tenant through selectedPath. Each database action opens its own connection through
 * openConnection and closes it again, so no connection is held between clicks. Modifying
 * statements ask for confirmation, query results are capped at 5000 rows, and further buttons make
 * backups, open the folder, copy the JDBC URL or launch the classic HSQLDB manager in a separate
 * JVM.
 */
package com.pritelor.fin360.tools;

import com.pritelor.fin360.multitenant.MasterLocalStore;
import com.pritelor.fin360.multitenant.TenantProfile;
import com.pritelor.fin360.persistence.HsqlDataStore;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Utilidad gráfica para inspeccionar y ejecutar SQL sobre las bases
 * HSQLDB del contribuyente.
 */
public final class SqlAdmin {

    /**
     * Only static members are used; the private constructor blocks instances.
     */
    private SqlAdmin() {
    }

    public static void main(String[] args) {
        // startApp creates Swing components, so it is queued on the event dispatch thread rather
        // than run on the main thread.
        SwingUtilities.invokeLater(SqlAdmin::startApp);
    }

    private static void startApp() {
        try {
            // The look and feel is set before any component exists, so every component built later
            // uses it.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
            // Se mantiene el look and feel por defecto.
        }

        // The install base must exist as a directory; otherwise an error dialog is shown and no
        // master store is opened.
        Path baseDir = InstallLocations.baseInstallDir();

        if (!Files.isDirectory(baseDir)) {
            JOptionPane.showMessageDialog(
                    null,
                    "No se encontró FACTIVA 360 en:\n" + baseDir,
                    "PRITELOR · Administrador de Bases",
                    JOptionPane.ERROR_MESSAGE
            );
            return;
        }

        MasterLocalStore master = null;

        try {
            // The master store is opened under baseDir/master/pritelor-master; the finally block
            // below shuts it down on every exit path, including the early returns.
            master = new MasterLocalStore(
                    baseDir.resolve("master").resolve("pritelor-master")
            );

            List<TenantProfile> tenants = master.listTenants();

            // An empty tenant list leaves nothing to select, so a message is shown and no window
            // is built.
            if (tenants.isEmpty()) {
                JOptionPane.showMessageDialog(
                        null,
                        "No existen contribuyentes registrados."
                );
                return;
            }

            buildWindow(tenants);

        } catch (Exception exception) {
            // Failures from opening the store, listing tenants or building the window all end
            // here, reported with their innermost cause.
            showError(null, "No se pudo abrir el administrador.\n\n" + rootCauseMessage(exception));
        } finally {
            if (master != null) {
                master.shutdown();
            }
        }
    }

    private static void buildWindow(List<TenantProfile> tenants) {
        JFrame frame = new JFrame("PRITELOR FACTIVA 360 · Administrador SQL · R1.9.1");
        // Closing the window disposes only this frame.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setMinimumSize(new Dimension(1050, 680));

        JComboBox<TenantProfile> tenantCombo = new JComboBox<>(tenants.toArray(TenantProfile[]::new));
        // Each entry renders as "taxId · name · id". The name is companyName unless that is null
        // or blank (for example "  "), in which case tradeName is used.
        tenantCombo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                    JList<?> list,
                    Object value,
                    int index,
                    boolean selected,
                    boolean focus
            ) {
                super.getListCellRendererComponent(list, value, index, selected, focus);
                if (value instanceof TenantProfile tenant) {
                    String label = tenant.companyName != null && !tenant.companyName.isBlank()
                            ? tenant.companyName
                            : tenant.tradeName;
                    setText(tenant.taxId + " · " + label + " · " + tenant.id);
                }
                return this;
            }
        });

        JTextField pathField = new JTextField();
        // Read-only; refreshTables fills it with the resolved database path.
        pathField.setEditable(false);

        JComboBox<String> tableCombo = new JComboBox<>();

        JTextArea sqlArea = new JTextArea(5, 60);
        sqlArea.setFont(new Font("Monospaced", Font.PLAIN, 13));
        sqlArea.setText("SELECT * FROM APP_META;");

        JTable resultTable = new JTable(new DefaultTableModel());
        // With auto-resize off, wide results keep their column widths and the enclosing scroll
        // pane scrolls horizontally.
        resultTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        JLabel statusLabel = new JLabel("Seleccione un contribuyente. FACTIVA debe estar cerrada.");

        JButton refreshButton = new JButton("Actualizar tablas");
        JButton structureButton = new JButton("Ver datos");
        JButton tableStructureButton = new JButton("Ver estructura");
        JButton runButton = new JButton("Ejecutar SQL");
        JButton backupButton = new JButton("Crear respaldo");
        JButton openFolderButton = new JButton("Abrir carpeta");
        JButton copyJdbcButton = new JButton("Copiar URL JDBC");
        JButton hsqldbButton = new JButton("Abrir HSQLDB clásico");

        // Shared by the tenant combo, the refresh button and the initial call before the window is
        // shown. A null selection is ignored. A read failure clears the table list and is reported
        // in the status label instead of a dialog.
        Runnable refreshTables = () -> {
            TenantProfile tenant = (TenantProfile) tenantCombo.getSelectedItem();
            if (tenant == null) {
                return;
            }

            Path databasePath = Paths.get(tenant.databasePath).toAbsolutePath().normalize();
            pathField.setText(databasePath.toString());

            try {
                loadTableNames(databasePath, tableCombo);
                statusLabel.setText("Base lista: " + tenant.taxId + " · " + tableCombo.getItemCount() + " tablas.");
            } catch (Exception exception) {
                tableCombo.removeAllItems();
                statusLabel.setText("No se pudieron leer las tablas: " + rootCauseMessage(exception));
            }
        };

        // Every selection change reloads the table list for the newly chosen database.
        tenantCombo.addActionListener(event -> refreshTables.run());

        refreshButton.addActionListener(event -> refreshTables.run());

        // Replaces the editor text with a SELECT * on the chosen table and runs it straight away,
        // with no confirmation step. The table name goes in unquoted, exactly as listed.
        structureButton.addActionListener(event -> {
            String table = (String) tableCombo.getSelectedItem();
            if (table == null) {
                return;
            }

            sqlArea.setText("SELECT * FROM " + table + ";");
            runSql(frame, selectedPath(tenantCombo), sqlArea.getText(), resultTable, statusLabel);
        });

        tableStructureButton.addActionListener(event -> {
            String table = (String) tableCombo.getSelectedItem();
            if (table == null) {
                return;
            }

            try {
                // Opens a modal dialog listing the columns; any failure, including having no
                // tenant selected, is shown as an error dialog.
                showTableStructure(frame, selectedPath(tenantCombo), table);
            } catch (Exception exception) {
                showError(frame, rootCauseMessage(exception));
            }
        });

        runButton.addActionListener(event -> {
            // Null-safe trim; empty or whitespace-only text does nothing.
            String sql = sqlArea.getText() == null ? "" : sqlArea.getText().trim();
            if (sql.isBlank()) {
                return;
            }

            // Only text whose first keyword is in isModifyingSql's list asks for confirmation; any
            // other text runs directly.
            if (isModifyingSql(sql)) {
                int answer = JOptionPane.showConfirmDialog(
                        frame,
                        "La consulta modificará datos.\n\nSe recomienda crear un respaldo primero.\n\n¿Ejecutar?",
                        "Confirmar modificación",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE
                );

                // Both "No" and closing the dialog (CLOSED_OPTION) cancel the run.
                if (answer != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            // The trimmed text is sent, not the raw editor contents.
            runSql(frame, selectedPath(tenantCombo), sql, resultTable, statusLabel);
        });

        backupButton.addActionListener(event -> {
            try {
                TenantProfile tenant = (TenantProfile) tenantCombo.getSelectedItem();
                Path databasePath = selectedPath(tenantCombo);
                // Backups go to maintenanceDir/AdministradorBD/<taxId>, so each taxpayer gets a
                // separate folder.
                Path backupDir = InstallLocations.maintenanceDir()
                        .resolve("AdministradorBD")
                        .resolve(tenant.taxId);

                HsqlDataStore store = new HsqlDataStore(databasePath);
                Path backup;
                try {
                    // The inner finally calls shutdown even when createBackup throws; the
                    // exception then reaches the outer catch and its dialog.
                    backup = store.createBackup(backupDir);
                } finally {
                    store.shutdown();
                }

                statusLabel.setText("Respaldo creado: " + backup);
                JOptionPane.showMessageDialog(frame, "Respaldo creado:\n" + backup);
            } catch (Exception exception) {
                showError(frame, "No se pudo crear respaldo.\n\n" + rootCauseMessage(exception));
            }
        });

        openFolderButton.addActionListener(event -> {
            try {
                Path databasePath = selectedPath(tenantCombo);
                // Opens the folder that contains the database file in the desktop file manager.
                Desktop.getDesktop().open(databasePath.getParent().toFile());
            } catch (Exception exception) {
                showError(frame, rootCauseMessage(exception));
            }
        });

        copyJdbcButton.addActionListener(event -> {
            // Copies the plain URL from jdbcUrl, without the ";shutdown=true" suffix that
            // openConnection adds.
            String url = jdbcUrl(selectedPath(tenantCombo));
            Toolkit.getDefaultToolkit()
                    .getSystemClipboard()
                    .setContents(new StringSelection(url), null);
            statusLabel.setText("URL JDBC copiada.");
        });

        hsqldbButton.addActionListener(event -> {
            try {
                // Starts an external process and returns at once; only launch errors, such as a
                // missing jar, reach the catch.
                openDatabaseManager(selectedPath(tenantCombo));
            } catch (Exception exception) {
                showError(frame, rootCauseMessage(exception));
            }
        });

        JPanel top = new JPanel(new GridBagLayout());
        top.setBorder(BorderFactory.createTitledBorder("Base seleccionada"));

        // A shared template for the form rows. addFormRow clones it for each cell, so per-cell
        // changes never leak into later rows.
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(4, 5, 4, 5);
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;

        addFormRow(top, gc, 0, "Contribuyente:", tenantCombo);
        addFormRow(top, gc, 1, "Ruta:", pathField);

        JPanel tablePanel = new JPanel(new BorderLayout(6, 0));
        tablePanel.add(tableCombo, BorderLayout.CENTER);
        JPanel tableButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        tableButtons.add(refreshButton);
        tableButtons.add(structureButton);
        tableButtons.add(tableStructureButton);
        tablePanel.add(tableButtons, BorderLayout.EAST);
        addFormRow(top, gc, 2, "Tabla:", tablePanel);

        JPanel sqlPanel = new JPanel(new BorderLayout(6, 6));
        sqlPanel.setBorder(BorderFactory.createTitledBorder("Editor SQL"));
        sqlPanel.add(new JScrollPane(sqlArea), BorderLayout.CENTER);

        JPanel sqlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        sqlButtons.add(runButton);
        sqlPanel.add(sqlButtons, BorderLayout.SOUTH);

        JPanel resultsPanel = new JPanel(new BorderLayout());
        resultsPanel.setBorder(BorderFactory.createTitledBorder("Resultados"));
        resultsPanel.add(new JScrollPane(resultTable), BorderLayout.CENTER);

        JSplitPane split = new JSplitPane(
                JSplitPane.VERTICAL_SPLIT,
                sqlPanel,
                resultsPanel
        );
        // 32% of any extra height goes to the editor and the rest to the results; the divider
        // starts 220 pixels from the top.
        split.setResizeWeight(0.32);
        split.setDividerLocation(220);

        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(statusLabel, BorderLayout.CENTER);

        JPanel actionButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        actionButtons.add(copyJdbcButton);
        actionButtons.add(openFolderButton);
        actionButtons.add(backupButton);
        actionButtons.add(hsqldbButton);
        bottom.add(actionButtons, BorderLayout.SOUTH);

        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(new EmptyBorder(10, 10, 10, 10));
        root.add(top, BorderLayout.NORTH);
        root.add(split, BorderLayout.CENTER);
        root.add(bottom, BorderLayout.SOUTH);

        frame.setContentPane(root);
        // The combo already selected its first tenant when it was built, before the listener
        // existed, so no event fired; this call loads that tenant's tables before the window
        // appears.
        refreshTables.run();

        frame.setSize(1180, 760);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * Uses the same absolute, normalized resolution as refreshTables. With no tenant selected it
     * throws IllegalStateException, and the callers wrapped in try blocks turn that into an error
     * dialog.
     */
    private static Path selectedPath(JComboBox<TenantProfile> tenantCombo) {
        TenantProfile tenant = (TenantProfile) tenantCombo.getSelectedItem();
        if (tenant == null) {
            throw new IllegalStateException("Seleccione un contribuyente.");
        }
        return Paths.get(tenant.databasePath).toAbsolutePath().normalize();
    }

    private static String jdbcUrl(Path databaseFile) {
        // Platform separators become '/', so for example C:\data\db\base gives
        // jdbc:hsqldb:file:C:/data/db/base.
        String normalized = databaseFile.toString().replace(java.io.File.separatorChar, '/');
        return "jdbc:hsqldb:file:" + normalized;
    }

    private static Connection openConnection(Path databaseFile) throws Exception {
        // Loading the driver class by name registers it with DriverManager; if the driver is not
        // on the classpath, a ClassNotFoundException is thrown here.
        Class.forName("org.hsqldb.jdbcDriver");
        // The shutdown=true property makes HSQLDB close the database when its last connection
        // closes. Every caller closes the connection through try-with-resources, so the file is
        // released after each action. The login is SA with an empty password.
        return DriverManager.getConnection(jdbcUrl(databaseFile) + ";shutdown=true", "SA", "");
    }

    private static void loadTableNames(Path databaseFile, JComboBox<String> tableCombo) throws Exception {
        // The list is cleared before connecting, so a failed read leaves it empty rather than
        // showing the previous tenant's tables.
        tableCombo.removeAllItems();

        // Only objects of type TABLE in schema PUBLIC are listed; views and tables in other
        // schemas are left out.
        try (Connection connection = openConnection(databaseFile);
             ResultSet rs = connection.getMetaData().getTables(null, "PUBLIC", "%", new String[]{"TABLE"})) {

            List<String> names = new ArrayList<>();
            while (rs.next()) {
                names.add(rs.getString("TABLE_NAME"));
            }

            // Natural String order, which is case-sensitive: uppercase names sort before lowercase
            // ones.
            names.stream().sorted().forEach(tableCombo::addItem);
        }
    }

    private static void showTableStructure(Component parent, Path databaseFile, String tableName) throws Exception {
        DefaultTableModel model = new DefaultTableModel(
                new Object[]{"Columna", "Tipo", "Tamaño", "Nullable"},
                0
        );

        try (Connection connection = openConnection(databaseFile);
             ResultSet rs = connection.getMetaData().getColumns(null, "PUBLIC", tableName, "%")) {
            while (rs.next()) {
                model.addRow(new Object[]{
                        rs.getString("COLUMN_NAME"),
                        rs.getString("TYPE_NAME"),
                        rs.getInt("COLUMN_SIZE"),
                        rs.getInt("NULLABLE") == 1 ? "Sí" : "No"
                });
            }
        }

        JTable table = new JTable(model);
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(650, 380));

        // By this point the connection is already closed; the modal dialog shows the scroll pane
        // as its message content.
        JOptionPane.showMessageDialog(
                parent,
                scrollPane,
                "Estructura · " + tableName,
                JOptionPane.PLAIN_MESSAGE
        );
    }

    private static void runSql(
            Component parent,
            Path databaseFile,
            String sql,
            JTable resultTable,
            JLabel statusLabel
    ) {
        try (Connection connection = openConnection(databaseFile);
             Statement statement = connection.createStatement()) {

            // execute returns true when the first result is a result set; only that first result
            // is shown.
            boolean hasResultSet = statement.execute(sql);

            if (hasResultSet) {
                try (ResultSet rs = statement.getResultSet()) {
                    DefaultTableModel model = toTableModel(rs);
                    resultTable.setModel(model);
                    // The count is that of the model, so it never exceeds toTableModel's 5000-row
                    // cap.
                    statusLabel.setText("Consulta ejecutada: " + model.getRowCount() + " fila(s).");
                }
            } else {
                // The update count of a non-query result; DDL statements usually report 0 here.
                int update = statement.getUpdateCount();
                // An empty model clears the previous query's rows, so stale results are not left
                // on screen.
                resultTable.setModel(new DefaultTableModel());
                statusLabel.setText("SQL ejecutado correctamente. Filas afectadas: " + update);
                JOptionPane.showMessageDialog(
                        parent,
                        "Operación completada.\nFilas afectadas: " + update,
                        "PRITELOR · Administrador SQL",
                        JOptionPane.INFORMATION_MESSAGE
                );
            }

            // CHECKPOINT runs only after the statement succeeded, because an exception skips
            // straight to the catch. A failed checkpoint is swallowed so that it does not turn a
            // successful statement into an error dialog.
            try (Statement checkpoint = connection.createStatement()) {
                checkpoint.execute("CHECKPOINT");
            } catch (Exception ignored) {
                // Un fallo del CHECKPOINT se ignora.
            }

        } catch (Exception exception) {
            // Connection and SQL errors both end here. On a failure before the model is set, the
            // result table keeps its previous contents.
            showError(parent, "Error SQL:\n\n" + rootCauseMessage(exception));
        }
    }

    private static DefaultTableModel toTableModel(ResultSet rs) throws SQLException {
        ResultSetMetaData metaObject = rs.getMetaData();
        int columns = metaObject.getColumnCount();

        Object[] names = new Object[columns];
        for (int i = 1; i <= columns; i++) {
            // JDBC columns are 1-based and the array is 0-based; labels are used so that column
            // aliases show as headers.
            names[i - 1] = metaObject.getColumnLabel(i);
        }

        DefaultTableModel model = new DefaultTableModel(names, 0);

        // Rows beyond 5000 are dropped. For example, a 12000-row result shows 5000 rows, and the
        // status label also reports 5000.
        int rowLimit = 5000;
        int count = 0;
        while (rs.next() && count < rowLimit) {
            Object[] row = new Object[columns];
            for (int i = 1; i <= columns; i++) {
                row[i - 1] = rs.getObject(i);
            }
            model.addRow(row);
            count++;
        }

        return model;
    }

    private static boolean isModifyingSql(String sql) {
        // The match ignores case and takes any white space (a space, tab or line break) right after
        // the keyword, so for example "DELETE FROM" is recognised.
        String normalized = sql.stripLeading().toUpperCase().replaceAll("\\s", " ");
        // Only the first keyword counts and it must be followed by white space. A SELECT, or a
        // statement preceded by a comment, returns false.
        return normalized.startsWith("UPDATE ")
                || normalized.startsWith("INSERT ")
                || normalized.startsWith("DELETE ")
                || normalized.startsWith("MERGE ")
                || normalized.startsWith("ALTER ")
                || normalized.startsWith("DROP ")
                || normalized.startsWith("CREATE ")
                || normalized.startsWith("TRUNCATE ");
    }

    private static void addFormRow(
            JPanel panel,
            GridBagConstraints gc,
            int row,
            String label,
            JComponent component
    ) {
        // The label column gets weightx 0 and the field column weightx 1, so all extra width goes
        // to the field.
        GridBagConstraints labelGc = (GridBagConstraints) gc.clone();
        labelGc.gridx = 0;
        labelGc.gridy = row;
        labelGc.weightx = 0;
        panel.add(new JLabel(label), labelGc);

        GridBagConstraints fieldGc = (GridBagConstraints) gc.clone();
        fieldGc.gridx = 1;
        fieldGc.gridy = row;
        fieldGc.weightx = 1;
        panel.add(component, fieldGc);
    }

    private static void openDatabaseManager(Path databaseFile) throws Exception {
        String java = javaExecutable();
        // The jar is searched relative to the process working directory, not the install folder
        // used by startApp.
        Path appDir = Paths.get(System.getProperty("user.dir")).toAbsolutePath().normalize();
        Path hsqldbJar = findHsqldbJar(appDir);

        // The classic manager runs as a separate JVM, with the same base URL and credentials as
        // openConnection. Its working directory is the jar's folder, and this process does not
        // wait for it.
        new ProcessBuilder(
                java,
                "-cp",
                hsqldbJar.toString(),
                "org.hsqldb.util.DatabaseManager",
                "-driver",
                "org.hsqldb.jdbcDriver",
                "-url",
                jdbcUrl(databaseFile),
                "-user",
                "SA",
                "-password",
                ""
        ).directory(hsqldbJar.getParent().toFile()).start();
    }

    /**
     * Prefers the java binary of the running JRE under java.home/bin. If that file is missing it
     * returns the bare name, which the operating system then resolves through PATH.
     */
    private static String javaExecutable() {
        Path java = Paths.get(
                System.getProperty("java.home"),
                "bin",
                isWindows() ? "java.exe" : "java"
        );

        return Files.isRegularFile(java)
                ? java.toString()
                : (isWindows() ? "java.exe" : "java");
    }

    private static Path findHsqldbJar(Path appDir) {
        // Candidates are checked in order and the first regular file wins; if the jar sits both in
        // appDir and in appDir/lib, the appDir copy is used.
        Path[] candidates = new Path[]{
                appDir.resolve("hsqldb-1.8.0.jar"),
                appDir.resolve("app").resolve("lib").resolve("hsqldb-1.8.0.jar"),
                appDir.resolve("lib").resolve("hsqldb-1.8.0.jar")
        };

        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate)) {
                return candidate.toAbsolutePath().normalize();
            }
        }

        // No candidate found; openDatabaseManager's caller shows this message in an error dialog.
        throw new IllegalStateException("No se encontró hsqldb-1.8.0.jar.");
    }

    private static boolean isWindows() {
        // Case-insensitive check for "win" in os.name; a missing property defaults to "" and gives
        // false.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /**
     * Every error dialog shares this title; a null parent, as in startApp, puts the dialog on its
     * own instead of over a window.
     */
    private static void showError(Component parent, String message) {
        JOptionPane.showMessageDialog(
                parent,
                message,
                "PRITELOR · Administrador SQL",
                JOptionPane.ERROR_MESSAGE
        );
    }

    private static String rootCauseMessage(Throwable throwable) {
        Throwable cause = throwable;
        // Walks down to the innermost cause. The self-reference check stops a cause that points to
        // itself. For example, a RuntimeException wrapping SQLException("table not found") yields
        // "SQLException: table not found".
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        // When the innermost cause has no message, its toString text is used instead.
        String message = cause.getMessage() == null ? cause.toString() : cause.getMessage();
        return cause.getClass().getSimpleName() + ": " + message;
    }
}
