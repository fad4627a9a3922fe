/*
 * Keeps per-machine preferences in a Java properties file. The constructor loads the file if it
 * exists, then fills each missing core key with a default. Getters read the shared in-memory
 * Properties and mostly repeat those defaults. Setters change memory only, and nothing reaches
 * disk until save() is called, except getInstallationId, which saves on its own when it first
 * creates an id. Path setters store absolute, normalized paths, and per-company keys append the
 * company's ruc to a fixed prefix.
 */
package com.pritelor.fin360.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.UUID;

public final class WorkstationSettings {
    private final Path path;
    /**
     * Single in-memory copy of all settings. Properties is a synchronized Hashtable, but save and
     * getInstallationId also lock this object, so two threads cannot both generate an installation
     * id.
     */
    private final Properties properties = new Properties();

    /**
     * Loading in the constructor means an instance reflects the file as it was when created; later
     * edits made to the file by others are not picked up.
     */
    private WorkstationSettings(Path path) {
        this.path = path;
        load();
    }

    public static WorkstationSettings forPath(Path path) {
        return new WorkstationSettings(path);
    }

    /**
     * The file need not exist yet, since load tolerates its absence and save creates the parent
     * folders.
     */
    public static WorkstationSettings forDefaultLocation() {
        return new WorkstationSettings(Paths.get("C:\\ACME\\FACTIVA360\\BaseCore\\workstation.properties"));
    }

    /**
     * A missing, unreadable or malformed file is ignored and leaves only the defaults below, and
     * putIfAbsent keeps any value that was read. installation.id, the binding keys, the catalog
     * lists, ui.sidebar.compact, whatsapp.config.version and per-company keys get no default here,
     * so their getters supply their own fallbacks.
     */
    private void load() {
        try {
            if (Files.isRegularFile(path)) {
                try (InputStream in = Files.newInputStream(path)) { properties.load(in); }
            }
        } catch (Exception ignored) {}
        properties.putIfAbsent("workstation.name", defaultWorkstationName());
        properties.putIfAbsent("documents.root", defaultDocumentsRoot().toString());
        properties.putIfAbsent("database.mode", "LOCAL_FILE");
        properties.putIfAbsent("email.client", "DEFAULT");
        properties.putIfAbsent("thunderbird.path", "");
        properties.putIfAbsent("whatsapp.mode", "DESKTOP");
        properties.putIfAbsent("whatsapp.browser", "AUTO");
        properties.putIfAbsent("whatsapp.browser.path", "");
        properties.putIfAbsent("appearance.mode", "LIGHT");
        properties.putIfAbsent("ui.wallpaper.enabled", "true");
        properties.putIfAbsent("ui.wallpaper.path", "");
        properties.putIfAbsent("ui.wallpaper.opacity", "100");
        properties.putIfAbsent("ui.quickbar.visible", "true");
        properties.putIfAbsent("updates.auto.enabled", "true");
        properties.putIfAbsent("updates.manifest.url", "https://www.acme.example/updates/factiva360.json");
        properties.putIfAbsent("updates.last.check.epoch", "0");
    }

    /**
     * Overwrites the whole file with every key now in memory, defaults included, so the first save
     * writes all defaults out as well as any pending setter changes.
     */
    public synchronized void save() throws IOException {
        Files.createDirectories(path.getParent());
        try (OutputStream out = Files.newOutputStream(path)) {
            properties.store(out, "ACME FACTIVA 360 - configuración local de esta estación");
        }
    }

    public Path getPath() { return path; }

    public String getWorkstationName() { return properties.getProperty("workstation.name", defaultWorkstationName()); }

    /**
     * Returns the stored id when it is non-blank. Otherwise it builds one as CF360- plus the first
     * 20 hex digits of a random UUID with dashes removed, upper-cased (26 characters), and saves
     * at once. If that save fails, the id exists only in memory and a later instance will generate
     * a different one.
     */
    public synchronized String getInstallationId() {
        String current = properties.getProperty("installation.id", "").trim();
        if (!current.isBlank()) return current;
        String generated = "CF360-" + UUID.randomUUID().toString().replace("-", "").substring(0, 20).toUpperCase();
        properties.setProperty("installation.id", generated);
        try { save(); } catch (IOException ignored) {}
        return generated;
    }

    /**
     * Binding values come back trimmed and empty when unset, and their setters map null to empty;
     * DeviceBindingService treats blank as not yet bound.
     */
    public String getBindingFingerprint() {
        return properties.getProperty("security.device.binding.fingerprint", "").trim();
    }

    public void setBindingFingerprint(String value) {
        properties.setProperty("security.device.binding.fingerprint", value == null ? "" : value.trim());
    }

    public String getBindingSeal() {
        return properties.getProperty("security.device.binding.seal", "").trim();
    }

