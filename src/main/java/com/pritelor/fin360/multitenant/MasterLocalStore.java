/*
 * Keeps a local embedded HSQLDB file database holding master users, taxpayer (tenant)
 * registrations and their data folders, user-to-tenant links, key/value settings, signed license
 * periods, per-period document usage and a license audit trail. The constructor creates missing
 * tables and seed settings, and every method then opens its own short-lived connection through
 * open(), so no connection is shared between calls. License state lives in two places: legacy
 * values in MASTER_SETTINGS and signed periods in LICENSE_PERIODS. getActiveLicense chooses
 * between them, and the quota, tenant-limit and document-consumption methods all read through it.
 * Validity dates come from trustedToday, which persists the last seen date so that a clock moved
 * backwards can be detected.
 */
package com.pritelor.fin360.multitenant;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.UserAccount;
import com.pritelor.fin360.security.PasswordService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Centro Local de Control PRITELOR en HSQLDB embebido. Guarda usuario maestro, licencia,
 * cat\u00e1logo de contribuyentes, enrutamiento y cupo; nunca guarda datos contables operativos.
 */
public final class MasterLocalStore {
    /**
     * storePath is the absolute, normalized file prefix HSQLDB uses for its database files.
     * jdbcUrl is derived from it once, in the constructor, and every open() reuses it.
     */
    private final Path storePath; private final String jdbcUrl;

    /**
     * Any failure here (folder creation, driver loading or schema setup) is wrapped in
     * IllegalStateException, so construction either returns a ready store or throws.
     */
    public MasterLocalStore(Path storePath) {
        this.storePath = storePath.toAbsolutePath().normalize();
        try {
            // Creates the folder that will hold the database files; createDirectories does nothing
            // when the folder already exists.
            Files.createDirectories(this.storePath.getParent());
            // Loads the HSQLDB driver class by name so that DriverManager can resolve the
            // jdbc:hsqldb URL.
            Class.forName("org.hsqldb.jdbcDriver");
            // Backslashes become forward slashes in the URL, so a Windows store at
            // C:\data\master\store yields jdbc:hsqldb:file:C:/data/master/store.
            jdbcUrl = "jdbc:hsqldb:file:" + this.storePath.toString().replace(java.io.File.separatorChar, '/');
            // Must run after jdbcUrl is assigned, because createSchema and everything it calls go
            // through open().
            createSchema();
        } catch (Exception e) { throw new IllegalStateException("No se pudo iniciar PRITELOR MASTER local", e); }
    }

    /**
     * Each call returns a new connection as user SA with an empty password. Callers close it with
     * try-with-resources.
     */
    private Connection open() throws SQLException {
        Connection c = DriverManager.getConnection(jdbcUrl, "SA", "");
        // Auto-commit is set explicitly, so each statement commits on its own unless a caller
        // turns it off for a multi-step transaction, as createSchema, syncUser and the delete
        // methods do.
        c.setAutoCommit(true);
        return c;
    }

