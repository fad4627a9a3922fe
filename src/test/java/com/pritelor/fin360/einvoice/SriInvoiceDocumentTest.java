/*
 * Builds a two-line draft invoice and turns it into SRI XML through AccessKeyService and
 * SriElectronicDocumentXmlGenerator. The tests then check the access key digit by digit, the
 * computed total, the validator's results, the XAdES signature, and the reading back of an
 * authorization response. Each test builds a fresh draft and config. generate assigns
 * inv.accessKey before the XML is produced, because the XML must carry that key.
 */
package com.pritelor.fin360.einvoice;

import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicInvoiceLine;
import com.pritelor.fin360.model.SriCompanyConfig;
import com.pritelor.fin360.service.JobsFixture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SriInvoiceDocumentTest {
    private static final String RUC = "1790012345001";

    /**
     * The two lines have different IVA rates. 2 × 10 at 15 % gives 20 plus 3.00 tax, and 1 × 5 at
     * 0 % gives 5, so the expected importeTotal is 28.00.
     */
    private static ElectronicInvoice draft() {
        ElectronicInvoice inv = new ElectronicInvoice();
        inv.id = "inv-1";
        inv.issueDate = LocalDate.of(2024, 3, 7);
        inv.establishment = "002";
        inv.emissionPoint = "005";
        inv.sequential = 123;
        inv.customerName = "Cliente Prueba";
        inv.customerIdType = "05";
        inv.customerTaxId = "1712345678";
        inv.lines.add(line("Servicio gravado", 2, 10, 15));
        inv.lines.add(line("Producto tarifa 0", 1, 5, 0));
        return inv;
    }

    private static ElectronicInvoiceLine line(String description, double quantity, double price, double rate) {
        ElectronicInvoiceLine line = new ElectronicInvoiceLine();
        line.description = description;
        line.quantity = quantity;
        line.unitPrice = price;
        line.ivaRate = rate;
        return line;
    }

    private static SriCompanyConfig config() {
        SriCompanyConfig cfg = new SriCompanyConfig();
        cfg.issuerRuc = RUC;
        cfg.matrixAddress = "Av. Amazonas y Colón, Quito";
        return cfg;
    }

    private static final Company ISSUER = new Company("c1", "Empresa Emisora S.A.", "SOCIEDAD", RUC);

    /** As the invoice page does: access key, then the XML through the facade. */
    private static String generate(ElectronicInvoice inv, SriCompanyConfig cfg) {
        inv.accessKey = AccessKeyService.buildInvoiceAccessKey(inv, cfg.issuerRuc);
        return SriElectronicDocumentXmlGenerator.generate(inv, ISSUER, cfg);
    }

    @Test
    void invoiceXmlCarriesAValidAccessKeyAndPassesValidation() {
        ElectronicInvoice inv = draft();
        SriCompanyConfig cfg = config();
        String xml = generate(inv, cfg);

        String key = inv.accessKey;
        assertTrue(key.matches("\\d{49}"), key);
        int sum = 0;
        // This is a modulo 11 check over the first 48 digits. The weights 2, 3, …, 7 run from the
        // rightmost digit leftward and restart at 2 after 7. A remainder of 0 gives 11, which maps
        // to 0, and a remainder of 1 gives 10, which maps to 1. Otherwise the digit is 11 minus
        // the remainder.
        for (int i = 47, w = 2; i >= 0; i--, w = w == 7 ? 2 : w + 1) sum += (key.charAt(i) - '0') * w;
        int check = 11 - sum % 11;
        assertEquals(check == 11 ? 0 : check == 10 ? 1 : check, key.charAt(48) - '0');
        // Fields of the key: the issue date as ddMMyyyy (7 March 2024 → 07032024), document type
        // 01, the 13-digit RUC, a single digit expected to be 1, then establishment 002, emission
        // point 005 and the sequential zero-padded to nine digits (123 → 000000123). Digits 39 to
        // 47 are not checked here.
        assertEquals("07032024", key.substring(0, 8));
        assertEquals("01", key.substring(8, 10));
        assertEquals(RUC, key.substring(10, 23));
        assertEquals("1", key.substring(23, 24));
        assertEquals("002005000000123", key.substring(24, 39));
        assertTrue(xml.contains("<claveAcceso>" + key + "</claveAcceso>"));
        assertTrue(xml.contains("<importeTotal>28.00</importeTotal>"), xml);
        // validateXml returns a list of problems, so an empty list means the generated XML passed.
        assertEquals(List.of(), SriInvoiceValidator.validateXml(inv, ISSUER, cfg, xml, null));
    }

    @Test
    void validatorReportsMissingBuyerIdAndNoLines() {
        ElectronicInvoice inv = draft();
        inv.customerTaxId = "";
        inv.lines.clear();
        // prevalidate works on the invoice fields before any XML exists. Both checks match by
        // substring, so other messages may also be in the list.
        List<String> errors = SriInvoiceValidator.prevalidate(inv, ISSUER, config());
        assertTrue(errors.stream().anyMatch(e -> e.contains("Identificación del comprador")), errors.toString());
        assertTrue(errors.stream().anyMatch(e -> e.contains("ítem")), errors.toString());
    }

    @Test
    void signedInvoiceVerifiesUntilChangedAndIsReadBackFromAuthorization(@TempDir Path dir) throws Exception {
        ElectronicInvoice inv = draft();
        SriCompanyConfig cfg = config();
        // The certificate comes from JobsFixture under the temporary folder, and the same password
        // opens it for signing.
        String signed = XadesBesSigner.sign(generate(inv, cfg), JobsFixture.certificate(dir.resolve("prueba.p12"), "clave123"), "clave123".toCharArray());
        assertTrue(signed.contains("SignedProperties") && signed.contains("SigningCertificate"));
        assertTrue(XadesBesSigner.verify(signed));
        // Validation runs again on the signed XML and still expects no problems.
        assertEquals(List.of(), SriInvoiceValidator.validateXml(inv, ISSUER, cfg, signed, null));
        // Changing one digit of the signed total must make verification fail, which shows that the
        // total is covered by the signature.
        assertFalse(XadesBesSigner.verify(signed.replace("<importeTotal>28.00<", "<importeTotal>29.00<")));

        // A hand-built SOAP authorization reply with the signed invoice inside CDATA; the access
        // key also serves as the authorization number.
        String response = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<ns2:autorizacionComprobanteResponse xmlns:ns2=\"http://ec.gob.sri.ws.autorizacion\">"
                + "<RespuestaAutorizacionComprobante><claveAccesoConsultada>" + inv.accessKey + "</claveAccesoConsultada>"
                + "<numeroComprobantes>1</numeroComprobantes><autorizaciones><autorizacion>"
                + "<estado>AUTORIZADO</estado><numeroAutorizacion>" + inv.accessKey + "</numeroAutorizacion>"
                + "<fechaAutorizacion>2024-03-07T10:15:30-05:00</fechaAutorizacion><ambiente>PRUEBAS</ambiente>"
                + "<comprobante><![CDATA[" + signed + "]]></comprobante><mensajes/></autorizacion></autorizaciones>"
                + "</RespuestaAutorizacionComprobante></ns2:autorizacionComprobanteResponse></soap:Body></soap:Envelope>";
        assertEquals(inv.accessKey, SriAuthorizedXml.authorizationNumber(response));
        assertEquals("2024-03-07T10:15:30-05:00", SriAuthorizedXml.authorizationDate(response));
        String voucher = SriAuthorizedXml.extractVoucher(response);
        // The extracted voucher equals the signed XML without surrounding whitespace and still
        // verifies, so extraction leaves the signed content intact.
        assertEquals(signed.trim(), voucher);
        assertTrue(XadesBesSigner.verify(voucher));
    }
}