    public void setBindingSeal(String value) {
        properties.setProperty("security.device.binding.seal", value == null ? "" : value.trim());
    }

    /**
     * The fallback applies only if the key is gone, since load always stores documents.root.
     */
    public Path getDocumentsRoot() { return Paths.get(properties.getProperty("documents.root", defaultDocumentsRoot().toString())); }

    /**
     * A company without its own documents.company.<ruc> entry shares the general documents root; a
     * null ruc looks up the bare prefix key.
     */
    public Path getCompanyDocumentsPath(String companyRuc) {
        return Paths.get(properties.getProperty("documents.company." + (companyRuc == null ? "" : companyRuc), getDocumentsRoot().toString()));
    }

    /**
     * A null or blank ruc throws IllegalArgumentException, and a null documentsRoot fails on
     * toAbsolutePath, whereas setDocumentsRoot simply ignores null.
     */
    public void setCompanyDocumentsPath(String companyRuc, Path documentsRoot) {
        if (companyRuc == null || companyRuc.isBlank()) throw new IllegalArgumentException("Seleccione una empresa.");
        properties.setProperty("documents.company." + companyRuc, documentsRoot.toAbsolutePath().normalize().toString());
    }

    public void setDocumentsRoot(Path documentsRoot) {
        if (documentsRoot != null) properties.setProperty("documents.root", documentsRoot.toAbsolutePath().normalize().toString());
    }

    /**
     * Without a stored images.products.<ruc> entry, images go under the company's documents
     * folder; for example, a root of D:\Docs gives D:\Docs\imagenes\productos.
     */
    public Path getCompanyProductImagesPath(String companyRuc) {
        String key = "images.products." + (companyRuc == null ? "" : companyRuc);
        Path fallback = getCompanyDocumentsPath(companyRuc).resolve("imagenes").resolve("productos");
        return Paths.get(properties.getProperty(key, fallback.toString()));
    }

    /**
     * A blank ruc throws, while a null path is ignored and keeps any earlier value.
     */
    public void setCompanyProductImagesPath(String companyRuc, Path path) {
        if (companyRuc == null || companyRuc.isBlank()) {
            throw new IllegalArgumentException("Seleccione una empresa.");
        }
        if (path != null) {
            properties.setProperty("images.products." + companyRuc,
                    path.toAbsolutePath().normalize().toString());
        }
    }

    /**
     * The mode is free text: null resets it to LOCAL_FILE and nothing else is validated here.
     */
    public String getDatabaseMode() { return properties.getProperty("database.mode", "LOCAL_FILE"); }
    public void setDatabaseMode(String value) { properties.setProperty("database.mode", value == null ? "LOCAL_FILE" : value); }

    public String getEmailClient() { return properties.getProperty("email.client", "DEFAULT"); }
    public void setEmailClient(String value) { properties.setProperty("email.client", value == null ? "DEFAULT" : value); }
    /**
     * The Local* pair are aliases that share the email.client key.
     */
    public String getLocalEmailClient() { return getEmailClient(); }
    public void setLocalEmailClient(String value) { setEmailClient(value); }

    public String getThunderbirdPath() { return properties.getProperty("thunderbird.path", ""); }
    public void setThunderbirdPath(String value) { properties.setProperty("thunderbird.path", value == null ? "" : value); }

    public String getWhatsappMode() {
        // Sin la marca de configuración versión 2 se usa siempre DESKTOP;
        // con ella solo se aceptan WEB o ASK, cualquier otro valor es DESKTOP.
        if (!"2".equals(properties.getProperty("whatsapp.config.version", "")))
            return "DESKTOP";
        String mode = properties.getProperty("whatsapp.mode", "DESKTOP").trim().toUpperCase();
        return mode.equals("WEB") || mode.equals("ASK") ? mode : "DESKTOP";
    }
    /**
     * Writing a mode also sets the version marker to 2, which is what lets getWhatsappMode honour
     * WEB or ASK. The value is stored as given and normalized only on read, so " web " reads back
     * as WEB.
     */
    public void setWhatsappMode(String value) {
        properties.setProperty("whatsapp.mode", value == null ? "DESKTOP" : value);
        properties.setProperty("whatsapp.config.version", "2");
    }
    public String getWhatsappBrowser() { return properties.getProperty("whatsapp.browser", "AUTO"); }
    public void setWhatsappBrowser(String value) { properties.setProperty("whatsapp.browser", value == null ? "AUTO" : value); }
    public String getWhatsappBrowserPath() { return properties.getProperty("whatsapp.browser.path", ""); }
    public void setWhatsappBrowserPath(String value) { properties.setProperty("whatsapp.browser.path", value == null ? "" : value); }


    public String getAppearanceMode() { return properties.getProperty("appearance.mode", "LIGHT"); }
    public void setAppearanceMode(String value) { properties.setProperty("appearance.mode", value == null ? "LIGHT" : value); }

