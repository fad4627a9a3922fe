package com.pritelor.fin360.ids;

import com.pritelor.fin360.AppLayout;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Guarda el detalle técnico de un error en la carpeta de logs de la instalación y devuelve el
 * código de soporte que el usuario indica al soporte. Nunca lanza excepciones.
 */
public final class ErrorLogger {
    private ErrorLogger() {}

    public static String logError(Throwable error, String context) {
        String code = "ERR-" + UniqueIdUtil.withUniqueSuffix("").replace("-", "").substring(8);
        try {
            StringWriter trace = new StringWriter();
            if (error != null) error.printStackTrace(new PrintWriter(trace));
            String entry = "[" + LocalDateTime.now() + "] " + code + " | " + (context == null ? "" : context)
                    + System.lineSeparator() + trace + System.lineSeparator();
            Path dir = AppLayout.appRoot.resolve("logs");
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("errores-" + LocalDate.now() + ".log"), entry, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Throwable ignored) {
            // El registro nunca debe ocultar el error original.
        }
        return code;
    }
}
