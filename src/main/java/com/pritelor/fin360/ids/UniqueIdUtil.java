package com.pritelor.fin360.ids;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Identificadores que se guardan como clave primaria: prefijo, fecha y hora, un contador del
 * proceso y un sufijo aleatorio, de modo que no se repiten entre reinicios. Caben en VARCHAR(80).
 */
public final class UniqueIdUtil {
    private static final DateTimeFormatter stampFormat = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final SecureRandom random = new SecureRandom();
    private static final AtomicLong counter = new AtomicLong();

    private UniqueIdUtil() {}

    public static String withUniqueSuffix(String prefix) {
        String head = prefix == null ? "" : prefix.trim();
        String suffix = stampFormat.format(LocalDateTime.now()) + "-" + Long.toString(counter.incrementAndGet() % 1_000_000, 36)
                + "-" + Long.toString(random.nextLong() & 0xFFFFFFFFFFL, 36);
        return head.isEmpty() ? suffix : head + "-" + suffix;
    }
}
