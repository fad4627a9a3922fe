/*
 * Tests RucLookupService against a local registry started once for the class as a separate Java
 * process. The first line the process prints is taken as the base URL and set in the
 * pritelor.sri.ruc.url system property, which the tests expect the service to read. After all
 * tests the property is cleared and the process destroyed. The checks cover field mapping for a
 * company and for a person, and the messages for an unknown RUC and a 12-digit one.
 */
package com.pritelor.fin360.service;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RucLookupServiceTest {
    private static Process registry;

    @BeforeAll
    static void startRegistry() throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The java launcher runs the single source file directly, and error output is merged into
        // the stream read next.
        registry = new ProcessBuilder(java, "stubs/RucRegistryStandIn.java", "0").redirectErrorStream(true).start();
        // Blocks until the process prints its first line; null means it ended without printing
        // one.
        String url = new BufferedReader(new InputStreamReader(registry.getInputStream())).readLine();
        assertNotNull(url, "registry stand-in did not start");
        System.setProperty("pritelor.sri.ruc.url", url.trim());
    }

    @AfterAll
    static void stopRegistry() {
        // Cleared so that later tests in the same JVM do not reach this process, which is
        // destroyed next.
        System.clearProperty("pritelor.sri.ruc.url");
        if (registry != null) registry.destroy();
    }

    @Test
    void registeredRucFillsEveryNameFamily() throws Exception {
        RucLookupService.Result r = new RucLookupService().lookup("1790012345001");
        assertEquals(List.of("ANDINA DE DISTRIBUCIONES ANDIDIS S.A.", "ANDIDIS", "ACTIVO", "SOCIEDAD", "SI", "2005-03-14", "2023-08-02", "", ""),
                List.of(r.legalName(), r.tradeName(), r.status(), r.taxpayerType(), r.accountingObliged(), r.activityStartDate(), r.updateDate(), r.cessationDate(), r.category()));
        assertTrue(r.retentionAgent());
        assertTrue(r.address().contains("AV. AMAZONAS"));
        assertTrue(r.mainActivity().startsWith("VENTA AL POR MAYOR"));
        assertNotNull(r.queriedAt());
        // With a trade name, the display name is the legal name followed by the trade name in
        // parentheses; the second RUC has none, so its display name is the legal name alone.
        assertEquals("ANDINA DE DISTRIBUCIONES ANDIDIS S.A. (ANDIDIS)", r.displayName());

        RucLookupService.Result p = new RucLookupService().lookup("1712345678001");
        assertEquals("", p.tradeName());
        assertFalse(p.retentionAgent());
        assertEquals("ZAMBRANO TAPIA CARLOS ANDRÉS", p.displayName());
        assertEquals("RIMPE NEGOCIO POPULAR", p.regime());
    }

    @Test
    void unknownOrShortRucFailsWithMessage() {
        Exception unknown = assertThrows(Exception.class, () -> new RucLookupService().lookup("1799999999001"));
        assertEquals("RUC 1799999999001 no encontrado en el catastro del SRI.", unknown.getMessage());
        // Twelve digits are refused with the length message, not the not-found one.
        Exception shortRuc = assertThrows(Exception.class, () -> new RucLookupService().lookup("179001234500"));
        assertEquals("El RUC debe tener 13 dígitos.", shortRuc.getMessage());
    }
}
