package com.pritelor.fin360.multitenant;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Immutable record of one license period. No validation is done, so any field may be null or
 * negative as given. The get-prefixed methods mirror the record accessors so bean-style callers
 * can read it.
 */
public record LicensePeriod(
        String periodId,
        String licenseId,
        String customer,
        String edition,
        String contributor,
        String status,
        String installationId,
        String licenseType,
        String notes,
        int sequence,
        LocalDate startDate,
        LocalDate endDate,
        int maxContributors,
        int maxDocumentsPerContributor,
        int graceDays,
        int usageCount,
        String signature,
        String signatureAlgorithm,
        String source,
        LocalDateTime createdAt,
        String createdBy) {

    public String getPeriodId() {
        return periodId;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public String getCustomer() {
        return customer;
    }

    public String getEdition() {
        return edition;
    }

    public String getContributor() {
        return contributor;
    }

    public String getStatus() {
        return status;
    }

    public String getInstallationId() {
        return installationId;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public String getNotes() {
        return notes;
    }

    public int getSequence() {
        return sequence;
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

    public int getMaxDocumentsPerContributor() {
        return maxDocumentsPerContributor;
    }

    public int getGraceDays() {
        return graceDays;
    }

    public int getUsageCount() {
        return usageCount;
    }

    public String getSignature() {
        return signature;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public String getSource() {
        return source;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }
}
