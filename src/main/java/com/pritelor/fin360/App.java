/*
 * Starts the desktop program. It prepares the on-disk layout, opens the workstation settings and
 * the master store under the local root, binds the device, and sets up scaling and theme. It then
 * hands control to the Swing event thread. There a license check runs first, followed by a loop of
 * login, tenant selection and tenant opening: cancelling selection returns to login, and
 * cancelling login exits. Opening a tenant creates that tenant's own HSQLDB store, points the
 * documents folders in the settings at the tenant's Comprobantes folder, installs the security
 * session and shows the main window. The static fields are filled by main and shared by every
 * later step, and failures caught during startup are logged before the process ends with status 1.
 */
package com.pritelor.fin360;

import com.pritelor.fin360.ids.ErrorLogger;
import com.pritelor.fin360.model.UserAccount;
import com.pritelor.fin360.multitenant.LicenseActivationDialog;
import com.pritelor.fin360.multitenant.MasterLocalStore;
import com.pritelor.fin360.multitenant.MasterLoginDialog;
import com.pritelor.fin360.multitenant.MasterSecurityBridge;
import com.pritelor.fin360.multitenant.TenantBootstrap;
import com.pritelor.fin360.multitenant.TenantProfile;
import com.pritelor.fin360.multitenant.TenantSelectorDialog;
import com.pritelor.fin360.persistence.HsqlDataStore;
import com.pritelor.fin360.persistence.WorkstationSettings;
import com.pritelor.fin360.security.DeviceBindingService;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.ui.MainFrame;
import com.pritelor.fin360.ui.Theme;
import com.pritelor.fin360.ui.UIScaleManager;
import com.pritelor.fin360.ui.WindowScaleSupport;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Punto de entrada de PRITELOR FACTIVA 360.
 *
 * Flujo multi-contribuyente local.
 */
public class App {

    /**
     * Absolute, normalized local root; workstation.properties and the master store folder live
     * directly under it.
     */
    private static Path appRoot;
    private static WorkstationSettings settings;
    private static MasterLocalStore masterStore;
    private static UIScaleManager scaleManager;
    /**
     * Each open tenant store maps to its shutdown hook, so closeTenantStore can unregister the
     * hook and drop the entry when the user leaves that tenant.
     */
    private static final Map<HsqlDataStore, Thread> TENANT_STORE_HOOKS = new ConcurrentHashMap<>();

    public static void main(String[] args) {
        System.setProperty("file.encoding", "UTF-8");
        System.setProperty("pritelor.local.tenant.mode", "true");

        try {
            // Layout preparation runs before the root is resolved, because the default root is the
            // BaseCore folder it creates and fills; the legacy root it reports is needed later by
            // syncStores.
            AppLayout.LayoutResult layoutResult = AppLayout.prepareLayout();
            appRoot = resolveLocalRoot().toAbsolutePath().normalize();
            Files.createDirectories(appRoot);

            settings = WorkstationSettings.forPath(appRoot.resolve("workstation.properties"));
            // The mode is forced and saved on every launch, whatever the file held before.
            settings.setDatabaseMode("LOCAL_MULTITENANT");
            settings.save();

            DeviceBindingService.ensureBound(settings);

            masterStore = openMasterStore(appRoot);
            // Must follow openMasterStore and come before any tenant is listed, so stored tenant
            // paths already point into the current layout.
            AppLayout.syncStores(masterStore, layoutResult.getRoot());
            scaleManager = new UIScaleManager();
            WindowScaleSupport.install(scaleManager);
            // A missing or unrecognised appearance value falls back to light mode.
            Theme.applyMode(parseThemeMode(settings.getAppearanceMode()));
            JFrame.setDefaultLookAndFeelDecorated(false);
            JDialog.setDefaultLookAndFeelDecorated(false);

            // Exceptions thrown on the event thread never reach the outer catch, so this block has
            // its own handler.
            SwingUtilities.invokeLater(() -> {
                try {
                    // A refused license check ends the process with status 0 before any login
                    // dialog appears.
                    if (!LicenseActivationDialog.ensureLicensedWithSettings(masterStore, settings)) {
                        System.exit(0);
                        return;
                    }
                    showLogin();
                } catch (Exception | LinkageError ex) {
                    showStartupError(ex);
                }
            });
        } catch (Exception | LinkageError ex) {
            showStartupError(ex);
        }
    }

    private static void showLogin() {
        // A null account means the login was abandoned, which ends the process with status 0.
        UserAccount account = MasterLoginDialog.login(masterStore);
        if (account == null) {
            System.exit(0);
            return;
        }
        selectTenant(account);
    }

    private static void selectTenant(UserAccount account) {
        // Cancelling the selector goes back to login, so login and selection alternate until a
        // tenant opens or login is cancelled.
        TenantProfile profile = TenantSelectorDialog.selectTenant(masterStore, account);
        if (profile == null) {
            showLogin();
            return;
        }
        openTenant(account, profile);
    }

