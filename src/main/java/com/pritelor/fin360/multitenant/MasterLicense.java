/*
 * Immutable description of an installation's master license: limits per contributor, validity
 * window, activation flag and issuing metadata. Date checks treat both ends of the window as
 * inclusive and a null end as open. isActiveOn is the core test, and getStatus and getSummary
 * build display text from the same fields. Two shorter constructors fill the remaining components
 * with fixed defaults, and several extra methods return existing components under other names.
 */
package com.pritelor.fin360.multitenant;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * Licencia maestra de una instalación.
 */
public record MasterLicense(
        String licenseId,
        String customerId,
        String installationId,
        String name,
        String displayName,
        String licenseType,
        int maxContributors,
        int maxDocumentsPerContributor,
        int activeSlots,
        int graceDays,
        int revision,
        boolean demo,
        boolean active,
        LocalDate validFrom,
        LocalDate validUntil,
        String issuer,
        String issuerNote,
        String issueMode,
        String reference,
        String signatureAlgorithm,
        boolean sealed) {

    /**
     * Defaults: empty installation ID and display name, and type DEMO or COMERCIAL from the demo
     * flag. It also sets one active slot, revision 1, no start date, issue mode EMISION, algorithm
     * LEGACY_RSA and not sealed.
     */
    public MasterLicense(String licenseId, String customerId, String name, int maxContributors,
                         int maxDocumentsPerContributor, int graceDays, boolean demo, boolean active, LocalDate validUntil) {
        this(licenseId, customerId, "", name, "", demo ? "DEMO" : "COMERCIAL",
                maxContributors, maxDocumentsPerContributor, 1, graceDays, 1, demo, active,
                null, validUntil, "", "", "EMISION", "", "LEGACY_RSA", false);
    }

    /**
     * Like the longer shorthand but with empty IDs, always active and no dates, so isActiveOn is
     * true for any day.
     */
    public MasterLicense(String name, int maxContributors, int maxDocumentsPerContributor, int graceDays, boolean demo) {
        this("", "", "", name, "", demo ? "DEMO" : "COMERCIAL",
                maxContributors, maxDocumentsPerContributor, 1, graceDays, 1, demo, true,
                null, null, "", "", "EMISION", "", "LEGACY_RSA", false);
    }

    public boolean isActiveToday() {
        return isActiveOn(LocalDate.now());
    }

    /**
     * A null date means today. Both ends are inclusive: with validUntil on day D, D is active and
     * D+1 is not. An inactive license fails whatever the dates.
     */
    public boolean isActiveOn(LocalDate date) {
        LocalDate effectiveDate = date == null ? LocalDate.now() : date;
        return active
                && (validFrom == null || !effectiveDate.isBefore(validFrom))
                && (validUntil == null || !effectiveDate.isAfter(validUntil));
    }

    public boolean isValidOn(LocalDate date) { return isActiveOn(date); }

    /**
     * Counts whole days from base to validUntil: 0 on the last day, 3 three days before it,
     * negative after expiry. With no end date it returns Long.MAX_VALUE.
     */
    public long daysRemaining(LocalDate date) {
        if (validUntil == null) {
            return Long.MAX_VALUE;
        }
        LocalDate base = date == null ? LocalDate.now() : date;
        return ChronoUnit.DAYS.between(base, validUntil);
    }

    /**
     * Checks in the order inactive, not yet started, expired, so an inactive expired license reads
     * SIN ACTIVAR. Always judges against today, unlike isActiveOn.
     */
    public String getStatus() {
        LocalDate today = LocalDate.now();
        if (!active) return "SIN ACTIVAR";
        if (validFrom != null && today.isBefore(validFrom)) return "PROGRAMADA";
        if (validUntil != null && today.isAfter(validUntil)) return "VENCIDA";
        return "ACTIVA";
    }

    public String getSummary() {
        // Zero or negative limits show as Ilimitados; for example, maxContributors 0 gives
        // 'Contribuyentes: Ilimitados'.
        String contributors = maxContributors <= 0 ? "Ilimitados" : String.valueOf(maxContributors);
        String docs = maxDocumentsPerContributor <= 0 ? "Ilimitados" : String.valueOf(maxDocumentsPerContributor);
        String expiration = validUntil == null ? "" : " · Vigencia: " + validUntil;
        // Falls back to name when displayName is null or blank. The expiry part is left out when
        // there is no end date.
        return (displayName == null || displayName.isBlank() ? name : displayName)
                + " · " + getStatus()
                + " · Contribuyentes: " + contributors
                + " · Docs/contribuyente: " + docs
                + expiration;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getInstallationId() {
        return installationId;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public int getMaxContributors() {
        return maxContributors;
    }

    public int getMaxDocumentsPerContributor() {
        return maxDocumentsPerContributor;
    }

    public int documentLimit() { return maxDocumentsPerContributor; }

    public int getActiveSlots() {
        return activeSlots;
    }

    public int getGraceDays() {
        return graceDays;
    }

    public int correctiveGrace() { return graceDays; }

    public int getRevision() {
        return revision;
    }

    public boolean isDemo() {
        return demo;
    }

    public boolean isActive() {
        return active;
    }

    public LocalDate getValidFrom() {
        return validFrom;
    }

    public LocalDate getValidUntil() {
        return validUntil;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getIssuerNote() {
        return issuerNote;
    }

    /**
     * Returns the issuerNote component under the periodKey name.
     */
    public String periodKey() { return issuerNote; }

    public String getIssueMode() {
        return issueMode;
    }

    public String getReference() {
        return reference;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    /**
     * Returns the signatureAlgorithm component under the sourceFormat name.
     */
    public String sourceFormat() { return signatureAlgorithm; }

    public boolean isSealed() {
        return sealed;
    }
}
