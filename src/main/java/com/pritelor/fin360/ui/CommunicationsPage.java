/*
 * Edits the active company's communication settings for email and WhatsApp, plus two settings that
 * belong to this workstation: the local email client and the Thunderbird path. refresh copies the
 * stored CommunicationConfig and workstation settings into the form, turning stored codes into
 * combo labels. save reverses that mapping, protects a newly typed SMTP password, saves the
 * workstation settings, records an audit entry, saves the application data, and then refreshes.
 * Both methods do nothing when there is no active company.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.einvoice.WindowsCredentialProtector;
import com.pritelor.fin360.model.CommunicationConfig;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.service.AppService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class CommunicationsPage extends AbstractPage {
    /**
     * The selected text is stored unchanged in cfg.defaultChannel.
     */
    private final JComboBox<String> channel = new JComboBox<>(new String[] { "EMAIL", "WHATSAPP", "AMBOS" });
    /**
     * Labels map to the stored codes by prefix: a label starting with "SMTP" saves "SMTP", any
     * other label saves "CLIENTE_LOCAL".
     */
    private final JComboBox<String> emailOutput = new JComboBox<>(new String[] { "CLIENTE_LOCAL", "SMTP (configuración preparada)" });
    /**
     * Stored in workstation settings, not the company config: a label starting with "Mozilla"
     * saves "THUNDERBIRD", anything else saves "DEFAULT".
     */
    private final JComboBox<String> localEmailClient = new JComboBox<>(new String[] {
            "Correo predeterminado del sistema", "Mozilla Thunderbird" });
    private final JTextField thunderbirdPath = new JTextField();
    private final JTextField subject = new JTextField();
    private final JTextField smtpHost = new JTextField();
    private final JTextField smtpPort = new JTextField();
    private final JTextField smtpUser = new JTextField();
    /**
     * Always shown empty after refresh; only a newly typed value replaces the stored protected
     * password.
     */
    private final JPasswordField smtpPassword = new JPasswordField();
    private final JCheckBox ride = new JCheckBox("Adjuntar/preparar RIDE PDF");
    private final JCheckBox xml = new JCheckBox("Adjuntar/preparar XML autorizado");
    private final JCheckBox privacy = new JCheckBox("Respetar preferencias de comunicación del cliente");
    private final JCheckBox tls = new JCheckBox("SMTP TLS/STARTTLS");
    private final JTextArea emailBody = new JTextArea(8, 50), waBody = new JTextArea(8, 50);
    /**
     * Shows only whether a protected password is stored, never the password itself.
     */
    private final JLabel smtpState = new JLabel();

    public CommunicationsPage(AppService app) {
        super(app, "Gestión y comunicaciones",
                "Prepare comunicaciones por correo o WhatsApp y mantenga su historial.");
        JPanel config = Theme.createCard(new GridLayout(0, 2, 8, 8));
        config.add(new JLabel("Canal predeterminado"));
        config.add(channel);
        config.add(new JLabel("Salida de correo"));
        config.add(emailOutput);
        config.add(new JLabel("Cliente de correo de esta estación"));
        config.add(localEmailClient);
        config.add(new JLabel("Ruta Thunderbird"));
        JPanel thunderbirdPanel = new JPanel(new BorderLayout(5, 0));
        thunderbirdPanel.add(thunderbirdPath, BorderLayout.CENTER);
        JButton browseThunderbird = Theme.secondaryButton("Buscar...");
        // The chosen file's absolute path is copied into the text field and is kept only when save
        // runs.
        browseThunderbird.addActionListener(event -> {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                thunderbirdPath.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        thunderbirdPanel.add(browseThunderbird, BorderLayout.EAST);
        config.add(thunderbirdPanel);
        config.add(new JLabel("Asunto correo"));
        config.add(subject);
        config.add(new JLabel("Incluir archivos"));
        JPanel files = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        files.add(ride);
        files.add(xml);
        config.add(files);
        config.add(new JLabel("Privacidad"));
        config.add(privacy);

        JTabbedPane editors = new JTabbedPane();
        JPanel emailPanel = new JPanel(new BorderLayout(8, 8));
        emailBody.setLineWrap(true);
        emailBody.setWrapStyleWord(true);
        emailPanel.add(new JScrollPane(emailBody), BorderLayout.CENTER);
        JPanel smtpPanel = Theme.createCard(new GridLayout(0, 2, 6, 6));
        smtpPanel.add(new JLabel("Servidor SMTP"));
        smtpPanel.add(smtpHost);
        smtpPanel.add(new JLabel("Puerto"));
        smtpPanel.add(smtpPort);
        smtpPanel.add(new JLabel("Usuario"));
        smtpPanel.add(smtpUser);
        smtpPanel.add(new JLabel("Clave SMTP (opcional)"));
        JPanel passwordPanel = new JPanel(new BorderLayout(5, 0));
        passwordPanel.add(smtpPassword, BorderLayout.CENTER);
        passwordPanel.add(smtpState, BorderLayout.EAST);
        smtpPanel.add(passwordPanel);
        smtpPanel.add(new JLabel("Seguridad"));
        smtpPanel.add(tls);
        emailPanel.add(smtpPanel, BorderLayout.SOUTH);
        editors.addTab("Correo", emailPanel);
        waBody.setLineWrap(true);
        waBody.setWrapStyleWord(true);
        editors.addTab("WhatsApp", new JScrollPane(waBody));

        JButton save = Theme.primaryButton("Guardar configuración");
        JButton variables = Theme.secondaryButton("Variables disponibles");
        save.addActionListener(event -> save());
        // Only lists the placeholders that may appear in subject and body templates; nothing is
        // replaced on this page.
        variables.addActionListener(event -> UiUtil.showInfo(this, "Variables: {CLIENTE}, {DOCUMENTO}, {TOTAL}, "
                + "{CLAVE}, {EMPRESA}, {FECHA}, {SALDO}.\n\nThunderbird/correo predeterminado y WhatsApp se abren en "
                + "esta estación; el sistema registra PREPARADO, no afirma que el usuario finalmente haya pulsado Enviar "
                + "fuera de NOVAGEST."));

        JPanel main = new JPanel(new BorderLayout(10, 10));
        main.setOpaque(false);
        main.add(config, BorderLayout.NORTH);
        main.add(editors, BorderLayout.CENTER);
        main.add(UiUtil.wrapPanel(new Component[] { save, variables }), BorderLayout.SOUTH);
        add(main, BorderLayout.CENTER);
        refresh();
    }

    @Override
    public void refresh() {
        Company company = app.getActiveCompany();
        if (company == null) {
            // With no active company the form keeps whatever it showed before.
            return;
        }
        CommunicationConfig cfg = app.getCommunicationConfig(company.id);
        channel.setSelectedItem(cfg.defaultChannel);
        // Any stored value that is null or does not start with "SMTP" is shown as "CLIENTE_LOCAL".
        emailOutput.setSelectedItem(cfg.emailOutput == null || !cfg.emailOutput.startsWith("SMTP")
                ? "CLIENTE_LOCAL" : "SMTP (configuración preparada)");
        subject.setText(cfg.emailSubject);
        emailBody.setText(cfg.emailBody);
        waBody.setText(cfg.whatsappBody);
        ride.setSelected(cfg.includeRide);
        xml.setSelected(cfg.includeXml);
        privacy.setSelected(cfg.respectPrivacyPreferences);
        smtpHost.setText(n(cfg.smtpHost));
        // A stored port of zero or less is shown as 587.
        smtpPort.setText(String.valueOf(cfg.smtpPort <= 0 ? 587 : cfg.smtpPort));
        smtpUser.setText(n(cfg.smtpUser));
        smtpPassword.setText("");
        tls.setSelected(cfg.smtpTls);
        // A null or blank protected value counts as "no password".
        smtpState.setText(cfg.smtpPasswordProtected == null || cfg.smtpPasswordProtected.isBlank()
                ? "Sin clave" : "Protegida ✓");
        String client = app.getWorkstationSettings().getLocalEmailClient();
        // Compared case-insensitively, so "thunderbird" also selects the Thunderbird entry; any
        // other value selects the system default.
        localEmailClient.setSelectedItem("THUNDERBIRD".equalsIgnoreCase(client)
                ? "Mozilla Thunderbird" : "Correo predeterminado del sistema");
        thunderbirdPath.setText(app.getWorkstationSettings().getThunderbirdPath());
    }

    private void save() {
        Company company = app.getActiveCompany();
        if (company == null) {
            return;
        }
        // Read before the try so the finally block can zero the array on every path after this
        // point.
        char[] password = smtpPassword.getPassword();
        try {
            CommunicationConfig cfg = app.getCommunicationConfig(company.id);
            cfg.defaultChannel = String.valueOf(channel.getSelectedItem());
            cfg.emailOutput = String.valueOf(emailOutput.getSelectedItem()).startsWith("SMTP")
                    ? "SMTP" : "CLIENTE_LOCAL";
            cfg.emailSubject = subject.getText();
            cfg.emailBody = emailBody.getText();
            cfg.whatsappBody = waBody.getText();
            cfg.includeRide = ride.isSelected();
            cfg.includeXml = xml.isSelected();
            cfg.respectPrivacyPreferences = privacy.isSelected();
            cfg.smtpHost = smtpHost.getText().trim();
            // A non-numeric or empty port throws here and jumps to the catch before any of the
            // save calls run.
            cfg.smtpPort = Integer.parseInt(smtpPort.getText().trim());
            cfg.smtpUser = smtpUser.getText().trim();
            cfg.smtpTls = tls.isSelected();
            // An empty field keeps the previously stored protected password, so leaving it blank
            // does not remove it.
            if (password.length > 0) {
                cfg.smtpPasswordProtected = WindowsCredentialProtector.protect(password);
            }
            app.getWorkstationSettings().setLocalEmailClient(String.valueOf(localEmailClient.getSelectedItem()).startsWith("Mozilla")
                    ? "THUNDERBIRD" : "DEFAULT");
            app.getWorkstationSettings().setThunderbirdPath(thunderbirdPath.getText().trim());
            // Workstation settings are saved on their own before the audit entry and the main
            // app.save call.
            app.saveWorkstationSettings();
            app.recordAudit(company.id, "COMUNICACION", company.id, "ACTUALIZAR_CONFIG",
                    "Canal " + cfg.defaultChannel + " · cliente local " + app.getWorkstationSettings().getLocalEmailClient());
            app.save();
            UiUtil.showInfo(this, "Configuración de comunicaciones guardada.");
            // Reloads the form, which empties the password field and updates the password status
            // label.
            refresh();
        } catch (Exception exception) {
            UiUtil.showInfo(this, "No se pudo guardar: " + exception.getMessage());
        } finally {
            // Clear the typed password from memory
            Arrays.fill(password, '\0');
        }
    }

    /**
     * Turns null into an empty string so setText never receives null for the SMTP fields.
     */
    private static String n(String value) {
        return value == null ? "" : value;
    }
}
