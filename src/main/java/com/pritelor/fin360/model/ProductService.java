/*
 * Serializable catalog entry for a product or service, with kind SERVICIO by default, pricing,
 * optional stock tracking, VAT and ICE settings and permissions per document type. The stock
 * fields only hold values; nothing in this class enforces minStock or allowNegativeStock.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;

public class ProductService implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id = "";
    public String companyId = "";
    public String kind = "SERVICIO";
    public String code = "";
    public String auxiliaryCode = "";
    public String name = "";
    public String category = "";
    public String subcategory = "";
    public double referencePrice = 0;
    public boolean trackInventory = false;
    public double stock = 0;
    public double minStock = 0;
    public String unit = "UNIDAD";
    public String defaultWarehouse = "PRINCIPAL";
    public boolean allowNegativeStock = false;
    public String vatProfileCode = "";
    public boolean tourismVatEligible = false;
    /**
     * The ICE code, description and ad valorem rate are plain values kept beside this flag, and
     * the rate defaults to 0.
     */
    public boolean iceApplies = false;
    public String iceCode = "";
    public String iceDescription = "";
    public double iceAdValoremRate = 0d;
    public String note = "";
    public String imagePath = "";
    public boolean allowInvoice = true;
    public boolean allowCreditNote = true;
    public boolean allowDebitNote = false;
    public boolean active = true;

    @Override
    public String toString() {
        // A null name prints as empty.
        return name == null ? "" : name;
    }
}
