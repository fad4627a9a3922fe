/*
 * Lets an administrator manage user accounts and role profiles held in the application data of the
 * shared AppService. The constructor builds two tabs whose buttons open modal dialogs. Each dialog
 * checks its input, changes the in-memory UserAccount or RoleProfile, records an audit entry and
 * calls app.save(). It then calls refresh(), which rebuilds both tables from the application data.
 * User changes are also sent to MasterSecurityBridge when it is installed, and creating, editing
 * or toggling profiles is limited to the system owner.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.Company;
import com.pritelor.fin360.model.EmissionPointConfig;
import com.pritelor.fin360.model.Establishment;
import com.pritelor.fin360.model.RoleProfile;
import com.pritelor.fin360.model.UserAccount;
import com.pritelor.fin360.multitenant.MasterLoginDialog;
import com.pritelor.fin360.multitenant.MasterSecurityBridge;
import com.pritelor.fin360.security.PasswordService;
import com.pritelor.fin360.security.Permissions;
import com.pritelor.fin360.service.AppService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public class SecurityPage extends AbstractPage {
    /**
     * Column 0 holds the user id, which selectedUser reads back to find the account. The other
     * columns are display text built in refresh.
     */
    private final DefaultTableModel usersModel = UiUtil.createTableModel(new String[]{"ID", "Usuario", "Nombre", "Roles", "Empresas", "Puntos emisión", "Límite mensual", "Estado", "Último ingreso"});
    private final JTable users = new JTable(usersModel);
    private final DefaultTableModel rolesModel = UiUtil.createTableModel(new String[]{"ID", "Rol", "Descripción", "Permisos", "Estado"});
    private final JTable roles = new JTable(rolesModel);

    public SecurityPage(AppService app) {
        super(app, "Usuarios y permisos", "Administre usuarios y asigne los perfiles autorizados.");
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Usuarios", usersPanel());
        // The label depends on ownership: owners get an editable profiles tab, while other users
        // see the same table for reference only.
        tabs.addTab(app.isSystemOwner() ? "Perfiles / roles" : "Perfiles disponibles", rolesPanel());
        add(tabs, BorderLayout.CENTER);
        // Fills both tables once at construction; every later change calls refresh again.
        refresh();
    }

    /**
     * Builds the user toolbar and table. Each button acts on the current selection and does
     * nothing when no row is selected.
     */
    private JComponent usersPanel() {
        JButton add = Theme.primaryButton("+ Usuario");
        JButton edit = Theme.secondaryButton("Editar");
        JButton reset = Theme.secondaryButton("Restablecer clave");
        JButton active = Theme.secondaryButton("Activar / desactivar");
        JButton recovery = Theme.secondaryButton("Código de recuperación");
        add.addActionListener(e -> editUser(null));
        edit.addActionListener(e -> {
            UserAccount user = selectedUser();
            if (user != null) {
                editUser(user);
            }
        });
        reset.addActionListener(e -> {
            UserAccount user = selectedUser();
            if (user != null) {
                changePassword(user);
            }
        });
        active.addActionListener(e -> {
            UserAccount user = selectedUser();
            if (user != null) {
                // Only deactivating the account of the current session is blocked. Activating it,
                // or toggling any other account, goes ahead.
                if (app.getCurrentUser() != null && Objects.equals(user.id, app.getCurrentUser().id) && user.active) {
                    UiUtil.showInfo(this, "No puede desactivar el usuario con la sesión actual.");
                    return;
                }
                // The flag is flipped on the shared object first, then audited and persisted. When
                // the bridge is present, the same state is pushed to the general access store.
                user.active = !user.active;
                app.recordAudit(app.getActiveCompanyId(), "USUARIO", user.id, "CAMBIO_ESTADO", user.active ? "Activo" : "Inactivo");
                app.save();
                if (MasterSecurityBridge.isInstalled()) {
                    MasterSecurityBridge.updateAccountActive(user);
                }
                refresh();
            }
        });
        // The recovery-code button only appears for the system owner and only when the master
        // security bridge is installed.
        recovery.setVisible(app.isSystemOwner() && MasterSecurityBridge.isInstalled());
        recovery.addActionListener(e -> {
            if (!UiUtil.confirm(this, "¿Generar un nuevo código de recuperación? El código anterior dejará de funcionar.")) {
                return;
            }
            // Confirming issues a new code through the bridge's general access; cancelling leaves
            // the current code in place.
            MasterLoginDialog.showRecoveryCode(MasterSecurityBridge.getGeneralAccess());
        });
        JPanel panel = Theme.createCard(new BorderLayout(8, 8));
        panel.add(UiUtil.wrapPanel(new Component[]{add, edit, reset, active, recovery}), BorderLayout.NORTH);
        panel.add(UiUtil.scrollableTable(users), BorderLayout.CENTER);
        return panel;
    }

    /**
     * Builds the profiles toolbar and table, with editing controls tied to system-owner status.
     */
    private JComponent rolesPanel() {
        JButton add = Theme.primaryButton("+ Perfil");
        JButton edit = Theme.secondaryButton("Editar permisos");
        JButton active = Theme.secondaryButton("Activar / desactivar");
        // Ownership is read once when the panel is built. The listeners below check the captured
        // value again, and editRole checks app.isSystemOwner() once more when it is called.
        boolean canManage = app.isSystemOwner();
        add.setEnabled(canManage);
        edit.setEnabled(canManage);
        active.setEnabled(canManage);
        if (!canManage) {
            String message = "Solo el administrador propietario puede crear o modificar perfiles.";
            add.setToolTipText(message);
            edit.setToolTipText(message);
            active.setToolTipText(message);
        }
        add.addActionListener(e -> {
            if (canManage) {
                editRole(null);
            }
        });
        edit.addActionListener(e -> {
            if (!canManage) {
                return;
            }
            RoleProfile role = selectedRole();
            if (role != null) {
                editRole(role);
            }
        });
        active.addActionListener(e -> {
            if (!canManage) {
                return;
            }
            RoleProfile role = selectedRole();
            if (role != null) {
                // Only the system role with id ROLE_ADMIN is protected from deactivation. Other
                // roles, including other system roles, can be toggled here.
                if (role.systemRole && "ROLE_ADMIN".equals(role.id)) {
                    UiUtil.showInfo(this, "El perfil Administrador del sistema no puede desactivarse.");
                    return;
                }
                role.active = !role.active;
                app.recordAudit(app.getActiveCompanyId(), "ROL", role.id, "CAMBIO_ESTADO", role.active ? "Activo" : "Inactivo");
                app.save();
                refresh();
            }
        });
        JPanel panel = Theme.createCard(new BorderLayout(8, 8));
        JPanel header = new JPanel(new BorderLayout());
        header.setOpaque(false);
        header.add(UiUtil.wrapPanel(new Component[]{add, edit, active}), BorderLayout.WEST);
        if (!canManage) {
            JLabel note = new JLabel("Los perfiles se muestran solo para consulta. Puede asignarlos al crear o editar usuarios.");
            note.setForeground(Theme.mutedText);
            header.add(note, BorderLayout.SOUTH);
        }
        panel.add(header, BorderLayout.NORTH);
        panel.add(UiUtil.scrollableTable(roles), BorderLayout.CENTER);
        return panel;
    }

    @Override
    public void refresh() {
        // Clearing the row count before reloading keeps refresh repeatable without duplicate rows.
        // It also drops the current table selection.
        usersModel.setRowCount(0);
        for (UserAccount user : app.getAppData().users) {
            // Role names are joined in the order of the application's role list, not the user's
            // order. Ids with no matching role are skipped, and no match at all yields an empty
            // string.
            String roles = app.getAppData().roles.stream().filter(r -> user.roleIds.contains(r.id)).map(r -> r.name).reduce((first, second) -> first + ", " + second).orElse("");
            // A null or empty company list means unrestricted access, so it is shown as TODAS;
            // otherwise only the count is shown.
            String companies = user.allowedCompanyIds == null || user.allowedCompanyIds.isEmpty() ? "TODAS" : String.valueOf(user.allowedCompanyIds.size());
            String points = user.allowedEmissionPointIds == null || user.allowedEmissionPointIds.isEmpty() ? "TODOS" : String.valueOf(user.allowedEmissionPointIds.size());
            // A value of zero or less means no limit. For example, a document limit of 50 with an
            // amount limit of 0 gives "50 docs · ∞", while both at 0 gives "SIN LÍMITE".
            String limits = (user.monthlyDocumentLimitTotal <= 0 && user.monthlyAmountLimitTotal <= 0)
                    ? "SIN LÍMITE"
                    : (user.monthlyDocumentLimitTotal <= 0 ? "∞" : user.monthlyDocumentLimitTotal)
                    + " docs · " + (user.monthlyAmountLimitTotal <= 0 ? "∞" : UiUtil.currencyFormat.format(user.monthlyAmountLimitTotal));
            usersModel.addRow(new Object[]{user.id, user.username, user.displayName, roles, companies, points, limits,
                    user.active ? "Activo" : "Inactivo", user.lastLogin});
        }
        rolesModel.setRowCount(0);
        for (RoleProfile role : app.getAppData().roles) {
            rolesModel.addRow(new Object[]{role.id, role.name, role.description, role.permissions.contains("ADMIN_ALL") ? "TODOS" : role.permissions.size(), role.active ? "Activo" : "Inactivo"});
        }
    }

    /**
     * Returns null when nothing is selected, or when the id in the row no longer matches any user
     * in the application data.
     */
    private UserAccount selectedUser() {
        int row = users.getSelectedRow();
        if (row < 0) {
            return null;
        }
        // The view row is converted to a model row before reading the id, so a sorted or filtered
        // table still resolves to the right account.
        String id = String.valueOf(usersModel.getValueAt(users.convertRowIndexToModel(row), 0));
        return app.getAppData().users.stream().filter(u -> Objects.equals(u.id, id)).findFirst().orElse(null);
    }

    private RoleProfile selectedRole() {
        int row = roles.getSelectedRow();
        if (row < 0) {
            return null;
        }
        String id = String.valueOf(rolesModel.getValueAt(roles.convertRowIndexToModel(row), 0));
        return app.getAppData().roles.stream().filter(r -> Objects.equals(r.id, id)).findFirst().orElse(null);
    }

    /**
     * Creates a user when existing is null, otherwise edits that same object in place. Nothing is
     * copied, so the table and the application data see the changes once they are written.
     */
    private void editUser(UserAccount existing) {
        boolean isNew = existing == null;
        UserAccount user = isNew ? new UserAccount() : existing;
        // Missing per-code limit maps are created before the dialog opens. This happens even if
        // the dialog is later cancelled, and it lets the limits table call getOrDefault.
        if (user.monthlyDocumentLimitsByCode == null) {
            user.monthlyDocumentLimitsByCode = new java.util.LinkedHashMap<>();
        }
        if (user.monthlyAmountLimitsByCode == null) {
            user.monthlyAmountLimitsByCode = new java.util.LinkedHashMap<>();
        }
        JTextField username = new JTextField(user.username);
        JTextField display = new JTextField(user.displayName);
        // The login name can only be typed for a new user, but it is still trimmed, upper-cased
        // and checked for duplicates on save.
        username.setEditable(isNew);
        if (!isNew) {
            username.setToolTipText("El usuario de ingreso no se cambia después de crearlo; puede modificar el nombre para mostrar.");
        }
        JTextArea note = new JTextArea(user.note, 4, 35);
        note.setLineWrap(true);
        note.setWrapStyleWord(true);

        // System roles are never offered for assignment.
        JPanel rolesPanel = new JPanel();
        rolesPanel.setLayout(new BoxLayout(rolesPanel, BoxLayout.Y_AXIS));
        Map<RoleProfile, JCheckBox> roleChecks = new LinkedHashMap<>();
        for (RoleProfile role : app.getAppData().roles) {
            // Inactive roles are left out too, so saving from this dialog drops any inactive
            // non-system role the user held.
            if (role.active && !role.systemRole) {
                JCheckBox check = new JCheckBox(role.name, user.roleIds.contains(role.id));
                check.setToolTipText(role.description);
                roleChecks.put(role, check);
                rolesPanel.add(check);
            }
        }
        JScrollPane rolesScroll = new JScrollPane(rolesPanel);
        rolesScroll.setPreferredSize(new Dimension(480, 180));

        JPanel general = UiUtil.formGrid(
                "Usuario de ingreso *", username,
                "Nombre para mostrar *", display,
                "Roles / perfil *", rolesScroll,
                "Observación", new JScrollPane(note));

        // The box starts checked when the stored list is null or empty, which is the same "all
        // companies" rule used in refresh.
        JCheckBox allCompanies = new JCheckBox("Acceso a todas las empresas", user.allowedCompanyIds == null || user.allowedCompanyIds.isEmpty());
        JPanel companiesPanel = new JPanel();
        companiesPanel.setLayout(new BoxLayout(companiesPanel, BoxLayout.Y_AXIS));
        Map<Company, JCheckBox> companyChecks = new LinkedHashMap<>();
        for (Company company : app.getAppData().companies) {
            if (company.active) {
                JCheckBox check = new JCheckBox(company.name + " · " + company.taxId,
                        user.allowedCompanyIds != null && user.allowedCompanyIds.contains(company.id));
                companyChecks.put(company, check);
                companiesPanel.add(check);
            }
        }
        // Checking "all" disables the individual boxes without clearing them. Their state is
        // ignored on save while "all" is checked, and the initial run matches the state loaded
        // from the user.
        Runnable syncCompanies = () -> companyChecks.values().forEach(check -> check.setEnabled(!allCompanies.isSelected()));
        allCompanies.addActionListener(e -> syncCompanies.run());
        syncCompanies.run();
        JScrollPane companiesScroll = new JScrollPane(companiesPanel);
        companiesScroll.setPreferredSize(new Dimension(650, 350));
        JPanel scope = UiUtil.formGrid(
                "Alcance", allCompanies,
                "Empresas permitidas", companiesScroll);

        // Uses the same rule as for companies: a null or empty point list starts as "all points".
        JCheckBox allPoints = new JCheckBox("Acceso a todos los puntos de emisión permitidos por sus empresas",
                user.allowedEmissionPointIds == null || user.allowedEmissionPointIds.isEmpty());
        JPanel pointsPanel = new JPanel();
        pointsPanel.setLayout(new BoxLayout(pointsPanel, BoxLayout.Y_AXIS));
        Map<EmissionPointConfig, JCheckBox> pointChecks = new LinkedHashMap<>();
        // Only active points are offered, sorted by company id, point code and document code. The
        // LinkedHashMap keeps that order, and the default-point combo reuses it.
        app.getAppData().emissionPoints.stream()
                .filter(point -> point.active)
                .sorted(Comparator.comparing((EmissionPointConfig point) -> point.companyId)
                        .thenComparing(point -> point.code)
                        .thenComparing(point -> point.documentCode))
                .forEach(point -> {
                    JCheckBox check = new JCheckBox(pointLabel(point),
                            user.allowedEmissionPointIds != null && user.allowedEmissionPointIds.contains(point.id));
                    pointChecks.put(point, check);
                    pointsPanel.add(check);
                });
        Runnable syncPoints = () -> pointChecks.values().forEach(check -> check.setEnabled(!allPoints.isSelected()));
        allPoints.addActionListener(e -> syncPoints.run());
        syncPoints.run();
        JScrollPane pointsScroll = new JScrollPane(pointsPanel);
        pointsScroll.setPreferredSize(new Dimension(700, 280));
        JComboBox<EmissionPointConfig> defaultPoint = new JComboBox<>();
        // The leading null item stands for "no fixed default point" and is stored as an empty id
        // on save.
        defaultPoint.addItem(null);
        pointChecks.keySet().forEach(defaultPoint::addItem);
        defaultPoint.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Points show the same label as in the checklist, and the null item gets the
                // automatic wording.
                setText(value instanceof EmissionPointConfig point ? pointLabel(point) : "Automático / primer punto permitido");
                return this;
            }
        });
        // Selects the stored default point if it is still among the active points; otherwise the
        // null "automatic" entry stays selected.
        for (int i = 0; i < defaultPoint.getItemCount(); i++) {
            EmissionPointConfig point = defaultPoint.getItemAt(i);
            if (point != null && Objects.equals(point.id, user.defaultEmissionPointId)) {
                defaultPoint.setSelectedIndex(i);
                break;
            }
        }
        JPanel pointsPage = UiUtil.formGrid(
                "Alcance puntos", allPoints,
                "Puntos de emisión", pointsScroll,
                "Punto predeterminado", defaultPoint);

        // Stored negative values are shown as 0. Amounts are formatted with Locale.US so the text
        // uses a dot, which parseDouble0 reads back.
        JTextField limitDocuments = new JTextField(String.valueOf(Math.max(0, user.monthlyDocumentLimitTotal)));
        JTextField limitAmount = new JTextField(String.format(Locale.US, "%.2f", Math.max(0d, user.monthlyAmountLimitTotal)));
        // Only the two limit columns can be edited; the code and label columns are fixed, because
        // the code in column 0 becomes the map key on save.
        DefaultTableModel limitsModel = new DefaultTableModel(new String[]{"Código", "Tipo de documento", "Máx. documentos / mes", "Máx. valor / mes"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return column >= 2;
            }
        };
        // One row per listed document code. A code with no stored limit shows 0, which is also how
        // "no limit" is saved.
        for (String[] type : new String[][]{{"01", "Factura"}, {"04", "Nota de crédito"}, {"05", "Nota de débito"}, {"07", "Retención"}}) {
            limitsModel.addRow(new Object[]{type[0], type[1], user.monthlyDocumentLimitsByCode.getOrDefault(type[0], 0),
                    String.format(Locale.US, "%.2f", user.monthlyAmountLimitsByCode.getOrDefault(type[0], 0d))});
        }
        JTable limitsTable = new JTable(limitsModel);
        Theme.styleDataTable(limitsTable);
        JTextArea limitsHelp = new JTextArea("Los límites se controlan al reservar el secuencial fiscal, no al crear borradores. "
                + "0 = sin límite. Se aplican por usuario y por mes calendario; pueden combinarse límite total y límites por tipo de documento.");
        limitsHelp.setEditable(false);
        limitsHelp.setLineWrap(true);
        limitsHelp.setWrapStyleWord(true);
        limitsHelp.setBackground(Theme.workingBackground);
        JPanel limitsPage = new JPanel(new BorderLayout(8, 8));
        limitsPage.setOpaque(false);
        limitsPage.add(UiUtil.formGrid(
                "Máximo total de documentos / mes", limitDocuments,
                "Máximo valor total / mes", limitAmount), BorderLayout.NORTH);
        limitsPage.add(new JScrollPane(limitsTable), BorderLayout.CENTER);
        limitsPage.add(limitsHelp, BorderLayout.SOUTH);

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("General y roles", general);
        tabs.addTab("Empresas", scope);
        tabs.addTab("Puntos de emisión", pointsPage);
        tabs.addTab("Límites de emisión", limitsPage);
        tabs.setPreferredSize(new Dimension(880, 620));
        // Cancelling returns before any field of the user is changed.
        if (UiUtil.showFormDialog(this, tabs, isNew ? "Nuevo usuario" : "Editar usuario", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            // The login name is normalised before checks, so " juan " becomes "JUAN".
            String code = username.getText().trim().toUpperCase(Locale.ROOT);
            if (code.isBlank()) {
                throw new IllegalArgumentException("Usuario requerido.");
            }
            // Other accounts are compared case-insensitively, and the account being edited is
            // skipped by reference so it does not clash with its own name.
            if (app.getAppData().users.stream().anyMatch(u -> u != user && u.username.equalsIgnoreCase(code))) {
                throw new IllegalArgumentException("El usuario ya existe.");
            }
            List<RoleProfile> selectedRoles = roleChecks.entrySet().stream().filter(e -> e.getValue().isSelected()).map(Map.Entry::getKey).toList();
            // The user's current system roles are captured before roleIds is cleared below. A user
            // who holds only a system role can therefore be saved with no checkbox ticked.
            List<String> heldSystemRoleIds = user.roleIds.stream().filter(id -> app.getAppData().roles.stream().anyMatch(r -> r.systemRole && r.id.equals(id))).toList();
            if (selectedRoles.isEmpty() && heldSystemRoleIds.isEmpty()) {
                throw new IllegalArgumentException("Seleccione al menos un rol.");
            }
            // Every selection and limit is read and checked before the user is changed, so a
            // rejected save leaves the in-memory user untouched.
            // Unchecking "all" with no company selected would otherwise be saved as empty, which
            // reads as all companies.
            List<String> selectedCompanyIds = allCompanies.isSelected() ? List.of()
                    : companyChecks.entrySet().stream().filter(e -> e.getValue().isSelected()).map(e -> e.getKey().id).toList();
            if (!allCompanies.isSelected() && selectedCompanyIds.isEmpty()) {
                throw new IllegalArgumentException("Seleccione al menos una empresa o marque acceso a todas.");
            }
            List<String> selectedPointIds = allPoints.isSelected() ? List.of()
                    : pointChecks.entrySet().stream().filter(e -> e.getValue().isSelected()).map(e -> e.getKey().id).toList();
            if (!allPoints.isSelected() && selectedPointIds.isEmpty()) {
                throw new IllegalArgumentException("Seleccione al menos un punto de emisión o marque acceso a todos.");
            }
            // The selected item is either null, meaning automatic, or one of the active points
            // loaded into the combo.
            EmissionPointConfig selectedDefault = (EmissionPointConfig) defaultPoint.getSelectedItem();
            // When "all points" is checked, any default point is accepted. Otherwise it must be
            // among the points ticked in this dialog.
            if (selectedDefault != null && !allPoints.isSelected() && !selectedPointIds.contains(selectedDefault.id)) {
                throw new IllegalArgumentException("El punto predeterminado debe estar dentro de los puntos permitidos.");
            }

            // Each bad field throws with its own label, which the catch below shows. No limit is
            // stored until every row has parsed.
            int documentLimitTotal = parseInt0(limitDocuments.getText(), "Máximo total de documentos");
            double amountLimitTotal = parseDouble0(limitAmount.getText(), "Máximo valor total");
            Map<String, Integer> documentLimits = new LinkedHashMap<>();
            Map<String, Double> amountLimits = new LinkedHashMap<>();
            // Cells read back as text whether they still hold the original Integer or a typed
            // String, so String.valueOf handles both.
            for (int i = 0; i < limitsModel.getRowCount(); i++) {
                String documentCode = String.valueOf(limitsModel.getValueAt(i, 0));
                int docLimit = parseInt0(String.valueOf(limitsModel.getValueAt(i, 2)), "Límite de " + limitsModel.getValueAt(i, 1));
                double amountLimit = parseDouble0(String.valueOf(limitsModel.getValueAt(i, 3)), "Valor límite de " + limitsModel.getValueAt(i, 1));
                // Zero entries are left out of the maps. When the dialog is reopened, getOrDefault
                // shows them as 0 again.
                if (docLimit > 0) {
                    documentLimits.put(documentCode, docLimit);
                }
                if (amountLimit > 0) {
                    amountLimits.put(documentCode, amountLimit);
                }
            }

            user.username = code;
            // A blank display name falls back to the normalised login name.
            user.displayName = display.getText().trim().isBlank() ? code : display.getText().trim();
            // Only roles offered in the dialog (active, non-system) can be re-added here. A system
            // role the user already holds, such as the administrator's, is kept; any inactive role
            // id is dropped.
            user.roleIds.clear();
            user.roleIds.addAll(heldSystemRoleIds);
            selectedRoles.forEach(role -> user.roleIds.add(role.id));

            // An empty company list means access to all companies.
            user.allowedCompanyIds.clear();
            user.allowedCompanyIds.addAll(selectedCompanyIds);

            // The point set can be null on an existing user, so it is created before clearing. The
            // company list is cleared directly.
            if (user.allowedEmissionPointIds == null) {
                user.allowedEmissionPointIds = new LinkedHashSet<>();
            }
            user.allowedEmissionPointIds.clear();
            user.allowedEmissionPointIds.addAll(selectedPointIds);
            // No default point is stored as an empty string rather than null.
            user.defaultEmissionPointId = selectedDefault == null ? "" : selectedDefault.id;

            user.monthlyDocumentLimitTotal = documentLimitTotal;
            user.monthlyAmountLimitTotal = amountLimitTotal;
            user.monthlyDocumentLimitsByCode.clear();
            user.monthlyDocumentLimitsByCode.putAll(documentLimits);
            user.monthlyAmountLimitsByCode.clear();
            user.monthlyAmountLimitsByCode.putAll(amountLimits);

            user.note = note.getText().trim();
            // The temporary password exists only for new users; it is hashed here and shown once
            // in the message below.
            String tempPassword = isNew ? temporaryPassword() : null;
            if (isNew) {
                // The id, password hash and forced password change are set only after every check
                // has passed. A rejected new user is therefore never added to the list.
                user.id = UniqueIdUtil.withUniqueSuffix("USR");
                PasswordService.Hash hash = PasswordService.hashPassword(tempPassword.toCharArray());
                user.passwordSalt = hash.salt();
                user.passwordHash = hash.hash();
                user.mustChangePassword = true;
                app.getAppData().users.add(user);
            }
            // The audit detail records the login name, company and point scope, and the total
            // document limit. For example, "JUAN · empresas=TODAS · puntos=2 · limDocs=50".
            app.recordAudit(app.getActiveCompanyId(), "USUARIO", user.id, isNew ? "CREAR" : "EDITAR",
                    user.username + " · empresas=" + (user.allowedCompanyIds.isEmpty() ? "TODAS" : user.allowedCompanyIds.size())
                            + " · puntos=" + (user.allowedEmissionPointIds.isEmpty() ? "TODOS" : user.allowedEmissionPointIds.size())
                            + " · limDocs=" + user.monthlyDocumentLimitTotal);
            // The account is persisted locally first, then written through the bridge when
            // installed, and the tables are refreshed.
            app.save();
            if (MasterSecurityBridge.isInstalled()) {
                MasterSecurityBridge.saveAccount(user);
            }
            refresh();
            if (isNew) {
                UiUtil.showInfo(this, "Usuario creado correctamente.\n\n"
                        + "Usuario de ingreso: " + user.username + "\n"
                        + "Clave temporal: " + tempPassword + "\n\n"
                        + "El usuario ya quedó registrado también en el ACCESO GENERAL y podrá iniciar sesión con este aplicativo. Debe cambiar la clave en el primer uso regular.");
            }
        } catch (Exception ex) {
            // Validation and parsing errors all reach this handler as exceptions, and their
            // messages are shown as plain information dialogs.
            UiUtil.showInfo(this, ex.getMessage());
        }
    }

    // Parses a non-negative integer; 0 means no limit.
    private static int parseInt0(String value, String label) {
        try {
            // Any failure, including a null value or text such as "1.5", becomes the labelled
            // IllegalArgumentException below. For example, "-3" is rejected and " 7 " gives 7.
            int parsed = Integer.parseInt(value.trim());
            if (parsed < 0) {
                throw new NumberFormatException();
            }
            return parsed;
        } catch (Exception ex) {
            throw new IllegalArgumentException(label + ": use 0 o un entero positivo.");
        }
    }

    // Parses a finite non-negative amount, accepting a comma as decimal separator.
    private static double parseDouble0(String value, String label) {
        try {
            // Commas become dots before parsing, so "12,50" gives 12.5. "1.234,5" becomes
            // "1.234.5", which fails and is reported with its label.
            double parsed = Double.parseDouble(value.replace(",", ".").trim());
            if (!Double.isFinite(parsed) || parsed < 0) {
                throw new NumberFormatException();
            }
            return parsed;
        } catch (Exception ex) {
            throw new IllegalArgumentException(label + ": use 0 o un valor positivo.");
        }
    }

    // Builds a random temporary password for a new user.
    private static String temporaryPassword() {
        // Twelve characters are drawn one at a time from this 56-character alphabet using
        // SecureRandom.
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            builder.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return builder.toString();
    }

    /**
     * Builds a readable point label, falling back to the raw company id when the company is
     * missing and to "?" when the establishment is missing.
     */
    private String pointLabel(EmissionPointConfig point) {
        if (point == null) {
            return "";
        }
        Establishment establishment = app.getAppData().establishments.stream()
                .filter(current -> Objects.equals(current.id, point.establishmentId)).findFirst().orElse(null);
        Company company = app.getAppData().companies.stream()
                .filter(current -> Objects.equals(current.id, point.companyId)).findFirst().orElse(null);
        // For a company named Norte, establishment code 001 and point code 002, this gives "Norte
        // · 001-002 · " followed by the point's document label.
        return (company == null ? point.companyId : company.name) + " · "
                + (establishment == null ? "?" : establishment.code) + "-" + point.code + " · "
                + point.documentLabel();
    }

    /**
     * Sets a new password for another account through AppService, then mirrors the credentials to
     * the bridge when it is installed.
     */
    private void changePassword(UserAccount user) {
        if (user == null) {
            return;
        }
        // Accounts that are the system owner, are named ADMINISTRADOR in any case, or hold
        // ROLE_ADMIN are refused here before any dialog opens.
        if (user.systemOwner || "ADMINISTRADOR".equalsIgnoreCase(user.username) || user.roleIds.contains("ROLE_ADMIN")) {
            UiUtil.showInfo(this, "La clave del Administrador propietario no se restablece desde Usuarios y permisos. " +
                    "Utilice la opción de seguridad del propietario.");
            return;
        }
        JPasswordField password = new JPasswordField();
        JPasswordField confirm = new JPasswordField();
        if (UiUtil.showFormDialog(this, UiUtil.formGrid("Nueva contraseña *", password, "Confirmar contraseña *", confirm),
                "Restablecer clave · " + user.username, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
                != JOptionPane.OK_OPTION) {
            return;
        }
        // Both fields are read as char arrays so they can be overwritten afterwards. The finally
        // block also runs on the mismatch return, so every path clears them.
        char[] plain = password.getPassword();
        char[] check = confirm.getPassword();
        try {
            if (!Arrays.equals(plain, check)) {
                UiUtil.showInfo(this, "Las claves no coinciden.");
                return;
            }
            // The bridge is only updated after AppService accepts the password, so a refused
            // password changes neither store.
            app.changePassword(user, plain);
            if (MasterSecurityBridge.isInstalled()) {
                MasterSecurityBridge.updateAccountCredentials(user);
            }
            UiUtil.showInfo(this, "Contraseña actualizada en el acceso general y en este contribuyente.");
        } catch (IllegalArgumentException ex) {
            // A password that AppService.changePassword refuses, such as one that is too short.
            UiUtil.showInfo(this, ex.getMessage());
        } finally {
            // Wipe the typed passwords from memory.
            Arrays.fill(plain, '\0');
            Arrays.fill(check, '\0');
        }
    }

    /**
     * Creates a profile when existing is null, otherwise edits that profile in place. Access is
     * checked again here, not only by the disabled buttons.
     */
    private void editRole(RoleProfile existing) {
        if (!app.isSystemOwner()) {
            UiUtil.showInfo(this, "Solo el administrador propietario puede crear o modificar perfiles.");
            return;
        }
        // Every system role is refused here, not just ROLE_ADMIN, so system roles cannot have
        // their permissions changed from this page.
        if (existing != null && existing.systemRole) {
            UiUtil.showInfo(this, "El perfil Administrador del sistema es reservado y no se edita desde perfiles.");
            return;
        }
        boolean isNew = existing == null;
        RoleProfile role = isNew ? new RoleProfile() : existing;
        JTextField name = new JTextField(role.name);
        JTextField description = new JTextField(role.description);
        JPanel checks = new JPanel();
        checks.setLayout(new BoxLayout(checks, BoxLayout.Y_AXIS));
        Map<String, JCheckBox> checkBoxes = new LinkedHashMap<>();
        // The empty start value makes the first definition with a non-empty group add a header. A
        // group that appears in two separate runs gets a header each time.
        String group = "";
        // Permissions are listed by group; a header label is added whenever the group changes.
        for (Permissions.PermissionDef def : Permissions.listDefinitions()) {
            if (!Objects.equals(group, def.group())) {
                JLabel label = new JLabel(def.group());
                label.setFont(Theme.semiboldFont);
                label.setBorder(BorderFactory.createEmptyBorder(8, 0, 2, 0));
                checks.add(label);
                group = def.group();
            }
            JCheckBox check = new JCheckBox(def.label(), role.permissions.contains(def.code()));
            checkBoxes.put(def.code(), check);
            checks.add(check);
        }
        JPanel top = new JPanel(new GridLayout(0, 2, 8, 8));
        top.add(new JLabel("Nombre del perfil / rol *"));
        top.add(name);
        top.add(new JLabel("Descripción"));
        top.add(description);
        JLabel help = new JLabel("Las funciones del propietario no forman parte de los permisos asignables.");
        help.setForeground(Theme.mutedText);
        JPanel topPanel = new JPanel(new BorderLayout(8, 8));
        topPanel.setOpaque(false);
        topPanel.add(top, BorderLayout.CENTER);
        topPanel.add(help, BorderLayout.SOUTH);
        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.putClientProperty("pritelor.fixedHeader", true);
        content.add(topPanel, BorderLayout.NORTH);
        JScrollPane permissionsScroll = new JScrollPane(checks);
        permissionsScroll.setPreferredSize(new Dimension(760, 430));
        content.add(permissionsScroll, BorderLayout.CENTER);
        if (UiUtil.showFormDialog(this, content, isNew ? "Nuevo perfil" : "Editar perfil", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // A blank name stops the save before the role is touched, so cancelling and this check
        // both leave it unchanged.
        if (name.getText().isBlank()) {
            UiUtil.showInfo(this, "Nombre requerido.");
            return;
        }
        role.name = name.getText().trim();
        role.description = description.getText().trim();
        // Permissions are replaced by exactly the ticked codes. Any code the role held that is not
        // in Permissions.listDefinitions() is dropped.
        role.permissions.clear();
        checkBoxes.forEach((code, check) -> {
            if (check.isSelected()) {
                role.permissions.add(code);
            }
        });
        // Only new roles get a "ROL" id and are added to the list, and they are always marked as
        // non-system.
        if (isNew) {
            role.id = UniqueIdUtil.withUniqueSuffix("ROL");
            role.systemRole = false;
            app.getAppData().roles.add(role);
        }
        // Both new and edited roles are audited under the active company, persisted, and shown
        // again through refresh.
        app.recordAudit(app.getActiveCompanyId(), "ROL", role.id, isNew ? "CREAR" : "EDITAR", role.name);
        app.save();
        refresh();
    }
}