    private static void openTenant(UserAccount account, TenantProfile profile) {
        HsqlDataStore openedStore = null;
        try {
            // A relative databasePath is resolved against the working directory, and its parent
            // folder is created so the store can create its files there.
            Path dbFile = Paths.get(profile.databasePath).toAbsolutePath().normalize();
            Files.createDirectories(dbFile.getParent());
            HsqlDataStore dataStore = openTenantStore(dbFile);
            // Held outside the success path so the catch can close a store that opened before a
            // later step failed.
            openedStore = dataStore;
            AppLayout.bindTenantPath(profile, dbFile);
            // The folder sits beside the database file. For example, Contribuyentes\A\base gives
            // Contribuyentes\A\Comprobantes.
            Path comprobantesDir = AppLayout.comprobantesDir(profile);
            Files.createDirectories(comprobantesDir);
            // Both the per-company path and the general documents root are set to this folder and
            // saved before AppService is built from the settings.
            settings.setCompanyDocumentsPath(profile.id, comprobantesDir);
            settings.setDocumentsRoot(comprobantesDir);
            settings.save();
            AppService service = new AppService(dataStore, settings);
            // Session install and tenant bootstrap need the finished service; touchTenant then
            // records the opening in the master store.
            MasterSecurityBridge.installSessionWith(masterStore, profile.id, settings);
            TenantBootstrap.bootstrapTenant(service, profile, account);
            masterStore.touchTenant(profile);

            // Both callbacks log out while ignoring errors, close this store and unregister its
            // hook, then re-enter selection or login, so the main window never closes the store
            // itself.
            Runnable backToTenants = () -> {
                try { service.logout(); } catch (Exception ignored) {}
                closeTenantStore(dataStore);
                selectTenant(account);
            };
            Runnable backToLogin = () -> {
                try { service.logout(); } catch (Exception ignored) {}
                closeTenantStore(dataStore);
                showLogin();
            };

            new MainFrame(service, scaleManager, backToTenants, backToLogin).setVisible(true);
        } catch (Exception ex) {
            // Stays null when openTenantStore itself threw, leaving nothing to close.
            if (openedStore != null) {
                closeTenantStore(openedStore);
            }
            // Shows the profile, its raw path and the innermost cause, then reopens the selector
            // so another tenant can be chosen.
            JOptionPane.showMessageDialog(null,
                    "No se pudo abrir la base del contribuyente.\n\n" + profile + "\n" + profile.databasePath
                            + "\n\n" + rootCauseMessage(ex),
                    "Base local del contribuyente",
                    JOptionPane.ERROR_MESSAGE);
            selectTenant(account);
        }
    }

    // Both stores are HSQLDB file databases that write their log with a delay: each one that is
    // still open is shut down when the program ends, however it ends (window close, "Salir", exit
    // at the login).
    static MasterLocalStore openMasterStore(Path root) {
        MasterLocalStore store = new MasterLocalStore(root.resolve("master").resolve("pritelor-master"));
        Runtime.getRuntime().addShutdownHook(new Thread(store::shutdown));
        return store;
    }

    static HsqlDataStore openTenantStore(Path dbFile) {
        HsqlDataStore store = new HsqlDataStore(dbFile);
        // Unlike the master hook, this one is remembered so an early close can unregister it and
        // release the store.
        Thread hook = new Thread(store::shutdown);
        Runtime.getRuntime().addShutdownHook(hook);
        TENANT_STORE_HOOKS.put(store, hook);
        return store;
    }

    private static void closeTenantStore(HsqlDataStore store) {
        Thread hook = TENANT_STORE_HOOKS.remove(store);
        if (hook != null) {
            // removeShutdownHook throws IllegalStateException once JVM shutdown has begun; that is
            // ignored so the store is still shut down.
            try { Runtime.getRuntime().removeShutdownHook(hook); } catch (IllegalStateException ignored) {}
        }
        // Shutdown errors are swallowed so the navigation callbacks always reach the next dialog.
        try { store.shutdown(); } catch (Exception ignored) {}
    }

    private static void showStartupError(Throwable ex) {
        // The returned id is shown to the user as the code to quote to support.
        String errorId = ErrorLogger.logError(ex, "Inicio de aplicación");
        String message = "No se pudo iniciar PRITELOR FACTIVA 360 R1.9.1.\n\n"
                + "Cierre el sistema, vuelva a intentarlo y, si el problema continúa, indique al soporte el código: " + errorId + ".\n\n"
                + "El detalle técnico fue guardado automáticamente en la carpeta de logs.";
        // Without a display, the dialog is skipped but the exit with status 1 still happens.
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                JOptionPane.showMessageDialog(null, message, "PRITELOR · No se pudo iniciar", JOptionPane.ERROR_MESSAGE);
            } catch (Exception ignored) {
            }
        }
        System.exit(1);
    }

    private static String rootCauseMessage(Throwable ex) {
        Throwable current = ex;
        // Follows causes to the deepest one, and stops at a cause that points to itself. For
        // example, a RuntimeException wrapping SQLException("x") yields "SQLException: x"; a null
        // message falls back to toString.
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        String message = current.getMessage() == null ? current.toString() : current.getMessage();
        return current.getClass().getSimpleName() + ": " + message;
    }

    private static Theme.Mode parseThemeMode(String value) {
        try {
            // Null maps to LIGHT and matching ignores case, so "light" gives LIGHT; any text that
            // names no constant throws and also ends at LIGHT.
            return Theme.Mode.valueOf((value == null ? "LIGHT" : value).toUpperCase());
        } catch (Exception ex) {
            return Theme.Mode.LIGHT;
        }
    }

    private static Path resolveLocalRoot() {
        String explicitRoot = System.getProperty("pritelor.local.root");
        if (explicitRoot != null && !explicitRoot.isBlank()) {
            // A non-blank pritelor.local.root property replaces BaseCore as the root for settings and
            // the master store.
            return Paths.get(explicitRoot);
        }
        // Sin ruta explícita se usa el directorio BaseCore.
        return AppLayout.baseCoreDir;
    }
}
