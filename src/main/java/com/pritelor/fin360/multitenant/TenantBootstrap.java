/*
 * Prepares a tenant's AppData when the tenant is entered. It creates or fills the first company
 * from the profile, caps companies at one, upserts the master user and applies the saved SRI
 * snapshot. It then activates that company, sets license limits, counts migrated documents and
 * saves. The company step must run first because every later step reads companies.get(0).
 */
package com.pritelor.fin360.multitenant;

import com.pritelor.fin360.model.AppData;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.UserAccount;
import com.pritelor.fin360.service.AppService;

/**
 * Initializes a newly accessed tenant database with the identity selected in the
 * local multitenant registry.
 */
public final class TenantBootstrap {

    private TenantBootstrap() {}

    public static void bootstrapTenant(AppService appService, TenantProfile profile, UserAccount masterUser) {
        AppData appData = appService.getAppData();

        // An empty database gets a company carrying the profile id. Otherwise only the first
        // company is touched, and only its blank fields, so values already edited inside the
        // tenant survive.
        if (appData.companies.isEmpty()) {
            Company company = new Company();
            company.id = profile.id;
            company.taxId = profile.taxId;
            company.name = profile.companyName;
            company.tradeName = profile.tradeName;
            company.type = "Sociedad";
            company.active = true;
            appData.companies.add(company);
            appData.lastCompanyId = company.id;
        } else {
            Company company = appData.companies.get(0);
            if (company.taxId == null || company.taxId.isBlank()) {
                company.taxId = profile.taxId;
            }
            if (company.name == null || company.name.isBlank()) {
                company.name = profile.companyName;
            }
            if (company.tradeName == null || company.tradeName.isBlank()) {
                company.tradeName = profile.tradeName;
            }
        }

        // Caps the tenant at a single company, matching the use of companies.get(0) below.
        appData.ownerSystemConfig.maxCompanies = 1;
        appService.upsertMasterUser(masterUser);
        Company company = appData.companies.get(0);
        // Any SRI fields present in the snapshot file overwrite the company's on every bootstrap.
        TenantSriSnapshot.applySnapshot(profile, company);
        appService.setActiveCompanyId(company.id);
        // The license is read only when a session exists, because getLicense throws otherwise.
        MasterLicense masterLicense = MasterSecurityBridge.isInstalled() ? MasterSecurityBridge.getLicense() : null;
        // Takes the license's per-contributor maximum when positive, else the profile's. A license
        // max of 0 with a profile limit of 500 gives 500; a license max of 200 gives 200.
        int documentLimit = masterLicense != null && masterLicense.getMaxDocumentsPerContributor() > 0
                ? masterLicense.getMaxDocumentsPerContributor()
                : profile.documentLimit;
        // With a license, its grace days are used even when 0; without one, the profile's
        // userLimit is used.
        int supportDays = masterLicense == null ? profile.userLimit : masterLicense.getGraceDays();
        appService.setLicenseLimits(profile.id, "ACMEFIN LOCAL · " + profile.id, documentLimit, supportDays);
        appService.countMigratedDocuments();
        // Saving comes last so every change above is persisted together.
        appService.save();
    }
}