    /**
     * Idempotent on every start: tables are created only when missing, settings are seeded only
     * when absent, and history rows are added only when their version is not yet recorded. On an
     * existing store, only SCHEMA_VERSION is rewritten.
     */
    private void createSchema() throws SQLException {
        try (Connection c = open()) {
            // Table creation runs in one transaction; any SQLException rolls it back and is
            // rethrown, and auto-commit is restored in finally.
            c.setAutoCommit(false);
            try (Statement st = c.createStatement()) {
                if (!tableExists(c, "MASTER_SCHEMA_HISTORY")) st.executeUpdate("CREATE CACHED TABLE MASTER_SCHEMA_HISTORY (VERSION INTEGER PRIMARY KEY, DESCRIPTION VARCHAR(300), INSTALLED_ON TIMESTAMP)");
                // USERNAME is unique as stored. The create paths upper-case it and every lookup
                // compares UPPER on both sides, so names that differ only by case resolve to the
                // same row.
                if (!tableExists(c, "MASTER_USERS")) st.executeUpdate("CREATE CACHED TABLE MASTER_USERS (ID VARCHAR(80) PRIMARY KEY, USERNAME VARCHAR(80) NOT NULL, DISPLAY_NAME VARCHAR(180) NOT NULL, PASSWORD_SALT VARCHAR(500) NOT NULL, PASSWORD_HASH VARCHAR(500) NOT NULL, SYSTEM_OWNER BOOLEAN NOT NULL, ACTIVE BOOLEAN NOT NULL, LAST_LOGIN TIMESTAMP, CONSTRAINT UQ_MASTER_USERS_USERNAME UNIQUE(USERNAME))");
                // TAX_ID and DB_BASE_PATH are both unique, so a createTenant that collides on
                // either one fails at insert time.
                if (!tableExists(c, "MASTER_TENANTS")) st.executeUpdate("CREATE CACHED TABLE MASTER_TENANTS (TENANT_ID VARCHAR(20) PRIMARY KEY, TAX_ID VARCHAR(30) NOT NULL, LEGAL_NAME VARCHAR(240) NOT NULL, TRADE_NAME VARCHAR(240), DB_BASE_PATH VARCHAR(2000) NOT NULL, ACTIVE BOOLEAN NOT NULL, DOCUMENT_LIMIT INTEGER NOT NULL, CORRECTIVE_GRACE INTEGER NOT NULL, CREATED_AT TIMESTAMP NOT NULL, LAST_OPENED_AT TIMESTAMP, CONSTRAINT UQ_MASTER_TENANTS_TAX UNIQUE(TAX_ID), CONSTRAINT UQ_MASTER_TENANTS_PATH UNIQUE(DB_BASE_PATH))");
                if (!tableExists(c, "MASTER_SETTINGS")) st.executeUpdate("CREATE CACHED TABLE MASTER_SETTINGS (SETTING_KEY VARCHAR(100) PRIMARY KEY, SETTING_VALUE VARCHAR(4000))");
                // The composite key allows one link row per user and tenant. The foreign keys are
                // why deleteTenant and deleteAllTenants remove links before tenant rows.
                if (!tableExists(c, "MASTER_USER_TENANTS")) st.executeUpdate("CREATE CACHED TABLE MASTER_USER_TENANTS (USER_ID VARCHAR(80) NOT NULL, TENANT_ID VARCHAR(20) NOT NULL, ACTIVE BOOLEAN NOT NULL, CONSTRAINT PK_MASTER_USER_TENANTS PRIMARY KEY(USER_ID,TENANT_ID), CONSTRAINT FK_MUT_USER FOREIGN KEY(USER_ID) REFERENCES MASTER_USERS(ID), CONSTRAINT FK_MUT_TENANT FOREIGN KEY(TENANT_ID) REFERENCES MASTER_TENANTS(TENANT_ID))");
                // PERIOD_KEY is built in applyAdmin360License as "PID-" plus a digest or
                // "UNMANAGED-" plus the raw hash. RAW_HASH is unique, so one license file can back
                // only one period row.
                if (!tableExists(c, "LICENSE_PERIODS")) st.executeUpdate("CREATE CACHED TABLE LICENSE_PERIODS (PERIOD_KEY VARCHAR(80) PRIMARY KEY, SIGNED_PERIOD_ID VARCHAR(180), LICENSE_ID VARCHAR(180) NOT NULL, CLIENT_ID VARCHAR(180), CUSTOMER VARCHAR(300), PACKAGE_CODE VARCHAR(120), EDITION VARCHAR(120), LICENSE_TYPE VARCHAR(40), OPERATION VARCHAR(40), REVISION INTEGER NOT NULL, START_DATE DATE, END_DATE DATE, MAX_CONTRIBUTORS INTEGER NOT NULL, DOCUMENT_LIMIT INTEGER NOT NULL, MAX_DEVICES INTEGER NOT NULL, CORRECTIVE_GRACE INTEGER NOT NULL, LICENSE_STATE VARCHAR(40) NOT NULL, INSTALLATION_ID VARCHAR(240), RAW_HASH VARCHAR(80) NOT NULL, APPLIED_AT TIMESTAMP NOT NULL, SOURCE_FORMAT VARCHAR(40) NOT NULL, CONSTRAINT UQ_LICENSE_PERIOD_RAW UNIQUE(RAW_HASH))");
                // The key on period, tenant and document means a document is counted at most once
                // per tenant within one period. consumeDocument and reconcileDocument check for it
                // before inserting.
                if (!tableExists(c, "LICENSE_DOCUMENT_USAGE")) st.executeUpdate("CREATE CACHED TABLE LICENSE_DOCUMENT_USAGE (PERIOD_KEY VARCHAR(80) NOT NULL, TENANT_ID VARCHAR(20) NOT NULL, DOCUMENT_KEY VARCHAR(500) NOT NULL, DOCUMENT_TYPE VARCHAR(80), SOURCE VARCHAR(80), CONSUMED_AT TIMESTAMP NOT NULL, CONSTRAINT PK_LICENSE_USAGE PRIMARY KEY(PERIOD_KEY,TENANT_ID,DOCUMENT_KEY))");
                if (!tableExists(c, "LICENSE_AUDIT")) st.executeUpdate("CREATE CACHED TABLE LICENSE_AUDIT (AUDIT_ID VARCHAR(80) PRIMARY KEY, OCCURRED_AT TIMESTAMP NOT NULL, ACTION VARCHAR(80) NOT NULL, LICENSE_ID VARCHAR(180), PERIOD_ID VARCHAR(180), DETAIL VARCHAR(3000))");
                // The index is created without an existence check. The SQLException raised when it
                // already exists is swallowed, so later starts continue.
                try { st.executeUpdate("CREATE INDEX IDX_MASTER_TENANT_ACTIVE ON MASTER_TENANTS(ACTIVE,TAX_ID)"); } catch (SQLException ignored) {}
                c.commit();
            } catch (SQLException e) { c.rollback(); throw e; } finally { c.setAutoCommit(true); }
        }
        // ensureSetting inserts the key when it is missing, and putSetting then overwrites it. An
        // older store therefore always ends with SCHEMA_VERSION 16500.
        ensureSetting("SCHEMA_VERSION", "16500"); putSetting("SCHEMA_VERSION", "16500");
        // Limit settings start at "0". createTenant reads a contributor limit of 0 as no limit,
        // and remainingDocuments reads a document limit of 0 as unlimited.
        ensureSetting("LICENSE_EDITION", "SIN ACTIVAR"); ensureSetting("MAX_CONTRIBUTORS", "0");
        ensureSetting("DEFAULT_DOCUMENT_LIMIT", "0"); ensureSetting("CORRECTIVE_GRACE", "0");
        // Flags are stored as the strings "1" and "0", and readers compare with "1".equals, so any
        // other value counts as off.
        ensureSetting("TEST_LICENSE", "0"); ensureSetting("LICENSE_ACTIVE", "0");
        ensureSetting("LICENSE_ID", ""); ensureSetting("LICENSE_CUSTOMER", ""); ensureSetting("LICENSE_VALID_UNTIL", ""); ensureSetting("LICENSE_RAW", "");
        ensureSetting("LICENSE_SOURCE_FORMAT", "LEGACY_RSA");
        // LAST_TRUSTED_DATE is seeded with today's date on the first run, so trustedToday has a
        // baseline to compare against.
        ensureSetting("OFFICIAL_LICENSE_MIGRATED", "0"); ensureSetting("LAST_TRUSTED_DATE", LocalDate.now().toString());
        ensureSetting("CLOCK_ROLLBACK", "0");
        // Three folders above the store, plus "Contribuyentes". A store at
        // /opt/pritelor/data/master/pritelor-master gives /opt/pritelor/Contribuyentes. The store path
        // needs at least three ancestors.
        ensureSetting("DEFAULT_BASES_ROOT", storePath.getParent().getParent().getParent().resolve("Contribuyentes").toAbsolutePath().normalize().toString());
        // Registra las versiones del esquema que aún no constan en el historial.
        try (Connection c = open()) {
            // Counts history rows for version 14100 and inserts one only when the count is zero.
            // The next two statements do the same for 16500, so each version is recorded once.
            int migrated; try (var ps = c.prepareStatement("SELECT COUNT(*) FROM MASTER_SCHEMA_HISTORY WHERE VERSION=?")) { ps.setInt(1, 14100); try (var rs = ps.executeQuery()) { rs.next(); migrated = rs.getInt(1); } }
            if (migrated == 0) try (var ins = c.prepareStatement("INSERT INTO MASTER_SCHEMA_HISTORY(VERSION,DESCRIPTION,INSTALLED_ON) VALUES(?,?,?)")) { ins.setInt(1, 14100); ins.setString(2, "R1.4.1 · Licenciamiento firmado y flujo RIDE externo"); ins.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now())); ins.executeUpdate(); }
            int official; try (var ps = c.prepareStatement("SELECT COUNT(*) FROM MASTER_SCHEMA_HISTORY WHERE VERSION=?")) { ps.setInt(1, 16500); try (var rs = ps.executeQuery()) { rs.next(); official = rs.getInt(1); } }
            if (official == 0) try (var ins = c.prepareStatement("INSERT INTO MASTER_SCHEMA_HISTORY(VERSION,DESCRIPTION,INSTALLED_ON) VALUES(?,?,?)")) { ins.setInt(1, 16500); ins.setString(2, "R1.6.5 · Licenciamiento Admin 360, periodos y cupos por contribuyente"); ins.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now())); ins.executeUpdate(); }
        }
    }
    /**
     * Passes the name as an exact metadata pattern restricted to type TABLE. HSQLDB keeps unquoted
     * identifiers in upper case, which is why every caller passes upper-case names.
     */
    private boolean tableExists(Connection c, String table) throws SQLException { try (ResultSet rs = c.getMetaData().getTables(null,null,table,new String[]{"TABLE"})) { return rs.next(); } }
    /**
     * Writes only when getSetting returns null. That happens when the key is absent or its stored
     * value is SQL NULL; a stored empty string counts as present and is kept.
     */
    private void ensureSetting(String k,String v) throws SQLException { if (getSetting(k,null)==null) putSetting(k,v); }
    /**
     * Returns d only when no row exists for k; a row with a NULL value returns null. SQL failures
     * become IllegalStateException.
     */
    private String getSetting(String k,String d) { try (Connection c=open(); PreparedStatement ps=c.prepareStatement("SELECT SETTING_VALUE FROM MASTER_SETTINGS WHERE SETTING_KEY=?")) { ps.setString(1,k); try(ResultSet rs=ps.executeQuery()){return rs.next()?rs.getString(1):d;} } catch(SQLException e){ throw new IllegalStateException(e);} }
    /**
     * Upsert done as two auto-committed statements: UPDATE first, then INSERT only when the update
     * touched zero rows.
     */
    public void putSetting(String k,String v) { try (Connection c=open()) { int n; try(PreparedStatement p=c.prepareStatement("UPDATE MASTER_SETTINGS SET SETTING_VALUE=? WHERE SETTING_KEY=?")){p.setString(1,v);p.setString(2,k);n=p.executeUpdate();} if(n==0) try(PreparedStatement p=c.prepareStatement("INSERT INTO MASTER_SETTINGS(SETTING_KEY,SETTING_VALUE) VALUES(?,?)")){p.setString(1,k);p.setString(2,v);p.executeUpdate();} } catch(SQLException e){throw new IllegalStateException(e);} }
    /**
     * Three-way choice. If a signed period is active today, it is used. Otherwise, after
     * migration, the most recently applied period is used whatever its state or dates, or an empty
     * license when none exists. Before migration, the license is rebuilt from the legacy settings.
     */
    public MasterLicense getActiveLicense() {
        LicensePeriod period = findActivePeriod();
        if (period != null) return toLicense(period);
        if ("1".equals(getSetting("OFFICIAL_LICENSE_MIGRATED", "0"))) {
            LicensePeriod latest = findLatestPeriod();
            return latest == null ? emptyLicense() : toLicense(latest);
        }
        // A blank or unparsable stored date yields null here.
        LocalDate valid = parseDate(getSetting("LICENSE_VALID_UNTIL", ""));
        // Built from legacy settings. The TEST_LICENSE flag selects the "DEMO" or "COMERCIAL"
        // type, and the remaining constructor arguments are fixed values rather than stored ones.
        return new MasterLicense(getSetting("LICENSE_ID", ""), getSetting("LICENSE_CUSTOMER", ""), "",
                getSetting("LICENSE_EDITION", "SIN ACTIVAR"), "",
                "1".equals(getSetting("TEST_LICENSE", "0")) ? "DEMO" : "COMERCIAL",
                getIntSetting("MAX_CONTRIBUTORS", 0), getIntSetting("DEFAULT_DOCUMENT_LIMIT", 0), 1,
                getIntSetting("CORRECTIVE_GRACE", 0), 1, "1".equals(getSetting("TEST_LICENSE", "0")),
                "1".equals(getSetting("LICENSE_ACTIVE", "0")), null, valid, "", "", "EMISION", "",
                "LEGACY_RSA", false);
    }
    /**
     * Zero limits, false flags and a blank period key, but tagged with the signed source format.
     * Callers that branch on sourceFormat therefore take the signed-license path and then meet the
     * blank period.
     */
    private MasterLicense emptyLicense() { return new MasterLicense("", "", "", "SIN ACTIVAR", "", "", 0, 0, 0, 0, 0, false, false, null, null, "", "", "", "", "ADMIN360_ED25519", false); }
    /**
     * The demo flag comes from a case-insensitive "DEMO" license type. The flag passed as true
     * marks every stored period as active, and the last flag is true only when the signed period
     * id is non-blank.
     */
    private MasterLicense toLicense(LicensePeriod p) { return new MasterLicense(p.licenseId(), p.customer(), p.clientId(), p.edition(), p.packageCode(), p.licenseType(), p.maxContributors(), p.documentLimit(), p.maxDevices(), p.correctiveGrace(), p.revision(), "DEMO".equalsIgnoreCase(p.licenseType()), true, p.startDate(), p.endDate(), p.signedPeriodId(), p.periodKey(), p.operation(), p.installationId(), p.sourceFormat(), p.signedPeriodId() != null && !p.signedPeriodId().isBlank()); }
    /**
     * Negative values are clamped to 0 and unparsable values fall back to d; for example, "-5"
     * gives 0 and "abc" gives d.
     */
    private int getIntSetting(String k,int d){try{return Math.max(0,Integer.parseInt(getSetting(k,String.valueOf(d))));}catch(Exception e){return d;}}
    /**
     * Expects ISO yyyy-MM-dd. Null, blank or malformed input returns null instead of throwing.
     */
    private static LocalDate parseDate(String v){ try { return v==null||v.isBlank()?null:LocalDate.parse(v);}catch(Exception e){return null;} }
    /**
     * Installs a legacy license into settings, one putSetting per value with no enclosing
     * transaction. It is refused once OFFICIAL_LICENSE_MIGRATED is "1", so after the first signed
     * license the store cannot return to the legacy path.
     */
    public void applyParsedLicense(LicenseManager.Parsed p,boolean syncLimits){
        if(p==null)throw new IllegalArgumentException("Licencia requerida.");
        if ("1".equals(getSetting("OFFICIAL_LICENSE_MIGRATED", "0"))) throw new SecurityException("Esta instalación ya migró al licenciamiento oficial de Admin 360. No se puede volver a una licencia anterior.");
        putSetting("LICENSE_ID",p.licenseId());putSetting("LICENSE_CUSTOMER",p.customer());putSetting("LICENSE_EDITION",p.edition());putSetting("MAX_CONTRIBUTORS",String.valueOf(p.maxContributors()));putSetting("DEFAULT_DOCUMENT_LIMIT",String.valueOf(p.documentLimit()));putSetting("CORRECTIVE_GRACE",String.valueOf(p.correctiveGrace()));putSetting("TEST_LICENSE",p.testLicense()?"1":"0");putSetting("LICENSE_ACTIVE","1");putSetting("LICENSE_VALID_UNTIL",p.validUntil()==null?"":p.validUntil().toString());putSetting("LICENSE_RAW",p.rawLicense());putSetting("LICENSE_SOURCE_FORMAT","LEGACY_RSA");addAudit("LEGACY_APLICADA",p.licenseId(),"","Licencia RSA heredada instalada; pendiente migración a Admin 360.");
        // With syncLimits set, the new document limit and corrective grace are copied onto every
        // tenant row.
        if(syncLimits)updateTenantLimits(p.documentLimit(),p.correctiveGrace());
    }
    /**
     * Synchronized, so two signed-license imports on this instance cannot interleave their lookup
     * and write steps.
     */
    public synchronized void applyAdmin360License(Admin360License p, boolean syncLimits) {
        if (p == null) throw new IllegalArgumentException("Licencia requerida.");
        // Captured before the rollback check and used at the end to decide whether tenant limits
        // are synced.
        LocalDate today = trustedToday();
        if (isClockRolledBack()) throw new SecurityException("Se detectó un retroceso significativo en la fecha del equipo. Corrija la fecha antes de actualizar la licencia.");
        // Renewals and expansions must carry a signed period id, because the period key and the
        // lookup of an existing period both depend on it.
        if (("RENOVACION".equals(p.operation()) || "AMPLIACION".equals(p.operation())) && !p.hasPeriodId())
            throw new IllegalArgumentException("Admin 360 debe firmar period_id para aplicar " + p.operation().toLowerCase(Locale.ROOT) + " sin duplicar cupos.");
        // An unstated operation is accepted only while LICENSE_PERIODS is empty, that is, for the
        // first signed license.
        if ("NO_INFORMADA".equals(p.operation()) && !listPeriods().isEmpty())
            throw new IllegalArgumentException("Admin 360 no incluyó el tipo de operación firmado. No se puede determinar si la nueva licencia es renovación o ampliación sin riesgo de duplicar cupos.");
        // With a period id, the key is "PID-" plus the 64-character SHA-256 hex of that id (68
        // characters, within VARCHAR(80)). Without one, the key is "UNMANAGED-" plus the file's
        // raw hash.
        String key = p.hasPeriodId() ? "PID-" + digestId(p.periodId()) : "UNMANAGED-" + p.rawHash();
        // Looks up the existing period by the same identity used to build the key.
        LicensePeriod existing = p.hasPeriodId() ? findPeriodBySignedId(p.periodId()) : findPeriodByHash(p.rawHash());
        if (existing != null) {
            // Importing the identical file again only adds an audit row and returns. No settings
            // change, and usage already counted in that period stays.
            if (Objects.equals(existing.rawHash(), p.rawHash())) { addAudit("LICENCIA_REIMPORTADA", p.licenseId(), p.periodId(), "Archivo ya aplicado; no se reiniciaron cupos."); return; }
            // Revisions must strictly increase: with revision 3 stored, a file carrying revision 3
            // or lower is rejected.
            if (p.revision() <= existing.revision()) throw new IllegalArgumentException("La revisión " + p.revision() + " no supera la revisión ya aplicada (" + existing.revision() + ").");
            // existing was found by this same period id, so a renewal that reaches this line with
            // a period id is always rejected. Only other operations update an existing period in
            // place.
            if ("RENOVACION".equals(p.operation()) && Objects.equals(existing.signedPeriodId(), p.periodId())) throw new IllegalArgumentException("Una renovación debe tener un period_id nuevo. El periodo indicado ya existe.");
            // The update keeps the existing PERIOD_KEY, so usage rows already counted under it
            // stay attached to the period.
            updatePeriod(existing.periodKey(), p); key = existing.periodKey();
        } else insertPeriod(key, p);
        // Setting the migration flag after the period is written is what makes applyParsedLicense
        // refuse from now on.
        putSetting("OFFICIAL_LICENSE_MIGRATED", "1"); putSetting("LICENSE_SOURCE_FORMAT", "ADMIN360_ED25519");
        putSetting("LICENSE_ID", p.licenseId()); putSetting("LICENSE_CUSTOMER", p.customer()); putSetting("LICENSE_EDITION", p.edition()); putSetting("LICENSE_RAW", p.rawLicense());
        addAudit("ADMIN360_"+p.operation(), p.licenseId(), p.periodId(), "Revisión " + p.revision() + " · contribuyentes " + p.maxContributors() + " · docs/contribuyente " + p.documentLimit());
        // Limits are pushed to tenants only when the period just written is the one
        // findActivePeriod picks today. A period whose start date is still ahead leaves tenant
        // rows unchanged.
        if (syncLimits && isCurrentPeriod(key, today)) updateTenantLimits(p.documentLimit(), p.correctiveGrace());
    }
    /**
     * The UPDATE has no WHERE clause, so every tenant row, active or not, receives the same
     * limits.
     */
    private void updateTenantLimits(int docs,int grace){ try(Connection c=open();PreparedStatement p=c.prepareStatement("UPDATE MASTER_TENANTS SET DOCUMENT_LIMIT=?,CORRECTIVE_GRACE=?")){p.setInt(1,docs);p.setInt(2,grace);p.executeUpdate();}catch(SQLException e){throw new IllegalStateException("La licencia se activó, pero no se pudieron actualizar los cupos existentes.",e);} }
    /** Siempre rechaza: los límites solo provienen de la licencia instalada. */
    public void rejectExternalLimits(int docs,int grace,int users,boolean synchronize){ throw new SecurityException("Los límites se definen exclusivamente en la licencia instalada."); }

    /**
     * Let L be the stored date and N the clock date. With no L, N is stored and returned. If N is
     * earlier than L minus one day, CLOCK_ROLLBACK is set to "1" and L is returned. If N is after
     * L, N is stored, the flag is cleared, and N is returned. Otherwise N is L or L minus one, and
     * L is returned, so a one-day backward drift raises no flag.
     */
    public LocalDate trustedToday() { LocalDate now=LocalDate.now(); LocalDate last=parseDate(getSetting("LAST_TRUSTED_DATE","")); if(last==null){putSetting("LAST_TRUSTED_DATE",now.toString());return now;} if(now.isBefore(last.minusDays(1))){putSetting("CLOCK_ROLLBACK","1");return last;} if(now.isAfter(last)){putSetting("LAST_TRUSTED_DATE",now.toString());putSetting("CLOCK_ROLLBACK","0");return now;} return last.isAfter(now)?last:now; }
    /**
     * Calls trustedToday first, so the flag reflects the current clock before it is read.
     */
    public boolean isClockRolledBack() { trustedToday(); return "1".equals(getSetting("CLOCK_ROLLBACK","0")); }
    /**
     * Keeps periods whose state is ACTIVA or ACTIVE (ignoring case) and whose start and end dates
     * enclose the trusted date, both ends inclusive, with a null bound left open. It picks the
     * highest revision, then the latest APPLIED_AT, and returns null when nothing qualifies.
     */
    public LicensePeriod findActivePeriod() { LocalDate today=trustedToday(); return listPeriods().stream().filter(p->"ACTIVA".equalsIgnoreCase(p.licenseState())||"ACTIVE".equalsIgnoreCase(p.licenseState())).filter(p->p.startDate()==null||!today.isBefore(p.startDate())).filter(p->p.endDate()==null||!today.isAfter(p.endDate())).sorted(Comparator.comparingInt(LicensePeriod::revision).reversed().thenComparing(LicensePeriod::appliedAt,Comparator.reverseOrder())).findFirst().orElse(null); }
    /**
     * Picks the most recently applied period regardless of state or dates, with null timestamps
     * sorted last.
     */
    public LicensePeriod findLatestPeriod() { return listPeriods().stream().sorted(Comparator.comparing(LicensePeriod::appliedAt,Comparator.nullsLast(Comparator.reverseOrder()))).findFirst().orElse(null); }
    public List<LicensePeriod> listPeriods() { var out=new ArrayList<LicensePeriod>(); try(Connection c=open();Statement st=c.createStatement();ResultSet rs=st.executeQuery("SELECT * FROM LICENSE_PERIODS ORDER BY APPLIED_AT DESC")){while(rs.next())out.add(toLicensePeriod(rs));}catch(SQLException e){throw new IllegalStateException(e);} return out; }
    /**
     * A null or blank id returns null without a query. If several rows share the id, the one with
     * the highest revision is returned.
     */
    private LicensePeriod findPeriodBySignedId(String id){ if(id==null||id.isBlank())return null; try(Connection c=open();PreparedStatement p=c.prepareStatement("SELECT * FROM LICENSE_PERIODS WHERE SIGNED_PERIOD_ID=? ORDER BY REVISION DESC")){p.setString(1,id);try(ResultSet rs=p.executeQuery()){return rs.next()?toLicensePeriod(rs):null;}}catch(SQLException e){throw new IllegalStateException(e);} }
    private LicensePeriod findPeriodByHash(String hash){ try(Connection c=open();PreparedStatement p=c.prepareStatement("SELECT * FROM LICENSE_PERIODS WHERE RAW_HASH=?")){p.setString(1,hash);try(ResultSet rs=p.executeQuery()){return rs.next()?toLicensePeriod(rs):null;}}catch(SQLException e){throw new IllegalStateException(e);} }
    /**
     * The 21 columns listed here must stay in the same order as the 21 values bound by
     * bindPeriodInsert.
     */
    private void insertPeriod(String key,Admin360License p){ String sql="INSERT INTO LICENSE_PERIODS(PERIOD_KEY,SIGNED_PERIOD_ID,LICENSE_ID,CLIENT_ID,CUSTOMER,PACKAGE_CODE,EDITION,LICENSE_TYPE,OPERATION,REVISION,START_DATE,END_DATE,MAX_CONTRIBUTORS,DOCUMENT_LIMIT,MAX_DEVICES,CORRECTIVE_GRACE,LICENSE_STATE,INSTALLATION_ID,RAW_HASH,APPLIED_AT,SOURCE_FORMAT) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"; try(Connection c=open();PreparedStatement st=c.prepareStatement(sql)){bindPeriodInsert(st,key,p);st.executeUpdate();}catch(SQLException e){throw new IllegalStateException("No se pudo registrar el periodo de licencia.",e);} }
    /**
     * Rewrites every column except PERIOD_KEY, including APPLIED_AT, which is set to now.
     * Parameters 1 to 20 follow the SET list and parameter 21 is the key in the WHERE clause.
     */
    private void updatePeriod(String key,Admin360License p){ String sql="UPDATE LICENSE_PERIODS SET SIGNED_PERIOD_ID=?,LICENSE_ID=?,CLIENT_ID=?,CUSTOMER=?,PACKAGE_CODE=?,EDITION=?,LICENSE_TYPE=?,OPERATION=?,REVISION=?,START_DATE=?,END_DATE=?,MAX_CONTRIBUTORS=?,DOCUMENT_LIMIT=?,MAX_DEVICES=?,CORRECTIVE_GRACE=?,LICENSE_STATE=?,INSTALLATION_ID=?,RAW_HASH=?,APPLIED_AT=?,SOURCE_FORMAT=? WHERE PERIOD_KEY=?"; try(Connection c=open();PreparedStatement st=c.prepareStatement(sql)){int i=1;st.setString(i++,p.periodId());st.setString(i++,p.licenseId());st.setString(i++,p.clientId());st.setString(i++,p.customer());st.setString(i++,p.packageCode());st.setString(i++,p.edition());st.setString(i++,p.licenseType());st.setString(i++,p.operation());st.setInt(i++,p.revision());st.setDate(i++,p.startDate()==null?null:Date.valueOf(p.startDate()));st.setDate(i++,p.endDate()==null?null:Date.valueOf(p.endDate()));st.setInt(i++,p.maxContributors());st.setInt(i++,p.documentLimit());st.setInt(i++,p.maxDevices());st.setInt(i++,p.correctiveGrace());st.setString(i++,p.licenseState());st.setString(i++,p.installationId());st.setString(i++,p.rawHash());st.setTimestamp(i++,Timestamp.valueOf(LocalDateTime.now()));st.setString(i++,"ADMIN360_ED25519");st.setString(i,key);st.executeUpdate();}catch(SQLException e){throw new IllegalStateException("No se pudo actualizar el periodo de licencia.",e);} }
    /**
     * APPLIED_AT is set to now and SOURCE_FORMAT is fixed to the signed format, so every inserted
     * period is tagged as signed.
     */
    private void bindPeriodInsert(PreparedStatement st,String key,Admin360License p) throws SQLException{ int i=1;st.setString(i++,key);st.setString(i++,p.periodId());st.setString(i++,p.licenseId());st.setString(i++,p.clientId());st.setString(i++,p.customer());st.setString(i++,p.packageCode());st.setString(i++,p.edition());st.setString(i++,p.licenseType());st.setString(i++,p.operation());st.setInt(i++,p.revision());st.setDate(i++,p.startDate()==null?null:Date.valueOf(p.startDate()));st.setDate(i++,p.endDate()==null?null:Date.valueOf(p.endDate()));st.setInt(i++,p.maxContributors());st.setInt(i++,p.documentLimit());st.setInt(i++,p.maxDevices());st.setInt(i++,p.correctiveGrace());st.setString(i++,p.licenseState());st.setString(i++,p.installationId());st.setString(i++,p.rawHash());st.setTimestamp(i++,Timestamp.valueOf(LocalDateTime.now()));st.setString(i,"ADMIN360_ED25519"); }
    /**
     * SQL NULL dates and timestamps become null rather than failing the conversion.
     */
    private static LicensePeriod toLicensePeriod(ResultSet rs) throws SQLException{ Date s=rs.getDate("START_DATE"),e=rs.getDate("END_DATE");Timestamp t=rs.getTimestamp("APPLIED_AT");return new LicensePeriod(rs.getString("PERIOD_KEY"),rs.getString("SIGNED_PERIOD_ID"),rs.getString("LICENSE_ID"),rs.getString("CLIENT_ID"),rs.getString("CUSTOMER"),rs.getString("PACKAGE_CODE"),rs.getString("EDITION"),rs.getString("LICENSE_TYPE"),rs.getString("OPERATION"),rs.getInt("REVISION"),s==null?null:s.toLocalDate(),e==null?null:e.toLocalDate(),rs.getInt("MAX_CONTRIBUTORS"),rs.getInt("DOCUMENT_LIMIT"),rs.getInt("MAX_DEVICES"),rs.getInt("CORRECTIVE_GRACE"),rs.getString("LICENSE_STATE"),rs.getString("INSTALLATION_ID"),rs.getString("RAW_HASH"),t==null?null:t.toLocalDateTime(),rs.getString("SOURCE_FORMAT")); }
    /**
     * True only when the active period chosen by findActivePeriod has exactly this key.
     */
    private boolean isCurrentPeriod(String key, LocalDate today){ LicensePeriod p=findActivePeriod(); return p!=null&&Objects.equals(p.periodKey(),key); }
    /**
     * Null is hashed as an empty string; the UTF-8 bytes are digested to hex.
     */
    private static String digestId(String s){return Admin360LicenseVerifier.sha256Hex((s==null?"":s).getBytes(StandardCharsets.UTF_8));}
    /**
     * Usage is counted only in the active period. With none, noPeriodUsage supplies 0.
     */
    public int documentsUsed(String tenantId) { LicensePeriod p=findActivePeriod(); return p==null?noPeriodUsage(tenantId):countDocuments(p.periodKey(),tenantId); }
    public int countDocuments(String periodKey,String tenantId){ try(Connection c=open();PreparedStatement p=c.prepareStatement("SELECT COUNT(*) FROM LICENSE_DOCUMENT_USAGE WHERE PERIOD_KEY=? AND TENANT_ID=?")){p.setString(1,periodKey);p.setString(2,tenantId);try(ResultSet rs=p.executeQuery()){rs.next();return rs.getInt(1);}}catch(SQLException e){throw new IllegalStateException(e);} }
    /**
     * Returns 0 for any tenant.
     */
    private int noPeriodUsage(String t){return 0;}
    /**
     * A limit of 0 or less yields Integer.MAX_VALUE, meaning unlimited. With a limit of 100 and 40
     * used, the result is 60; with 120 used, it is 0 rather than negative.
     */
    public int remainingDocuments(String tenantId) { int limit=getActiveLicense().documentLimit(); return limit<=0?Integer.MAX_VALUE:Math.max(0,limit-documentsUsed(tenantId)); }
    /**
     * Checks run in order: the identifiers are present, the license is valid on the trusted date,
     * the clock has not rolled back, and the license is signed (legacy returns false, nothing
     * recorded). Then the period key must exist, a repeated key returns false, and the limit must
     * not be reached. With a limit of 50, 49 used inserts and returns true, while 50 used throws.
     * Synchronized keeps the check and the insert together on this instance.
     */
    public synchronized boolean consumeDocument(String tenantId,String key,String type,String source){ if(tenantId==null||tenantId.isBlank()||key==null||key.isBlank())throw new IllegalArgumentException("No se pudo identificar el documento para el control de licencia.");MasterLicense lic=getActiveLicense();if(!lic.isValidOn(trustedToday()))throw new SecurityException("La licencia no está vigente para registrar nuevos documentos.");if(isClockRolledBack())throw new SecurityException("Se detectó un retroceso en la fecha del equipo. Corrija la fecha antes de registrar nuevos documentos.");if(!"ADMIN360_ED25519".equals(lic.sourceFormat()))return false;String period=lic.periodKey();if(period==null||period.isBlank())throw new SecurityException("La licencia oficial no tiene un periodo de consumo disponible.");try(Connection c=open()){try(PreparedStatement ex=c.prepareStatement("SELECT COUNT(*) FROM LICENSE_DOCUMENT_USAGE WHERE PERIOD_KEY=? AND TENANT_ID=? AND DOCUMENT_KEY=?")){ex.setString(1,period);ex.setString(2,tenantId);ex.setString(3,key);try(ResultSet rs=ex.executeQuery()){rs.next();if(rs.getInt(1)>0)return false;}}int used=countDocuments(period,tenantId);if(lic.documentLimit()>0&&used>=lic.documentLimit())throw new SecurityException("Cupo de documentos agotado para este contribuyente: "+used+" / "+lic.documentLimit()+" en el periodo vigente.");try(PreparedStatement ins=c.prepareStatement("INSERT INTO LICENSE_DOCUMENT_USAGE(PERIOD_KEY,TENANT_ID,DOCUMENT_KEY,DOCUMENT_TYPE,SOURCE,CONSUMED_AT) VALUES(?,?,?,?,?,?)")){ins.setString(1,period);ins.setString(2,tenantId);ins.setString(3,key);ins.setString(4,type);ins.setString(5,source);ins.setTimestamp(6,Timestamp.valueOf(LocalDateTime.now()));ins.executeUpdate();}return true;}catch(SQLException e){throw new IllegalStateException("No se pudo registrar el consumo de documentos de la licencia.",e);}}
    /**
     * Read-only pre-check with no insert. Legacy licenses pass, and a document already counted
     * passes even when the quota is full. Otherwise, the same limit rule as consumeDocument
     * applies to the active period's usage.
     */
    public void checkDocumentQuota(String tenantId,String key){MasterLicense lic=getActiveLicense();if(!"ADMIN360_ED25519".equals(lic.sourceFormat()))return;if(key!=null&&!key.isBlank()&&hasUsage(lic.periodKey(),tenantId,key))return;int used=documentsUsed(tenantId);if(lic.documentLimit()>0&&used>=lic.documentLimit())throw new SecurityException("Cupo de documentos agotado para este contribuyente: "+used+" / "+lic.documentLimit()+".");}
    /**
     * Records historical usage without validity, clock or limit checks. Returns false for a legacy
     * license, a blank period or key, or a document already recorded.
     */
    public synchronized boolean reconcileDocument(String tenantId,String key,String type,String source){MasterLicense lic=getActiveLicense();if(!"ADMIN360_ED25519".equals(lic.sourceFormat())||lic.periodKey()==null||lic.periodKey().isBlank()||key==null||key.isBlank())return false;if(hasUsage(lic.periodKey(),tenantId,key))return false;try(Connection c=open();PreparedStatement ins=c.prepareStatement("INSERT INTO LICENSE_DOCUMENT_USAGE(PERIOD_KEY,TENANT_ID,DOCUMENT_KEY,DOCUMENT_TYPE,SOURCE,CONSUMED_AT) VALUES(?,?,?,?,?,?)")){ins.setString(1,lic.periodKey());ins.setString(2,tenantId);ins.setString(3,key);ins.setString(4,type);ins.setString(5,source);ins.setTimestamp(6,Timestamp.valueOf(LocalDateTime.now()));ins.executeUpdate();return true;}catch(SQLException e){throw new IllegalStateException("No se pudo reconciliar el consumo histórico de la licencia.",e);}}
    /**
     * A null or blank period returns false without querying.
     */
    private boolean hasUsage(String period,String tenant,String key){if(period==null||period.isBlank())return false;try(Connection c=open();PreparedStatement p=c.prepareStatement("SELECT COUNT(*) FROM LICENSE_DOCUMENT_USAGE WHERE PERIOD_KEY=? AND TENANT_ID=? AND DOCUMENT_KEY=?")){p.setString(1,period);p.setString(2,tenant);p.setString(3,key);try(ResultSet rs=p.executeQuery()){rs.next();return rs.getInt(1)>0;}}catch(SQLException e){throw new IllegalStateException(e);} }
    /**
     * Each audit row gets an id from UniqueIdUtil with the "LAUD" prefix and the current time.
     */
    public void addAudit(String action,String licenseId,String periodId,String detail){try(Connection c=open();PreparedStatement p=c.prepareStatement("INSERT INTO LICENSE_AUDIT(AUDIT_ID,OCCURRED_AT,ACTION,LICENSE_ID,PERIOD_ID,DETAIL) VALUES(?,?,?,?,?,?)")){p.setString(1,UniqueIdUtil.withUniqueSuffix("LAUD"));p.setTimestamp(2,Timestamp.valueOf(LocalDateTime.now()));p.setString(3,action);p.setString(4,licenseId);p.setString(5,periodId);p.setString(6,detail);p.executeUpdate();}catch(SQLException e){throw new IllegalStateException(e);} }
    /**
     * Each array holds five entries, newest first: the timestamp as text, action, license id,
     * period id and detail.
     */
    public List<String[]> listAudit(){var out=new ArrayList<String[]>();try(Connection c=open();Statement st=c.createStatement();ResultSet rs=st.executeQuery("SELECT OCCURRED_AT,ACTION,LICENSE_ID,PERIOD_ID,DETAIL FROM LICENSE_AUDIT ORDER BY OCCURRED_AT DESC")){while(rs.next())out.add(new String[]{String.valueOf(rs.getTimestamp(1)),rs.getString(2),rs.getString(3),rs.getString(4),rs.getString(5)});}catch(SQLException e){throw new IllegalStateException(e);}return out;}
    /**
     * Falls back to the same three-ancestor derivation that seeds DEFAULT_BASES_ROOT in
     * createSchema.
     */
    public Path getBasesRoot() { return Paths.get(getSetting("DEFAULT_BASES_ROOT", storePath.getParent().getParent().getParent().resolve("Contribuyentes").toString())).toAbsolutePath().normalize(); }
    /**
     * The folder is created first, so the setting changes only if creation succeeded.
     */
    public void setBasesRoot(Path root){ if(root==null) throw new IllegalArgumentException("Carpeta requerida."); try{Files.createDirectories(root);}catch(Exception e){throw new IllegalStateException("No se pudo crear la carpeta: "+root,e);} putSetting("DEFAULT_BASES_ROOT",root.toAbsolutePath().normalize().toString());}
    /**
     * Counts any active user, owner or not. createMasterUser is therefore refused once any active
     * master user exists.
     */
    public boolean hasMasterUser() { try(Connection c=open();Statement st=c.createStatement();ResultSet rs=st.executeQuery("SELECT COUNT(*) FROM MASTER_USERS WHERE ACTIVE=TRUE")){rs.next();return rs.getInt(1)>0;}catch(SQLException e){throw new IllegalStateException(e);} }

    /**
     * One-time setup of the owner account. The username is trimmed and upper-cased, so " admin "
     * is stored as "ADMIN"; the display name falls back to it, and the password needs at least 6
     * characters.
     */
    public UserAccount createMasterUser(String username, String displayName, char[] password) {
        if (hasMasterUser()) throw new IllegalStateException("Ya existe un usuario maestro.");
        if (username == null || username.isBlank() || password == null || password.length < 6) throw new IllegalArgumentException("Usuario requerido y clave mínima de 6 caracteres.");
        PasswordService.Hash h = PasswordService.hashPassword(password);
        UserAccount u = new UserAccount(); u.id = UniqueIdUtil.withUniqueSuffix("MUSR"); u.username = username.trim().toUpperCase(Locale.ROOT);
        u.displayName = displayName == null || displayName.isBlank() ? u.username : displayName.trim();
        // Only salt and hash are stored. ROLE_ADMIN lives on the returned object, and
        // toUserAccount adds it again for owners on every read.
        u.passwordSalt = h.salt(); u.passwordHash = h.hash(); u.systemOwner = true; u.active = true; u.roleIds.add("ROLE_ADMIN");
        insertUser(u); return u;
    }

    private void insertUser(UserAccount u) { try(Connection c=open();PreparedStatement p=c.prepareStatement("INSERT INTO MASTER_USERS(ID,USERNAME,DISPLAY_NAME,PASSWORD_SALT,PASSWORD_HASH,SYSTEM_OWNER,ACTIVE,LAST_LOGIN) VALUES(?,?,?,?,?,?,?,?)")){p.setString(1,u.id);p.setString(2,u.username);p.setString(3,u.displayName);p.setString(4,u.passwordSalt);p.setString(5,u.passwordHash);p.setBoolean(6,u.systemOwner);p.setBoolean(7,u.active);p.setTimestamp(8,u.lastLogin==null?null:Timestamp.valueOf(u.lastLogin));p.executeUpdate();}catch(SQLException e){throw new IllegalStateException("No se pudo guardar el usuario maestro",e);} }

    /**
     * Returns null for an unknown or inactive user or a wrong password. The match ignores case,
     * and on success LAST_LOGIN is written on the same connection.
     */
    public UserAccount authenticate(String username, char[] password) {
        String u = username == null ? "" : username.trim();
        try(Connection c=open();PreparedStatement p=c.prepareStatement("SELECT * FROM MASTER_USERS WHERE UPPER(USERNAME)=UPPER(?) AND ACTIVE=TRUE")){p.setString(1,u);try(ResultSet rs=p.executeQuery()){
            if(!rs.next()) return null; UserAccount a=toUserAccount(rs);
            if(!PasswordService.verifyPassword(password,a.passwordSalt,a.passwordHash)) return null;
            a.lastLogin=LocalDateTime.now(); try(PreparedStatement up=c.prepareStatement("UPDATE MASTER_USERS SET LAST_LOGIN=? WHERE ID=?")){up.setTimestamp(1,Timestamp.valueOf(a.lastLogin));up.setString(2,a.id);up.executeUpdate();} return a;
        }}catch(SQLException e){throw new IllegalStateException("No se pudo validar el acceso",e);} }

    /**
     * Roles are not stored in MASTER_USERS: owners receive ROLE_ADMIN here and other users receive
     * no role from this table.
     */
    private static UserAccount toUserAccount(ResultSet rs) throws SQLException { UserAccount a=new UserAccount(); a.id=rs.getString("ID");a.username=rs.getString("USERNAME");a.displayName=rs.getString("DISPLAY_NAME");a.passwordSalt=rs.getString("PASSWORD_SALT");a.passwordHash=rs.getString("PASSWORD_HASH");a.systemOwner=rs.getBoolean("SYSTEM_OWNER");a.active=rs.getBoolean("ACTIVE");Timestamp ll=rs.getTimestamp("LAST_LOGIN");a.lastLogin=ll==null?null:ll.toLocalDateTime();if(a.systemOwner)a.roleIds.add("ROLE_ADMIN");return a; }

    // ===== Acceso general sincronizado entre todos los contribuyentes =====
    /**
     * Inserta o actualiza un usuario en el registro maestro compartido y, si no es
     * propietario del sistema, le otorga acceso al contribuyente indicado.
     */
    public UserAccount syncUser(UserAccount source, String tenantId) {
        // Checked before any connection opens, so this IllegalArgumentException reaches the caller
        // unwrapped.
        if (source == null || source.username == null || source.username.isBlank()) throw new IllegalArgumentException("Usuario requerido.");
        try (Connection c = open()) {
            // The lookup, the user insert or update, and the tenant link all commit together or
            // roll back together.
            c.setAutoCommit(false);
            try {
                UserAccount target = null;
                // The lookup ignores ACTIVE, so an inactive user is reused and takes
                // source.active.
                try (PreparedStatement p = c.prepareStatement("SELECT * FROM MASTER_USERS WHERE UPPER(USERNAME)=UPPER(?)")) {
                    p.setString(1, source.username.trim());
                    try (ResultSet rs = p.executeQuery()) { if (rs.next()) target = toUserAccount(rs); }
                }
                if (target == null) {
                    target = new UserAccount();
                    // Keeps the caller's id when it has one; otherwise a new "MUSR" id is
                    // generated.
                    target.id = source.id == null || source.id.isBlank() ? UniqueIdUtil.withUniqueSuffix("MUSR") : source.id;
                    target.username = source.username.trim().toUpperCase(Locale.ROOT);
                    target.displayName = source.displayName == null || source.displayName.isBlank() ? target.username : source.displayName.trim();
                    target.passwordSalt = source.passwordSalt; target.passwordHash = source.passwordHash;
                    target.systemOwner = source.systemOwner; target.active = source.active;
                    try (PreparedStatement p = c.prepareStatement("INSERT INTO MASTER_USERS(ID,USERNAME,DISPLAY_NAME,PASSWORD_SALT,PASSWORD_HASH,SYSTEM_OWNER,ACTIVE,LAST_LOGIN) VALUES(?,?,?,?,?,?,?,?)")) {
                        p.setString(1, target.id); p.setString(2, target.username); p.setString(3, target.displayName);
                        p.setString(4, target.passwordSalt); p.setString(5, target.passwordHash); p.setBoolean(6, target.systemOwner);
                        p.setBoolean(7, target.active); p.setTimestamp(8, null); p.executeUpdate();
                    }
                } else {
                    // Updates display name, credentials and active flag only. Username, id and
                    // SYSTEM_OWNER keep their stored values, and a blank display name falls back
                    // to the source username.
                    try (PreparedStatement p = c.prepareStatement("UPDATE MASTER_USERS SET DISPLAY_NAME=?,PASSWORD_SALT=?,PASSWORD_HASH=?,ACTIVE=? WHERE ID=?")) {
                        p.setString(1, source.displayName == null || source.displayName.isBlank() ? source.username : source.displayName);
                        p.setString(2, source.passwordSalt); p.setString(3, source.passwordHash);
                        p.setBoolean(4, source.active); p.setString(5, target.id); p.executeUpdate();
                    }
                    target.displayName = source.displayName; target.passwordSalt = source.passwordSalt;
                    target.passwordHash = source.passwordHash; target.active = source.active;
                }
                // Owners get no link rows, because listTenantsFor already gives them every active
                // tenant.
                if (tenantId != null && !tenantId.isBlank() && !target.systemOwner) {
                    int links; try (PreparedStatement p = c.prepareStatement("SELECT COUNT(*) FROM MASTER_USER_TENANTS WHERE USER_ID=? AND TENANT_ID=?")) {
                        p.setString(1, target.id); p.setString(2, tenantId);
                        try (ResultSet rs = p.executeQuery()) { rs.next(); links = rs.getInt(1); }
                    }
                    // A missing link is inserted as active, and an existing one, even if inactive,
                    // is reactivated.
                    if (links == 0) try (PreparedStatement p = c.prepareStatement("INSERT INTO MASTER_USER_TENANTS(USER_ID,TENANT_ID,ACTIVE) VALUES(?,?,TRUE)")) {
                        p.setString(1, target.id); p.setString(2, tenantId); p.executeUpdate();
                    }
                    else try (PreparedStatement p = c.prepareStatement("UPDATE MASTER_USER_TENANTS SET ACTIVE=TRUE WHERE USER_ID=? AND TENANT_ID=?")) {
                        p.setString(1, target.id); p.setString(2, tenantId); p.executeUpdate();
                    }
                }
                c.commit(); return target;
            } catch (Exception e) { c.rollback(); throw e; } finally { c.setAutoCommit(true); }
        } catch (Exception e) { throw new IllegalStateException("No se pudo sincronizar el usuario con el acceso general", e); }
    }

    /**
     * Matches by username ignoring case and does nothing when no row matches.
     */
    public void setUserActive(String username, boolean active) { try(Connection c=open();PreparedStatement p=c.prepareStatement("UPDATE MASTER_USERS SET ACTIVE=? WHERE UPPER(USERNAME)=UPPER(?)")){p.setBoolean(1,active);p.setString(2,username);p.executeUpdate();}catch(SQLException e){throw new IllegalStateException(e);} }
    /** Actualiza el hash de clave compartido por todos los perfiles de un mismo usuario. */
    public void setUserPassword(String username, String salt, String hash) {
        // Takes an already computed salt and hash. The IllegalArgumentException for zero updated
        // rows is not a SQLException, so it reaches the caller as is.
        try(Connection c=open();PreparedStatement p=c.prepareStatement("UPDATE MASTER_USERS SET PASSWORD_SALT=?,PASSWORD_HASH=? WHERE UPPER(USERNAME)=UPPER(?)")){
            p.setString(1,salt);p.setString(2,hash);p.setString(3,username);
            if(p.executeUpdate()==0) throw new IllegalArgumentException("El usuario no existe en el acceso general.");
        }catch(SQLException e){throw new IllegalStateException(e);}
    }

    /** Todos los perfiles del acceso general, sin importar a qué contribuyente estén asignados. */
    public List<UserAccount> listAllUsers() {
        var out = new ArrayList<UserAccount>();
        // Owners come first, then users by username.
        try (Connection c = open(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM MASTER_USERS ORDER BY SYSTEM_OWNER DESC,USERNAME")) {
            while (rs.next()) out.add(toUserAccount(rs));
        } catch (SQLException e) { throw new IllegalStateException("No se pudieron consultar los usuarios maestros", e); }
        return out;
    }

    public List<UserAccount> listTenantUsers(String tenantId) {
        // A null or blank tenant id yields an empty immutable list without querying.
        if (tenantId == null || tenantId.isBlank()) return List.of();
        var out = new ArrayList<UserAccount>();
        // Filters on the link's ACTIVE flag only; the user's own ACTIVE flag is not checked here.
        String sql = "SELECT U.* FROM MASTER_USERS U JOIN MASTER_USER_TENANTS UT ON UT.USER_ID=U.ID WHERE UT.TENANT_ID=? AND UT.ACTIVE=TRUE ORDER BY U.SYSTEM_OWNER DESC,U.USERNAME";
        try (Connection c = open(); PreparedStatement p = c.prepareStatement(sql)) {
            p.setString(1, tenantId.trim());
            try (ResultSet rs = p.executeQuery()) { while (rs.next()) out.add(toUserAccount(rs)); }
            // Sin usuarios asignados al contribuyente se muestran todos los del acceso general.
            if (out.isEmpty()) return listAllUsers();
        } catch (SQLException ex) { throw new IllegalStateException("No se pudieron consultar los usuarios del contribuyente", ex); }
        return out;
    }

    /**
     * Requires at least 8 characters, where createMasterUser and recoverPassword accept 6. Also
     * reactivates the user, and returns false when no username matches.
     */
    public boolean resetPassword(String username, char[] newPassword) {
        if (username == null || username.isBlank()) throw new IllegalArgumentException("Seleccione un usuario.");
        if (newPassword == null || newPassword.length < 8) throw new IllegalArgumentException("La nueva contraseña debe tener al menos 8 caracteres.");
        PasswordService.Hash h = PasswordService.hashPassword(newPassword);
        try (Connection c = open(); PreparedStatement p = c.prepareStatement("UPDATE MASTER_USERS SET PASSWORD_SALT=?,PASSWORD_HASH=?,ACTIVE=TRUE WHERE UPPER(USERNAME)=UPPER(?)")) {
            p.setString(1, h.salt()); p.setString(2, h.hash()); p.setString(3, username.trim()); return p.executeUpdate() > 0;
        } catch (SQLException e) { throw new IllegalStateException("No se pudo restablecer la contraseña", e); }
    }

    /** Elimina solamente el registro del contribuyente en el centro de control; no borra la base ni los archivos externos. */
    public synchronized void deleteTenant(String tenantId) {
        // Wrapped in one transaction: links, then usage, then the tenant row. The links go before
        // the tenant because their foreign key references it.
        if (tenantId == null || tenantId.isBlank())
            throw new IllegalArgumentException("Seleccione un contribuyente.");
        try (Connection c = open()) {
            c.setAutoCommit(false);
            try (PreparedStatement delLinks = c.prepareStatement("DELETE FROM MASTER_USER_TENANTS WHERE TENANT_ID=?");
                 PreparedStatement delUse = c.prepareStatement("DELETE FROM LICENSE_DOCUMENT_USAGE WHERE TENANT_ID=?");
                 PreparedStatement delTenant = c.prepareStatement("DELETE FROM MASTER_TENANTS WHERE TENANT_ID=?")) {
                delLinks.setString(1, tenantId); delLinks.executeUpdate();
                delUse.setString(1, tenantId); delUse.executeUpdate();
                delTenant.setString(1, tenantId); delTenant.executeUpdate();
                c.commit();
            } catch (SQLException e) { c.rollback(); throw e; }
            finally { c.setAutoCommit(true); }
        } catch (SQLException e) { throw new IllegalStateException("No se pudo limpiar el registro del contribuyente", e); }
    }

    /** Limpia solo el registro del Centro de Control; las bases externas y sus archivos permanecen intactos. */
    public synchronized void deleteAllTenants() {
        // Same order as deleteTenant, applied to all tenants. Users, settings, periods and audit
        // rows stay.
        try (Connection c = open()) {
            c.setAutoCommit(false);
            try (Statement st = c.createStatement()) {
                st.executeUpdate("DELETE FROM MASTER_USER_TENANTS");
                st.executeUpdate("DELETE FROM LICENSE_DOCUMENT_USAGE");
                st.executeUpdate("DELETE FROM MASTER_TENANTS");
                c.commit();
            } catch (SQLException e) { c.rollback(); throw e; }
            finally { c.setAutoCommit(true); }
        } catch (SQLException e) { throw new IllegalStateException("No se pudo limpiar el registro de contribuyentes", e); }
    }

    /**
     * Null yields an empty list and owners see every active tenant. Other users see tenants where
     * both the link and the tenant are active, sorted by legal name and tax id.
     */
    public List<TenantProfile> listTenantsFor(UserAccount user){ if(user==null)return List.of(); if(user.systemOwner)return listActiveTenants(); var out=new ArrayList<TenantProfile>(); try(Connection c=open();PreparedStatement p=c.prepareStatement("SELECT T.* FROM MASTER_TENANTS T JOIN MASTER_USER_TENANTS U ON U.TENANT_ID=T.TENANT_ID WHERE U.USER_ID=? AND U.ACTIVE=TRUE AND T.ACTIVE=TRUE ORDER BY T.LEGAL_NAME,T.TAX_ID")){p.setString(1,user.id);try(ResultSet rs=p.executeQuery()){while(rs.next())out.add(toTenantProfile(rs));}}catch(SQLException e){throw new IllegalStateException(e);} return out; }
    /**
     * Builds a fixed prefix followed by three dash-separated groups of four characters drawn from
     * a 32-character alphabet, 12 random characters in all. Only the salt and hash are stored,
     * replacing any earlier code, and the plain code is returned once.
     */
    public String generateRecoveryCode(){ String alphabet="ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; SecureRandom r=new SecureRandom(); StringBuilder sb=new StringBuilder("PRITELOR-RCV-"); for(int g=0;g<3;g++){ if(g>0)sb.append('-'); for(int i=0;i<4;i++)sb.append(alphabet.charAt(r.nextInt(alphabet.length()))); } PasswordService.Hash h=PasswordService.hashPassword(sb.toString().toCharArray()); putSetting("RECOVERY_SALT",h.salt()); putSetting("RECOVERY_HASH",h.hash()); putSetting("RECOVERY_ISSUED_AT",LocalDateTime.now().toString()); return sb.toString(); }
    /**
     * True once generateRecoveryCode has stored a non-blank hash.
     */
    public boolean hasRecoveryCode(){ return !getSetting("RECOVERY_HASH","").isBlank(); }
    /**
     * Returns false when no code is stored, the code does not match, or no username matches. A
     * match sets the new password (at least 6 characters) and reactivates the user.
     */
    public boolean recoverPassword(String username,char[] recoveryCode,char[] newPassword){ if(newPassword==null||newPassword.length<6)throw new IllegalArgumentException("La nueva contraseña debe tener al menos 6 caracteres."); String salt=getSetting("RECOVERY_SALT",""),hash=getSetting("RECOVERY_HASH",""); if(salt.isBlank()||hash.isBlank()||!PasswordService.verifyPassword(recoveryCode,salt,hash))return false; PasswordService.Hash h=PasswordService.hashPassword(newPassword); try(Connection c=open();PreparedStatement p=c.prepareStatement("UPDATE MASTER_USERS SET PASSWORD_SALT=?,PASSWORD_HASH=?,ACTIVE=TRUE WHERE UPPER(USERNAME)=UPPER(?)")){p.setString(1,h.salt());p.setString(2,h.hash());p.setString(3,username==null?"":username.trim());return p.executeUpdate()>0;}catch(SQLException e){throw new IllegalStateException(e);} }

    /**
     * Includes inactive tenants. listActiveTenants and countTenants are built on this list.
     */
    public List<TenantProfile> listTenants() { var out=new ArrayList<TenantProfile>(); try(Connection c=open();Statement st=c.createStatement();ResultSet rs=st.executeQuery("SELECT * FROM MASTER_TENANTS ORDER BY LEGAL_NAME,TAX_ID")){while(rs.next())out.add(toTenantProfile(rs));}catch(SQLException e){throw new IllegalStateException(e);} return out; }
    public List<TenantProfile> listActiveTenants() { return listTenants().stream().filter(t->t.active).toList(); }
    /**
     * Counts inactive tenants too; createTenant compares this count with the contributor limit.
     */
    public int countTenants() { return listTenants().size(); }
    public TenantProfile findTenant(String id) { try(Connection c=open();PreparedStatement p=c.prepareStatement("SELECT * FROM MASTER_TENANTS WHERE TENANT_ID=?")){p.setString(1,id);try(ResultSet rs=p.executeQuery()){return rs.next()?toTenantProfile(rs):null;}}catch(SQLException e){throw new IllegalStateException(e);} }
    /**
     * Trims both names, with a null trade name stored as "". Zero updated rows raise
     * IllegalArgumentException, and the row is read back afterwards.
     */
    public TenantProfile updateTenant(String tenantId,String legalName,String tradeName){ if(tenantId==null||tenantId.isBlank()) throw new IllegalArgumentException("No existe un contribuyente activo."); String name=legalName==null?"":legalName.trim(); if(name.isBlank()) throw new IllegalArgumentException("La razón social / nombres es obligatoria."); String trade=tradeName==null?"":tradeName.trim(); try(Connection c=open();PreparedStatement p=c.prepareStatement("UPDATE MASTER_TENANTS SET LEGAL_NAME=?,TRADE_NAME=? WHERE TENANT_ID=?")){p.setString(1,name);p.setString(2,trade);p.setString(3,tenantId);if(p.executeUpdate()==0)throw new IllegalArgumentException("El contribuyente no existe en el registro maestro.");return findTenant(tenantId);}catch(SQLException e){throw new IllegalStateException("No se pudieron corregir los datos del contribuyente.",e);} }
    /**
     * Non-digits are stripped first, so "179-1234567-001" becomes 13 digits. The limit counts
     * every registered tenant, inactive ones included, and a maxContributors of 0 means no limit.
     * The data goes under root/<id>_<ruc>/pritelor-tenant. userLimit carries CORRECTIVE_GRACE.
     */
    public TenantProfile createTenant(String rawTaxId,String legalName,String tradeName,Path root) { String taxId=rawTaxId==null?"":rawTaxId.replaceAll("\\D",""); if(!taxId.matches("\\d{13}"))throw new IllegalArgumentException("El RUC debe tener 13 dígitos."); if(legalName==null||legalName.isBlank())throw new IllegalArgumentException("La razón social es obligatoria."); MasterLicense lic=getActiveLicense(); if(lic.maxContributors()>0&&countTenants()>=lic.maxContributors())throw new IllegalStateException("Límite de licencia alcanzado: "+lic.maxContributors()+" contribuyente(s). Amplíe la licencia para registrar otro RUC."); String id=nextTenantId(); Path base=(root==null?getBasesRoot():root).toAbsolutePath().normalize().resolve(id+"_"+taxId); Path dbPath=base.resolve("pritelor-tenant"); try{Files.createDirectories(base);}catch(Exception e){throw new IllegalStateException("No se pudo crear la carpeta del contribuyente: "+base,e);} TenantProfile t=new TenantProfile(); t.id=id;t.taxId=taxId;t.companyName=legalName.trim();t.tradeName=tradeName==null?"":tradeName.trim();t.databasePath=dbPath.toString();t.active=true;t.documentLimit=lic.documentLimit();t.userLimit=lic.correctiveGrace();t.createdAt=LocalDateTime.now(); try(Connection c=open();PreparedStatement p=c.prepareStatement("INSERT INTO MASTER_TENANTS(TENANT_ID,TAX_ID,LEGAL_NAME,TRADE_NAME,DB_BASE_PATH,ACTIVE,DOCUMENT_LIMIT,CORRECTIVE_GRACE,CREATED_AT,LAST_OPENED_AT) VALUES(?,?,?,?,?,?,?,?,?,?)")){p.setString(1,t.id);p.setString(2,t.taxId);p.setString(3,t.companyName);p.setString(4,t.tradeName);p.setString(5,t.databasePath);p.setBoolean(6,true);p.setInt(7,t.documentLimit);p.setInt(8,t.userLimit);p.setTimestamp(9,Timestamp.valueOf(t.createdAt));p.setTimestamp(10,null);p.executeUpdate();}catch(SQLException e){throw new IllegalStateException("No se pudo registrar el contribuyente. Verifique que el RUC no esté duplicado.",e);} return t; }
    /**
     * Strips non-digits from every id, takes the largest number and adds one. T000007 and T000012
     * give T000013, and an empty list gives T000001. Ids with no digits throw in parseInt and are
     * skipped.
     */
    private String nextTenantId() { int n=0; for(TenantProfile t:listTenants())try{n=Math.max(n,Integer.parseInt(t.id.replaceAll("\\D","")));}catch(Exception ignored){} return String.format(Locale.ROOT,"T%06d",n+1); }
    /**
     * Updates the in-memory profile and the stored LAST_OPENED_AT to the same timestamp; a null
     * profile is ignored.
     */
    public void touchTenant(TenantProfile t) { if(t==null)return; t.lastAccessAt=LocalDateTime.now(); try(Connection c=open();PreparedStatement p=c.prepareStatement("UPDATE MASTER_TENANTS SET LAST_OPENED_AT=? WHERE TENANT_ID=?")){p.setTimestamp(1,Timestamp.valueOf(t.lastAccessAt));p.setString(2,t.id);p.executeUpdate();}catch(SQLException e){throw new IllegalStateException(e);} }
    private static TenantProfile toTenantProfile(ResultSet rs) throws SQLException { TenantProfile t=new TenantProfile();t.id=rs.getString("TENANT_ID");t.taxId=rs.getString("TAX_ID");t.companyName=rs.getString("LEGAL_NAME");t.tradeName=rs.getString("TRADE_NAME");t.databasePath=rs.getString("DB_BASE_PATH");t.active=rs.getBoolean("ACTIVE");t.documentLimit=rs.getInt("DOCUMENT_LIMIT");t.userLimit=rs.getInt("CORRECTIVE_GRACE");Timestamp c=rs.getTimestamp("CREATED_AT"),l=rs.getTimestamp("LAST_OPENED_AT");t.createdAt=c==null?null:c.toLocalDateTime();t.lastAccessAt=l==null?null:l.toLocalDateTime();return t; }

    /** Reencamina las rutas de los contribuyentes registrados bajo la carpeta "contribuyentes" de la raíz anterior a la carpeta "Contribuyentes" de la nueva raíz. */
    public synchronized int relocateTenants(Path oldRoot, Path newRoot) {
        // Null roots return 0 without touching paths or the bases-root setting.
        if (oldRoot == null || newRoot == null) return 0;
        // The old folder name is lower-case "contribuyentes" and the new one is capitalised
        // "Contribuyentes"; both names are fixed here.
        Path oldBases = oldRoot.toAbsolutePath().normalize().resolve("contribuyentes");
        Path newBases = newRoot.toAbsolutePath().normalize().resolve("Contribuyentes");
        int changed = 0;
        try (Connection c=open()) {
            c.setAutoCommit(false);
            try (PreparedStatement q=c.prepareStatement("SELECT TENANT_ID,DB_BASE_PATH FROM MASTER_TENANTS");
                 ResultSet rs=q.executeQuery();
                 PreparedStatement u=c.prepareStatement("UPDATE MASTER_TENANTS SET DB_BASE_PATH=? WHERE TENANT_ID=?")) {
                while (rs.next()) {
                    String id=rs.getString(1), stored=rs.getString(2);
                    if (stored==null||stored.isBlank()) continue;
                    Path current=Paths.get(stored).toAbsolutePath().normalize();
                    // Path.startsWith compares whole name elements, so a path under
                    // contribuyentes2 does not count as under contribuyentes.
                    if (!current.startsWith(oldBases)) continue;
                    // Keeps the part below the old folder, so
                    // oldRoot/contribuyentes/T000001_<ruc>/pritelor-tenant becomes
                    // newRoot/Contribuyentes/T000001_<ruc>/pritelor-tenant.
                    Path updated=newBases.resolve(oldBases.relativize(current)).toAbsolutePath().normalize();
                    u.setString(1,updated.toString());u.setString(2,id);changed+=u.executeUpdate();
                }
                c.commit();
            } catch (Exception e) { c.rollback(); throw e; }
            finally { c.setAutoCommit(true); }
        } catch (Exception e) { throw new IllegalStateException("No se pudieron actualizar las rutas de las bases migradas.", e); }
        // Runs only after the commit and outside the transaction. It creates the new folder and
        // stores it as the bases root.
        setBasesRoot(newBases);
        return changed;
    }
    /**
     * CHECKPOINT asks HSQLDB to write its current state to the data files, and SHUTDOWN closes the
     * database. Both ignore any failure.
     */
    public Path getStorePath(){return storePath;} public void checkpoint(){try(Connection c=open();Statement st=c.createStatement()){st.execute("CHECKPOINT");}catch(Exception ignored){}} public void shutdown(){try(Connection c=open();Statement st=c.createStatement()){st.execute("SHUTDOWN");}catch(Exception ignored){}}
}
