/*
 * Persists the whole application data set in an embedded HSQLDB file database and restores it from
 * there. Most objects are Java-serialized into one generic table keyed by type and id. The
 * retention tax catalog goes to typed columns, and fiscal sequence counters live in their own
 * table. Both read and write keep in-memory checksum maps of what was last loaded or saved, so a
 * write only touches changed rows and deletes rows that have gone from the data set. The
 * constructor brings the schema up to version 4 in order. Backups zip the database's own files
 * after a checkpoint, and a restore checks the zip, swaps the files and runs the migrations again.
 */
package com.pritelor.fin360.persistence;

import com.pritelor.fin360.model.AppData;
import com.pritelor.fin360.model.AuditEntry;
import com.pritelor.fin360.model.BankMovement;
import com.pritelor.fin360.model.CashMovement;
import com.pritelor.fin360.model.CommunicationConfig;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.Customer;
import com.pritelor.fin360.model.DebitNoteReason;
import com.pritelor.fin360.model.ElectronicInvoice;
import com.pritelor.fin360.model.ElectronicRetention;
import com.pritelor.fin360.model.EmissionPointConfig;
import com.pritelor.fin360.model.Establishment;
import com.pritelor.fin360.model.FinancialDocument;
import com.pritelor.fin360.model.GeneralCatalog;
import com.pritelor.fin360.model.GeneralCatalogItem;
import com.pritelor.fin360.model.InventoryMovement;
import com.pritelor.fin360.model.NamedItem;
import com.pritelor.fin360.model.OwnerSystemConfig;
import com.pritelor.fin360.model.PaymentPromise;
import com.pritelor.fin360.model.PlanEntry;
import com.pritelor.fin360.model.PosCashSession;
import com.pritelor.fin360.model.PrintFormatDefinition;
import com.pritelor.fin360.model.ProductService;
import com.pritelor.fin360.model.Proforma;
import com.pritelor.fin360.model.RetentionTaxCatalogEntry;
import com.pritelor.fin360.model.RideTemplate;
import com.pritelor.fin360.model.RideUsageRecord;
import com.pritelor.fin360.model.RoleProfile;
import com.pritelor.fin360.model.SriCompanyConfig;
import com.pritelor.fin360.model.TaskItem;
import com.pritelor.fin360.model.UserAccount;
import com.pritelor.fin360.model.VatRate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Persistencia local relacional sobre HSQLDB con versionado de esquema, checksums y respaldo ZIP verificado. */
public class HsqlDataStore implements BackupCapableDataStore, DataStore, SequenceStore{
    /**
     * The two maps hold per-row checksums from the last successful read or write. entityHashes is
     * keyed by entityKey(type,id), and retentionHashes by catalog id. write compares against them
     * to skip unchanged rows and uses their keys to find rows to delete, so they must only be
     * replaced after a commit.
     */
    private final Path databasePath; private final String jdbcUrl; private final Map<String,Long> entityHashes=new HashMap<>(); private final Map<String,Long> retentionHashes=new HashMap<>();
    /**
     * Joins entity type and id into one map key; write splits keys back at the first occurrence,
     * so an entity type must never contain this character.
     */
    private static final char SEPARATOR='\u001F';
    /**
     * Allows classes in the com.pritelor.fin360 packages and their subpackages, plus classes of the
     * java.base module. Any other class in a stored payload is rejected.
     */
    private static final ObjectInputFilter PAYLOAD_FILTER=ObjectInputFilter.Config.createFilter("com.pritelor.fin360.**;java.base/*;!*");
    /**
     * The platform's separators become forward slashes so a Windows path still forms a valid JDBC
     * file URL; on Linux a backslash is part of a folder name and stays.
     */
    public HsqlDataStore(Path dbFile){databasePath=dbFile.toAbsolutePath().normalize();jdbcUrl="jdbc:hsqldb:file:"+databasePath.toString().replace(java.io.File.separatorChar,'/');
        // Loads the HSQLDB JDBC driver before the first connection is opened.
        try{Files.createDirectories(databasePath.getParent());Class.forName("org.hsqldb.jdbcDriver");
            // A database already at schema version 1 to 3 is zipped into a fixed sibling folder
            // before migrate changes it; a new database (no history table) or one already at
            // version 4 gets no backup.
            try(Connection c=openConnection()){if(hasTable(c,"SCHEMA_HISTORY")&&schemaVersion(c)>0&&schemaVersion(c)<4)createBackup(databasePath.getParent().resolve("backup_antes_R011"));}
            // Any failure in directory creation, driver loading, backup or migration surfaces as
            // an unchecked exception, so the store cannot be built half-initialised.
            migrate();}catch(Exception e){throw new RuntimeException("No se pudo iniciar la base relacional local",e);}
    }
    /**
     * Each operation opens its own connection as user SA with an empty password. Autocommit is
     * forced on, so methods that need a transaction switch it off and restore it in their finally
     * blocks.
     */
    private Connection openConnection()throws SQLException{Connection c=DriverManager.getConnection(jdbcUrl,"SA","");c.setAutoCommit(true);return c;}
    /**
     * Returns true on any failure too, including a missing ENTITY_STORE table, so callers treat an
     * unreadable store as empty.
     */
    public boolean isStoreEmpty(){try(Connection c=openConnection();Statement s=c.createStatement();ResultSet r=s.executeQuery("SELECT COUNT(*) FROM ENTITY_STORE")){r.next();return r.getInt(1)==0;}catch(Exception e){return true;}}
    /**
     * All migration steps run in one transaction on one connection. Each step re-reads the version
     * recorded so far, so a database at version 2 runs only steps 3 and 4. A failure rolls back
     * and rethrows.
     */
    private void migrate()throws SQLException{try(Connection c=openConnection()){c.setAutoCommit(false);try{
        // On a fresh database the history table is empty, MAX(VERSION) yields NULL, and
        // schemaVersion reads that as 0, so every step below runs.
        if(!hasTable(c,"SCHEMA_HISTORY"))c.createStatement().executeUpdate("CREATE CACHED TABLE SCHEMA_HISTORY (VERSION INTEGER PRIMARY KEY, DESCRIPTION VARCHAR(200), INSTALLED_ON TIMESTAMP)");
        // Version 1 creates the key/value metadata table and the generic entity table, where each
        // row is one serialized object keyed by (ENTITY_TYPE, ENTITY_ID).
        if(schemaVersion(c)<1){c.createStatement().executeUpdate("CREATE CACHED TABLE APP_META (META_KEY VARCHAR(80) PRIMARY KEY, META_VALUE VARCHAR(4000))");c.createStatement().executeUpdate("CREATE CACHED TABLE ENTITY_STORE (ENTITY_TYPE VARCHAR(60) NOT NULL, ENTITY_ID VARCHAR(160) NOT NULL, COMPANY_ID VARCHAR(160), PAYLOAD LONGVARBINARY NOT NULL, PRIMARY KEY (ENTITY_TYPE, ENTITY_ID))");recordMigration(c,1,"Estructura relacional local y persistencia por entidad");}
        // Version 2 adds one counter row per company, establishment, emission point and document
        // code; NEXT_NUMBER is the number nextSequence will hand out next.
        if(schemaVersion(c)<2){c.createStatement().executeUpdate("CREATE CACHED TABLE DOCUMENT_SEQUENCES (COMPANY_ID VARCHAR(160) NOT NULL, ESTABLISHMENT_CODE VARCHAR(3) NOT NULL, EMISSION_POINT VARCHAR(3) NOT NULL, DOCUMENT_CODE VARCHAR(2) NOT NULL, NEXT_NUMBER INTEGER NOT NULL, PRIMARY KEY (COMPANY_ID, ESTABLISHMENT_CODE, EMISSION_POINT, DOCUMENT_CODE))");recordMigration(c,2,"Secuenciales fiscales transaccionales");}
        // Index creation errors are swallowed so an index that already exists cannot block the
        // step; version 3 is recorded either way.
        if(schemaVersion(c)<3){try{c.createStatement().executeUpdate("CREATE INDEX IDX_ENTITY_COMPANY ON ENTITY_STORE (COMPANY_ID)");}catch(SQLException ignored){}try{c.createStatement().executeUpdate("CREATE INDEX IDX_ENTITY_TYPE ON ENTITY_STORE (ENTITY_TYPE)");}catch(SQLException ignored){}recordMigration(c,3,"Índices de aislamiento por empresa y tipo");}
        // Version 4 adds the typed retention catalog. Its column order must match
        // bindCatalogInsert, because write inserts with positional VALUES and no column list.
        if(schemaVersion(c)<4){c.createStatement().executeUpdate("CREATE CACHED TABLE RETENTION_TAX_CATALOG (ID VARCHAR(160) PRIMARY KEY, COMPANY_ID VARCHAR(160) NOT NULL, TAX_TYPE VARCHAR(5) NOT NULL, CODE VARCHAR(12) NOT NULL, CONCEPT VARCHAR(2000) NOT NULL, PERCENTAGE DECIMAL(8,4) NOT NULL, VALID_FROM DATE, VALID_TO DATE, ACTIVE BOOLEAN NOT NULL, FREE_PERCENTAGE BOOLEAN NOT NULL, NORMATIVE_SOURCE VARCHAR(1000), SOURCE_URL VARCHAR(2000), NOTE VARCHAR(4000))");c.createStatement().executeUpdate("CREATE INDEX IDX_RETENTION_SCOPE ON RETENTION_TAX_CATALOG(COMPANY_ID,TAX_TYPE,CODE,VALID_FROM)");recordMigration(c,4,"Catálogo de retenciones tipado y versionado");}
        // Autocommit is switched back on even after a rollback, since the connection is closed
        // right after anyway and other code assumes the default.
        c.commit();}catch(SQLException e){c.rollback();throw e;}finally{c.setAutoCommit(true);}}}
    /**
     * Looks the table up by exact name through JDBC metadata; the names passed are upper case
     * because HSQLDB stores unquoted identifiers that way.
     */
    private boolean hasTable(Connection c,String t)throws SQLException{try(ResultSet r=c.getMetaData().getTables(null,null,t,new String[]{"TABLE"})){return r.next();}}
    /**
     * Returns 0 when no migration has been recorded, because getInt maps SQL NULL to 0.
     */
    private int schemaVersion(Connection c)throws SQLException{try(Statement s=c.createStatement();ResultSet r=s.executeQuery("SELECT MAX(VERSION) FROM SCHEMA_HISTORY")){return r.next()?r.getInt(1):0;}}
    /**
     * Stamps each applied migration with the local date and time.
     */
    private void recordMigration(Connection c,int v,String d)throws SQLException{try(PreparedStatement ps=c.prepareStatement("INSERT INTO SCHEMA_HISTORY(VERSION,DESCRIPTION,INSTALLED_ON) VALUES(?,?,?)")){ps.setInt(1,v);ps.setString(2,d);ps.setTimestamp(3,Timestamp.valueOf(LocalDateTime.now()));ps.executeUpdate();}}
    /**
     * Every list starts empty and the owner config starts as a new object, so types with no stored
     * rows come back as empty lists instead of null.
     */
    @Override public synchronized AppData read(){try(Connection c=openConnection()){AppData app=new AppData();app.companies=new ArrayList<>();app.documents=new ArrayList<>();app.cashMovements=new ArrayList<>();app.posCashSessions=new ArrayList<>();app.bankMovements=new ArrayList<>();app.plans=new ArrayList<>();app.categories=new ArrayList<>();app.subcategories=new ArrayList<>();app.costCenters=new ArrayList<>();app.accounts=new ArrayList<>();app.customers=new ArrayList<>();app.productsServices=new ArrayList<>();app.inventoryMovements=new ArrayList<>();app.vatRates=new ArrayList<>();app.debitNoteReasons=new ArrayList<>();app.tasks=new ArrayList<>();app.paymentPromises=new ArrayList<>();app.auditTrail=new ArrayList<>();app.electronicInvoices=new ArrayList<>();app.electronicRetentions=new ArrayList<>();app.sriConfigs=new ArrayList<>();app.establishments=new ArrayList<>();app.emissionPoints=new ArrayList<>();app.retentionTaxCatalog=new ArrayList<>();app.communicationConfigs=new ArrayList<>();app.users=new ArrayList<>();app.roles=new ArrayList<>();app.rideTemplates=new ArrayList<>();app.rideUsageRecords=new ArrayList<>();app.proformas=new ArrayList<>();app.printFormats=new ArrayList<>();app.generalCatalogs=new ArrayList<>();app.generalCatalogItems=new ArrayList<>();app.ownerSystemConfig=new OwnerSystemConfig();
        // Only two metadata keys are read. A null last company becomes an empty string, and a
        // non-numeric APP_SCHEMA value keeps AppData's default schemaVersion.
        try(Statement s=c.createStatement();ResultSet r=s.executeQuery("SELECT META_KEY,META_VALUE FROM APP_META")){while(r.next()){String k=r.getString(1);String v=r.getString(2);if("LAST_COMPANY_ID".equals(k))app.lastCompanyId=v==null?"":v;else if("APP_SCHEMA".equals(k)){try{app.schemaVersion=Integer.parseInt(v);}catch(Exception ignored){}}}}
        // The hash is recorded from the raw payload before deserializing, so it matches what write
        // computes for an unchanged object. Payloads that deserialize to null are skipped. Rows of
        // an unlisted type are not loaded but keep a hash, so the next write, which never produces
        // them, deletes them. The same holds for RET_CATALOG rows, which write never produces. A
        // payload rejected by PAYLOAD_FILTER throws and fails the whole read.
        entityHashes.clear();try(Statement s=c.createStatement();ResultSet r=s.executeQuery("SELECT ENTITY_TYPE,ENTITY_ID,PAYLOAD FROM ENTITY_STORE")){while(r.next()){String type=r.getString(1);String id=r.getString(2);byte[] payload=r.getBytes(3);entityHashes.put(entityKey(type,id),checksum(payload));Object o=deserialize(payload);if(o==null)continue;switch(type){case"COMPANY"->app.companies.add((Company)o);case"FIN_DOCUMENT"->app.documents.add((FinancialDocument)o);case"CASH"->app.cashMovements.add((CashMovement)o);case"POS_CASH_SESSION"->app.posCashSessions.add((PosCashSession)o);case"BANK"->app.bankMovements.add((BankMovement)o);case"PLAN"->app.plans.add((PlanEntry)o);case"CATEGORY"->app.categories.add((NamedItem)o);case"SUBCATEGORY"->app.subcategories.add((NamedItem)o);case"COST_CENTER"->app.costCenters.add((NamedItem)o);case"ACCOUNT"->app.accounts.add((NamedItem)o);case"CUSTOMER"->app.customers.add((Customer)o);case"PRODUCT"->app.productsServices.add((ProductService)o);case"INVENTORY"->app.inventoryMovements.add((InventoryMovement)o);case"VAT"->app.vatRates.add((VatRate)o);case"ND_REASON"->app.debitNoteReasons.add((DebitNoteReason)o);case"TASK"->app.tasks.add((TaskItem)o);case"PROMISE"->app.paymentPromises.add((PaymentPromise)o);case"AUDIT"->app.auditTrail.add((AuditEntry)o);case"EINVOICE"->app.electronicInvoices.add((ElectronicInvoice)o);case"ERETENTION"->app.electronicRetentions.add((ElectronicRetention)o);case"SRI_CONFIG"->app.sriConfigs.add((SriCompanyConfig)o);case"ESTABLISHMENT"->app.establishments.add((Establishment)o);case"EMISSION_POINT"->app.emissionPoints.add((EmissionPointConfig)o);case"RET_CATALOG"->app.retentionTaxCatalog.add((RetentionTaxCatalogEntry)o);case"COMM_CONFIG"->app.communicationConfigs.add((CommunicationConfig)o);case"USER"->app.users.add((UserAccount)o);case"ROLE"->app.roles.add((RoleProfile)o);case"RIDE_TEMPLATE"->app.rideTemplates.add((RideTemplate)o);case"RIDE_USAGE"->app.rideUsageRecords.add((RideUsageRecord)o);case"PROFORMA"->app.proformas.add((Proforma)o);case"PRINT_FORMAT"->app.printFormats.add((PrintFormatDefinition)o);case"GENERAL_CATALOG"->app.generalCatalogs.add((GeneralCatalog)o);case"GENERAL_CATALOG_ITEM"->app.generalCatalogItems.add((GeneralCatalogItem)o);case"OWNER_CONFIG"->app.ownerSystemConfig=(OwnerSystemConfig)o;default->{}}}}
        // Rebuilds each catalog entry from typed columns and hashes its re-serialized form, so
        // write's checksum of the same unchanged entry matches and the row is skipped. The typed
        // rows replace any serialized RET_CATALOG entries only when the table has at least one
        // row. Otherwise those legacy entries stay, and the next write copies them into the typed
        // table.
        retentionHashes.clear(); try(Statement s=c.createStatement(); ResultSet r=s.executeQuery("SELECT * FROM RETENTION_TAX_CATALOG")){ java.util.List<RetentionTaxCatalogEntry> catalog=new java.util.ArrayList<>(); while(r.next()){ RetentionTaxCatalogEntry e=new RetentionTaxCatalogEntry(); e.id=r.getString("ID"); e.companyId=r.getString("COMPANY_ID"); e.taxType=r.getString("TAX_TYPE"); e.code=r.getString("CODE"); e.name=r.getString("CONCEPT"); e.percentage=r.getDouble("PERCENTAGE"); java.sql.Date f=r.getDate("VALID_FROM"); java.sql.Date t=r.getDate("VALID_TO"); e.validFrom=f==null?null:f.toLocalDate(); e.validTo=t==null?null:t.toLocalDate(); e.active=r.getBoolean("ACTIVE"); e.freePercentage=r.getBoolean("FREE_PERCENTAGE"); e.normativeSource=r.getString("NORMATIVE_SOURCE"); e.sourceUrl=r.getString("SOURCE_URL"); e.note=r.getString("NOTE"); catalog.add(e); retentionHashes.put(e.id,checksum(serialize(e))); } if(!catalog.isEmpty()) app.retentionTaxCatalog=catalog; }
        // Stored sequence counters are applied after legacy normalisation so they land on the
        // emission point objects that are finally returned; any failure becomes an unchecked
        // exception.
        AppData normalized=FileDataStore.normalizeLegacy(app);loadSequences(c,normalized);return normalized;}catch(Exception e){throw new RuntimeException("No se pudo leer la base relacional local",e);}}
    /**
     * All rows are serialized and hashed before any SQL runs. A repeated type/id pair aborts with
     * an IOException, and the transaction is rolled back. Rows whose hash matches the last read or
     * write are skipped; others are updated, or inserted when the update touches no row. Only keys
     * known from the previous cache and now absent are deleted. An entity without an id gets a
     * fresh random key on every write, so its row is replaced each time. Catalog entries without
     * an id get a UUID written back into the entry itself, so it stays stable afterwards.
     */
    @Override public synchronized void write(AppData app)throws IOException{try(Connection c=openConnection()){c.setAutoCommit(false);try{List<EntityRow> rows=new ArrayList<>();addRows(rows,"COMPANY",app.companies);addRows(rows,"FIN_DOCUMENT",app.documents);addRows(rows,"CASH",app.cashMovements);addRows(rows,"POS_CASH_SESSION",app.posCashSessions);addRows(rows,"BANK",app.bankMovements);addRows(rows,"PLAN",app.plans);addRows(rows,"CATEGORY",app.categories);addRows(rows,"SUBCATEGORY",app.subcategories);addRows(rows,"COST_CENTER",app.costCenters);addRows(rows,"ACCOUNT",app.accounts);addRows(rows,"CUSTOMER",app.customers);addRows(rows,"PRODUCT",app.productsServices);addRows(rows,"INVENTORY",app.inventoryMovements);addRows(rows,"VAT",app.vatRates);addRows(rows,"ND_REASON",app.debitNoteReasons);addRows(rows,"TASK",app.tasks);addRows(rows,"PROMISE",app.paymentPromises);addRows(rows,"AUDIT",app.auditTrail);addRows(rows,"EINVOICE",app.electronicInvoices);addRows(rows,"ERETENTION",app.electronicRetentions);addRows(rows,"SRI_CONFIG",app.sriConfigs);addRows(rows,"ESTABLISHMENT",app.establishments);addRows(rows,"EMISSION_POINT",app.emissionPoints);addRows(rows,"COMM_CONFIG",app.communicationConfigs);addRows(rows,"USER",app.users);addRows(rows,"ROLE",app.roles);addRows(rows,"RIDE_TEMPLATE",app.rideTemplates);addRows(rows,"RIDE_USAGE",app.rideUsageRecords);addRows(rows,"PROFORMA",app.proformas);addRows(rows,"PRINT_FORMAT",app.printFormats);addRows(rows,"GENERAL_CATALOG",app.generalCatalogs);addRows(rows,"GENERAL_CATALOG_ITEM",app.generalCatalogItems);addRow(rows,"OWNER_CONFIG","OWNER","",app.ownerSystemConfig); Map<String,Long> newHashes=new HashMap<>(); Set<String> presentEntities=new HashSet<>(); try(PreparedStatement update=c.prepareStatement("UPDATE ENTITY_STORE SET COMPANY_ID=?,PAYLOAD=? WHERE ENTITY_TYPE=? AND ENTITY_ID=?");PreparedStatement insert=c.prepareStatement("INSERT INTO ENTITY_STORE(ENTITY_TYPE,ENTITY_ID,COMPANY_ID,PAYLOAD) VALUES(?,?,?,?)");PreparedStatement delete=c.prepareStatement("DELETE FROM ENTITY_STORE WHERE ENTITY_TYPE=? AND ENTITY_ID=?")){for(EntityRow row:rows){String key=entityKey(row.entityType,row.entityId);if(!presentEntities.add(key))throw new IOException("ID interno duplicado: "+row.entityType+" / "+row.entityId);newHashes.put(key,row.hash);if(Objects.equals(entityHashes.get(key),row.hash))continue;update.setString(1,row.companyId);update.setBytes(2,row.payload);update.setString(3,row.entityType);update.setString(4,row.entityId);if(update.executeUpdate()==0){insert.setString(1,row.entityType);insert.setString(2,row.entityId);insert.setString(3,row.companyId);insert.setBytes(4,row.payload);insert.executeUpdate();}}for(String key:new ArrayList<>(entityHashes.keySet())){if(!newHashes.containsKey(key)){int p=key.indexOf(SEPARATOR);if(p>0){delete.setString(1,key.substring(0,p));delete.setString(2,key.substring(p+1));delete.executeUpdate();}}}} Map<String,Long> newRetentionHashes=new HashMap<>(); Set<String> retentionIds=new HashSet<>(); try(PreparedStatement upd=c.prepareStatement("UPDATE RETENTION_TAX_CATALOG SET COMPANY_ID=?,TAX_TYPE=?,CODE=?,CONCEPT=?,PERCENTAGE=?,VALID_FROM=?,VALID_TO=?,ACTIVE=?,FREE_PERCENTAGE=?,NORMATIVE_SOURCE=?,SOURCE_URL=?,NOTE=? WHERE ID=?"); PreparedStatement ins=c.prepareStatement("INSERT INTO RETENTION_TAX_CATALOG VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)"); PreparedStatement del=c.prepareStatement("DELETE FROM RETENTION_TAX_CATALOG WHERE ID=?")){ for(RetentionTaxCatalogEntry e:app.retentionTaxCatalog){ if(e.id==null||e.id.isBlank())e.id=UUID.randomUUID().toString(); if(!retentionIds.add(e.id))throw new IOException("ID de retención duplicado: "+e.id); long h=checksum(serialize(e)); newRetentionHashes.put(e.id,h); if(Objects.equals(retentionHashes.get(e.id),h))continue; bindCatalogUpdate(upd,e); upd.setString(13,e.id); if(upd.executeUpdate()==0){bindCatalogInsert(ins,e);ins.executeUpdate();} } for(String old:new ArrayList<>(retentionHashes.keySet())) if(!newRetentionHashes.containsKey(old)){del.setString(1,old);del.executeUpdate();} }upsertAppMeta(c,"LAST_COMPANY_ID",app.lastCompanyId==null?"":app.lastCompanyId);upsertAppMeta(c,"APP_SCHEMA",String.valueOf(app.schemaVersion));
        // Pushes each emission point's counter into DOCUMENT_SEQUENCES under its establishment's
        // code. A point whose establishment is not found is skipped, and a counter below 1 is
        // stored as 1; upsertSequence never lowers a stored value.
        for(EmissionPointConfig point:app.emissionPoints){Establishment est=app.establishments.stream().filter(e->Objects.equals(e.id,point.establishmentId)).findFirst().orElse(null);if(est!=null)upsertSequence(c,point.companyId,est.code,point.code,point.documentCode,Math.max(1,point.nextSequential));}
        // The checksum caches are replaced only after the commit succeeds, so after a rollback
        // they still describe the database. IOExceptions pass through unchanged; anything else is
        // wrapped.
        c.commit();entityHashes.clear();entityHashes.putAll(newHashes);retentionHashes.clear();retentionHashes.putAll(newRetentionHashes);}catch(Exception e){c.rollback();throw e;}finally{c.setAutoCommit(true);}}catch(Exception e){if(e instanceof IOException io)throw io;throw new IOException("No se pudo guardar la base relacional local",e);}}

