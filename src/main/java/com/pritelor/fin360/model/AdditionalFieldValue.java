/*
 * Holds one named extra field for a document, with per-field flags for sending to SRI, showing on
 * the RIDE and internal use.
 */
package com.pritelor.fin360.model;

import java.io.Serializable;

public class AdditionalFieldValue implements Serializable {
    private static final long serialVersionUID = 1L;
    public String name = "";
    public String value = "";
    public boolean sendToSri = true;
    public boolean showOnRide = true;
    public boolean internalOnly = false;

    public AdditionalFieldValue() {
    }

    /**
     * This constructor does not set internalOnly, so it stays false.
     */
    public AdditionalFieldValue(String name, String value, boolean sendToSri, boolean showOnRide) {
        this.name = name;
        this.value = value;
        this.sendToSri = sendToSri;
        this.showOnRide = showOnRide;
    }

}
