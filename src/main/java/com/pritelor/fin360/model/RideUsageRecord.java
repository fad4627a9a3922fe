/*
 * Serializable record of one use of a template against an electronic document, with a charge
 * amount, charge type EMISION by default, a billed flag starting false, a note and a creation
 * timestamp.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;
import java.time.LocalDateTime;

public class RideUsageRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id = "";
    public String templateId = "";
    public String companyId = "";
    public String electronicDocumentId = "";
    public String documentNumber = "";
    public LocalDateTime when = LocalDateTime.now();
    public double charge = 0d;
    public String chargeType = "EMISION";
    public boolean billed = false;
    public String note = "";
}
