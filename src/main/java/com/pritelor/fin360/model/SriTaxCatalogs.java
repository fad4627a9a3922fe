/*
 * Fixed, immutable lookup tables of VAT rate codes and construction item codes, with vatByCode for
 * finding a rate by its code string.
 */
package com.pritelor.fin360.model;

import java.util.List;
import java.util.Objects;

public final class SriTaxCatalogs {
    private SriTaxCatalogs() {}

    /**
     * Percentage is a nullable Double: codes 6 and 7 carry null, so callers must check before
     * unboxing; toString shows the code and label.
     */
    public record Vat(String code, String label, Double percentage) {
        @Override public String toString() { return code + " · " + label; }
    }

    /**
     * List.of keeps declaration order and rejects changes, so display order follows this list
     * rather than code order; code 10 comes last.
     */
    public static final List<Vat> VAT = List.of(
            new Vat("0", "IVA 0%", 0.0),
            new Vat("2", "IVA 12%", 12.0),
            new Vat("3", "IVA 14%", 14.0),
            new Vat("4", "IVA 15%", 15.0),
            new Vat("5", "IVA 5%", 5.0),
            new Vat("6", "No objeto de impuesto", null),
            new Vat("7", "Exento de IVA", null),
            new Vat("8", "IVA diferenciado", 8.0),
            new Vat("10", "IVA 13%", 13.0));

    public record Construction(String code, String description) {
        @Override public String toString() { return code + " · " + description; }
    }

    public static final List<Construction> CONSTRUCTION = List.of(
            new Construction("F010101", "VARILLA LAMINADA CORRUGADA AS42 DE 8MM, 10MM Y 12MM DE DIÁMETRO"),
            new Construction("F010201", "ARCILLA"),
            new Construction("F010202", "ARENA"),
            new Construction("F010203", "CAL"),
            new Construction("F010204", "CALIZA"),
            new Construction("F010205", "PÉTROS"),
            new Construction("F010301", "HORMIGÓN PREMEZCLADO"),
            new Construction("F010401", "CEMENTO Y SUS DERIVADOS"),
            new Construction("F010402", "RESIDUO CEMENTO"),
            new Construction("F010501", "CHATARRA FERROSA"),
            new Construction("F010601", "MORTERS"),
            new Construction("F010701", "CLINKER"),
            new Construction("F010702", "PUZOLANA"),
            new Construction("F010703", "YESO"),
            new Construction("F010801", "ADOQUÍN"),
            new Construction("F010802", "BLOQUES"),
            new Construction("F010803", "LADRILLOS"),
            new Construction("F010804", "PRODUCTOS DE HORMIGÓN PREFABRICADO"));

    /**
     * Scans the list for an exact, case-sensitive code match and returns the first hit, or null
     * when nothing matches, including a null code, since no entry has one.
     */
    public static Vat vatByCode(String code) {
        return VAT.stream().filter(x -> Objects.equals(x.code(), code)).findFirst().orElse(null);
    }
}
