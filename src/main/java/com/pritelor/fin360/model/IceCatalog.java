/*
 * Serves a fixed, in-code table of ICE codes as Entry records: ENTRIES is built once with List.of,
 * entries() hands out that list, and byCode() searches it. No instance can be created and the list
 * cannot be modified, so every caller sees the same rows in declaration order, which is not sorted
 * by code. Rates are stored as percentage points, so 10 means 10%, and a zero rate is left out of
 * the label. The specific field carries a free-text note rather than a number.
 */
package com.pritelor.fin360.model;

import java.util.List;
import java.util.Locale;

/**
 * ICE - Impuesto a los Consumos Especiales.
 *
 * Catálogo precargado de códigos ICE con su tarifa ad valorem y, cuando aplica,
 * una nota de tarifa específica.
 */
public final class IceCatalog {

    /**
     * The private constructor blocks instantiation; the class exposes only static members.
     */
    private IceCatalog() {
    }

    /**
     * Value for one table row; adValorem is in percentage points, and specific is an optional note
     * that is empty when there is none.
     */
    public record Entry(String code, String description, double adValorem, String specific) {

        @Override
        public String toString() {
            // Builds code - description, then adds · rate% only when adValorem is positive,
            // formatted with Locale.US so the decimal separator is always a dot, then adds ·
            // specific when it is non-blank. For 3054 this gives 3054 - Bebidas gaseosas con bajo
            // contenido de azúcar · 10.00%, and for 3011 it gives 3011 - Cigarrillos rubios ·
            // tarifa específica.
            return code + " - " + description
                    + (adValorem > 0d ? " · " + String.format(Locale.US, "%.2f", adValorem) + "%" : "")
                    + (specific == null || specific.isBlank() ? "" : " · " + specific);
        }
    }

    /**
     * Short factory used only by the table below; it is equivalent to calling the Entry
     * constructor.
     */
    private static Entry e(String code, String description, double adValorem, String specific) {
        return new Entry(code, description, adValorem, specific);
    }

