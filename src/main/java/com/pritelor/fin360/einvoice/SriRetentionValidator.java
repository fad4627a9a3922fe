/*
 * Checks a retention and its generated XML, collecting Spanish error messages into a Result
 * instead of throwing. validate runs three stages, and each stage is reached only if the earlier
 * ones added no errors. The first checks required fields on the retention and company and the
 * issuer RUC. The second parses the XML for well-formedness and checks element order and required
 * blocks. The third, when a schema file exists under config/sri/xsd, validates against it. The
 * Result's schemaName tells which kind of check applied.
 */
package com.pritelor.fin360.einvoice;

import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.ElectronicRetention;
import com.pritelor.fin360.model.SriCompanyConfig;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.InputSource;

public final class SriRetentionValidator {

    private SriRetentionValidator() {
    }

    /**
     * message() returns VALIDACIÓN OK when valid and otherwise the collected messages one per
     * line. schemaName is empty when the field checks failed, ESTRUCTURAL when no schema file was
     * found, and otherwise the schema's file name.
     */
    public record Result(boolean valid, List<String> messages, String schemaName) {
        public String message() {
            return valid ? "VALIDACIÓN OK" : String.join("\n", messages);
        }
    }

    public static Result validate(ElectronicRetention retention, Company company, SriCompanyConfig config, String xml) {
        List<String> errors = new ArrayList<>();
        // A null retention still lets the company, RUC and XML checks run, so the caller sees
        // every missing item at once.
        if (retention == null) {
            errors.add("Retención inexistente.");
        } else {
            if (retention.issueDate == null) {
                errors.add("Fecha retención requerida.");
            }
            if (retention.sequential <= 0) {
                errors.add("Secuencial no asignado.");
            }
            if (blank(retention.supplierName)) {
                errors.add("Sujeto retenido requerido.");
            }
            if (blank(retention.supplierTaxId)) {
                errors.add("Identificación sujeto retenido requerida.");
            }
            if (retention.supportIssueDate == null) {
                errors.add("Fecha sustento requerida.");
            }
            if (blank(retention.supportDocumentNumber)) {
                errors.add("Número sustento requerido.");
            }
            if (retention.lines == null || retention.lines.isEmpty()) {
                errors.add("Agregue retenciones.");
            }
        }
        if (company == null || blank(company.matrixAddress)) {
            errors.add("Dirección matriz requerida.");
        }
        // Separators are stripped before the length test, so a RUC stored with dashes passes when
        // it has 13 digits, while 12 or 14 digits fail.
        if (config == null || !digits(config.issuerRuc).matches("\\d{13}")) {
            errors.add("RUC emisor inválido.");
        }
        if (blank(xml)) {
            errors.add("XML vacío.");
        }
        if (!errors.isEmpty()) {
            return new Result(false, errors, "");
        }
        try {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            // Forbids any DOCTYPE declaration, so a document carrying one fails as not well
            // formed; a parser that rejects this feature also ends in the catch below.
            documentFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            documentFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            int seller = xml.indexOf("<tipoIdentificacionSujetoRetenido>");
            int special = xml.indexOf("<parteRel>");
            int name = xml.indexOf("<razonSocialSujetoRetenido>");
            // Compares the first occurrence of each tag. With tipoIdentificacionSujetoRetenido at
            // 300, parteRel at 350 and razonSocialSujetoRetenido at 380, the order passes; a
            // missing tag gives -1 and fails.
            if (seller < 0 || special < 0 || name < 0 || seller >= special || special >= name) {
                errors.add("Estructura inválida: parteRel debe anteceder a razonSocialSujetoRetenido.");
            }
            // These are substring checks on opening tags, so they confirm presence only, not
            // nesting or content.
            if (!xml.contains("<docsSustento>")) {
                errors.add("Falta docsSustento.");
            }
            if (!xml.contains("<impuestosDocSustento>")) {
                errors.add("Falta impuestosDocSustento.");
            }
            if (!xml.contains("<retenciones>")) {
                errors.add("Falta retenciones.");
            }
        } catch (Exception exception) {
            errors.add("XML no bien formado: " + exception.getMessage());
        }
        Path officialXsd = Paths.get("config", "sri", "xsd", "comprobanteRetencion_V2.0.0.xsd");
        Path officialRetention = Paths.get("config", "sri", "xsd",
                "comprobanteRetencion_V2.0.0_PRITELOR.xsd");
        // Paths resolve against the working directory; the first schema name is preferred, and the
        // second is used only when the first is absent.
        Path selected = Files.isRegularFile(officialXsd) ? officialXsd
                : Files.isRegularFile(officialRetention) ? officialRetention : null;
        // Schema validation runs only when the earlier checks left no errors, yet the chosen
        // schema's name is still reported when it was skipped.
        if (errors.isEmpty() && selected != null) {
            try {
                SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                        .newSchema(selected.toFile())
                        .newValidator()
                        .validate(new StreamSource(new StringReader(xml)));
            } catch (Exception exception) {
                // The validator's default error handler throws at the first schema error, so at
                // most one XSD message is added.
                errors.add("XSD: " + exception.getMessage());
            }
        }
        return new Result(errors.isEmpty(), errors, selected == null ? "ESTRUCTURAL" : selected.getFileName().toString());
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private static String digits(String value) {
        return value == null ? "" : value.replaceAll("\\D", "");
    }
}
