/*
 * Drives the master sign-in on a MasterLocalStore with modal Swing dialogs. It returns the
 * signed-in UserAccount, or null when the user leaves. If no master user exists yet, a setup form
 * creates one, then generates a recovery code and shows it. Otherwise a login dialog is rebuilt
 * and shown in a loop until authentication succeeds or the user exits. The recovery path resets a
 * password with the stored code and then returns to that loop; passwords and the recovery code are
 * read as char arrays and zero-filled after use.
 */
package com.pritelor.fin360.multitenant;

import com.pritelor.fin360.model.UserAccount;
import com.pritelor.fin360.ui.Theme;
import com.pritelor.fin360.ui.UiUtil;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class MasterLoginDialog {
    private MasterLoginDialog() {
    }

    /**
     * Blocks until a result is known. Each pass of the loop builds fresh components, so a failed
     * attempt reopens with empty fields.
     */
    public static UserAccount login(MasterLocalStore masterStore) {
        if (!masterStore.hasMasterUser()) {
            return firstRunSetup(masterStore);
        }
        while (true) {
            JTextField username = new JTextField(24);
            JPasswordField password = new JPasswordField(24);
            JLabel title = Theme.titleLabel("Bienvenido a PRITELOR");
            JLabel hint = Theme.mutedLabel("Use un solo usuario para acceder a los contribuyentes que tenga autorizados.");

            JPanel form = UiUtil.formGrid(
                    "Usuario", username,
                    "Contraseña", password);
            JButton recovery = Theme.secondaryButton("¿Olvidó su contraseña?");
            JButton cancel = Theme.secondaryButton("Salir");
            JButton accept = Theme.primaryButton("Ingresar");
            // 0 = salir, 1 = ingresar, 2 = recuperar acceso
            final int[] option = {0};

            // With no owner window and APPLICATION_MODAL, setVisible below blocks until dispose is
            // called, and option[0] is read after that.
            JDialog dialog = new JDialog((Window) null, "PRITELOR · Acceso general", Dialog.ModalityType.APPLICATION_MODAL);
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            JPanel content = Theme.createCard(new BorderLayout(10, 14));
            JPanel header = new JPanel();
            header.setOpaque(false);
            header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
            header.add(title);
            header.add(Box.createVerticalStrut(4));
            header.add(hint);
            content.add(header, BorderLayout.NORTH);
            content.add(form, BorderLayout.CENTER);
            content.add(UiUtil.flowPanel(recovery, cancel, accept), BorderLayout.SOUTH);
            dialog.setContentPane(content);
            Theme.decorateDialog(dialog, dialog.getTitle(), true);
            dialog.setSize(560, 330);
            dialog.setResizable(false);
            dialog.setLocationRelativeTo(null);
            // Enter anywhere in the dialog presses Ingresar.
            dialog.getRootPane().setDefaultButton(accept);
            accept.addActionListener(e -> {
                option[0] = 1;
                dialog.dispose();
            });
            recovery.addActionListener(e -> {
                option[0] = 2;
                dialog.dispose();
            });
            // Salir, Escape and the window close button all dispose without changing option, which
            // leaves it at 0 and ends login with null.
            cancel.addActionListener(e -> dialog.dispose());
            // Enter in the password field clicks Ingresar, which sets option to 1 before
            // disposing.
            password.addActionListener(e -> accept.doClick());
            dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
            Theme.styleComponent(dialog);
            // Queued before the blocking setVisible, so the focus request runs on the event thread
            // once the dialog is showing.
            SwingUtilities.invokeLater(username::requestFocusInWindow);
            dialog.setVisible(true);

            if (option[0] == 0) {
                return null;
            }
            if (option[0] == 2) {
                // Whatever the recovery result, the loop then shows a fresh login dialog.
                recoverAccess(masterStore);
                continue;
            }
            // getPassword returns a copy. The copy is wiped in finally whether authentication
            // succeeds, fails or throws.
            char[] clearPassword = password.getPassword();
            try {
                UserAccount account = masterStore.authenticate(username.getText(), clearPassword);
                if (account != null) {
                    return account;
                }
                // A null account means wrong credentials; the message is shown and the loop asks
                // again.
                UiUtil.showInfo(null, "Usuario o contraseña incorrectos.\n\nRevise los datos o utilice '¿Olvidó su contraseña?'.");
            } finally {
                Arrays.fill(clearPassword, '\0');
            }
        }
    }

    /**
     * Repeats the setup form until a user is created, and returns null if the dialog is cancelled.
     * The same panel is shown again each time, so typed values remain after a mismatch or a store
     * error.
     */
    private static UserAccount firstRunSetup(MasterLocalStore masterStore) {
        JTextField username = new JTextField("ADMIN", 24);
        JTextField displayName = new JTextField("Administrador", 24);
        JPasswordField password = new JPasswordField(24);
        JPasswordField confirm = new JPasswordField(24);

        JLabel hint = Theme.mutedLabel("Este usuario administrará el acceso general y todos los contribuyentes locales.");
        JPanel form = UiUtil.formGrid(
                "Usuario *", username,
                "Nombre para mostrar *", displayName,
                "Contraseña *", password,
                "Confirmar contraseña *", confirm);
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setOpaque(false);
        panel.add(hint, BorderLayout.NORTH);
        panel.add(form, BorderLayout.CENTER);
        while (UiUtil.showFormDialog(null, panel, "Configuración inicial · Administrador general", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            char[] p1 = password.getPassword();
            char[] p2 = confirm.getPassword();
            try {
                // A mismatch still runs finally, which wipes both copies before the form reopens.
                if (!Arrays.equals(p1, p2)) {
                    UiUtil.showInfo(null, "Las contraseñas no coinciden.");
                    continue;
                }
                UserAccount account = masterStore.createMasterUser(username.getText(), displayName.getText(), p1);
                // The recovery code is generated only after the user exists and is shown here. An
                // exception from either call is reported by showError, and the loop reopens the
                // form.
                String recoveryCode = masterStore.generateRecoveryCode();
                showRecoveryCode(recoveryCode);
                return account;
            } catch (Exception ex) {
                UiUtil.showError(null, ex);
            } finally {
                Arrays.fill(p1, '\0');
                Arrays.fill(p2, '\0');
            }
        }
        return null;
    }

    /**
     * Needs a stored recovery code; without one it only tells the user how to create one. Offers a
     * single attempt and returns to the login loop either way.
     */
    private static void recoverAccess(MasterLocalStore masterStore) {
        if (!masterStore.hasRecoveryCode()) {
            UiUtil.showInfo(null, "Esta instalación todavía no tiene un código de recuperación.\n"
                    + "Ingrese con un administrador y genere uno desde Seguridad.");
            return;
        }
        JTextField username = new JTextField(24);
        JTextField recovery = new JTextField(24);
        JPasswordField password = new JPasswordField(24);
        JPasswordField confirm = new JPasswordField(24);
        JPanel form = UiUtil.formGrid(
                "Usuario", username,
                "Código de recuperación", recovery,
                "Nueva contraseña", password,
                "Confirmar contraseña", confirm);
        int action = UiUtil.showFormDialog(null, form, "Recuperar acceso", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (action != JOptionPane.OK_OPTION) {
            return;
        }
        char[] p1 = password.getPassword();
        char[] p2 = confirm.getPassword();
        // The code is trimmed and uppercased, so lowercase entry or surrounding spaces still
        // match. Its char array is wiped in finally along with both passwords.
        char[] code = recovery.getText().trim().toUpperCase().toCharArray();
        try {
            if (!Arrays.equals(p1, p2)) {
                UiUtil.showInfo(null, "Las contraseñas no coinciden.");
                return;
            }
            // A false result covers an unknown user or a wrong code; exceptions are reported
            // separately by showError.
            if (masterStore.recoverPassword(username.getText(), code, p1)) {
                UiUtil.showInfo(null, "Contraseña restablecida correctamente. Ya puede ingresar con la nueva clave.");
            } else {
                UiUtil.showInfo(null, "No fue posible validar el usuario o el código de recuperación.");
            }
        } catch (Exception ex) {
            UiUtil.showError(null, ex);
        } finally {
            Arrays.fill(p1, '\0');
            Arrays.fill(p2, '\0');
            Arrays.fill(code, '\0');
        }
    }

    /**
     * Also callable from outside this class. The read-only wrapped text area lets the user select
     * and copy the code.
     */
    public static void showRecoveryCode(String recoveryCode) {
        JTextArea area = new JTextArea(
                "CÓDIGO DE RECUPERACIÓN DE EMERGENCIA\n\n"
                        + recoveryCode + "\n\n"
                        + "Guárdelo fuera del equipo. Este código permite restablecer el acceso si se pierde la contraseña del administrador. No revela la contraseña anterior.",
                8, 54);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setFont(new Font("Monospaced", Font.BOLD, 14));
        area.setBackground(Theme.cardBackground);
        area.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        JOptionPane.showMessageDialog(null, new JScrollPane(area), "PRITELOR · Código de recuperación", JOptionPane.INFORMATION_MESSAGE);
    }
}
