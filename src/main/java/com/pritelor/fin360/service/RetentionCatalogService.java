/*
 * Imports, checks, merges, saves and exports retention tax catalog entries, each with a RENTA or
 * IVA type, a code and a validity range. A CSV file, or the first sheet of an XLSX file, becomes
 * lists of cells; importCatalog maps the columns by header name into entries, and validate checks
 * each entry. mergeCatalog folds entries into copies of the stored catalog: it replaces entries by
 * id or start date, closes earlier open-ended ranges and rejects other overlaps. saveCatalog
 * checks permissions, swaps the merged list into the service data and writes audit records,
 * undoing both if saving throws. updateEntry chooses between an in-place edit and a new version,
 * and exportCsv writes a layout that importCatalog reads back.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.RetentionTaxCatalogEntry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class RetentionCatalogService {
  /**
   * After normalizeHeader, each name here matches a key importCatalog looks up (sourceUrl becomes
   * sourceurl), so an exported file imports again.
   */
  public static final String CSV_HEADER = "taxType;code;description;percentage;validFrom;validTo;freePercentage;active;source;sourceUrl";

  private RetentionCatalogService() {
  }

  /**
   * Field-by-field copy, so merges and edits change separate entry objects and never the caller's;
   * id and companyId carry over unchanged.
   */
  public static RetentionTaxCatalogEntry copy(RetentionTaxCatalogEntry source) {
    RetentionTaxCatalogEntry target = new RetentionTaxCatalogEntry();
    target.id = source.id;
    target.companyId = source.companyId;
    target.taxType = source.taxType;
    target.code = source.code;
    target.name = source.name;
    target.percentage = source.percentage;
    target.validFrom = source.validFrom;
    target.validTo = source.validTo;
    target.active = source.active;
    target.freePercentage = source.freePercentage;
    target.note = source.note;
    target.normativeSource = source.normativeSource;
    target.sourceUrl = source.sourceUrl;
    return target;
  }

  /**
   * A quote toggles quoted mode and is not kept; inside quotes a doubled quote gives one literal
   * quote, so a;"b;""c""" yields the cells a and b;"c". Delimiters and line breaks inside quotes
   * stay in the cell, and rows whose cells are all blank are dropped at each line break.
   */
  public static List<List<String>> parseCsv(String text) {
    List<List<String>> rows = new ArrayList<>();
    // The first line decides the delimiter: ';' if present, otherwise ','
    char delimiter = text.lines().findFirst().orElse("").contains(";") ? ';' : ',';
    List<String> row = new ArrayList<>();
    StringBuilder cell = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < text.length(); i++) {
      char character = text.charAt(i);
      if (character == '"') {
        if (quoted && i + 1 < text.length() && text.charAt(i + 1) == '"') {
          cell.append('"');
          i++;
        } else {
          quoted = !quoted;
        }
      } else if (character == delimiter && !quoted) {
        row.add(cell.toString());
        cell.setLength(0);
      } else if ((character == '\n' || character == '\r') && !quoted) {
        // CRLF counts as one break, and a lone CR also ends a row.
        if (character == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
          i++;
        }
        row.add(cell.toString());
        if (row.stream().anyMatch(value -> !value.isBlank())) {
          rows.add(row);
        }
        row = new ArrayList<>();
        cell.setLength(0);
      } else {
        cell.append(character);
      }
    }
    if (quoted) {
      throw new IllegalArgumentException("CSV con comillas sin cerrar.");
    }
    // A last line with no trailing break is kept without the blank-row check; importCatalog skips
    // such a row.
    if (cell.length() > 0 || !row.isEmpty()) {
      row.add(cell.toString());
      rows.add(row);
    }
    return rows;
  }

  /**
   * Keeps only lowercase ASCII letters and digits: it removes the BOM, splits accents off and
   * drops them, and strips spaces and punctuation, so "Valid From" and "validFrom" both become
   * validfrom.
   */
  private static String normalizeHeader(String value) {
    return Normalizer.normalize(value.replace("\ufeff", ""), Normalizer.Form.NFD)
        .replaceAll("\\p{M}", "")
        .toLowerCase(Locale.ROOT)
        .replaceAll("[^a-z0-9]", "");
  }

  public static List<RetentionTaxCatalogEntry> importCatalog(Path file, String companyId) throws Exception {
    List<List<String>> rows;
    String extension = file.getFileName().toString().toLowerCase(Locale.ROOT);
    if (extension.endsWith(".xlsx")) {
      List<XlsxMiniReader.SheetData> sheets = new XlsxMiniReader().readSheets(file.toFile());
      if (sheets.isEmpty()) {
        throw new IllegalArgumentException("Excel sin hojas.");
      }
      rows = sheets.get(0).getRows();
    } else if (file.toString().toLowerCase(Locale.ROOT).endsWith(".xls")) {
      throw new IllegalArgumentException("Guarde el archivo XLS como XLSX o CSV usando la plantilla incluida.");
    } else {
      rows = parseCsv(Files.readString(file, StandardCharsets.UTF_8));
    }
    // Row 0 is the header, so at least one data row is required.
    if (rows.size() < 2) {
      throw new IllegalArgumentException("Archivo sin filas de datos.");
    }
    // If two headers normalize to the same key, the later column wins.
    Map<String, Integer> columns = new HashMap<>();
    for (int i = 0; i < rows.get(0).size(); i++) {
      columns.put(normalizeHeader(rows.get(0).get(i)), i);
    }
    // validto, freepercentage, active, source and sourceurl may be absent; value then returns
    // empty text for them.
    for (String required : new String[]{"taxtype", "code", "description", "percentage", "validfrom"}) {
      if (!columns.containsKey(required)) {
        throw new IllegalArgumentException("Falta la columna " + required + ". Use la plantilla CSV/XLSX incluida.");
      }
    }
    List<RetentionTaxCatalogEntry> result = new ArrayList<>();
    for (int r = 1; r < rows.size(); r++) {
      List<String> row = rows.get(r);
      if (row.stream().allMatch(String::isBlank)) {
        continue;
      }
      try {
        RetentionTaxCatalogEntry entry = new RetentionTaxCatalogEntry();
        // A null company becomes empty, which sameKey and saveCatalog treat as the global catalog.
        entry.companyId = companyId == null ? "" : companyId;
        entry.taxType = value(row, columns, "taxtype").toUpperCase(Locale.ROOT);
        entry.code = value(row, columns, "code").toUpperCase(Locale.ROOT);
        entry.name = value(row, columns, "description");
        // A decimal comma is accepted: "12,5" becomes 12.5.
        entry.percentage = Double.parseDouble(value(row, columns, "percentage").replace(",", "."));
        entry.validFrom = date(value(row, columns, "validfrom"));
        entry.validTo = date(value(row, columns, "validto"));
        entry.freePercentage = parseFlag(value(row, columns, "freepercentage"));
        // With no active column every row is active; with one, a blank cell reads as inactive
        // because parseFlag rejects it.
        entry.active = !columns.containsKey("active") || parseFlag(value(row, columns, "active"));
        entry.normativeSource = value(row, columns, "source");
        entry.sourceUrl = value(row, columns, "sourceurl");
        validate(entry);
        result.add(entry);
      } catch (Exception exception) {
        throw new IllegalArgumentException("Fila " + (r + 1) + ": " + exception.getMessage());
      }
    }
    return result;
  }

  private static String value(List<String> row, Map<String, Integer> columns, String key) {
    Integer index = columns.get(key);
    // Empty when the column is missing or the row is shorter than the header.
    return index == null || index >= row.size() ? "" : row.get(index).trim();
  }

  private static LocalDate date(String text) {
    if (text.isBlank()) {
      return null;
    }
    // Excel serial day number
    if (text.matches("[0-9]+(\\.0+)?")) {
      // Serial n is n days after the base day, so 2 means two days later; a value such as 45.5
      // fails the pattern and ends up rejected below.
      return LocalDate.of(1899, 12, 30).plusDays((long) Double.parseDouble(text));
    }
    // ISO comes first; the strict day/month/year pattern rejects impossible days such as 31/2.
    for (DateTimeFormatter formatter : List.of(
        DateTimeFormatter.ISO_LOCAL_DATE,
        DateTimeFormatter.ofPattern("d/M/uuuu").withResolverStyle(ResolverStyle.STRICT))) {
      try {
        return LocalDate.parse(text, formatter);
      } catch (Exception ignored) {
      }
    }
    throw new IllegalArgumentException("Fecha inválida: " + text);
  }

  private static boolean parseFlag(String value) {
    // Case-insensitive match on the trimmed cell; any other text, including NO or blank, is false.
    return Set.of("SI", "SÍ", "TRUE", "1", "ACTIVO", "YES").contains(value.toUpperCase(Locale.ROOT));
  }

  /**
   * Codes must already be upper case, with 1 to 12 ASCII letters or digits. The 0 to 100 range is
   * inclusive, NaN fails, and an end date equal to the start is allowed.
   */
  public static void validate(RetentionTaxCatalogEntry entry) {
    if (!Set.of("RENTA", "IVA").contains(entry.taxType)) {
      throw new IllegalArgumentException("Tipo debe ser RENTA o IVA.");
    }
    if (entry.code == null || !entry.code.matches("[A-Z0-9]{1,12}")) {
      throw new IllegalArgumentException("Código alfanumérico obligatorio.");
    }
    if (entry.name == null || entry.name.isBlank()) {
      throw new IllegalArgumentException("Concepto obligatorio.");
    }
    if (!Double.isFinite(entry.percentage) || entry.percentage < 0 || entry.percentage > 100) {
      throw new IllegalArgumentException("Porcentaje entre 0 y 100.");
    }
    if (entry.validFrom == null) {
      throw new IllegalArgumentException("La fecha de vigencia inicial es obligatoria.");
    }
    if (entry.validTo != null && entry.validTo.isBefore(entry.validFrom)) {
      throw new IllegalArgumentException("Fin de vigencia anterior al inicio.");
    }
  }

  /**
   * Identity ignores dates and id; a null company equals an empty one.
   */
  private static boolean sameKey(RetentionTaxCatalogEntry first, RetentionTaxCatalogEntry second) {
    return Objects.equals(first.companyId == null ? "" : first.companyId,
        second.companyId == null ? "" : second.companyId)
        && Objects.equals(first.taxType, second.taxType)
        && Objects.equals(first.code, second.code);
  }

  /** Checks imported rows against the existing catalog as mergeCatalog does; neither list changes. */
  public static void validateImport(List<RetentionTaxCatalogEntry> existing, List<RetentionTaxCatalogEntry> rows) { mergeCatalog(existing, rows); }

  /**
   * Existing entries are copied first, so closing an old range changes only the copy. Incoming
   * rows are handled in order of start date, so a later row can close an earlier row with the same
   * key. Any failing row throws, and the caller gets no list.
   */
  public static List<RetentionTaxCatalogEntry> mergeCatalog(
      List<RetentionTaxCatalogEntry> existing,
      List<RetentionTaxCatalogEntry> incoming) {
    List<RetentionTaxCatalogEntry> result = new ArrayList<>();
    existing.forEach(entry -> result.add(copy(entry)));
    Set<String> seen = new HashSet<>();
    for (RetentionTaxCatalogEntry source : incoming.stream()
        .sorted(Comparator.comparing(entry -> entry.validFrom == null ? LocalDate.MIN : entry.validFrom))
        .toList()) {
      validate(source);
      RetentionTaxCatalogEntry entry = copy(source);
      // Rejects repeats within incoming: same company, type, code and start, and either the same
      // id or no id on both.
      String sourceKey = entry.companyId + "|" + entry.taxType + "|" + entry.code
          + "|" + entry.validFrom + "|" + (entry.id == null || entry.id.isBlank() ? "NEW" : entry.id);
      if (!seen.add(sourceKey)) {
        throw new IllegalArgumentException("Código/vigencia duplicado en archivo: " + entry.code);
      }
      // Drops the stored version that this row replaces: the one with the row's id or, for a row
      // with no id, an active one with the same key and start while the row is also active.
      result.removeIf(old -> sameKey(old, entry) && ((entry.id != null && !entry.id.isBlank()
          && Objects.equals(old.id, entry.id))
          || ((entry.id == null || entry.id.isBlank())
          && Objects.equals(old.validFrom, entry.validFrom) && old.active && entry.active)));
      for (RetentionTaxCatalogEntry old : result) {
        if (!sameKey(old, entry) || !old.active || !entry.active) {
          continue;
        }
        LocalDate oldStart = old.validFrom == null ? LocalDate.MIN : old.validFrom;
        LocalDate oldEnd = old.validTo == null ? LocalDate.MAX : old.validTo;
        LocalDate newEnd = entry.validTo == null ? LocalDate.MAX : entry.validTo;
        // Ranges overlap unless one ends before the other starts, and a missing end counts as
        // open. Example: old open from day 1, new from day 10, so the old range now ends day 9.
        // Any other overlap throws.
        if (!oldEnd.isBefore(entry.validFrom) && !newEnd.isBefore(oldStart)) {
          // An open-ended earlier entry is closed the day before the new one starts
          if (oldStart.isBefore(entry.validFrom) && old.validTo == null) {
            old.validTo = entry.validFrom.minusDays(1);
          } else {
            throw new IllegalArgumentException("Vigencias solapadas: " + entry.taxType + " " + entry.code);
          }
        }
      }
      if (entry.id == null || entry.id.isBlank()) {
        // The generated id goes on the copy only, so the caller's entry keeps a blank id;
        // findExisting then searches by key.
        entry.id = UniqueIdUtil.withUniqueSuffix("RET");
      }
      result.add(entry);
    }
    return result;
  }

  /**
   * The permission checks and the merge run before any state changes, so a refused or invalid
   * entry leaves the catalog untouched. A blank company means the global catalog, which only the
   * system owner may edit.
   */
  public static int saveCatalog(AppService service, List<RetentionTaxCatalogEntry> entries) {
    if (!service.hasPermission("CATALOG_CONFIG")) {
      throw new SecurityException("Sin permiso para catálogos.");
    }
    for (RetentionTaxCatalogEntry entry : entries) {
      if (entry.companyId == null || entry.companyId.isBlank()) {
        if (!service.isSystemOwner()) {
          throw new SecurityException("Solo el propietario edita el catálogo global.");
        }
      } else if (!Objects.equals(entry.companyId, service.getActiveCompanyId())) {
        throw new SecurityException("Catálogo de otra empresa.");
      }
    }
    List<RetentionTaxCatalogEntry> before = service.getAppData().retentionTaxCatalog;
    List<RetentionTaxCatalogEntry> merged = mergeCatalog(before, entries);
    service.createBackup(Paths.get("C:\\EXAMPLECO\\FACTIVA360\\Respaldos"));
    // The audit size is recorded so that the rollback removes only the records added here.
    int auditSize = service.getAppData().auditTrail.size();
    service.getAppData().retentionTaxCatalog = merged;
    try {
      for (RetentionTaxCatalogEntry entry : entries) {
        service.recordAudit(service.getActiveCompanyId(), "CATALOGO_RETENCION",
            entry.code, "ACTUALIZAR", entry.taxType + " " + entry.percentage
                + "% · " + entry.validFrom + " · " + entry.normativeSource);
      }
      service.save();
    } catch (RuntimeException error) {
      // Restores the earlier list object, which mergeCatalog never changed; only unchecked
      // exceptions trigger this.
      service.getAppData().retentionTaxCatalog = before;
      while (service.getAppData().auditTrail.size() > auditSize) {
        service.getAppData().auditTrail.remove(service.getAppData().auditTrail.size() - 1);
      }
      throw error;
    }
    // Counts the submitted entries, not the entries stored or replaced.
    return entries.size();
  }

  public static RetentionTaxCatalogEntry updateEntry(
      AppService service,
      RetentionTaxCatalogEntry before,
      RetentionTaxCatalogEntry draft) {
    if (draft == null) {
      throw new IllegalArgumentException("Código requerido.");
    }
    LocalDate today = LocalDate.now();
    RetentionTaxCatalogEntry after = copy(draft);
    if (after.validFrom == null) {
      after.validFrom = today;
    }
    if (before == null) {
      // With its id cleared, the draft counts as new, so it replaces any active stored entry with
      // the same key and start.
      after.id = "";
      after.validTo = null;
      saveCatalog(service, List.of(after));
      return findExisting(service, after);
    }
    boolean globalCatalog = before.companyId == null || before.companyId.isBlank();
    // A non-owner editing a global entry gets a new company-specific entry instead
    if (globalCatalog && !service.isSystemOwner() && after.companyId != null && !after.companyId.isBlank()) {
      after.id = "";
      after.validFrom = today;
      after.validTo = null;
      after.active = true;
      saveCatalog(service, List.of(after));
      return findExisting(service, after);
    }
    // The 0.000001 tolerance keeps a tiny rounding difference in the percentage from forcing a new
    // version.
    boolean financialChange = Math.abs(before.percentage - after.percentage) > 0.000001
        || before.freePercentage != after.freePercentage;
    boolean keyChange = !Objects.equals(before.taxType, after.taxType)
        || !Objects.equals(before.code, after.code)
        || !Objects.equals(before.companyId, after.companyId);
    boolean reactivate = !before.active && after.active;
    // Plain edits keep the id and the start date. Deactivating an entry with no end date sets the
    // end to today, or to the start if the start is later. An active edit keeps the end date of
    // before and discards any end date in draft.
    if (!financialChange && !keyChange && !reactivate) {
      after.id = before.id;
      after.validFrom = before.validFrom == null ? today : before.validFrom;
      if (!after.active && after.validTo == null) {
        LocalDate candidate = today;
        after.validTo = after.validFrom != null && candidate.isBefore(after.validFrom)
            ? after.validFrom : candidate;
      }
      if (after.active) {
        after.validTo = before.validTo;
      }
      saveCatalog(service, List.of(after));
      return findExisting(service, after);
    }
    // Financial, key or reactivation changes create a new version. The old entry keeps its id, so
    // it replaces the stored one. It becomes inactive and ends yesterday, or on its start date if
    // it started today; one without a start date starts on its end. Inactive, it skips the overlap check.
    RetentionTaxCatalogEntry closedOld = copy(before);
    closedOld.active = false;
    // An end date already set is kept, even one after today.
    if (closedOld.validTo == null) {
      LocalDate oldEnd = today.minusDays(1);
      closedOld.validTo = closedOld.validFrom != null
          && oldEnd.isBefore(closedOld.validFrom) ? closedOld.validFrom : oldEnd;
    }
    closedOld.validFrom = closedOld.validFrom == null ? closedOld.validTo : closedOld.validFrom;
    after.id = "";
    after.validFrom = today;
    after.validTo = null;
    // A single saveCatalog call, so the closed version and the new version are saved or rolled
    // back together.
    saveCatalog(service, List.of(closedOld, after));
    return findExisting(service, after);
  }

  /**
   * A plain deactivation takes the in-place path of updateEntry; a reactivation always creates a
   * new version that starts today.
   */
  public static RetentionTaxCatalogEntry changeActive(
      AppService service,
      RetentionTaxCatalogEntry before,
      boolean active) {
    RetentionTaxCatalogEntry after = copy(before);
    after.active = active;
    return updateEntry(service, before, after);
  }

  /**
   * Looks up by exact id first. If nothing matches, it takes the entry with the same key and the
   * latest start, breaking ties by id and skipping inactive entries when reference is active. If
   * nothing matches at all, it returns reference.
   */
  private static RetentionTaxCatalogEntry findExisting(
      AppService service,
      RetentionTaxCatalogEntry reference) {
    if (reference.id != null && !reference.id.isBlank()) {
      RetentionTaxCatalogEntry exact = service.getAppData().retentionTaxCatalog.stream()
          .filter(item -> Objects.equals(item.id, reference.id))
          .findFirst()
          .orElse(null);
      if (exact != null) {
        return exact;
      }
    }
    return service.getAppData().retentionTaxCatalog.stream()
        .filter(item -> sameKey(item, reference))
        .filter(item -> !reference.active || item.active)
        .max(Comparator.<RetentionTaxCatalogEntry, LocalDate>comparing(
                item -> item.validFrom == null ? LocalDate.MIN : item.validFrom)
            .thenComparing(item -> item.id == null ? "" : item.id))
        .orElse(reference);
  }

  /**
   * Every value is quoted with inner quotes doubled and joined by ';', so parseCsv reads the file
   * back. Flags are written as SI or NO, which parseFlag accepts, and dates in ISO form. The id
   * and company are not written, so a reimport takes the company given to importCatalog and gets
   * new ids.
   */
  public static void exportCsv(Path file, List<RetentionTaxCatalogEntry> entries) throws Exception {
    StringBuilder builder = new StringBuilder("\ufeff" + CSV_HEADER + "\n");
    for (RetentionTaxCatalogEntry entry : entries) {
      builder.append(List.of(
          text(entry.taxType), text(entry.code), text(entry.name), Double.toString(entry.percentage),
          text(entry.validFrom), text(entry.validTo), entry.freePercentage ? "SI" : "NO",
          entry.active ? "SI" : "NO", text(entry.normativeSource), text(entry.sourceUrl)).stream()
          .map(value -> "\"" + value.replace("\"", "\"\"") + "\"")
          .collect(Collectors.joining(";"))).append('\n');
    }
    Files.writeString(file, builder, StandardCharsets.UTF_8);
  }

  private static String text(Object value) {
    // Null becomes an empty cell, which importCatalog reads back as no date or empty text.
    return value == null ? "" : value.toString();
  }
}