    /**
     * Boolean.parseBoolean turns anything other than a case-insensitive "true" into false, so a
     * garbled value reads as disabled.
     */
    public boolean isWallpaperEnabled() { return Boolean.parseBoolean(properties.getProperty("ui.wallpaper.enabled", "true")); }
    public void setWallpaperEnabled(boolean value) { properties.setProperty("ui.wallpaper.enabled", Boolean.toString(value)); }
    public String getWallpaperPath() { return properties.getProperty("ui.wallpaper.path", ""); }
    public void setWallpaperPath(String value) { properties.setProperty("ui.wallpaper.path", value == null ? "" : value); }
    /**
     * Clamps the value to 10..100 and falls back to 100 on unparsable text; for example, 5 reads
     * as 10 and 250 as 100. The setter clamps the same way before storing.
     */
    public int getWallpaperOpacity() {
        try { return Math.max(10, Math.min(100, Integer.parseInt(properties.getProperty("ui.wallpaper.opacity", "100")))); }
        catch (Exception e) { return 100; }
    }
    public void setWallpaperOpacity(int value) {
        properties.setProperty("ui.wallpaper.opacity", Integer.toString(Math.max(10, Math.min(100, value))));
    }

    /**
     * Catalog lists are single strings with entries separated by |. The built-in list applies only
     * while the key is absent, because setting null stores an empty string that then overrides it.
     */
    public String getDataSources() {
        return properties.getProperty("catalog.data.sources",
                "Directo del titular|Relación contractual|Fuente pública|Referido / autorizado|Registro administrativo|Importación|Otro");
    }
    public void setDataSources(String value) { properties.setProperty("catalog.data.sources", value == null ? "" : value); }
    public String getCreditNoteReasons() {
        return properties.getProperty("catalog.credit.note.reasons",
                "Devolución de mercadería|Error de facturación|Descuento comercial|Bonificación / ajuste comercial|Devolución por garantía|Corrección de valores");
    }
    public void setCreditNoteReasons(String value) { properties.setProperty("catalog.credit.note.reasons", value == null ? "" : value); }

    public boolean isAutoUpdateEnabled() { return Boolean.parseBoolean(properties.getProperty("updates.auto.enabled", "true")); }
    public void setAutoUpdateEnabled(boolean value) { properties.setProperty("updates.auto.enabled", Boolean.toString(value)); }
    /**
     * The value is trimmed on both read and write; setting null stores empty, after which the
     * built-in URL is no longer returned.
     */
    public String getManifestUrl() {
        return properties.getProperty("updates.manifest.url", "https://www.acme.example/updates/factiva360.json").trim();
    }
    public void setManifestUrl(String value) { properties.setProperty("updates.manifest.url", value == null ? "" : value.trim()); }
    /**
     * Unparsable text reads as 0, and the setter floors negative seconds at 0, so -5 is stored as
     * 0.
     */
    public long getLastUpdateCheckEpoch() {
        try { return Long.parseLong(properties.getProperty("updates.last.check.epoch", "0")); }
        catch (Exception e) { return 0L; }
    }
    public void setLastUpdateCheckEpoch(long epochSecond) {
        properties.setProperty("updates.last.check.epoch", Long.toString(Math.max(0, epochSecond)));
    }

    public boolean isQuickbarVisible() { return Boolean.parseBoolean(properties.getProperty("ui.quickbar.visible", "true")); }
    public void setQuickbarVisible(boolean value) { properties.setProperty("ui.quickbar.visible", Boolean.toString(value)); }

    /**
     * Unlike the other UI flags, this key gets no default in load, so it stays out of the file
     * until set and reads as false.
     */
    public boolean isSidebarCompact() { return Boolean.parseBoolean(properties.getProperty("ui.sidebar.compact", "false")); }
    public void setSidebarCompact(boolean value) { properties.setProperty("ui.sidebar.compact", Boolean.toString(value)); }

    /**
     * Prefers the COMPUTERNAME environment variable, then the resolved host name, and finally a
     * fixed placeholder if the lookup throws.
     */
    private static String defaultWorkstationName() {
        String computerName = System.getenv("COMPUTERNAME");
        if (computerName != null && !computerName.isBlank()) return computerName;
        try { return InetAddress.getLocalHost().getHostName(); }
        catch (Exception e) { return "ESTACION_LOCAL"; }
    }

    /**
     * Returns a fixed folder on drive C:, which load stores as documents.root when the file has
     * none.
     */
    private static Path defaultDocumentsRoot() {
        Path userHome = Paths.get(System.getProperty("user.home"));
        Path documents = userHome.resolve("Documents");
        if (!Files.isDirectory(documents)) documents = userHome;
        return Paths.get("C:\\ACME\\FACTIVA360\\Contribuyentes");
    }
}
