/*
 * Serializable configuration of one printable layout for a document code within a company and
 * establishment. It covers paper size and margins in millimetres, colours, font, visible blocks,
 * fixed texts, block order, publish state and optional fees, and toString identifies it by name
 * and version.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;
import java.time.LocalDateTime;

public class RideTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id = "";
    public String companyId = "";
    public String establishmentId = "";
    public String documentCode = "01";
    public String name = "RIDE PERSONALIZADO";
    public int version = 1;
    public boolean active = true;
    public boolean defaultTemplate = false;

    public String layout = "CLASICO_SRI";
    public String paperType = "HOJA_A4";
    /**
     * The defaults of 210 by 297 mm are the A4 sheet size, matching paperType HOJA_A4 and VERTICAL
     * orientation.
     */
    public double paperWidthMm = 210d;
    public double paperHeightMm = 297d;
    public String orientation = "VERTICAL";
    public double marginTopMm = 8d;
    public double marginRightMm = 8d;
    public double marginBottomMm = 8d;
    public double marginLeftMm = 8d;
    public String visualLayout = "";
    public String visualElementData = "";
    public String publishState = "BORRADOR";
    public String primaryColor = "#0B3B78";
    public String accentColor = "#0B3B78";
    public String fontFamily = "HELVETICA";

    public boolean showLogo = true;
    public boolean showTradeName = true;
    public boolean showCustomerContact = true;
    public boolean showAdditionalFields = true;
    public boolean showPaymentBlock = true;
    public boolean showAuthorizationBlock = true;

    public String footerText = "RIDE generado por NOVASOFT EMISOR";
    public String fixedHeaderText = "";
    public String fixedBodyText = "";
    public String fixedFooterText = "";
    /**
     * Comma-separated list of block names with no spaces, starting at LOGO and ending at PIE.
     */
    public String blockOrder = "LOGO,EMISOR,COMPROBANTE,CLIENTE,DETALLE,TOTALES,PAGO,ADICIONAL,BARRAS,PIE";
    public String ownerNote = "";

    public boolean customized = false;
    /**
     * Each charge flag pairs with the fee that follows it; all flags start off, all fees start at
     * zero, and commercialStatus starts as SIN_CARGO.
     */
    public boolean chargeSetup = false;
    public double setupFee = 0d;
    public boolean chargeActivation = false;
    public double activationFee = 0d;
    public boolean chargePerIssue = false;
    public double issueFee = 0d;
    public String commercialStatus = "SIN_CARGO";
    public LocalDateTime createdAt = LocalDateTime.now();
    /**
     * Stays null until an activation time is recorded.
     */
    public LocalDateTime activatedAt = null;

    @Override
    public String toString() {
        // A default instance prints RIDE PERSONALIZADO · v1.
        return name + " · v" + version;
    }
}
