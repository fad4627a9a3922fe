package com.pritelor.fin360.einvoice;

import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicInvoiceLine;
import com.pritelor.fin360.model.SriCompanyConfig;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import static com.pritelor.fin360.ids.TaxIdUtil.digits;

/**
 * Revisa un comprobante electrónico (factura y documentos hermanos) antes de asignar secuencial y
 * su XML, firmado o no, contra el propio comprobante. Cada método devuelve los problemas; una
 * lista vacía significa que está correcto.
 */
public final class SriInvoiceValidator {
    private SriInvoiceValidator() {}

    /** Same check as validateObject, run by the invoice page before generating the XML. */
    public static List<String> prevalidate(ElectronicInvoice inv, Company company, SriCompanyConfig cfg) {
        return validateObject(inv, company, cfg);
    }

    /** Checks only what exists before a sequential is assigned. */
    public static List<String> validateObject(ElectronicInvoice inv, Company company, SriCompanyConfig cfg) {
        List<String> errors = new ArrayList<>();
        if (inv == null) {
            errors.add("Comprobante inexistente.");
            return errors;
        }
        if (inv.issueDate == null) errors.add("Fecha de emisión requerida.");
        if (SriCreditNoteXmlGenerator.blank(inv.customerName)) errors.add("Razón social del comprador requerida.");
        String buyerId = digits(inv.customerTaxId);
        if (SriCreditNoteXmlGenerator.blank(inv.customerTaxId)) errors.add("Identificación del comprador requerida.");
        else if ("05".equals(inv.customerIdType) && buyerId.length() != 10)
            errors.add("La cédula del comprador debe tener 10 dígitos.");
        else if ("04".equals(inv.customerIdType) && buyerId.length() != 13)
            errors.add("El RUC del comprador debe tener 13 dígitos.");
        if (inv.establishment == null || !inv.establishment.matches("\\d{3}"))
            errors.add("Establecimiento debe tener 3 dígitos.");
        if (inv.emissionPoint == null || !inv.emissionPoint.matches("\\d{3}"))
            errors.add("Punto de emisión debe tener 3 dígitos.");
        if (inv.lines == null || inv.lines.isEmpty()) {
            errors.add("Agregue al menos un ítem.");
        } else {
            int index = 1;
            for (ElectronicInvoiceLine line : inv.lines) {
                if (SriCreditNoteXmlGenerator.blank(line.description)) errors.add("Ítem " + index + ": descripción requerida.");
                if (line.quantity <= 0) errors.add("Ítem " + index + ": cantidad debe ser mayor a cero.");
                // Remission guides carry no taxes, so only the other documents need an IVA code.
                if (!inv.isRemissionGuide()) {
                    try {
                        SriCreditNoteXmlGenerator.taxCode(line);
                    } catch (IllegalArgumentException e) {
                        errors.add("Ítem " + index + ": " + e.getMessage());
                    }
                }
                index++;
            }
        }
        if (company == null || SriCreditNoteXmlGenerator.blank(company.name)) errors.add("Razón social del emisor requerida.");
        if ((cfg == null || SriCreditNoteXmlGenerator.blank(cfg.matrixAddress)) && (company == null || SriCreditNoteXmlGenerator.blank(company.matrixAddress)))
            errors.add("Dirección matriz requerida.");
        if (cfg == null || !digits(cfg.issuerRuc).matches("\\d{13}")) errors.add("RUC emisor inválido.");
        return errors;
    }

    /**
     * The object checks, then the XML against the document: access key, codDoc, RUC, establishment,
     * point, sequential, environment, buyer and total; then the XSD when one is given. Elements are
     * read by name, so a signed XML passes the same way.
     */
    public static List<String> validateXml(ElectronicInvoice inv, Company company, SriCompanyConfig cfg,
                                           String xml, Path xsdOrNull) {
        List<String> errors = validateObject(inv, company, cfg);
        if (inv == null) return errors;
        if (SriCreditNoteXmlGenerator.blank(xml)) {
            errors.add("XML vacío.");
            return errors;
        }
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            errors.add("XML no bien formado: " + e.getMessage());
            return errors;
        }
        String key = text(doc, "claveAcceso");
        if (key == null || !key.matches("\\d{49}"))
            errors.add("Clave de acceso debe tener 49 dígitos.");
        else if (AccessKeyService.checkDigit(key.substring(0, 48)) != key.charAt(48) - '0')
            errors.add("Dígito verificador de la clave de acceso inválido.");
        check(errors, "Clave de acceso", inv.accessKey, key);
        check(errors, "Tipo de comprobante", inv.sriDocumentCode(), text(doc, "codDoc"));
        check(errors, "RUC emisor", cfg == null ? "" : digits(cfg.issuerRuc), text(doc, "ruc"));
        check(errors, "Establecimiento", inv.establishment, text(doc, "estab"));
        check(errors, "Punto de emisión", inv.emissionPoint, text(doc, "ptoEmi"));
        check(errors, "Secuencial", String.format("%09d", inv.sequential), text(doc, "secuencial"));
        check(errors, "Ambiente", AccessKeyService.environmentCode(inv.environment), text(doc, "ambiente"));
        String buyer = firstText(doc, "identificacionComprador", "identificacionProveedor", "identificacionDestinatario");
        if (buyer != null) check(errors, "Identificación del comprador", SriCreditNoteXmlGenerator.trimOrEmpty(inv.customerTaxId), buyer);
        String total = firstText(doc, "importeTotal", "valorModificacion", "valorTotal");
        if (total != null) check(errors, "Importe total", SriCreditNoteXmlGenerator.formatAmount(inv.total()), total);
        if (errors.isEmpty() && xsdOrNull != null) {
            try {
                SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsdOrNull.toFile())
                        .newValidator().validate(new StreamSource(new StringReader(xml)));
            } catch (Exception e) {
                errors.add("XSD: " + e.getMessage());
            }
        }
        return errors;
    }

    private static void check(List<String> errors, String label, String expected, String actual) {
        if (actual == null) errors.add(label + ": falta en el XML.");
        else if (!actual.equals(expected == null ? "" : expected))
            errors.add(label + ": el XML dice '" + actual + "' y el comprobante '" + expected + "'.");
    }

    private static String firstText(Document doc, String... names) {
        for (String name : names) {
            String value = text(doc, name);
            if (value != null) return value;
        }
        return null;
    }

    private static String text(Document doc, String name) {
        NodeList nodes = doc.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