    /**
     * Reserves one number in its own transaction. The result is the largest of 1, minimum and the
     * stored next number, and that value plus one is stored. Example: stored 7 with minimum 3
     * returns 7 and stores 8; minimum 10 returns 10 and stores 11; with no row and minimum 0, it
     * returns 1 and inserts 2.
     */
    @Override public synchronized int nextSequence(String companyId,String establishmentCode,String emissionPoint,String documentCode,int minimum)throws IOException{try(Connection c=openConnection()){c.setAutoCommit(false);try{int current=Math.max(1,minimum);try(PreparedStatement ps=c.prepareStatement("SELECT NEXT_NUMBER FROM DOCUMENT_SEQUENCES WHERE COMPANY_ID=? AND ESTABLISHMENT_CODE=? AND EMISSION_POINT=? AND DOCUMENT_CODE=?")){ps.setString(1,companyId);ps.setString(2,establishmentCode);ps.setString(3,emissionPoint);ps.setString(4,documentCode);try(ResultSet rs=ps.executeQuery()){if(rs.next())current=Math.max(current,rs.getInt(1));}}
        // Writes the following number back; an update count of 0 means no counter row exists yet
        // for this key.
        int updated;try(PreparedStatement up=c.prepareStatement("UPDATE DOCUMENT_SEQUENCES SET NEXT_NUMBER=? WHERE COMPANY_ID=? AND ESTABLISHMENT_CODE=? AND EMISSION_POINT=? AND DOCUMENT_CODE=?")){up.setInt(1,current+1);up.setString(2,companyId);up.setString(3,establishmentCode);up.setString(4,emissionPoint);up.setString(5,documentCode);updated=up.executeUpdate();}
        // First use of a key creates its row already advanced past the number being returned.
        if(updated==0){try(PreparedStatement in=c.prepareStatement("INSERT INTO DOCUMENT_SEQUENCES(COMPANY_ID,ESTABLISHMENT_CODE,EMISSION_POINT,DOCUMENT_CODE,NEXT_NUMBER) VALUES(?,?,?,?,?)")){in.setString(1,companyId);in.setString(2,establishmentCode);in.setString(3,emissionPoint);in.setString(4,documentCode);in.setInt(5,current+1);in.executeUpdate();}}
        // The number is returned only after the commit, so a failed reservation hands out nothing
        // and the counter is unchanged.
        c.commit();return current;}catch(Exception e){c.rollback();throw e;}finally{c.setAutoCommit(true);}}catch(Exception e){throw new IOException("No se pudo reservar el secuencial",e);}}
    /**
     * For each stored counter, finds the company's establishment with that code, then raises
     * nextSequential on every emission point of that establishment with the same point and
     * document code. Values are only raised, never lowered. Counters with no matching
     * establishment are ignored.
     */
    private void loadSequences(Connection c,AppData app)throws SQLException{try(Statement st=c.createStatement();ResultSet rs=st.executeQuery("SELECT COMPANY_ID,ESTABLISHMENT_CODE,EMISSION_POINT,DOCUMENT_CODE,NEXT_NUMBER FROM DOCUMENT_SEQUENCES")){while(rs.next()){String cid=rs.getString(1),est=rs.getString(2),point=rs.getString(3),doc=rs.getString(4);int next=rs.getInt(5);Establishment establishment=app.establishments.stream().filter(e->Objects.equals(e.companyId,cid)&&Objects.equals(e.code,est)).findFirst().orElse(null);if(establishment!=null)app.emissionPoints.stream().filter(p->Objects.equals(p.companyId,cid)&&Objects.equals(p.establishmentId,establishment.id)&&Objects.equals(p.code,point)&&Objects.equals(p.documentCode,doc)).forEach(p->p.nextSequential=Math.max(p.nextSequential,next));}}}

