/*
 * Serializable planned amount with a type, category, cost center and concept, repeating at a
 * frequency (MENSUAL by default) between optional start and end dates.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Locale;

public class PlanEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public String companyId;
    public boolean active = true;
    public Enums.PlanType type;
    public String category = "";
    public String costCenter = "";
    public String concept = "";
    public Enums.Frequency frequency = Enums.Frequency.MENSUAL;
    public LocalDate startDate;
    public LocalDate endDate;
    public double amount;
    public String note = "";

    @Override
    public String toString() {
        // Prints type · concept · amount with two decimals and a dot separator via Locale.US; a
        // null concept prints empty and a null type prints null, so an amount of 1500 ends in ·
        // 1500.00.
        return type + " · " + (concept == null ? "" : concept) + " · " + String.format(Locale.US, "%.2f", amount);
    }
}
