package com.pritelor.fin360.ids;

/**
 * Comparación de identificaciones tributarias: solo cuentan los dígitos y una cédula de 10
 * dígitos equivale a su RUC de persona natural (cédula + "001").
 */
public final class TaxIdUtil {
    private TaxIdUtil() {}

    public static String digits(String value) {
        return value == null ? "" : value.replaceAll("\\D", "");
    }

    public static boolean sameTaxId(String a, String b) {
        String left = digits(a);
        String right = digits(b);
        if (left.isEmpty() || right.isEmpty()) return false;
        return left.equals(right) || (left + "001").equals(right) || left.equals(right + "001");
    }
}
