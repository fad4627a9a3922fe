/*
 * One withholding row with tax type, code, name, base and percentage. The withheld amount is
 * stored rather than computed from base and percentage.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;

public class ElectronicRetentionLine implements Serializable {
    private static final long serialVersionUID = 1L;
    public String catalogId = "";
    public String taxType = "RENTA";
    public String code = "";
    public String name = "";
    public double base = 0;
    public double percentage = 0;
    public double retainedValue = 0;
    public String supportDocumentNumber = "";
    public String supportDocumentCode = "01";

}