    /**
     * Only moves a counter forward. Example: stored 12 and next 9 leaves 12; stored 5 and next 9
     * stores 9. The insert relies on the column order created in migration version 2.
     */
    private void upsertSequence(Connection c,String cid,String est,String point,String doc,int next)throws SQLException{int existing=0;try(PreparedStatement ps=c.prepareStatement("SELECT NEXT_NUMBER FROM DOCUMENT_SEQUENCES WHERE COMPANY_ID=? AND ESTABLISHMENT_CODE=? AND EMISSION_POINT=? AND DOCUMENT_CODE=?")){ps.setString(1,cid);ps.setString(2,est);ps.setString(3,point);ps.setString(4,doc);try(ResultSet rs=ps.executeQuery()){if(rs.next())existing=rs.getInt(1);}}if(existing>=next)return;int updated;try(PreparedStatement up=c.prepareStatement("UPDATE DOCUMENT_SEQUENCES SET NEXT_NUMBER=? WHERE COMPANY_ID=? AND ESTABLISHMENT_CODE=? AND EMISSION_POINT=? AND DOCUMENT_CODE=?")){up.setInt(1,next);up.setString(2,cid);up.setString(3,est);up.setString(4,point);up.setString(5,doc);updated=up.executeUpdate();}if(updated==0){try(PreparedStatement in=c.prepareStatement("INSERT INTO DOCUMENT_SEQUENCES VALUES(?,?,?,?,?)")){in.setString(1,cid);in.setString(2,est);in.setString(3,point);in.setString(4,doc);in.setInt(5,next);in.executeUpdate();}}}

