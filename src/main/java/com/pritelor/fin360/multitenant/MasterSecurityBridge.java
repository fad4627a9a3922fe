/*
 * Holds one process-wide session in static fields (a store, the active tenant id and optional
 * workstation settings) and forwards account, quota, license and tenant calls to that store,
 * passing the active tenant id wherever the store call takes one. A session must be installed
 * before anything is forwarded. Until then, or after clearSession, the account updates do nothing
 * and the counts, checks and lists return 0, false, an empty list or null. getGeneralAccess,
 * getLicense, openTenant, activateLicense and updateLicense throw IllegalStateException instead.
 */
package com.pritelor.fin360.multitenant;

import com.pritelor.fin360.model.UserAccount;
import com.pritelor.fin360.persistence.WorkstationSettings;

import java.awt.Component;
import java.util.List;

public final class MasterSecurityBridge {

    /**
     * Null means no session; every method checks it before touching the store, and isInstalled
     * reports exactly this.
     */
    private static MasterLocalStore store;
    /**
     * Never null: installSessionWith maps null to "" and clearSession resets to "". Blank means no
     * tenant, which getActiveTenant and openTenant test with isBlank.
     */
    private static String activeTenantId = "";
    /**
     * May be null; it is only read by activateLicense, which hands it to the activation dialog.
     */
    private static WorkstationSettings workstationSettings;

    private MasterSecurityBridge() {}

    /**
     * Installs without workstation settings, so a later activateLicense passes null settings to
     * the dialog.
     */
    public static void installSession(MasterLocalStore selectedStore, String tenantId) {
        installSessionWith(selectedStore, tenantId, null);
    }

    /**
     * Overwrites all three fields at once, so a new session replaces the previous one without
     * clearSession being called first.
     */
    public static void installSessionWith(MasterLocalStore selectedStore, String tenantId, WorkstationSettings settings) {
        store = selectedStore;
        activeTenantId = tenantId == null ? "" : tenantId;
        workstationSettings = settings;
    }

    public static void clearSession() {
        store = null;
        activeTenantId = "";
        workstationSettings = null;
    }

    public static boolean isInstalled() {
        return store != null;
    }

    /**
     * Synced under the current tenant id, which may be "" when no tenant was given at install.
     */
    public static void saveAccount(UserAccount account) {
        if (store != null && account != null) {
            store.syncUser(account, activeTenantId);
        }
    }

    /**
     * Keyed by username only; the active tenant id is not passed here or in
     * updateAccountCredentials.
     */
    public static void updateAccountActive(UserAccount account) {
        if (store != null && account != null) {
            store.setUserActive(account.username, account.active);
        }
    }

    public static void updateAccountCredentials(UserAccount account) {
        if (store != null && account != null) {
            store.setUserPassword(account.username, account.passwordSalt, account.passwordHash);
        }
    }

    /**
     * Returns whatever generateRecoveryCode yields, and throws rather than returning null when no
     * session exists.
     */
    public static String getGeneralAccess() {
        if (store == null) {
            throw new IllegalStateException("Acceso general no disponible.");
        }
        return store.generateRecoveryCode();
    }

    public static MasterLicense getLicense() {
        if (store == null) {
            throw new IllegalStateException("Licencia maestra no disponible.");
        }
        return store.getActiveLicense();
    }

    public static int countTenants() {
        return store == null ? 0 : store.countTenants();
    }

    public static String getActiveTenantId() {
        return activeTenantId;
    }

    public static int getIssuedCount() {
        return store == null ? 0 : store.documentsUsed(activeTenantId);
    }

    /**
     * Returns the store's remainingDocuments for the active tenant, so it is what is left, not the
     * total allowed.
     */
    public static int getQuotaCount() {
        return store == null ? 0 : store.remainingDocuments(activeTenantId);
    }

    /**
     * Runs checkDocumentQuota for the active tenant and this username; any result is discarded,
     * and nothing happens without a store.
     */
    public static void updateTenantField(String username) {
        if (store != null) {
            store.checkDocumentQuota(activeTenantId, username);
        }
    }

    /**
     * The result is the store's consumeDocument answer for the active tenant; without a store it
     * is false and the store is never called.
     */
    public static boolean verifyUserAccess(String alias, String contributorTaxId, String pin) {
        return store != null && store.consumeDocument(activeTenantId, alias, contributorTaxId, pin);
    }

    /**
     * False without a store; otherwise it is the store's reconcileDocument result for the active
     * tenant.
     */
    public static boolean verifyPassword(String username, String salt, String passwordHash) {
        return store != null && store.reconcileDocument(activeTenantId, username, salt, passwordHash);
    }

    public static List<LicensePeriod> getLicensePeriods() {
        return store == null ? List.of() : store.listPeriods();
    }

    public static List<String[]> getLicenseRows() {
        return store == null ? List.of() : store.listAudit();
    }

    /**
     * Judges the active license against the store's trustedToday date.
     */
    public static boolean isLicenseValid() {
        return store != null && store.getActiveLicense().isActiveOn(store.trustedToday());
    }

    public static List<TenantProfile> getTenantProfiles() {
        return store == null ? List.of() : store.listTenants();
    }

    public static TenantProfile getActiveTenant() {
        // Yields null both when there is no store and when no tenant id is set.
        return store != null && !activeTenantId.isBlank() ? store.findTenant(activeTenantId) : null;
    }

    /**
     * Needs both a store and a non-blank tenant id; the active tenant gets the new path and name,
     * and the store's returned profile is passed back.
     */
    public static TenantProfile openTenant(String absolutePath, String friendlyName) {
        if (store == null || activeTenantId.isBlank()) {
            throw new IllegalStateException("Acceso general no disponible.");
        }
        return store.updateTenant(activeTenantId, absolutePath, friendlyName);
    }

    /**
     * Returns the dialog's boolean result and passes the stored settings, which may be null.
     */
    public static boolean activateLicense(Component parent) {
        if (store == null) {
            throw new IllegalStateException("Licencia maestra no disponible.");
        }
        return LicenseActivationDialog.showActivationDialogWithSettings(
                store, parent, false, workstationSettings);
    }

    /**
     * Hands the four values to rejectExternalLimits on the store; throws when no session is
     * installed.
     */
    public static void updateLicense(int maxPartners, int maxElectronicDocuments, int supportDays, boolean active) {
        if (store == null) {
            throw new IllegalStateException("Licencia maestra no disponible.");
        }
        store.rejectExternalLimits(maxPartners, maxElectronicDocuments, supportDays, active);
    }
}
