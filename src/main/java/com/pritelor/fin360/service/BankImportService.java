/*
 * Turns a PDF bank statement into BankMovement entries of the active company. The PDF text is
 * extracted and each line matching movementLine becomes a movement. Movements already stored for
 * the same account are counted as duplicates and not added. The counts go into an ImportResult; an
 * audit entry is then recorded through AppService and save is called once at the end.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.BankMovement;
import com.pritelor.fin360.model.Company;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Importa los movimientos de un estado de cuenta PDF. Cada línea de movimiento tiene la forma
 * "dd/MM/yyyy OFICINA DOCUMENTO descripción... DÉBITO CRÉDITO SALDO"; las demás líneas se ignoran.
 */
public class BankImportService {
    /**
     * An amount has exactly two decimals, an optional minus sign, and either comma-grouped
     * thousands or plain digits: 1,250.00, 1250.00 and -8.40 match, but 1250.5 does not.
     */
    private static final String AMOUNT = "(-?(?:\\d{1,3}(?:,\\d{3})+|\\d+)\\.\\d{2})";
    /**
     * Date, office and document are single tokens. The lazy description stops before the last
     * three amounts, which are read as debit, credit and balance.
     */
    private static final Pattern movementLine = Pattern.compile(
            "^\\s*(\\d{2}/\\d{2}/\\d{4})\\s+(\\S+)\\s+(\\S+)\\s+(.*?)\\s+" + AMOUNT + "\\s+" + AMOUNT + "\\s+" + AMOUNT + "\\s*$");
    private final AppService appService;
    private final PdfTextExtractor pdfTextExtractor = new PdfTextExtractor();

    public BankImportService(AppService appService) { this.appService = appService; }

    public ImportResult importBankFile(File pdf, String accountId) throws Exception {
        Company company = appService.getActiveCompany();
        if (company == null) throw new IllegalStateException("Cree y seleccione una empresa/contribuyente antes de importar.");
        ImportResult result = new ImportResult();
        String text = pdfTextExtractor.extractText(Files.readAllBytes(pdf.toPath()));
        // Non-breaking spaces become plain spaces because \s in the pattern does not match them;
        // \R splits on any kind of line break.
        for (String line : text.replace('\u00A0', ' ').split("\\R")) {
            Matcher m = movementLine.matcher(line);
            if (!m.matches()) continue;
            // Counts every matching line, duplicates included.
            result.bankMovements++;
            BankMovement movement = new BankMovement();
            movement.companyId = company.id;
            movement.accountId = accountId;
            movement.date = LocalDate.parse(m.group(1), DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            movement.office = m.group(2);
            movement.documentNumber = m.group(3);
            movement.description = m.group(4).trim();
            movement.debit = amount(m.group(5));
            movement.credit = amount(m.group(6));
            movement.balance = amount(m.group(7));
            movement.sourceFile = pdf.getName();
            // Ya importado en la misma cuenta: misma fecha, documento, débito, crédito y saldo.
            boolean duplicate = appService.getAppData().bankMovements.stream().anyMatch(b -> Objects.equals(b.companyId, company.id)
                    && Objects.equals(b.accountId, accountId) && Objects.equals(b.date, movement.date)
                    && Objects.equals(b.documentNumber, movement.documentNumber) && b.debit == movement.debit
                    && b.credit == movement.credit && b.balance == movement.balance);
            // Movements added earlier in this run are in the same collection, so a line repeated
            // within one PDF also counts as a duplicate.
            if (duplicate) { result.duplicateCount++; continue; }
            movement.id = UniqueIdUtil.withUniqueSuffix("BAN");
            appService.getAppData().bankMovements.add(movement);
            result.newCount++;
        }
        // This message is added only when no line matched at all, not when every matched line was
        // a duplicate.
        if (result.bankMovements == 0) result.messages.add(pdf.getName() + ": no se encontraron líneas de movimientos (fecha dd/MM/aaaa, oficina, documento, descripción, débito, crédito, saldo).");
        appService.addAudit(company.id, "BANCO", accountId, "IMPORTAR_ESTADO", pdf.getName() + " · nuevos " + result.newCount + " · duplicados " + result.duplicateCount);
        appService.save();
        return result;
    }

    /**
     * Thousands commas are dropped before parsing, so 1,250.00 gives 1250.0; a leading minus sign
     * is kept.
     */
    private double amount(String value) {
        return Double.parseDouble(value.replace(",", ""));
    }
}