    /**
     * Binds columns 1 to 12 in the UPDATE's SET order; the caller binds the ID at parameter 13.
     * BigDecimal.valueOf uses the double's shortest decimal form, so 2.75 is stored as 2.75 and
     * not as its binary expansion.
     */
    private static void bindCatalogUpdate(PreparedStatement ps,RetentionTaxCatalogEntry e)throws SQLException{ps.setString(1,e.companyId==null?"":e.companyId);ps.setString(2,e.taxType);ps.setString(3,e.code);ps.setString(4,e.name);ps.setBigDecimal(5,BigDecimal.valueOf(e.percentage));ps.setDate(6,e.validFrom==null?null:Date.valueOf(e.validFrom));ps.setDate(7,e.validTo==null?null:Date.valueOf(e.validTo));ps.setBoolean(8,e.active);ps.setBoolean(9,e.freePercentage);ps.setString(10,e.normativeSource);ps.setString(11,e.sourceUrl);ps.setString(12,e.note);}

    /**
     * Same values as bindCatalogUpdate but with ID first, matching the RETENTION_TAX_CATALOG
     * column order; a null company becomes an empty string because that column is NOT NULL.
     */
    private static void bindCatalogInsert(PreparedStatement ps,RetentionTaxCatalogEntry e)throws SQLException{ps.setString(1,e.id);ps.setString(2,e.companyId==null?"":e.companyId);ps.setString(3,e.taxType);ps.setString(4,e.code);ps.setString(5,e.name);ps.setBigDecimal(6,BigDecimal.valueOf(e.percentage));ps.setDate(7,e.validFrom==null?null:Date.valueOf(e.validFrom));ps.setDate(8,e.validTo==null?null:Date.valueOf(e.validTo));ps.setBoolean(9,e.active);ps.setBoolean(10,e.freePercentage);ps.setString(11,e.normativeSource);ps.setString(12,e.sourceUrl);ps.setString(13,e.note);}

/**
 * One prepared ENTITY_STORE row, so each object is serialized and checksummed once per write.
 */
private record EntityRow(String entityType,String entityId,String companyId,byte[] payload,long hash){}
    /**
     * A null collection or a null element adds nothing; id and company are read reflectively from
     * each element.
     */
    private void addRows(List<EntityRow> rows,String type,Collection<?> values)throws Exception{if(values==null)return;for(Object value:values)if(value!=null)addRow(rows,type,readId(value),readCompanyId(value),value);}
    /**
     * A null or blank id becomes a random UUID, and a null company an empty string.
     */
    private void addRow(List<EntityRow> rows,String type,String id,String companyId,Object value)throws Exception{if(value==null)return;String safeId=id==null||id.isBlank()?UUID.randomUUID().toString():id;byte[] payload=serialize(value);rows.add(new EntityRow(type,safeId,companyId==null?"":companyId,payload,checksum(payload)));}
    /**
     * The checksum puts the CRC32 value in the upper 32 bits and XORs the payload length into the
     * lower 32. Example: a 100-byte payload with CRC c gives (c<<32)^100. Null or empty input
     * gives 0.
     */
    private static String entityKey(String type,String id){return type+SEPARATOR+(id==null?"":id);}private static long checksum(byte[] bytes){CRC32 crc=new CRC32();if(bytes!=null)crc.update(bytes);long size=bytes==null?0:bytes.length;return(crc.getValue()<<32)^(size&0xffffffffL);}
    /**
     * Reads a public field named id. A class without one gets a random UUID, and a null value
     * returns null, which addRow also replaces with a UUID.
     */
    private static String readId(Object o){try{Object v=o.getClass().getField("id").get(o);return v==null?null:String.valueOf(v);}catch(Exception e){return UUID.randomUUID().toString();}}
    /**
     * Reads a public companyId field; a missing field or a null value both yield an empty string,
     * so ENTITY_STORE.COMPANY_ID is never null.
     */
    private static String readCompanyId(Object o){try{Object v=o.getClass().getField("companyId").get(o);return v==null?"":String.valueOf(v);}catch(Exception e){return "";}}
    /**
     * Uses standard Java serialization, so any change to an object's serialized form changes its
     * checksum and causes a rewrite.
     */
    private static byte[] serialize(Object o)throws IOException{ByteArrayOutputStream out=new ByteArrayOutputStream();try(ObjectOutputStream os=new ObjectOutputStream(out)){os.writeObject(o);}return out.toByteArray();}
    /**
     * The filter is set before readObject, so a payload naming a class outside the allowed set
     * fails with an exception instead of being built.
     */
    private static Object deserialize(byte[] payload)throws IOException,ClassNotFoundException{if(payload==null)return null;try(ObjectInputStream is=new ObjectInputStream(new ByteArrayInputStream(payload))){is.setObjectInputFilter(PAYLOAD_FILTER);return is.readObject();}}
    /**
     * Same update-then-insert pattern as the sequence and entity writes; it runs inside the
     * caller's transaction.
     */
    private void upsertAppMeta(Connection c,String key,String value)throws SQLException{int u;try(PreparedStatement up=c.prepareStatement("UPDATE APP_META SET META_VALUE=? WHERE META_KEY=?")){up.setString(1,value);up.setString(2,key);u=up.executeUpdate();}if(u==0){try(PreparedStatement in=c.prepareStatement("INSERT INTO APP_META(META_KEY,META_VALUE) VALUES(?,?)")){in.setString(1,key);in.setString(2,value);in.executeUpdate();}}}
    /**
     * The description shows the absolute database path.
     */
    @Override public String getStoreType(){return"LOCAL_RELATIONAL_HSQLDB";}@Override public String description(){return"Base relacional local embebida · "+databasePath.toAbsolutePath();}public Path getDatabasePath(){return databasePath;}
    /**
     * CHECKPOINT runs first so committed changes reach the database files, and its failure is
     * ignored. The zip name combines a second-resolution timestamp with 8 UUID characters, so two
     * backups in the same second still differ. Every regular file named after the database file
     * plus a dot is copied flat, except .lck and .log files.
     */
    @Override public synchronized Path createBackup(Path directory)throws IOException{try{Files.createDirectories(directory);checkpoint();Path zip=directory.resolve("NORTEX_"+LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))+"_"+UUID.randomUUID().toString().substring(0,8)+".zip");String prefix=databasePath.getFileName().toString()+".";try(ZipOutputStream out=new ZipOutputStream(Files.newOutputStream(zip));Stream<Path> st=Files.list(databasePath.getParent())){for(Path p:st.filter(Files::isRegularFile).filter(x->x.getFileName().toString().startsWith(prefix)).filter(x->!x.getFileName().toString().endsWith(".lck")&&!x.getFileName().toString().endsWith(".log")).toList()){out.putNextEntry(new ZipEntry(p.getFileName().toString()));Files.copy(p,out);out.closeEntry();}}return zip;}catch(Exception e){throw new IOException("No se pudo crear el respaldo",e);}}
    /**
     * The zip is checked in full before anything is touched. Each entry's base name must start
     * with the database file name plus a dot, and there must be a .properties file and a .data or
     * .script file. Only then is the database shut down, every current file with that prefix
     * deleted, and the entries extracted by base name only. migrate then brings an older backup up
     * to the current schema.
     */
    @Override public synchronized void restoreBackup(Path backupFile)throws IOException{if(backupFile==null||!Files.isRegularFile(backupFile))throw new IOException("Respaldo inexistente.");String prefix=databasePath.getFileName().toString()+".";boolean props=false,data=false;int files=0;try(ZipFile zip=new ZipFile(backupFile.toFile())){Enumeration<? extends ZipEntry> en=zip.entries();while(en.hasMoreElements()){ZipEntry e=en.nextElement();if(e.isDirectory())continue;String n=Paths.get(e.getName()).getFileName().toString();if(!n.startsWith(prefix))throw new IOException("El archivo no corresponde a una base NORTEX compatible: "+n);files++;props|=n.endsWith(".properties");data|=n.endsWith(".data")||n.endsWith(".script");}}catch(ZipException e){throw new IOException("El archivo seleccionado no es un respaldo ZIP válido.",e);}if(files==0||!props||!data)throw new IOException("El respaldo está incompleto o no contiene una base válida.");try{shutdownDatabase();try(Stream<Path> st=Files.list(databasePath.getParent())){for(Path p:st.filter(Files::isRegularFile).filter(x->x.getFileName().toString().startsWith(prefix)).toList())Files.deleteIfExists(p);}try(ZipInputStream in=new ZipInputStream(Files.newInputStream(backupFile))){ZipEntry e;while((e=in.getNextEntry())!=null){if(e.isDirectory()){in.closeEntry();continue;}Files.copy(in,databasePath.getParent().resolve(Paths.get(e.getName()).getFileName().toString()),StandardCopyOption.REPLACE_EXISTING);in.closeEntry();}}migrate();}catch(Exception e){throw new IOException("No se pudo restaurar el respaldo",e);}}
    /**
     * SHUTDOWN makes HSQLDB close its files and release its lock, and the next openConnection
     * reopens the database. Failures in both checkpoint and shutdown are ignored.
     */
    private void checkpoint(){try(Connection c=openConnection();Statement s=c.createStatement()){s.execute("CHECKPOINT");}catch(Exception ignored){}}private void shutdownDatabase(){try(Connection c=openConnection();Statement s=c.createStatement()){s.execute("SHUTDOWN");}catch(Exception ignored){}}public synchronized void shutdown(){shutdownDatabase();}
}
