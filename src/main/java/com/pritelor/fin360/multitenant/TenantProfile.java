/*
 * Mutable registry entry for one tenant: identity, names, database location, flags, limits and
 * access timestamps.
 */
package com.pritelor.fin360.multitenant;

import java.time.LocalDateTime;

public class TenantProfile {

    public String id;
    public String taxId;
    public String companyName;
    public String tradeName;
    public String databasePath;
    public boolean active;
    public int documentLimit;
    public int userLimit;
    public LocalDateTime createdAt;
    public LocalDateTime lastAccessAt;

    /**
     * Strings start as "" and active starts true; both timestamps stay null until set.
     */
    public TenantProfile() {
        id = "";
        taxId = "";
        companyName = "";
        tradeName = "";
        databasePath = "";
        active = true;
        documentLimit = 0;
        userLimit = 0;
    }

    @Override
    public String toString() {
        // Falls back to the trade name when the company name is blank, so the label reads taxId ·
        // name.
        String displayName = companyName == null || companyName.isBlank() ? tradeName : companyName;
        return (taxId == null ? "" : taxId) + " · " + (displayName == null ? "" : displayName);
    }
}
