/*
 * Serializable user record holding credentials as a separate salt and hash, role ids, the
 * companies and emission points the user may use, and monthly document and amount limits, both
 * overall and per code.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class UserAccount implements Serializable {
    private static final long serialVersionUID = 1L;
    public String id = "";
    public String username = "";
    public String displayName = "";
    public String passwordSalt = "";
    public String passwordHash = "";
    public Set<String> roleIds = new LinkedHashSet<>();
    public Set<String> allowedCompanyIds = new LinkedHashSet<>();
    public Set<String> allowedEmissionPointIds = new LinkedHashSet<>();
    public String defaultEmissionPointId = "";
    public int monthlyDocumentLimitTotal = 0;
    public double monthlyAmountLimitTotal = 0d;
    /**
     * Insertion-ordered maps keyed by code, one for counts and one for amounts.
     */
    public Map<String, Integer> monthlyDocumentLimitsByCode = new LinkedHashMap<>();
    public Map<String, Double> monthlyAmountLimitsByCode = new LinkedHashMap<>();
    public boolean active = true;
    public boolean mustChangePassword = false;
    public boolean systemOwner = false;
    public LocalDateTime lastLogin = null;
    public String note = "";
    /**
     * Shows the display name, falling back to the username when it is null or blank.
     */
    @Override public String toString() { return displayName == null || displayName.isBlank() ? username : displayName; }
}
