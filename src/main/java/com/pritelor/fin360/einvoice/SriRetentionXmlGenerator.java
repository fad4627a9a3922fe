/*
 * Builds the XML text of an SRI retention voucher, version 2.0.0, from a retention, the issuing
 * company, its SRI settings and an optional source document. generateXml first resolves the
 * support-document values. It prefers fields set on the retention and falls back to the source
 * document. It then writes the elements in a fixed schema order into one StringBuilder through
 * appendElement, which trims and escapes each value. When the retention has no access key it
 * assigns one, so the retention object is changed as a side effect. The package-private
 * appendAdditionalInfo closes the document with optional extra fields.
 */
package com.pritelor.fin360.einvoice;

import com.pritelor.fin360.model.AdditionalFieldValue;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.ElectronicRetention;
import com.pritelor.fin360.model.ElectronicRetentionLine;
import com.pritelor.fin360.model.FinancialDocument;
import com.pritelor.fin360.model.SriCompanyConfig;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Generador XML TEST del comprobante de retención SRI 2.0.0.
 */
public final class SriRetentionXmlGenerator {
    private SriRetentionXmlGenerator() {}
    /**
     * Alias that passes the same arguments straight to generateXml.
     */
    public static String generate(ElectronicRetention retention, Company company, SriCompanyConfig config, FinancialDocument sourceDocument){ return generateXml(retention, company, config, sourceDocument); }
    public static String generateXml(ElectronicRetention retention, Company company, SriCompanyConfig config, FinancialDocument sourceDocument){
        // The key is built before any validation, so a call that later fails on the version or the
        // support date still leaves the new key stored on the retention.
        if(retention.accessKey==null || retention.accessKey.isBlank()) retention.accessKey = AccessKeyService.buildRetentionAccessKey(retention, config.issuerRuc);
        // A blank configured version counts as 2.0.0; any other value stops generation before any
        // XML is written.
        String version = blank(config.retentionVersion) ? "2.0.0" : config.retentionVersion;
        if(!"2.0.0".equals(version)) throw new IllegalArgumentException("Configure versión XML Retención 2.0.0 para esta implementación TEST.");
        // Retention values win when present, otherwise the source document fills in; with neither,
        // the number is empty and numDocSustento is written empty.
        String supportNumber = !blank(retention.supportDocumentNumber) ? retention.supportDocumentNumber : (sourceDocument==null?"":sourceDocument.number);
        LocalDate supportDate = retention.supportIssueDate!=null ? retention.supportIssueDate : (sourceDocument==null?null:sourceDocument.issueDate);
        if(supportDate==null) throw new IllegalArgumentException("Fecha del documento sustento requerida.");
        // The accounting record date defaults to the support issue date.
        LocalDate accountingDate = retention.accountingRecordDate!=null ? retention.accountingRecordDate : supportDate;
        // Only a positive supportSubtotal counts as set; zero or a negative value falls back to
        // the sum of the source document's four subtotal buckets, or to 0 without a source.
        double subtotal = retention.supportSubtotal>0 ? retention.supportSubtotal : (sourceDocument==null?0:sourceDocument.subtotal0+sourceDocument.subtotalTaxable+sourceDocument.subtotalNonTaxable+sourceDocument.subtotalExempt);
        double iva = retention.supportIva>0 ? retention.supportIva : (sourceDocument==null?0:sourceDocument.iva);
        // A positive source total wins; otherwise the total is rebuilt, e.g. subtotal 100.00 and
        // IVA 15.00 give 115.00.
        double total = sourceDocument!=null && sourceDocument.total>0 ? sourceDocument.total : subtotal+iva;
        String authorization = !blank(retention.supportAuthorization) ? retention.supportAuthorization : (sourceDocument==null?"":sourceDocument.accessKey);
        String retentionIdType=idType(retention.supplierTaxId);
        StringBuilder b=new StringBuilder();
        b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        b.append("<comprobanteRetencion id=\"comprobante\" version=\"2.0.0\">\n");
        b.append("  <infoTributaria>\n");
        appendElement(b,4,"ambiente",AccessKeyService.environmentCode(retention.environment));
        appendElement(b,4,"tipoEmision","1");
        appendElement(b,4,"razonSocial",trimToEmpty(company.name));
        if(!blank(company.tradeName)) appendElement(b,4,"nombreComercial",company.tradeName);
        appendElement(b,4,"ruc",digits(config.issuerRuc));
        appendElement(b,4,"claveAcceso",retention.accessKey);
        appendElement(b,4,"codDoc","07");
        appendElement(b,4,"estab",formatEstablishment(retention.establishment));
        appendElement(b,4,"ptoEmi",formatEstablishment(retention.emissionPoint));
        // The sequential is zero-padded to nine digits, e.g. 42 becomes 000000042.
        appendElement(b,4,"secuencial",String.format("%09d",retention.sequential));
        appendElement(b,4,"dirMatriz",trimToEmpty(config.matrixAddress));
        b.append("  </infoTributaria>\n");
        b.append("  <infoCompRetencion>\n");
        appendElement(b,4,"fechaEmision",retention.issueDate.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        if(!blank(config.establishmentAddress)) appendElement(b,4,"dirEstablecimiento",config.establishmentAddress);
        if(!blank(company.specialContributor)) appendElement(b,4,"contribuyenteEspecial",company.specialContributor);
        if(!blank(company.accountingObliged)) appendElement(b,4,"obligadoContabilidad",toSiNo(company.accountingObliged));
        appendElement(b,4,"tipoIdentificacionSujetoRetenido",retentionIdType);
        // tipoSujetoRetenido is written only for identification type 06, and defaults to 01 when
        // the retention has no subject type.
        if("06".equals(retentionIdType)) appendElement(b,4,"tipoSujetoRetenido",blank(retention.subjectType)?"01":retention.subjectType);
        appendElement(b,4,"parteRel",retention.relatedParty?"SI":"NO");
        appendElement(b,4,"razonSocialSujetoRetenido",trimToEmpty(retention.supplierName));
        appendElement(b,4,"identificacionSujetoRetenido",trimToEmpty(retention.supplierTaxId));
        // The fiscal period is the month and year of the retention's own issue date, not of the
        // support document.
        appendElement(b,4,"periodoFiscal",retention.issueDate.format(DateTimeFormatter.ofPattern("MM/yyyy")));
        b.append("  </infoCompRetencion>\n");
        b.append("  <docsSustento>\n    <docSustento>\n");
        appendElement(b,6,"codSustento",blank(retention.supportCode)?"01":retention.supportCode);
        appendElement(b,6,"codDocSustento",blank(retention.supportDocumentCode)?"01":retention.supportDocumentCode);
        // Non-digits are stripped, so a number written with dashes is emitted as digits only.
        appendElement(b,6,"numDocSustento",digits(supportNumber));
        appendElement(b,6,"fechaEmisionDocSustento",supportDate.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        appendElement(b,6,"fechaRegistroContable",accountingDate.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        if(!blank(authorization)) appendElement(b,6,"numAutDocSustento",digits(authorization));
        appendElement(b,6,"pagoLocExt",blank(retention.paymentLocalExternal)?"01":retention.paymentLocalExternal);
        appendElement(b,6,"totalSinImpuestos",formatAmount(subtotal));
        appendElement(b,6,"importeTotal",formatAmount(total));
        b.append("      <impuestosDocSustento>\n        <impuestoDocSustento>\n");
        appendElement(b,10,"codImpuestoDocSustento","2");
        // A single tax entry describes the support document: with any IVA it uses percentage code
        // 4 and rate 15.00, otherwise code 0 and rate 0.00.
        appendElement(b,10,"codigoPorcentaje",iva>0?"4":"0");
        // Without a positive taxable subtotal on the source, the base is inferred from IVA at 15
        // percent, e.g. IVA 15.00 gives base 100.00. With no IVA the base equals the subtotal, and
        // Math.max keeps it from going below zero.
        double base = Math.max(0, sourceDocument!=null && sourceDocument.subtotalTaxable>0 ? sourceDocument.subtotalTaxable : (iva>0?iva/0.15:subtotal));
        appendElement(b,10,"baseImponible",formatAmount(base));
        appendElement(b,10,"tarifa",iva>0?"15.00":"0.00");
        appendElement(b,10,"valorImpuesto",formatAmount(iva));
        b.append("        </impuestoDocSustento>\n      </impuestosDocSustento>\n");
        b.append("      <retenciones>\n");
        for(ElectronicRetentionLine line:retention.lines){
            b.append("        <retencion>\n");
            // Lines whose taxType is IVA, in any letter case, get tax code 2; every other line,
            // including one with a null taxType, is written as code 1.
            appendElement(b,10,"codigo", "IVA".equalsIgnoreCase(line.taxType)?"2":"1");
            appendElement(b,10,"codigoRetencion", line.code);
            appendElement(b,10,"baseImponible", formatAmount(line.base));
            // Rates go through formatRate, so trailing zeros are dropped.
            appendElement(b,10,"porcentajeRetener", formatRate(line.percentage));
            appendElement(b,10,"valorRetenido", formatAmount(line.retainedValue));
            b.append("        </retencion>\n");
        }
        b.append("      </retenciones>\n");
        // The schema requires one payment: the support document's total, with its SRI payment
        // code when it has one, else "01".
        b.append("      <pagos>\n        <pago>\n");
        // Only a value of exactly two digits is taken as a payment code; anything else, such as a
        // free-text method name, falls back to 01.
        appendElement(b,10,"formaPago",sourceDocument!=null && sourceDocument.paymentMethod!=null && sourceDocument.paymentMethod.matches("\\d{2}")?sourceDocument.paymentMethod:"01");
        appendElement(b,10,"total",formatAmount(total));
        b.append("        </pago>\n      </pagos>\n    </docSustento>\n  </docsSustento>\n");
        appendAdditionalInfo(b, retention.note, retention.additionalFields);
        b.append("</comprobanteRetencion>");
        return b.toString();
    }
    /**
     * Collects fields in insertion order, with the note first under Observacion. A later field
     * with the same name replaces the earlier value but keeps its position. A field is kept only
     * if it is flagged sendToSri, is not internalOnly, and has a non-blank name and value.
     */
    static void appendAdditionalInfo(StringBuilder b, String note, Iterable<AdditionalFieldValue> additionalFields){
        LinkedHashMap<String,String> fields=new LinkedHashMap<>();
        if(!blank(note)) fields.put("Observacion", note);
        if(additionalFields!=null) for(AdditionalFieldValue f:additionalFields){ if(f!=null && !f.internalOnly && f.sendToSri && !blank(f.name) && !blank(f.value)) fields.put(f.name,f.value); }
        // When no field qualifies, nothing is written, not even the infoAdicional wrapper.
        if(!fields.isEmpty()){
            b.append("  <infoAdicional>\n"); int i=0;
            // At most 15 fields are written. Names are cut to 25 characters and values to 300
            // before escaping, so the escaped text can be longer than those limits.
            for(Map.Entry<String,String> e:fields.entrySet()){ if(i++>=15) break; String name=e.getKey().length()>25?e.getKey().substring(0,25):e.getKey(); String value=e.getValue().length()>300?e.getValue().substring(0,300):e.getValue(); b.append("    <campoAdicional nombre=\"").append(escapeXml(name)).append("\">").append(escapeXml(value)).append("</campoAdicional>\n"); }
            b.append("  </infoAdicional>\n");
        }
    }
    /**
     * Every value passes through escapeXml, so a null value becomes an empty element and
     * surrounding spaces are trimmed.
     */
    private static void appendElement(StringBuilder b, int indent, String name, String value){b.append(" ".repeat(indent)).append('<').append(name).append('>').append(escapeXml(value)).append("</").append(name).append(">\n");}
    // 13 dígitos: RUC (04); 10 dígitos: cédula (05); otro: 06
    private static String idType(String id){String d=digits(id); return d.length()==13?"04":d.length()==10?"05":"06";}
    /**
     * Accepts SI or SÍ in any case; every other value, such as S or YES, maps to NO.
     */
    private static String toSiNo(String value){return "SI".equalsIgnoreCase(value)||"SÍ".equalsIgnoreCase(value)?"SI":"NO";}
    /**
     * Keeps only the digits and pads them to three, e.g. 1 becomes 001 and 0012 becomes 012; a
     * value with no digits yields 001.
     */
    static String formatEstablishment(String value){String d=digits(value); if(d.isBlank()) return "001"; return String.format("%03d",Integer.parseInt(d));}
    private static String digits(String value){return value==null?"":value.replaceAll("\\D","");} private static boolean blank(String value){return value==null||value.isBlank();} private static String trimToEmpty(String value){return value==null?"":value.trim();}
    /**
     * Ampersands are replaced first, so the entities added by the later replacements are not
     * escaped twice.
     */
    private static String escapeXml(String value){return trimToEmpty(value).replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");}
    /**
     * Amounts are rounded to cents with Math.round and printed with a dot separator whatever the
     * default locale. Rates print four decimals and then lose trailing zeros and a bare dot, e.g.
     * 30 becomes 30.0000 and then 30, and 12.5 becomes 12.5.
     */
    private static String formatAmount(double value){return String.format(Locale.US,"%.2f",Math.round(value*100.0)/100.0);} private static String formatRate(double value){String s=String.format(Locale.US,"%.4f",value); while(s.endsWith("0")) s=s.substring(0,s.length()-1); if(s.endsWith(".")) s=s.substring(0,s.length()-1); return s;}
}
