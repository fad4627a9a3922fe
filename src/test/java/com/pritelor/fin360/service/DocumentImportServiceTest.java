/*
 * Tests DocumentImportService end to end against an AppService that JobsFixture builds for one
 * company RUC. Each test writes a source file into the JUnit temporary folder: SRI-style XML, a
 * ZIP of such XML, or a PDF drawn with PDFBox. It then imports the file with importFile and reads
 * the resulting FinancialDocument back from app.getAppData().documents. The buyer or subject
 * identification in each voucher decides whether it belongs to the active company, so the tests
 * check both acceptance as a received document and rejection of another company's voucher. One
 * test also reopens an imported invoice in ManualDocumentDialog to check that saving with no
 * changes, and saving a refused edit, leave its amounts alone.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.FinancialDocument;
import com.pritelor.fin360.ui.ManualDocumentDialog;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class DocumentImportServiceTest {
    /**
     * RUC of the company that JobsFixture makes active. Invoices built with it as the buyer
     * identification are imported as received documents, and the first test shows another buyer
     * identification being rejected.
     */
    private static final String COMPANY_RUC = "0991234567001";
    /**
     * A fresh folder for each test, where the fixture keeps its data and the tests write the files
     * they import.
     */
    @TempDir Path dir;

    /**
     * Builds an invoice voucher with a fixed issuer, the number 001-002-000000045 (estab, ptoEmi
     * and secuencial) and an access key, and formatted inserts buyerRuc as the buyer
     * identification. Its two tax lines carry a base of 100.00 with 15.00 of tax and a base of
     * 20.00 with none, and importeTotal is 135.00 = 100 + 20 + 15. The sequential 000000045 also
     * appears inside the access key, so replacing it changes both.
     */
    private static String invoice(String buyerRuc) {
        return """
                <?xml version="1.0" encoding="UTF-8"?>
                <factura id="comprobante" version="1.1.0">
                  <infoTributaria><ambiente>2</ambiente><tipoEmision>1</tipoEmision>
                    <razonSocial>Distribuidora Sierra Cia. Ltda.</razonSocial><ruc>1790012345001</ruc>
                    <claveAcceso>0503202401179001234500120010020000000451234567813</claveAcceso>
                    <codDoc>01</codDoc><estab>001</estab><ptoEmi>002</ptoEmi><secuencial>000000045</secuencial></infoTributaria>
                  <infoFactura><fechaEmision>05/03/2024</fechaEmision>
                    <razonSocialComprador>Ferreteria Ejemplo S.A.</razonSocialComprador><identificacionComprador>%s</identificacionComprador>
                    <totalSinImpuestos>120.00</totalSinImpuestos><totalDescuento>5.00</totalDescuento>
                    <totalConImpuestos>
                      <totalImpuesto><codigo>2</codigo><codigoPorcentaje>4</codigoPorcentaje><baseImponible>100.00</baseImponible><valor>15.00</valor></totalImpuesto>
                      <totalImpuesto><codigo>2</codigo><codigoPorcentaje>0</codigoPorcentaje><baseImponible>20.00</baseImponible><valor>0.00</valor></totalImpuesto>
                    </totalConImpuestos>
                    <importeTotal>135.00</importeTotal><pagos><pago><formaPago>20</formaPago><total>135.00</total></pago></pagos></infoFactura>
                  <detalles><detalle><descripcion>Cemento 50 kg</descripcion><cantidad>10</cantidad></detalle></detalles>
                </factura>""".formatted(buyerRuc);
    }

    @Test
    void importsAuthorizedInvoiceAndRetentionFromZipAndRejectsAnotherCompanysVoucher() throws Exception {
        AppService app = new JobsFixture(dir, COMPANY_RUC).app;
        // Wraps the invoice in an authorization response. The voucher travels as text inside
        // CDATA, with its own XML declaration, next to the AUTORIZADO state, and the import is
        // expected to read the invoice from inside that text.
        String authorized = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><autorizacion><estado>AUTORIZADO</estado>"
                + "<numeroAutorizacion>0503202401179001234500120010020000000451234567813</numeroAutorizacion>"
                + "<fechaAutorizacion>2024-03-05T10:15:00-05:00</fechaAutorizacion>"
                + "<comprobante><![CDATA[" + invoice(COMPANY_RUC) + "]]></comprobante></autorizacion>";
        // A retention voucher given bare, with no authorization wrapper and no XML declaration.
        // Its subject identification is the company RUC without its last three digits, and the
        // test still expects it to be taken as a received document.
        String retention = """
                <comprobanteRetencion id="comprobante" version="2.0.0">
                  <infoTributaria><razonSocial>Constructora Costa S.A.</razonSocial><ruc>0992222222001</ruc>
                    <claveAcceso>1003202407099222222200120020010000007771234567811</claveAcceso>
                    <codDoc>07</codDoc><estab>002</estab><ptoEmi>001</ptoEmi><secuencial>000000777</secuencial></infoTributaria>
                  <infoCompRetencion><fechaEmision>10/03/2024</fechaEmision>
                    <razonSocialSujetoRetenido>Ferreteria Ejemplo S.A.</razonSocialSujetoRetenido>
                    <identificacionSujetoRetenido>0991234567</identificacionSujetoRetenido><periodoFiscal>03/2024</periodoFiscal></infoCompRetencion>
                  <docsSustento><docSustento><codDocSustento>01</codDocSustento><numDocSustento>001001000000123</numDocSustento>
                    <impuestosDocSustento><impuestoDocSustento><baseImponible>200.00</baseImponible><valorImpuesto>30.00</valorImpuesto></impuestoDocSustento></impuestosDocSustento>
                    <retenciones>
                      <retencion><codigo>1</codigo><codigoRetencion>312</codigoRetencion><baseImponible>200.00</baseImponible><porcentajeRetener>1.75</porcentajeRetener><valorRetenido>3.50</valorRetenido></retencion>
                      <retencion><codigo>2</codigo><codigoRetencion>1</codigoRetencion><baseImponible>30.00</baseImponible><porcentajeRetener>30</porcentajeRetener><valorRetenido>9.00</valorRetenido></retencion>
                    </retenciones></docSustento></docsSustento>
                </comprobanteRetencion>""";
        Path zip = dir.resolve("compras.zip");
        // putNextEntry closes the previous entry, so no closeEntry call is needed. The try block
        // closes the archive before it is imported, and one entry sits in a subfolder, so entries
        // inside folders are covered too.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("marzo/factura45.xml")); out.write(authorized.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("retencion777.xml")); out.write(retention.getBytes(StandardCharsets.UTF_8));
        }
        DocumentImportService service = new DocumentImportService(app);
        ImportResult result = service.importFile(zip.toFile());
        // Both entries must count as new. The messages are shown on failure to explain why an
        // entry was skipped or rejected.
        assertEquals(2, result.newCount, result.messages.toString());
        assertEquals(0, result.rejectedCount);

        // The invoice is found by its number: estab, ptoEmi and secuencial joined with dashes. The
        // tax line with percentage code 4 is expected to become subtotalTaxable 100 and iva 15,
        // the line with code 0 to become subtotal0 20, and total to equal the 135 of importeTotal.
        FinancialDocument inv = app.getAppData().documents.stream().filter(d -> d.number.equals("001-002-000000045")).findFirst().orElseThrow();
        assertEquals("FACTURA", inv.documentType);
        assertEquals(Enums.Direction.RECIBIDO, inv.direction);
        // With the company as the buyer, the document is received, and the party shown is the
        // issuer's business name.
        assertEquals("Distribuidora Sierra Cia. Ltda.", inv.partyDisplay());
        assertEquals(LocalDate.of(2024, 3, 5), inv.issueDate);
        assertEquals("0503202401179001234500120010020000000451234567813", inv.accessKey);
        assertEquals(100.0, inv.subtotalTaxable, 0.001);
        assertEquals(20.0, inv.subtotal0, 0.001);
        assertEquals(15.0, inv.iva, 0.001);
        assertEquals(135.0, inv.total, 0.001);
        assertEquals("20", inv.paymentMethod);
        // VALIDADO_XML marks a document read from an XML voucher; the PDF test below expects
        // VALIDADO_PDF instead.
        assertEquals("VALIDADO_XML", inv.validationStatus);

        FinancialDocument ret = app.getAppData().documents.stream().filter(FinancialDocument::isRetention).findFirst().orElseThrow();
        assertEquals("002-001-000000777", ret.number);
        assertEquals(Enums.Direction.RECIBIDO, ret.direction);
        // The supporting document number 001001000000123 is stored split 3-3-9 with dashes, like
        // the voucher numbers.
        assertEquals("001-001-000000123", ret.modifiedDocument);
        // 230 = 200.00 + 30.00, the bases of the two retention lines; 12.5 = 3.50 + 9.00, the
        // amounts withheld on them.
        assertEquals(230.0, ret.retentionBase, 0.001);
        assertEquals(12.5, ret.retentionAmount, 0.001);

        Path other = dir.resolve("otra.xml");
        // The same invoice with another buyer identification. Its sequential changes from 45 to
        // 46, so it cannot be taken as a repeat of the invoice already imported, and the foreign
        // buyer is left as the only reason for rejection.
        Files.writeString(other, invoice("1700000000001").replace("000000045", "000000046").replace("2000000045", "2000000046"));
        ImportResult rejected = service.importFile(other.toFile());
        assertEquals(1, rejected.rejectedCount);
        assertEquals(0, rejected.newCount);
        // The rejection message says the voucher does not match the active company, and the
        // document count stays at the two imported above.
        assertTrue(rejected.messages.get(0).contains("no corresponde a la empresa activa"), rejected.messages.toString());
        assertEquals(2, app.getAppData().documents.size());
    }

    @Test
    void zipWithTheSameFileNameInTwoFoldersImportsBoth() throws Exception {
        AppService app = new JobsFixture(dir, COMPANY_RUC).app;
        Path zip = dir.resolve("compras.zip");
        // Both entries have the bare name factura.xml but sit in different folders. The second has
        // sequential 46, which also changes its access key, so the two are distinct documents.
        // Both must be imported, which fails if entries were told apart by file name alone.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("enero/factura.xml")); out.write(invoice(COMPANY_RUC).getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("febrero/factura.xml")); out.write(invoice(COMPANY_RUC).replace("000000045", "000000046").getBytes(StandardCharsets.UTF_8));
        }
        ImportResult result = new DocumentImportService(app).importFile(zip.toFile());
        assertEquals(2, result.newCount, result.messages.toString());
        assertEquals(2, app.getAppData().documents.size());
    }

    @Test
    void manualEditOfAnImportedInvoiceKeepsItsExemptBaseAndARefusedEditChangesNothing() throws Exception {
        AppService app = new JobsFixture(dir, COMPANY_RUC).app;
        // Changing the second tax line's percentage code from 0 to 7 makes the import put its
        // 20.00 base into subtotalExempt, as the assertion below expects.
        Path xml = Files.writeString(dir.resolve("exenta.xml"), invoice(COMPANY_RUC).replace("<codigoPorcentaje>0<", "<codigoPorcentaje>7<"));
        new DocumentImportService(app).importFile(xml.toFile());
        FinancialDocument inv = app.getAppData().documents.get(0);
        inv.documentType = "DOCUMENTO PDF";   // as PdfRideParser names a RIDE it does not recognise
        // Saving the dialog with no field touched must show no message. It must also write back
        // the same exempt base, non-taxable subtotal, total and document type, even with the type
        // the PDF parser uses.
        assertEquals(List.of(), edit(app, inv));
        assertEquals(List.of(20.0, 0.0, 135.0, "DOCUMENTO PDF"), List.of(inv.subtotalExempt, inv.subtotalNonTaxable, inv.total, inv.documentType), "saved unchanged");
        inv.documentType = "FACTURA";
        // A date typed as day/month/year is refused with Fecha inválida, and the direction and
        // type entered with it are not kept, as the last assertion checks.
        assertTrue(edit(app, inv, "Sentido", Enums.Direction.EMITIDO, "Tipo", "NOTA DE VENTA", "Fecha", "05/03/2024").toString().contains("Fecha inválida"));
        // An amount written with a dot for thousands and a comma for decimals is refused as well.
        assertTrue(edit(app, inv, "Subtotal IVA", "1.234,56").toString().contains("Valor inválido: 1.234,56"));
        // After both refusals the document still has the direction, type and taxable subtotal it
        // was imported with.
        assertEquals(List.of(Enums.Direction.RECIBIDO, "FACTURA", 100.0), List.of(inv.direction, inv.documentType, inv.subtotalTaxable));
    }

    /** "Guardar cambios" of the dialog DocumentsPage opens on the document, with the fields given. */
    private static List<String> edit(AppService app, FinancialDocument d, Object... labelsAndValues) {
        // answering runs the block and returns the texts it collected, which is how callers see
        // refusal messages. The dialog has a null owner and is disposed after the click, so no
        // window stays open.
        return JobsFixture.answering(() -> {
            ManualDocumentDialog dialog = new ManualDocumentDialog(null, app, d);
            JobsFixture.fill(dialog, labelsAndValues); JobsFixture.click(dialog, "Guardar cambios"); dialog.dispose();
        });
    }

    @Test
    void ridePdfBecomesValidatedReceivedDocument() throws Exception {
        AppService app = new JobsFixture(dir, COMPANY_RUC).app;
        Path pdf = dir.resolve("ride.pdf");
        // One text line per RIDE field. The first line joins the issuer name with heading text,
        // and the test expects issuerName without that text. IDENTIFICACION carries the company
        // RUC, which makes the document received.
        String[] lines = {"Distribuidora Sierra Cia. Ltda. FECHA Y HORA DE", "R.U.C.: 1790012345001", "FACTURA", "No. 001-002-000000088",
                "FECHA EMISION: 12/03/2024", "RAZON SOCIAL / NOMBRES Y APELLIDOS: Ferreteria Ejemplo S.A.",
                "IDENTIFICACION: " + COMPANY_RUC, "SUBTOTAL 15%: 200.00", "IVA 15%: 30.00", "VALOR TOTAL: 230.00"};
        // Each line is its own text object, drawn in Helvetica 10 starting 780 points up the A4
        // page and moving 18 points lower for each line.
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDPage.PAGE_SIZE_A4);
            doc.addPage(page);
            PDPageContentStream cs = new PDPageContentStream(doc, page);
            float y = 780;
            for (String line : lines) {
                cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 10); cs.moveTextPositionByAmount(50, y); cs.drawString(line); cs.endText();
                y -= 18;
            }
            // The content stream must be closed before the document is saved, or the drawn text is
            // not written into the page.
            cs.close();
            try (OutputStream out = Files.newOutputStream(pdf)) { doc.save(out); }
        }
        ImportResult result = new DocumentImportService(app).importFile(pdf.toFile());
        assertEquals(1, result.newCount, result.messages.toString());
        FinancialDocument d = app.getAppData().documents.get(0);
        assertEquals("001-002-000000088", d.number);
        assertEquals(Enums.Direction.RECIBIDO, d.direction);
        assertEquals("Distribuidora Sierra Cia. Ltda.", d.issuerName);
        // VALIDADO_PDF marks a document read from a RIDE. The total comes from the VALOR TOTAL
        // line and the issue date from the FECHA EMISION line.
        assertEquals("VALIDADO_PDF", d.validationStatus);
        assertEquals(230.0, d.total, 0.001);
        assertEquals(LocalDate.of(2024, 3, 12), d.issueDate);
    }
}
