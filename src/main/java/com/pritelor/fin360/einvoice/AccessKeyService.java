package com.pritelor.fin360.einvoice;

import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicRetention;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static com.pritelor.fin360.ids.TaxIdUtil.digits;

/**
 * Clave de acceso SRI de 49 dígitos: fecha ddMMyyyy, tipo de comprobante, RUC, ambiente,
 * establecimiento y punto de emisión, secuencial, código numérico, tipo de emisión y dígito
 * verificador módulo 11.
 */
public final class AccessKeyService {
    private AccessKeyService() {}

    public static String buildInvoiceAccessKey(ElectronicInvoice doc, String issuerRuc) {
        return buildInvoiceAccessKey(doc, issuerRuc, doc.environment);
    }

    public static String buildInvoiceAccessKey(ElectronicInvoice doc, String ruc, String environment) {
        return build(doc.issueDate, doc.sriDocumentCode(), ruc, environment, doc.establishment,
                doc.emissionPoint, doc.sequential, doc.id);
    }

    public static String buildRetentionAccessKey(ElectronicRetention retention, String ruc) {
        return build(retention.issueDate, "07", ruc, retention.environment, retention.establishment,
                retention.emissionPoint, retention.sequential, retention.id);
    }

    /** "2" for production, "1" for tests, as SriCertificationClient picks the endpoint. */
    public static String environmentCode(String env) {
        return SriCertificationClient.isProduction(env) ? "2" : "1";
    }

    /**
     * The 8-digit numeric code derives from the document id, code and sequential, so building the
     * key again for the same document gives the same key.
     */
    private static String build(LocalDate date, String docCode, String ruc, String environment,
                                String establishment, String point, int sequential, String id) {
        if (date == null) throw new IllegalArgumentException("Fecha de emisión requerida para la clave de acceso.");
        String issuer = digits(ruc);
        if (issuer.length() != 13) throw new IllegalArgumentException("RUC emisor inválido para la clave de acceso: " + ruc);
        if (sequential <= 0) throw new IllegalArgumentException("Secuencial no asignado para la clave de acceso.");
        String numericCode = String.format("%08d",
                Math.floorMod((id + "|" + docCode + "|" + sequential).hashCode(), 100_000_000));
        String key = date.format(DateTimeFormatter.ofPattern("ddMMyyyy")) + docCode + issuer
                + environmentCode(environment) + SriRetentionXmlGenerator.formatEstablishment(establishment)
                + SriRetentionXmlGenerator.formatEstablishment(point)
                + String.format("%09d", sequential) + numericCode + "1";
        return key + checkDigit(key);
    }

    /** Modulus 11, weights 2..7 from the right; 11 gives 0 and 10 gives 1. */
    static int checkDigit(String digits48) {
        int sum = 0;
        int weight = 2;
        for (int i = digits48.length() - 1; i >= 0; i--) {
            sum += (digits48.charAt(i) - '0') * weight;
            weight = weight == 7 ? 2 : weight + 1;
        }
        int result = 11 - sum % 11;
        return result == 11 ? 0 : result == 10 ? 1 : result;
    }
}
