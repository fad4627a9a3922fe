package com.pritelor.fin360.einvoice;

import com.pritelor.fin360.model.AdditionalFieldValue;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.ElectronicInvoice;

import java.util.LinkedHashMap;
import java.util.Map;

import static com.pritelor.fin360.einvoice.SriCreditNoteXmlGenerator.hasText;

/**
 * Bloque infoAdicional común a los comprobantes: la observación y los campos adicionales marcados
 * para el SRI, con los mismos límites que la retención.
 */
public final class SriAdditionalInfo {
    private SriAdditionalInfo() {}

    /** Writes nothing when there is no field. A field named "Observacion" replaces the note. */
    public static void append(StringBuilder xml, ElectronicInvoice doc, Company issuer) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (hasText(doc.note)) fields.put("Observacion", doc.note.trim());
        if (doc.additionalFields != null) {
            for (AdditionalFieldValue f : doc.additionalFields) {
                if (f != null && !f.internalOnly && f.sendToSri && hasText(f.name) && hasText(f.value))
                    fields.put(f.name.trim(), f.value.trim());
            }
        }
        if (fields.isEmpty()) return;
        xml.append("  <infoAdicional>\n");
        int count = 0;
        // At most 15 fields; names cut to 25 characters and values to 300, as the SRI allows.
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (count++ >= 15) break;
            String name = e.getKey().length() > 25 ? e.getKey().substring(0, 25) : e.getKey();
            String value = e.getValue().length() > 300 ? e.getValue().substring(0, 300) : e.getValue();
            xml.append("    <campoAdicional nombre=\"").append(SriCreditNoteXmlGenerator.escapeXml(name))
                    .append("\">").append(SriCreditNoteXmlGenerator.escapeXml(value)).append("</campoAdicional>\n");
        }
        xml.append("  </infoAdicional>\n");
    }
}
