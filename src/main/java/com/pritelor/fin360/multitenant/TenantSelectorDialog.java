/*
 * Runs the tenant picker. selectTenant loops, and each pass builds a fresh modal dialog through
 * showSelector that reports one action code. SELECT returns the chosen profile and EXIT returns
 * null. Only system owners can CREATE, through the createTenant form, or change the default base
 * folder with LOCATION. After a cancelled or failed create, or after a location change, the loop
 * shows the selector again, rebuilt from the store so new tenants and the new folder appear.
 * Dialog outcomes leave the listeners through one-element arrays read after setVisible returns.
 */
package com.pritelor.fin360.multitenant;

import com.pritelor.fin360.model.UserAccount;
import com.pritelor.fin360.service.RucLookupService;
import com.pritelor.fin360.ui.RucLookupUi;
import com.pritelor.fin360.ui.Theme;
import com.pritelor.fin360.ui.UiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Paths;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public final class TenantSelectorDialog {

    private TenantSelectorDialog() {}

    /**
     * Returns the chosen or newly created profile, or null when the user exits.
     */
    public static TenantProfile selectTenant(MasterLocalStore store, UserAccount user) {
        while (true) {
            Selection selection = showSelector(store, user);
            if (selection == null || selection.action() == Selection.EXIT) {
                return null;
            }
            // A SELECT without a profile shows the selector again instead of returning null.
            if (selection.action() == Selection.SELECT) {
                if (selection.profile() != null) {
                    return selection.profile();
                }
                continue;
            }
            // Non-owners are never shown the create or location buttons; this guard also ends the
            // loop with null for any other action they might report.
            if (!user.systemOwner) {
                return null;
            }
            if (selection.action() == Selection.CREATE) {
                // Passes a null parent, so any messages and the form are not tied to the closed
                // selector.
                TenantProfile created = createTenant(store, null);
                if (created != null) {
                    return created;
                }
                // A limit refusal, cancelled form or failed creation all lead back to the
                // selector.
                continue;
            }
            if (selection.action() == Selection.LOCATION) {
                JFileChooser chooser = new JFileChooser(store.getBasesRoot().toFile());
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setDialogTitle("Carpeta predeterminada para nuevas bases de contribuyentes");
                // Cancelling keeps the current folder; an error from setBasesRoot is shown as a
                // message and the loop continues.
                if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                    try {
                        store.setBasesRoot(chooser.getSelectedFile().toPath());
                    } catch (Exception e) {
                        UiUtil.showInfo(null, e.getMessage());
                    }
                }
            }
        }
    }

    private static Selection showSelector(MasterLocalStore store, UserAccount user) {
        // Tenants come from listTenantsFor(user), but the owner's summary counts every tenant
        // through countTenants while a non-owner sees the size of this filtered list.
        List<TenantProfile> tenants = store.listTenantsFor(user);
        DefaultListModel<TenantProfile> model = new DefaultListModel<>();
        tenants.forEach(model::addElement);

        JList<TenantProfile> list = new JList<>(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The fixed height fits the two-line cell built by buildTenantCell.
        list.setFixedCellHeight(68);
        list.setBorder(new EmptyBorder(4, 4, 4, 4));
        if (!tenants.isEmpty()) {
            // Preselecting the first row lets Enter or Entrar work without a click.
            list.setSelectedIndex(0);
        }
        // Builds a new panel on each call and ignores the list, index and focus arguments.
        list.setCellRenderer((l, value, index, selected, focus) -> buildTenantCell(value, selected));

        MasterLicense license = store.getActiveLicense();
        // For owners, 3 tenants with a maximum of 5 shows 3 / 5; a maximum of 0 or less shows ∞.
        JLabel summary = new JLabel(user.systemOwner
                ? "Contribuyentes instalados: " + store.countTenants() + " / "
                + (license.getMaxContributors() <= 0 ? "∞" : license.getMaxContributors())
                : "Contribuyentes autorizados: " + tenants.size());
        summary.setFont(new Font("Segoe UI", Font.BOLD, 17));
        summary.setForeground(Theme.textColor);

        JLabel licenseText = new JLabel(license.getSummary());
        licenseText.setForeground(Theme.mutedText);
        JLabel locationText = new JLabel(user.systemOwner
                ? "Carpeta predeterminada: " + store.getBasesRoot()
                : "Seleccione el contribuyente con el que desea trabajar.");
        locationText.setForeground(Theme.mutedText);

        JPanel header = Theme.createCard(new BorderLayout(4, 4));
        JPanel headerText = new JPanel();
        headerText.setOpaque(false);
        headerText.setLayout(new BoxLayout(headerText, BoxLayout.Y_AXIS));
        headerText.add(summary);
        headerText.add(Box.createVerticalStrut(4));
        headerText.add(licenseText);
        headerText.add(Box.createVerticalStrut(2));
        headerText.add(locationText);
        header.add(headerText);

        JScrollPane scroll = new JScrollPane(list);
        scroll.setBorder(BorderFactory.createLineBorder(Theme.borderColor, 1, true));
        scroll.getViewport().setBackground(Theme.cardBackground);

        JLabel hint = new JLabel("Doble clic o Enter para ingresar. Cada contribuyente mantiene su base independiente.");
        hint.setForeground(Theme.mutedText);

        JPanel listPanel = new JPanel(new BorderLayout(6, 6));
        listPanel.setOpaque(false);
        listPanel.add(scroll, BorderLayout.CENTER);
        listPanel.add(hint, BorderLayout.SOUTH);

        JButton open = Theme.primaryButton("Entrar");
        JButton exit = Theme.secondaryButton("Cerrar sesión");
        JButton create = user.systemOwner ? Theme.secondaryButton("Nuevo contribuyente") : null;
        JButton location = user.systemOwner ? Theme.secondaryButton("Carpeta predeterminada…") : null;

        JPanel actions = UiUtil.flowPanel();
        if (create != null) {
            actions.add(create);
        }
        if (location != null) {
            actions.add(location);
        }
        actions.add(exit);
        actions.add(open);

        JPanel content = new JPanel(new BorderLayout(10, 10));
        content.setBackground(Theme.panelBackground);
        content.setBorder(new EmptyBorder(14, 14, 14, 14));
        content.add(header, BorderLayout.NORTH);
        content.add(listPanel, BorderLayout.CENTER);
        content.add(actions, BorderLayout.SOUTH);

        // The action starts as EXIT, so closing the window from its frame (DISPOSE_ON_CLOSE)
        // reports EXIT. One-element arrays let the listeners write results the method reads after
        // the dialog closes.
        int[] action = {Selection.EXIT};
        TenantProfile[] selected = {null};
        JDialog dialog = new JDialog((Window) null, "ACMEFIN · Seleccionar contribuyente", Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setContentPane(content);
        Theme.decorateDialog(dialog, dialog.getTitle(), true);

        // Shared by the Entrar button, double-click and Enter. With no row selected it shows a
        // message and leaves the dialog open.
        Runnable selectCurrent = () -> {
            TenantProfile profile = list.getSelectedValue();
            if (profile == null) {
                UiUtil.showInfo(dialog, "Seleccione un contribuyente.");
                return;
            }
            selected[0] = profile;
            action[0] = Selection.SELECT;
            dialog.dispose();
        };

        open.addActionListener(e -> selectCurrent.run());
        exit.addActionListener(e -> {
            action[0] = Selection.EXIT;
            dialog.dispose();
        });
        if (create != null) {
            create.addActionListener(e -> {
                action[0] = Selection.CREATE;
                dialog.dispose();
            });
        }
        if (location != null) {
            location.addActionListener(e -> {
                action[0] = Selection.LOCATION;
                dialog.dispose();
            });
        }

        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    selectCurrent.run();
                }
            }
        });
        // Enter is bound on the focused list itself, because the list's own bindings take the key
        // before the root pane's default button does.
        list.getInputMap(JList.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ENTER"), "enter");
        list.getActionMap().put("enter", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectCurrent.run();
            }
        });

        dialog.getRootPane().setDefaultButton(open);
        // Escape anywhere in the window behaves like Cerrar sesión.
        dialog.getRootPane().registerKeyboardAction(
                e -> {
                    action[0] = Selection.EXIT;
                    dialog.dispose();
                },
                KeyStroke.getKeyStroke("ESCAPE"),
                JComponent.WHEN_IN_FOCUSED_WINDOW
        );

        Theme.styleComponent(dialog);
        UiUtil.fitDialog(dialog, null, 880, 540);
        // Focus is requested after the event queue drains, once the dialog is showing, so arrow
        // keys and Enter reach the list.
        SwingUtilities.invokeLater(list::requestFocusInWindow);
        // Blocks here until a listener disposes the dialog, because it is application-modal.
        dialog.setVisible(true);
        return new Selection(action[0], selected[0]);
    }

    /**
     * Tolerates a null profile by showing blanks. The selected state changes the border,
     * background and arrow colour, and a missing last access reads Nunca.
     */
    private static Component buildTenantCell(TenantProfile profile, boolean selected) {
        JPanel row = new JPanel(new BorderLayout(12, 2));
        row.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(selected ? Theme.primaryAccent : Theme.borderColor, 1, true),
                new EmptyBorder(8, 12, 8, 12)
        ));
        row.setBackground(selected ? Theme.selectedBackground : Theme.cardBackground);
        row.setOpaque(true);

        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        JLabel company = new JLabel(profile == null ? "" : profile.companyName);
        company.setFont(new Font("Segoe UI", Font.BOLD, 14));
        company.setForeground(Theme.textColor);
        String lastAccess = profile == null || profile.lastAccessAt == null
                ? "Nunca"
                : profile.lastAccessAt.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
        JLabel detail = new JLabel((profile == null ? "" : profile.taxId)
                + "   ·   " + (profile == null ? "" : profile.id)
                + "   ·   Último acceso: " + lastAccess);
        detail.setForeground(Theme.mutedText);
        text.add(company);
        text.add(Box.createVerticalStrut(4));
        text.add(detail);

        JLabel arrow = new JLabel("›");
        arrow.setFont(new Font("Segoe UI", Font.BOLD, 24));
        arrow.setForeground(selected ? Theme.primaryAccent : Theme.mutedText);
        row.add(text, BorderLayout.CENTER);
        row.add(arrow, BorderLayout.EAST);
        return row;
    }

    /**
     * Refuses when the license maximum is positive and already reached: with a maximum of 2 and 2
     * tenants it shows the message and returns null. A maximum of 0 or less means no limit.
     */
    private static TenantProfile createTenant(MasterLocalStore store, Component parent) {
        MasterLicense license = store.getActiveLicense();
        if (license.getMaxContributors() > 0 && store.countTenants() >= license.getMaxContributors()) {
            UiUtil.showInfo(parent,
                    "Límite de licencia alcanzado: " + license.getMaxContributors()
                            + " contribuyente(s).\nAmplíe el plan antes de registrar otro RUC.");
            return null;
        }
        JTextField ruc = new JTextField(18);
        JTextField name = new JTextField(32);
        JTextField trade = new JTextField(32);
        JTextField status = new JTextField();
        JTextField activity = new JTextField();
        JTextField address = new JTextField();
        // Starts at the store's base folder and is read-only, so only the browse chooser changes
        // it.
        JTextField folder = new JTextField(store.getBasesRoot().toString(), 34);
        folder.setEditable(false);
        // These three fields are only filled by a RUC lookup.
        for (JTextField readOnly : new JTextField[]{status, activity, address}) {
            readOnly.setEditable(false);
            readOnly.setBackground(Theme.workingBackground);
        }
        // Keeps the last lookup result so it can be saved as the snapshot once the tenant exists;
        // the array lets the callback write it.
        RucLookupService.Result[] queryResult = {null};
        JButton query = Theme.secondaryButton("Consultar RUC");
        JButton browse = Theme.secondaryButton("Elegir carpeta…");
        // The callback overwrites whatever name and trade name the user had typed.
        query.addActionListener(e -> RucLookupUi.lookupRuc(query, ruc, r -> {
            queryResult[0] = r;
            name.setText(r.getRazonSocial());
            trade.setText(r.getNombreComercial());
            status.setText(r.getEstado() + " · " + r.getTipoContribuyente());
            activity.setText(r.getActividadEconomica());
            address.setText(r.getDireccion());
        }));
        // Enter in the RUC field runs the lookup through the query button.
        ruc.addActionListener(e -> query.doClick());
        browse.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser(Paths.get(folder.getText()).toFile());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setDialogTitle("Ubicación para la base del nuevo contribuyente");
            if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
                folder.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });

        JPanel rucPanel = new JPanel(new BorderLayout(6, 0));
        rucPanel.setOpaque(false);
        rucPanel.add(ruc, BorderLayout.CENTER);
        rucPanel.add(query, BorderLayout.EAST);
        JPanel locationPanel = new JPanel(new BorderLayout(6, 0));
        locationPanel.setOpaque(false);
        locationPanel.add(folder, BorderLayout.CENTER);
        locationPanel.add(browse, BorderLayout.EAST);

        JPanel form = UiUtil.formGrid(
                "RUC *", rucPanel,
                "Razón social / nombres *", name,
                "Nombre comercial", trade,
                "Estado / tipo SRI", status,
                "Actividad principal SRI", activity,
                "Dirección SRI", address,
                "Guardar base en", locationPanel
        );

        // The contributor maximum is printed as stored. The document part reads documentos
        // ilimitados when the per-contributor limit is 0 or less.
        JLabel capacity = new JLabel("Licencia: " + license.getMaxContributors() + " contribuyentes · "
                + (license.getMaxDocumentsPerContributor() <= 0
                ? "documentos ilimitados"
                : license.getMaxDocumentsPerContributor() + " documentos electrónicos por contribuyente"));
        capacity.setForeground(Theme.mutedText);
        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.setOpaque(false);
        content.add(form, BorderLayout.CENTER);
        content.add(capacity, BorderLayout.SOUTH);
        content.setPreferredSize(new Dimension(820, 390));
        // Anything but OK returns null, which sends selectTenant back to the selector.
        if (UiUtil.showFormDialog(parent, content, "Nuevo contribuyente · base independiente", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return null;
        }
        try {
            // Errors thrown by the store are shown as a message and null is returned. The snapshot
            // is written only if a lookup ran, using its last result.
            TenantProfile profile = store.createTenant(ruc.getText(), name.getText(), trade.getText(), Paths.get(folder.getText()));
            if (queryResult[0] != null) {
                TenantSriSnapshot.saveSnapshot(profile, queryResult[0]);
            }
            return profile;
        } catch (Exception e) {
            UiUtil.showInfo(parent, e.getMessage());
            return null;
        }
    }

    /**
     * Action codes only need to be distinct; EXIT is also the default when the dialog is closed
     * without a button.
     */
    private record Selection(int action, TenantProfile profile) {
        static final int SELECT = 0;
        static final int CREATE = 1;
        static final int EXIT = 9;
        static final int LOCATION = 2;
    }
}
