/*
 * Serializable record of one stock movement of a product or service, holding quantity, resulting
 * stock, an optional document id and number, user, note and a creation-time timestamp, with
 * warehouse PRINCIPAL and type AJUSTE by default.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;
import java.time.LocalDateTime;

public class InventoryMovement implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id = "";
    public String companyId = "";
    public String productServiceId = "";
    public LocalDateTime when = LocalDateTime.now();
    public String type = "AJUSTE";
    public double quantity = 0;
    public double resultingStock = 0;
    public String documentId = "";
    public String documentNumber = "";
    public String warehouse = "PRINCIPAL";
    public String user = "";
    public String note = "";
}
