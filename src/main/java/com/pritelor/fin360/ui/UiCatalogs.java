package com.pritelor.fin360.ui;

/** Listas fijas que muestran los formularios. */
public final class UiCatalogs {
    /** Provincias del Ecuador; la primera vacía obliga a elegir una. */
    public static final String[] PROVINCES = {"", "Azuay", "Bolívar", "Cañar", "Carchi", "Chimborazo", "Cotopaxi", "El Oro",
            "Esmeraldas", "Galápagos", "Guayas", "Imbabura", "Loja", "Los Ríos", "Manabí", "Morona Santiago", "Napo", "Orellana",
            "Pastaza", "Pichincha", "Santa Elena", "Santo Domingo de los Tsáchilas", "Sucumbíos", "Tungurahua", "Zamora Chinchipe"};

    private UiCatalogs() { }
}
