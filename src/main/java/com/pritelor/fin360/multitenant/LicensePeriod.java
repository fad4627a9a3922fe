/*
 * Immutable value holding one license period: its identifiers, start and end dates, limits, state
 * and the moment it was applied, all as record components. Each get-prefixed method returns its
 * component unchanged, so getPeriodKey() and periodKey() give the same value.
 */
package com.pritelor.fin360.multitenant;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * The implicit constructor stores components as given without checks, so any reference component
 * may be null and the int limits may take any value, including negatives.
 */
public record LicensePeriod(
        String periodKey,
        String signedPeriodId,
        String licenseId,
        String clientId,
        String customer,
        String packageCode,
        String edition,
        String licenseType,
        String operation,
        int revision,
        LocalDate startDate,
        LocalDate endDate,
        int maxContributors,
        int documentLimit,
        int maxDevices,
        int correctiveGrace,
        String licenseState,
        String installationId,
        String rawHash,
        LocalDateTime appliedAt,
        String sourceFormat) {

    /**
     * Bean-style accessors follow; they add no logic to the record's own accessors.
     */
    public String getPeriodKey() {
        return periodKey;
    }

    public String getSignedPeriodId() {
        return signedPeriodId;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getCustomer() {
        return customer;
    }

    public String getPackageCode() {
        return packageCode;
    }

    public String getEdition() {
        return edition;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public String getOperation() {
        return operation;
    }

    public int getRevision() {
        return revision;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public int getMaxContributors() {
        return maxContributors;
    }

    public int getDocumentLimit() {
        return documentLimit;
    }

    public int getMaxDevices() {
        return maxDevices;
    }

    public int getCorrectiveGrace() {
        return correctiveGrace;
    }

    public String getLicenseState() {
        return licenseState;
    }

    public String getInstallationId() {
        return installationId;
    }

    public String getRawHash() {
        return rawHash;
    }

    /**
     * appliedAt carries a date and a time, unlike startDate and endDate, which are dates only.
     */
    public LocalDateTime getAppliedAt() {
        return appliedAt;
    }

    public String getSourceFormat() {
        return sourceFormat;
    }
}
