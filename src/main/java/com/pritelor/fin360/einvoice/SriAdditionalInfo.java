package com.pritelor.fin360.einvoice;

import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.ElectronicInvoice;

/**
 * Bloque infoAdicional común a los comprobantes: la observación y los campos adicionales marcados
 * para el SRI, escritos como en la retención.
 */
public final class SriAdditionalInfo {
    private SriAdditionalInfo() {}

    /** Writes nothing when there is no field. A field named "Observacion" replaces the note. */
    public static void append(StringBuilder xml, ElectronicInvoice doc, Company issuer) {
        SriRetentionXmlGenerator.appendAdditionalInfo(xml, doc.note, doc.additionalFields);
    }
}