    /**
     * List.of yields an unmodifiable list that rejects null elements, so the table cannot change
     * after class loading. The codes listed here are unique, but byCode takes the first match, so
     * a repeated code would hide the later row.
     */
    private static final List<Entry> ENTRIES = List.of(
            e("3000", "ICE NO ESPECIFICADO", 0d, ""),
            e("3011", "Cigarrillos rubios", 0d, "tarifa específica"),
            e("3021", "Cigarrillos negros", 0d, "tarifa específica"),
            e("3023", "Productos del tabaco y sucedáneos excepto cigarrillos", 150d, ""),
            e("3031", "Bebidas alcohólicas", 75d, "tarifa específica"),
            e("3033", "Alcohol", 75d, "tarifa específica"),
            e("3041", "Cerveza industrial", 75d, "según escala"),
            e("3043", "Cerveza artesanal", 0d, "tarifa específica"),
            e("3053", "Bebidas gaseosas con alto contenido de azúcar", 0d, "tarifa específica"),
            e("3054", "Bebidas gaseosas con bajo contenido de azúcar", 10d, ""),
            e("3073", "Vehículos motorizados PVP hasta USD 20.000", 5d, ""),
            e("3075", "Vehículos motorizados PVP entre USD 30.000 y 40.000", 15d, ""),
            e("3077", "Vehículos motorizados PVP >40.000 hasta 50.000", 20d, ""),
            e("3078", "Vehículos motorizados PVP >50.000 hasta 60.000", 25d, ""),
            e("3079", "Vehículos motorizados PVP >60.000 hasta 70.000", 30d, ""),
            e("3080", "Vehículos motorizados PVP >70.000", 35d, ""),
            e("3081", "Aviones, tricares, yates y barcos de recreo", 15d, ""),
            e("3092", "Servicios de televisión prepagada", 0d, ""),
            e("3093", "Servicios de telefonía sociedades", 15d, ""),
            e("3101", "Bebidas energizantes", 10d, ""),
            e("3111", "Bebidas no alcohólicas", 0d, "tarifa específica"),
            e("3610", "Perfumes y aguas de tocador", 20d, ""),
            e("3620", "Videojuegos", 0d, ""),
            e("3630", "Armas de fuego, armas deportivas y municiones", 30d, ""),
            e("3640", "Focos incandescentes", 100d, ""),
            e("3660", "Cuotas, membresías, afiliaciones y acciones", 35d, ""),
            e("3671", "Calefones y sistemas de calentamiento de agua a gas", 100d, ""),
            e("3680", "Fundas plásticas", 0d, "tarifa específica"),
            e("3681", "Telefonía móvil personas naturales", 0d, ""),
            e("3682", "Consumibles de tabaco calentado y líquidos con nicotina", 150d, ""),
            e("3684", "Camionetas/rescate PVP hasta USD 30.000", 5d, ""),
            e("3686", "Vehículos excepto camionetas/rescate >20.000-30.000", 10d, ""),
            e("3688", "Vehículos híbridos hasta USD 35.000", 0d, ""),
            e("3691", "Vehículos híbridos >35.000-40.000", 8d, ""),
            e("3692", "Vehículos híbridos >40.000-50.000", 14d, ""),
            e("3695", "Vehículos híbridos >50.000-60.000", 20d, ""),
            e("3696", "Vehículos híbridos >60.000-70.000", 26d, ""),
            e("3698", "Vehículos híbridos >70.000", 32d, ""),
            e("3532", "Alcohol SENAE", 75d, "tarifa específica"),
            e("3533", "Bebidas alcohólicas SENAE", 75d, "tarifa específica"),
            e("3541", "Cerveza importada SENAE", 75d, "según escala"),
            e("3542", "Cigarrillos rubios SENAE", 0d, "tarifa específica"),
            e("3543", "Cigarrillos negros SENAE", 0d, "tarifa específica"),
            e("3544", "Productos de tabaco excepto cigarrillos SENAE", 150d, ""),
            e("3545", "Cerveza artesanal SENAE", 75d, "tarifa específica"),
            e("3552", "Bebidas gaseosas alto azúcar SENAE", 0d, "tarifa específica"),
            e("3553", "Bebidas gaseosas bajo azúcar SENAE", 10d, ""),
            e("3581", "Aeronaves SENAE", 15d, ""),
            e("3582", "Aviones/avionetas/helicópteros SENAE", 15d, ""),
            e("3601", "Bebidas energizantes SENAE", 10d, ""),
            e("3602", "Bebidas no alcohólicas SENAE", 0d, "tarifa específica"),
            e("3710", "Perfumes/aguas de tocador SENAE", 20d, ""),
            e("3720", "Videojuegos SENAE", 35d, ""),
            e("3730", "Armas de fuego/municiones SENAE", 300d, ""),
            e("3740", "Focos incandescentes SENAE", 100d, ""),
            e("3771", "Calefones a gas SENAE", 100d, ""),
            e("3871", "Vehículos PVP hasta USD 20.000 SENAE", 5d, ""),
            e("3873", "Vehículos PVP 30.000-40.000 SENAE", 15d, ""),
            e("3874", "Vehículos PVP >40.000-50.000 SENAE", 20d, ""),
            e("3875", "Vehículos PVP >50.000-60.000 SENAE", 25d, ""),
            e("3876", "Vehículos PVP >60.000-70.000 SENAE", 30d, ""),
            e("3877", "Vehículos PVP >70.000 SENAE", 35d, ""),
            e("3878", "Aviones/tricares/yates/barcos SENAE", 15d, ""),
            e("3685", "Camionetas/rescate PVP hasta 30.000 SENAE", 5d, ""),
            e("3687", "Vehículos excepto camionetas/rescate >20.000-30.000 SENAE", 10d, ""),
            e("3689", "Híbridos hasta 35.000 SENAE", 0d, ""),
            e("3690", "Híbridos >35.000-40.000 SENAE", 8d, ""),
            e("3693", "Híbridos >40.000-50.000 SENAE", 14d, ""),
            e("3694", "Híbridos >50.000-60.000 SENAE", 20d, ""),
            e("3697", "Híbridos >60.000-70.000 SENAE", 26d, ""),
            e("3699", "Híbridos >70.000 SENAE", 32d, ""),
            e("3683", "Consumibles tabaco calentado/líquidos nicotina SENAE", 50d, ""));

    /**
     * Returns the shared unmodifiable list itself; callers that try to add or remove rows get
     * UnsupportedOperationException.
     */
    public static List<Entry> entries() {
        return ENTRIES;
    }

    public static Entry byCode(String code) {
        // A null code returns null without searching.
        if (code == null) return null;
        // Trims the argument and compares by exact, case-sensitive equality in a linear scan,
        // returning null when nothing matches. For example, " 3054 " finds the low-sugar soft
        // drink row, while "3054a" finds nothing.
        return ENTRIES.stream().filter(entry -> entry.code.equals(code.trim())).findFirst().orElse(null);
    }
}
