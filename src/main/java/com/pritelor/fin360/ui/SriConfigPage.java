/*
 * Swing page that edits the active company's SRI electronic-invoicing setup: issuer and signature
 * data, establishments, and emission points with their RIDE templates. The constructor builds four
 * tabs and then calls refresh, which rebuilds the fields and both tables from the company, config
 * and lists held by AppService. Each save, edit or toggle action changes those shared model
 * objects in place, records an audit entry, calls app.save and then refresh, so the screen shows
 * the stored state after a change. Column 0 of each table holds the entity id, which is how a
 * selected row is mapped back to its model object. Certificate passwords are kept in char arrays
 * that are zero-filled after use.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.einvoice.WindowsCredentialProtector;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.EmissionPointConfig;
import com.pritelor.fin360.model.Establishment;
import com.pritelor.fin360.model.RideTemplate;
import com.pritelor.fin360.model.SriCompanyConfig;
import com.pritelor.fin360.service.AppService;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public class SriConfigPage extends AbstractPage
{
    private final JTextField issuerRuc=new JTextField();
    private final JTextField special=new JTextField();
    private final JTextField p12=new JTextField();
    /**
     * The four version fields are made read-only in the constructor and are only ever filled by
     * refresh from the company's SRI config.
     */
    private final JTextField invoiceVersion=new JTextField();
    private final JTextField creditNoteVersion=new JTextField();
    private final JTextField debitNoteVersion=new JTextField();
    private final JTextField retentionVersion=new JTextField();
    /**
     * The items "NO" and "SI" are also the stored values of accountingObliged, so refresh selects
     * the item directly from the company value, using "NO" when it is null.
     */
    private final JComboBox<String> accounting=new JComboBox(new String[]{"NO","SI"});
    /**
     * These labels are not stored as shown: saveGeneral maps any label starting with
     * "PRECONFIGURADA" to "PRECONFIGURADA" and anything else to "SOLICITAR", and refresh maps them
     * back.
     */
    private final JComboBox<String> signatureMode=new JComboBox(new String[]{"SOLICITAR EN CADA EMISIÓN","PRECONFIGURADA POR EMPRESA"});
    /**
     * The stored password is never shown here; refresh and saveGeneral clear the field, and only
     * non-empty input replaces the protected value in the config.
     */
    private final JPasswordField savedPassword=new JPasswordField();
    private final JLabel emitter=new JLabel(),passwordState=new JLabel(),fiscalSummary=new JLabel();
    /**
     * The ID column is the lookup key that selectedEst reads from the model row.
     */
    private final DefaultTableModel estModel=UiUtil.createTableModel(new String[]{"ID","Código","Nombre comercial","Dirección","Tipo","Logo","Estado"});
    private final JTable estTable=new JTable(estModel);
    /**
     * As with establishments, the ID column is what selectedPoint matches against the emission
     * point list.
     */
    private final DefaultTableModel pointModel=UiUtil.createTableModel(new String[]{"ID","Establecimiento","Tipo comprobante","Ambiente","Punto emisión","Próx. secuencial","RIDE hoja","RIDE térmico","Estado","Observación"});
    private final JTable pointTable=new JTable(pointModel);

    /**
     * The panels are built first and refresh runs last, so the first view already holds the active
     * company's data.
     */
    public SriConfigPage(AppService app)
    {
        super(app,"Configuración SRI","Configuración operativa del emisor, firma, establecimientos, puntos de emisión y formatos RIDE.");
        invoiceVersion.setEditable(false);
        creditNoteVersion.setEditable(false);
        debitNoteVersion.setEditable(false);
        retentionVersion.setEditable(false);
        JTabbedPane tabs=new JTabbedPane();
        tabs.addTab("General / firma",generalPanel());
        tabs.addTab("Establecimientos",establishmentsPanel());
        tabs.addTab("Puntos de emisión",pointsPanel());
        tabs.addTab("Avanzado",advancedPanel());
        add(tabs,BorderLayout.CENTER); refresh();
    }

    private JComponent generalPanel()
    {
        JPanel emitterCard=Theme.createCard(new GridLayout(0,2,8,8)); emitterCard.setBorder(BorderFactory.createTitledBorder("Datos del emisor"));
        emitterCard.add(new JLabel("Emisor activo")); emitterCard.add(emitter); emitterCard.add(new JLabel("RUC emisor SRI")); emitterCard.add(issuerRuc); emitterCard.add(new JLabel("Resumen fiscal")); emitterCard.add(fiscalSummary);
        emitterCard.add(new JLabel("Obligado a llevar contabilidad")); emitterCard.add(accounting); emitterCard.add(new JLabel("Contribuyente especial")); emitterCard.add(special);
        JPanel signatureCard=Theme.createCard(new GridLayout(0,2,8,8)); signatureCard.setBorder(BorderFactory.createTitledBorder("Firma electrónica"));
        signatureCard.add(new JLabel("Modo")); signatureCard.add(signatureMode); signatureCard.add(new JLabel("Certificado PKCS12 (.p12/.pfx)"));
        JPanel certificatePanel=new JPanel(new BorderLayout(6,0)); certificatePanel.add(p12,BorderLayout.CENTER); JButton browse=Theme.secondaryButton("Seleccionar..."); browse.addActionListener(e->chooseCert()); certificatePanel.add(browse,BorderLayout.EAST); signatureCard.add(certificatePanel);
        signatureCard.add(new JLabel("Clave predeterminada protegida")); JPanel passwordPanel=new JPanel(new BorderLayout(6,0)); passwordPanel.add(savedPassword,BorderLayout.CENTER); passwordPanel.add(passwordState,BorderLayout.EAST); signatureCard.add(passwordPanel);
        JButton test=Theme.secondaryButton("Probar certificado"); test.addActionListener(e->testCertificate()); signatureCard.add(new JLabel("Validación")); signatureCard.add(test);
        JButton saveGeneral=Theme.primaryButton("Guardar configuración"); saveGeneral.addActionListener(e->saveGeneral());
        JPanel content=new JPanel(); content.setOpaque(false); content.setLayout(new BoxLayout(content,BoxLayout.Y_AXIS)); content.add(emitterCard); content.add(Box.createVerticalStrut(8)); content.add(signatureCard);
        JPanel main=new JPanel(new BorderLayout(10,10)); main.setOpaque(false); main.add(content,BorderLayout.NORTH); main.add(UiUtil.wrapPanel(saveGeneral),BorderLayout.SOUTH);
        return new JScrollPane(main);
    }

    private JComponent advancedPanel()
    {
        JPanel versions=Theme.createCard(new GridLayout(0,2,8,8));
        versions.add(new JLabel("Versión Factura")); versions.add(invoiceVersion); versions.add(new JLabel("Versión Nota de Crédito")); versions.add(creditNoteVersion);
        versions.add(new JLabel("Versión Nota de Débito")); versions.add(debitNoteVersion); versions.add(new JLabel("Versión Retención")); versions.add(retentionVersion);
        // The environment is read only once, when this panel is built; refresh does not update
        // this note.
        String environment=app.getSriEnvironment(); JTextArea note=new JTextArea("Versiones definidas en base al esquema soportado por el sistema. No requieren edición manual.\n\nAmbiente actual: "+environment+"\nLas opciones del ambiente se administran desde la configuración autorizada.");
        note.setEditable(false); note.setLineWrap(true); note.setWrapStyleWord(true); note.setBackground(Theme.workingBackground); note.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        JPanel result=new JPanel(new BorderLayout(8,8)); result.setOpaque(false); result.add(versions,BorderLayout.NORTH); result.add(note,BorderLayout.CENTER);
        return result;
    }

    private JComponent establishmentsPanel()
    {
        JButton add=Theme.primaryButton("+ Agregar establecimiento"), edit=Theme.secondaryButton("Editar"), state=Theme.warningButton("Activar / desactivar");
        // Editing needs a selected row; with no selection the button does nothing.
        add.addActionListener(e->editEst(null)); edit.addActionListener(e->{Establishment establishment=selectedEst(); if(establishment!=null) editEst(establishment);});
        // Flips the active flag on the shared object, audits the new state, saves, then refresh
        // redraws the table with the new status.
        state.addActionListener(e->{Establishment establishment=selectedEst(); if(establishment!=null){establishment.active=!establishment.active;app.recordAudit(establishment.companyId,"ESTABLECIMIENTO",establishment.id,"CAMBIO_ESTADO",establishment.active?"Activo":"Inactivo");app.save();refresh();}});
        JPanel card=Theme.createCard(new BorderLayout(8,8)); card.add(UiUtil.wrapPanel(add,edit,state),BorderLayout.NORTH); card.add(UiUtil.scrollableTable(estTable),BorderLayout.CENTER); return card;
    }

    private JComponent pointsPanel()
    {
        JButton add=Theme.primaryButton("+ Agregar tipo / punto"), edit=Theme.secondaryButton("Editar"), state=Theme.warningButton("Activar / desactivar");
        add.addActionListener(e->editPoint(null)); edit.addActionListener(e->{EmissionPointConfig point=selectedPoint(); if(point!=null) editPoint(point);});
        // Same toggle flow as for establishments, keyed by the emission point's own id and
        // company.
        state.addActionListener(e->{EmissionPointConfig point=selectedPoint(); if(point!=null){point.active=!point.active;app.recordAudit(point.companyId,"PUNTO_EMISION",point.id,"CAMBIO_ESTADO",point.active?"Activo":"Inactivo");app.save();refresh();}});
        JPanel card=Theme.createCard(new BorderLayout(8,8)); card.add(UiUtil.wrapPanel(add,edit,state),BorderLayout.NORTH); card.add(UiUtil.scrollableTable(pointTable),BorderLayout.CENTER); return card;
    }

    /**
     * Clears both tables first, so with no active company they stay empty while the other fields
     * keep whatever they last showed.
     */
    @Override public void refresh()
    {
        Company company=app.getActiveCompany();
        estModel.setRowCount(0); pointModel.setRowCount(0);
        if(company==null) { emitter.setText("Sin empresa activa"); return; }
        // The config is normalized before any of its values are read into the fields.
        SriCompanyConfig config=app.getSriConfig(company.id); config.normalize();
        emitter.setText(company.name+" · "+company.taxId);
        fiscalSummary.setText((company.rimpe?"RIMPE "+company.rimpeType:"Régimen general")+" · "+(company.retentionAgent?"Agente ret. "+company.retentionAgentResolution:"No agente ret."));
        // A derived RUC is only written into the in-memory config here, since refresh calls no
        // save. Example: tax id "09-1234567-8" strips to "0912345678", 10 digits, giving
        // "0912345678001"; a 13-digit id is used unchanged.
        if(config.issuerRuc==null || config.issuerRuc.isBlank())
        {
            // A 10-digit tax id gets the "001" suffix to form the issuer RUC
            String taxId=company.taxId==null?"":company.taxId.replaceAll("\\D","");
            config.issuerRuc=taxId.length()==10 ? taxId+"001" : taxId;
        }
        issuerRuc.setText(config.issuerRuc); accounting.setSelectedItem(company.accountingObliged==null?"NO":company.accountingObliged);
        special.setText(company.specialContributor==null?"":company.specialContributor); p12.setText(config.p12Path);
        invoiceVersion.setText(config.invoiceVersion); creditNoteVersion.setText(config.creditNoteVersion); debitNoteVersion.setText(config.debitNoteVersion); retentionVersion.setText(config.retentionVersion);
        // Any stored mode other than "PRECONFIGURADA" in any letter case, including null, is shown
        // as a prompt on every emission.
        signatureMode.setSelectedItem("PRECONFIGURADA".equalsIgnoreCase(config.signatureMode)?"PRECONFIGURADA POR EMPRESA":"SOLICITAR EN CADA EMISIÓN");
        savedPassword.setText("");
        // Stored passwords without the "JCE1:" prefix are in an older format and must be entered again
        passwordState.setText(config.p12PasswordProtected==null||config.p12PasswordProtected.isBlank()?"Sin clave guardada":(config.p12PasswordProtected.startsWith("JCE1:")?"Clave protegida ✓":"Clave anterior · reingrese"));
        // The global establishment list is filtered by company id, and the logo column shows only
        // the file name, or a note that the company logo is used when the path is blank.
        for(Establishment establishment:app.getAppData().establishments) if(Objects.equals(establishment.companyId,company.id))
            estModel.addRow(new Object[]{establishment.id,establishment.code,establishment.commercialName,establishment.address,establishment.type,establishment.logoPath==null||establishment.logoPath.isBlank()?"Usa logo empresa":new File(establishment.logoPath).getName(),establishment.active?"Activo":"Inactivo"});
        for(EmissionPointConfig point:app.getAppData().emissionPoints) if(Objects.equals(point.companyId,company.id))
        {
            // An emission point whose establishment cannot be found is still listed, with "?" as
            // the establishment code.
            Establishment establishment=app.findEstablishment(point.establishmentId);
            pointModel.addRow(new Object[]{point.id,establishment==null?"?":establishment.code,point.documentLabel(),point.environment,point.code,point.nextSequential,rideName(point.rideTemplateFullId),rideName(point.rideTemplateThermalId),point.active?"Activo":"Inactivo",point.note});
        }
    }

    /**
     * Turns a template id into a display name: a null or unknown id gives the standard label,
     * otherwise name plus version, e.g. "Factura A v2".
     */
    private String rideName(String id)
    {
        RideTemplate template=app.findRideTemplate(id);
        return template==null?"Estándar / predeterminado":template.name+" v"+template.version;
    }

    /**
     * All checks run before the config is touched, so any thrown validation error leaves config
     * and company unchanged and only shows its message.
     */
    private void saveGeneral()
    {
        Company company=app.getActiveCompany(); if(company==null) return;
        // The password is read outside the try so the finally block can zero it on every path.
        char[] password=savedPassword.getPassword();
        try
        {
            SriCompanyConfig config=app.getSriConfig(company.id);
            // Non-digits are stripped before the length check, so "0912345678-001" is accepted as
            // "0912345678001", while 12 or 14 digits are rejected.
            String ruc=issuerRuc.getText().replaceAll("\\D",""); if(!ruc.matches("\\d{13}")) throw new IllegalArgumentException("RUC SRI debe tener 13 dígitos.");
            String matrixAddress=app.getMatrixAddress(company); if(matrixAddress.isBlank()) throw new IllegalArgumentException("Configure una dirección en el establecimiento MATRIZ.");
            String mode=String.valueOf(signatureMode.getSelectedItem()).startsWith("PRECONFIGURADA")?"PRECONFIGURADA":"SOLICITAR";
            // Starts from the already stored protected password, so saving with an empty password
            // field keeps the previous one.
            String protectedPassword=config.p12PasswordProtected;
            // Preconfigured mode needs a certificate path and either a new password or one stored
            // earlier; in prompt mode the stored value is carried over unchanged.
            if(mode.equals("PRECONFIGURADA"))
            {
                if(p12.getText().trim().isBlank()) throw new IllegalArgumentException("Seleccione archivo P12/PFX.");
                if(password.length>0) protectedPassword=WindowsCredentialProtector.protect(password);
                if(protectedPassword==null||protectedPassword.isBlank()) throw new IllegalArgumentException("Ingrese la clave del certificado al menos una vez.");
            }
            config.issuerRuc=ruc;
            // The company's matrix address is filled from the config only when it is empty, never
            // overwritten here.
            config.matrixAddress=matrixAddress; if(company.matrixAddress==null || company.matrixAddress.isBlank()) company.matrixAddress=matrixAddress;
            config.accountingObliged=String.valueOf(accounting.getSelectedItem()); config.specialContributor=special.getText().trim();
            config.p12Path=p12.getText().trim(); config.normalize();
            config.signatureMode=mode; config.p12PasswordProtected=protectedPassword;
            // Accounting and special-contributor values are kept in both the config and the
            // company object.
            company.accountingObliged=config.accountingObliged; company.specialContributor=config.specialContributor;
            app.recordAudit(company.id,"SRI_CONFIG",company.id,"ACTUALIZAR","Configuración general/firma · ambiente "+app.getSriEnvironment()); app.save();
            UiUtil.showInfo(this,"Configuración guardada."); refresh();
        }
        catch(Exception error) { UiUtil.showInfo(this,"Revise los datos: "+error.getMessage()); }
        finally { Arrays.fill(password,'\0'); savedPassword.setText(""); }
    }

    /**
     * Loads the certificate as a PKCS12 store with the entered or stored password, picks the first
     * alias holding a private key and checks the certificate's validity at the current time,
     * reporting subject and dates.
     */
    private void testCertificate()
    {
        Company company=app.getActiveCompany(); if(company==null) return; char[] password=null;
        try
        {
            // A null result means the password dialog was cancelled, so the method returns
            // silently and password stays null.
            SriCompanyConfig config=app.getSriConfig(company.id); PathAndPwd certificate=getCertificate(config); if(certificate==null) return;
            password=certificate.password(); KeyStore store=KeyStore.getInstance("PKCS12");
            try(InputStream input=new FileInputStream(certificate.path())) { store.load(input,password); }
            String alias=null; Enumeration<String> aliases=store.aliases();
            // Aliases holding only certificates are skipped; the first key entry found is used.
            while(aliases.hasMoreElements()) { String candidate=aliases.nextElement(); if(store.isKeyEntry(candidate)) { alias=candidate; break; } }
            if(alias==null) throw new IllegalStateException("El archivo no contiene una clave privada utilizable.");
            // checkValidity throws when the current time is outside the validity period, and the
            // catch below shows that message.
            X509Certificate certificateX509=(X509Certificate)store.getCertificate(alias); certificateX509.checkValidity();
            UiUtil.showInfo(this,"Certificado válido para la fecha actual.\nTitular: "+certificateX509.getSubjectX500Principal()+"\nVálido desde: "+certificateX509.getNotBefore()+"\nVálido hasta: "+certificateX509.getNotAfter());
        }
        catch(Exception error) { UiUtil.showInfo(this,"No se pudo validar el certificado: "+error.getMessage()); }
        finally { if(password!=null) Arrays.fill(password,'\0'); }
    }

    /**
     * Builds the path and password used for a certificate test, taking the path from the text
     * field rather than the saved config, so a freshly chosen, unsaved file can be tested.
     */
    private PathAndPwd getCertificate(SriCompanyConfig config) throws Exception
    {
        String path=p12.getText().trim(); if(path.isBlank()) throw new IllegalArgumentException("Seleccione el certificado.");
        char[] password=null;
        // The stored password is used only when the saved config is in preconfigured mode and
        // holds a protected value.
        if("PRECONFIGURADA".equalsIgnoreCase(config.signatureMode)&&config.p12PasswordProtected!=null&&!config.p12PasswordProtected.isBlank())
        {
            // A failure to unprotect the stored value is swallowed so the user is prompted instead
            // of the test aborting.
            try { password=WindowsCredentialProtector.unprotect(config.p12PasswordProtected); } catch(Exception ignored) { password=null; }
        }
        if(password==null||password.length==0)
        {
            JPasswordField field=new JPasswordField();
            // Cancelling the dialog returns null; pressing OK with an empty field still returns an
            // empty password.
            if(UiUtil.showFormDialog(this,UiUtil.formGrid("Clave del certificado",field),"Clave del certificado",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)!=JOptionPane.OK_OPTION) return null;
            password=field.getPassword();
        }
        return new PathAndPwd(path,password);
    }

    /**
     * Converts the view row to a model row so sorting does not change which id is read, then looks
     * the establishment up by that id.
     */
    private Establishment selectedEst()
    { int row=estTable.getSelectedRow(); if(row<0) return null; return app.findEstablishment(String.valueOf(estModel.getValueAt(estTable.convertRowIndexToModel(row),0))); }

    /**
     * Linear search of all emission points for the first one whose id equals the selected row's
     * id.
     */
    private EmissionPointConfig selectedPoint()
    { int row=pointTable.getSelectedRow(); if(row<0) return null; String id=String.valueOf(pointModel.getValueAt(pointTable.convertRowIndexToModel(row),0)); return app.getAppData().emissionPoints.stream().filter(candidate->Objects.equals(candidate.id,id)).findFirst().orElse(null); }

    /**
     * An existing establishment is edited in place; its fields are only assigned after every check
     * passes, so a rejected form leaves it unchanged.
     */
    private void editEst(Establishment oldEstablishment)
    {
        Company company=app.getActiveCompany(); if(company==null) return; boolean isNew=oldEstablishment==null;
        Establishment establishment=isNew?new Establishment():oldEstablishment;
        JTextField code=new JTextField(establishment.code), name=new JTextField(establishment.commercialName), address=new JTextField(establishment.address), logo=new JTextField(establishment.logoPath);
        JComboBox<String> type=new JComboBox(new String[]{"MATRIZ","SUCURSAL"}); type.setSelectedItem(establishment.type);
        JButton browse=Theme.secondaryButton("Logo..."); browse.addActionListener(e->{JFileChooser chooser=new JFileChooser(); if(chooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION) logo.setText(chooser.getSelectedFile().getAbsolutePath());});
        JPanel logoPanel=new JPanel(new BorderLayout(5,0)); logoPanel.add(logo,BorderLayout.CENTER); logoPanel.add(browse,BorderLayout.EAST);
        JPanel form=new JPanel(new GridLayout(0,2,8,8)); form.add(new JLabel("Código (3 dígitos)")); form.add(code); form.add(new JLabel("Nombre comercial")); form.add(name); form.add(new JLabel("Dirección")); form.add(address); form.add(new JLabel("Tipo")); form.add(type); form.add(new JLabel("Logo opcional (vacío = empresa)")); form.add(logoPanel);
        if(UiUtil.showFormDialog(this,form,isNew?"Nuevo establecimiento":"Editar establecimiento",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)!=JOptionPane.OK_OPTION) return;
        try
        {
            // The code is normalized first so the duplicate check compares stored forms, e.g. "1"
            // and "001" collide.
            String normalizedCode=toThreeDigitCode(code.getText());
            // Duplicates are checked within the active company only, and the object being edited
            // is excluded by reference.
            if(app.getAppData().establishments.stream().anyMatch(other->other!=establishment&&Objects.equals(other.companyId,company.id)&&Objects.equals(other.code,normalizedCode))) throw new IllegalArgumentException("Ya existe el establecimiento "+normalizedCode);
            if(address.getText().trim().isBlank()) throw new IllegalArgumentException("Dirección requerida.");
            establishment.companyId=company.id; establishment.code=normalizedCode; establishment.commercialName=name.getText().trim(); establishment.address=address.getText().trim(); establishment.type=String.valueOf(type.getSelectedItem()); establishment.logoPath=logo.getText().trim();
            // Only new establishments get a generated id and are appended to the shared list.
            if(isNew) { establishment.id=UniqueIdUtil.withUniqueSuffix("EST"); app.getAppData().establishments.add(establishment); }
            // Saving a MATRIZ establishment copies its address to the company and to both the
            // matrix and establishment addresses of the SRI config.
            if("MATRIZ".equalsIgnoreCase(establishment.type)) { company.matrixAddress=establishment.address; SriCompanyConfig config=app.getSriConfig(company.id); config.matrixAddress=establishment.address; config.establishmentAddress=establishment.address; }
            app.recordAudit(company.id,"ESTABLECIMIENTO",establishment.id,isNew?"CREAR":"EDITAR",establishment.code+" · "+establishment.commercialName); app.save(); refresh();
        }
        catch(Exception error) { UiUtil.showInfo(this,error.getMessage()); }
    }

    /**
     * Needs at least one establishment to choose from; otherwise it only shows a hint.
     */
    private void editPoint(EmissionPointConfig oldPoint)
    {
        Company company=app.getActiveCompany(); if(company==null) return; var establishments=app.listEstablishments(); if(establishments.isEmpty()) { UiUtil.showInfo(this,"Primero cree un establecimiento."); return; }
        boolean isNew=oldPoint==null; EmissionPointConfig point=isNew?new EmissionPointConfig():oldPoint;
        JComboBox establishmentCombo=new JComboBox(establishments.toArray(new Establishment[0])); if(!isNew) { Establishment current=app.findEstablishment(point.establishmentId); if(current!=null) establishmentCombo.setSelectedItem(current); }
        JComboBox<String> documentCombo=new JComboBox(new String[]{"01 - Factura","03 - Liquidación de compra","04 - Nota de crédito","05 - Nota de débito","06 - Guía de remisión","07 - Comprobante de retención"});
        // The document type is preselected from the point's code, with "01" for a new point whose
        // code is null.
        selectDoc(documentCombo,point.documentCode); JTextField code=new JTextField(point.code); JTextField next=new JTextField(String.valueOf(point.nextSequential)); JTextField note=new JTextField(point.note);
        JComboBox<Object> fullRide=new JComboBox<>(), thermalRide=new JComboBox<>();
        // Reloads the RIDE templates that match the selected document type
        Runnable loadRides=()->
        {
            // The first two characters of the label are the document code, e.g. "04 - Nota de
            // crédito" gives "04".
            String selectedCode=String.valueOf(documentCombo.getSelectedItem()).substring(0,2);
            fullRide.removeAllItems(); thermalRide.removeAllItems(); fullRide.addItem("Estándar / predeterminado"); thermalRide.addItem("Sin formato térmico");
            for(RideTemplate template:app.listRideTemplates(company.id)) if(Objects.equals(template.documentCode,selectedCode)&&template.active)
            {
                // Templates whose paper type starts with "TERMICA" go to the thermal list; all
                // others, including a null type, go to the full-page list.
                if(template.paperType!=null&&template.paperType.startsWith("TERMICA")) thermalRide.addItem(template);
                else fullRide.addItem(template);
            }
            // The point's saved templates are reselected when they are in the new lists; otherwise
            // the placeholder at index 0 stays selected.
            selectRide(fullRide,point.rideTemplateFullId); selectRide(thermalRide,point.rideTemplateThermalId);
        };
        // The listener reloads the template lists on each document-type change, and the direct run
        // fills them before the dialog opens.
        documentCombo.addActionListener(e->loadRides.run()); loadRides.run();
        JPanel form=new JPanel(new GridLayout(0,2,8,8)); form.add(new JLabel("Establecimiento")); form.add(establishmentCombo); form.add(new JLabel("Tipo comprobante")); form.add(documentCombo); form.add(new JLabel("Punto emisión (3 dígitos)")); form.add(code); form.add(new JLabel("Ambiente efectivo")); form.add(new JLabel(app.getSriEnvironment()+" · administrado por propietario/usuario")); form.add(new JLabel("Próximo secuencial")); form.add(next); form.add(new JLabel("RIDE hoja completa")); form.add(fullRide); form.add(new JLabel("RIDE térmico / Zebra")); form.add(thermalRide); form.add(new JLabel("Observación")); form.add(note);
        if(UiUtil.showFormDialog(this,form,isNew?"Nuevo punto / tipo":"Editar punto / tipo",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)!=JOptionPane.OK_OPTION) return;
        try
        {
            // The sequential is clamped to at least 1, so "0" or "-5" become 1, while non-numeric
            // text throws and is caught below.
            Establishment establishment=(Establishment)establishmentCombo.getSelectedItem(); String normalizedCode=toThreeDigitCode(code.getText()); String docCode=String.valueOf(documentCombo.getSelectedItem()).substring(0,2); int sequential=Math.max(1,Integer.parseInt(next.getText().trim()));
            // A point is unique by company, establishment, point code and document type; the same
            // point code may exist for other document types.
            if(app.getAppData().emissionPoints.stream().anyMatch(other->other!=point&&Objects.equals(other.companyId,company.id)&&Objects.equals(other.establishmentId,establishment.id)&&Objects.equals(other.code,normalizedCode)&&Objects.equals(other.documentCode,docCode))) throw new IllegalArgumentException("Ya existe esa combinación establecimiento/punto/tipo.");
            // The environment is overwritten with the application's current environment on every
            // save, not kept from the stored point.
            point.companyId=company.id; point.establishmentId=establishment.id; point.code=normalizedCode; point.documentCode=docCode; point.environment=app.getSriEnvironment(); point.nextSequential=sequential; point.note=note.getText().trim(); point.rideTemplateFullId=selectedRideId(fullRide); point.rideTemplateThermalId=selectedRideId(thermalRide);
            // Only new points get a generated id and are appended to the shared list.
            if(isNew) { point.id=UniqueIdUtil.withUniqueSuffix("PE"); app.getAppData().emissionPoints.add(point); }
            app.recordAudit(company.id,"PUNTO_EMISION",point.id,isNew?"CREAR":"EDITAR",establishment.code+"-"+normalizedCode+" · "+docCode+" · sec "+sequential); app.save(); refresh();
        }
        catch(Exception error) { UiUtil.showInfo(this,error.getMessage()); }
    }

    /**
     * Placeholder strings are not templates, so selecting one stores an empty id.
     */
    private static String selectedRideId(JComboBox<Object> combo)
    { return combo.getSelectedItem() instanceof RideTemplate template?template.id:""; }

    /**
     * A blank id, or one not in the current list, leaves the combo on its placeholder.
     */
    private static void selectRide(JComboBox<Object> combo,String rideId)
    {
        if(rideId==null||rideId.isBlank()) return;
        for(int index=0;index<combo.getItemCount();index++) if(combo.getItemAt(index) instanceof RideTemplate template&&Objects.equals(template.id,rideId))
        {
            combo.setSelectedIndex(index); return;
        }
    }

    /**
     * Only sets the path field; the choice is stored when the general configuration is saved.
     */
    private void chooseCert()
    {
        JFileChooser chooser=new JFileChooser();
        if(chooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION) p12.setText(chooser.getSelectedFile().getAbsolutePath());
    }

    /**
     * Strips non-digits and zero-pads to three digits: "2" gives "002", "A-12" gives "012", empty
     * input gives "001", and values above 999 are rejected; a digit string too long for an int
     * throws NumberFormatException.
     */
    private static String toThreeDigitCode(String value)
    { String digits=value==null?"":value.replaceAll("\\D",""); int number=Integer.parseInt(digits.isBlank()?"1":digits); if(number>999) throw new IllegalArgumentException("El código debe tener máximo 3 dígitos."); return String.format("%03d",number); }

    /**
     * Selects the first label starting with the code, or "01" when the code is null; when nothing
     * matches, the current selection stays.
     */
    private static void selectDoc(JComboBox<String> combo,String code)
    {
        for(int index=0;index<combo.getItemCount();index++) if(combo.getItemAt(index).startsWith(code==null?"01":code))
        {
            combo.setSelectedIndex(index); return;
        }
    }

    /**
     * Carries the certificate path together with its password; the caller owns the array and
     * zero-fills it after loading the key store.
     */
    private record PathAndPwd(String path,char[] password) {}
}
