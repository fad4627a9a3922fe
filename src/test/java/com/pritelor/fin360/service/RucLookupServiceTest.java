package com.pritelor.fin360.service;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class RucLookupServiceTest {
    private static Process registry;

    @BeforeAll
    static void startRegistry() throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        registry = new ProcessBuilder(java, "stubs/RucRegistryStandIn.java", "0").redirectErrorStream(true).start();
        String url = new BufferedReader(new InputStreamReader(registry.getInputStream())).readLine();
        assertNotNull(url, "registry stand-in did not start");
        System.setProperty("pritelor.sri.ruc.url", url.trim());
    }

    @AfterAll
    static void stopRegistry() {
        System.clearProperty("pritelor.sri.ruc.url");
        if (registry != null) registry.destroy();
    }

    @Test
    void registeredRucFillsEveryNameFamily() throws Exception {
        RucLookupService.Result r = new RucLookupService().lookup("1790012345001");
        assertEquals("ANDINA DE DISTRIBUCIONES ANDIDIS S.A.", r.legalName());
        assertEquals(r.legalName(), r.getName());
        assertEquals(r.legalName(), r.getRazonSocial());
        assertEquals("ANDIDIS", r.tradeName());
        assertEquals("ANDIDIS", r.getNombreComercial());
        assertEquals("ACTIVO", r.getSriStatus());
        assertEquals("ACTIVO", r.getEstado());
        assertEquals("SOCIEDAD", r.getTipoContribuyente());
        assertEquals("SI", r.getObligadoContabilidad());
        assertTrue(r.retentionAgent());
        assertTrue(r.isRetentionAgent());
        assertEquals("SI", r.getAgenteRetencion());
        assertTrue(r.address().contains("AV. AMAZONAS"));
        assertEquals(r.address(), r.getMatrixAddress());
        assertEquals(r.address(), r.getDireccion());
        assertEquals("2005-03-14", r.getFechaInicio());
        assertEquals("2023-08-02", r.getUpdateDate());
        assertEquals("", r.cessationDate());
        assertEquals("", r.category());
        assertTrue(r.getActividadEconomica().startsWith("VENTA AL POR MAYOR"));
        assertNotNull(r.getConsultedAt());
        assertEquals("ANDINA DE DISTRIBUCIONES ANDIDIS S.A. (ANDIDIS)", r.displayName());

        RucLookupService.Result p = new RucLookupService().lookup("1712345678001");
        assertEquals("", p.getTradeName());
        assertFalse(p.isRetentionAgent());
        assertEquals("ZAMBRANO TAPIA CARLOS ANDRÉS", p.displayName());
        assertEquals("RIMPE NEGOCIO POPULAR", p.getRegimen());
    }

    @Test
    void unknownOrShortRucFailsWithMessage() {
        Exception unknown = assertThrows(Exception.class, () -> new RucLookupService().lookup("1799999999001"));
        assertEquals("RUC 1799999999001 no encontrado en el catastro del SRI.", unknown.getMessage());
        Exception shortRuc = assertThrows(Exception.class, () -> new RucLookupService().lookup("179001234500"));
        assertEquals("El RUC debe tener 13 dígitos.", shortRuc.getMessage());
    }
}
