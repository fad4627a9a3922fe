/*
 * Both methods test the document's type predicates in the same order: credit note, debit note,
 * purchase liquidation, remission guide. The first match wins, and anything else is treated as an
 * invoice.
 */
package com.pritelor.fin360.einvoice;

import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.SriCompanyConfig;

/**
 * Facade common to every supported electronic document: picks the XML
 * generator and the XSD schema file by document type, defaulting to invoice.
 */
public final class SriElectronicDocumentXmlGenerator {
    private SriElectronicDocumentXmlGenerator() {}

    public static String generate(ElectronicInvoice document, Company issuer,
                                  SriCompanyConfig config) {
        // The order matters if a document reports more than one type; for example, a credit-note
        // check that passes hides every later check.
        if (document.isCreditNote())
            return SriCreditNoteXmlGenerator.generate(document, issuer, config);
        if (document.isDebitNote())
            return SriDebitNoteXmlGenerator.generate(document, issuer, config);
        if (document.isPurchaseLiquidation())
            return SriPurchaseLiquidationXmlGenerator.generate(document, issuer, config);
        if (document.isRemissionGuide())
            return SriRemissionGuideXmlGenerator.generate(document, issuer, config);
        return SriInvoiceXmlGenerator.generate(document, issuer, config);
    }

    public static String schemaFileName(ElectronicInvoice document) {
        // Schema names are fixed here and do not follow the version set in the company config.
        if (document.isCreditNote()) return "notaCredito_V1.1.0.xsd";
        if (document.isDebitNote()) return "notaDebito_V1.0.0.xsd";
        if (document.isPurchaseLiquidation()) return "liquidacionCompra_V1.1.0.xsd";
        if (document.isRemissionGuide()) return "guiaRemision_V1.1.0.xsd";
        return "factura_V1.1.0.xsd";
    }
}
