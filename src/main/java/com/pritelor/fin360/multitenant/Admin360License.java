/*
 * Immutable value holding the fields read from a signed license, produced by
 * Admin360LicenseVerifier.parseLicense only after the signature, product, state, installation and
 * expiry checks have passed. Besides the record's own accessors it offers get-style getters and
 * alternative names that return the same components, so callers using either naming style read
 * identical values.
 */
package com.pritelor.fin360.multitenant;

import java.time.LocalDate;
import java.util.Map;

/**
 * Datos le\u00eddos desde una licencia firmada por PRITELOR Admin 360.
 */
public record Admin360License(
        String licenseId,
        String clientId,
        String customer,
        String product,
        String packageCode,
        String edition,
        String state,
        String licenseType,
        int revision,
        int maxContributors,
        int defaultDocumentLimit,
        int maxDevices,
        int correctiveGrace,
        String deviceId,
        String periodId,
        LocalDate periodStart,
        LocalDate periodEnd,
        String operation,
        String payloadHash,
        String rawText,
        Map<String, String> attributes) {

    /**
     * A period id counts as present only when it is non-null and not blank, so a whitespace-only
     * value is treated as missing.
     */
    public boolean hasPeriodId() { return periodId != null && !periodId.isBlank(); }
    /**
     * The check ignores case and is true when either field reads DEMO, so package "demo" with
     * license type COMERCIAL still counts as demo.
     */
    public boolean isDemo() {
        return "DEMO".equalsIgnoreCase(licenseType) || "DEMO".equalsIgnoreCase(packageCode);
    }

    public String getLicenseId() { return licenseId; }
    public String getClientId() { return clientId; }
    public String getCustomer() { return customer; }
    public String getProduct() { return product; }
    public String getPackageCode() { return packageCode; }
    public String getEdition() { return edition; }
    public String getState() { return state; }
    /**
     * Alias of getState; the aliases below work the same way, returning an existing component
     * under another name.
     */
    public String licenseState() { return state; }
    public String getLicenseType() { return licenseType; }
    public int getRevision() { return revision; }
    public int getMaxContributors() { return maxContributors; }
    public int getDefaultDocumentLimit() { return defaultDocumentLimit; }
    /**
     * Same value as getDefaultDocumentLimit.
     */
    public int documentLimit() { return defaultDocumentLimit; }
    public int getMaxDevices() { return maxDevices; }
    public int getCorrectiveGrace() { return correctiveGrace; }
    public String getDeviceId() { return deviceId; }
    /**
     * Same value as getDeviceId: the installation the license was signed for.
     */
    public String installationId() { return deviceId; }
    public String getPeriodId() { return periodId; }
    public LocalDate getPeriodStart() { return periodStart; }
    public LocalDate getPeriodEnd() { return periodEnd; }
    public LocalDate startDate() { return periodStart; }
    public LocalDate endDate() { return periodEnd; }
    public String getOperation() { return operation; }
    public String getPayloadHash() { return payloadHash; }
    /**
     * Same value as getPayloadHash: the SHA-256 hex of the decoded payload bytes.
     */
    public String rawHash() { return payloadHash; }
    public String getRawText() { return rawText; }
    /**
     * Same value as getRawText: the license text with carriage returns removed and trimmed, not
     * the input exactly as given.
     */
    public String rawLicense() { return rawText; }
    public Map<String, String> getAttributes() { return attributes; }
}
