/*
 * Controls entry to the application. With no users yet, it runs a first-run form that creates the
 * first user; otherwise it allows up to five login attempts. It returns true only on a successful
 * creation or login. Password characters are read as char arrays and overwritten with '\0' in
 * finally blocks after every attempt, whether it succeeds, fails or throws.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.service.AppService;

import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public final class LoginDialog {
    private LoginDialog() {}

    public static boolean login(AppService app) {
        if (!app.hasUsers()) return showFirstRunSetup(app);
        // Allows five attempts at most, each with new empty fields. Cancel or close returns false
        // immediately, and a fifth wrong entry also ends with false.
        for (int i = 0; i < 5; i++) {
            JTextField username = new JTextField(20);
            JPasswordField password = new JPasswordField(20);
            JPanel panel = new JPanel(new GridLayout(0, 1, 6, 6));
            panel.add(new JLabel("Usuario"));
            panel.add(username);
            panel.add(new JLabel("Contraseña"));
            panel.add(password);
            int ok = UiUtil.showFormDialog(null, panel, "PRITELOR FACTIVA 360 · Inicio de sesión", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (ok != JOptionPane.OK_OPTION) return false;
            char[] chars = password.getPassword();
            try {
                if (app.login(username.getText(), chars)) return true;
                JOptionPane.showMessageDialog(null, "Usuario o contraseña incorrectos.", "Acceso", JOptionPane.ERROR_MESSAGE);
            } finally {
                // This also runs after the successful return, so the array is wiped in every case.
                Arrays.fill(chars, '\0');
            }
        }
        return false;
    }

    private static boolean showFirstRunSetup(AppService app) {
        JTextField username = new JTextField("ADMIN", 20);
        JTextField fullName = new JTextField("Administrador", 20);
        JPasswordField password = new JPasswordField(20);
        JPasswordField confirm = new JPasswordField(20);
        JPanel panel = new JPanel(new GridLayout(0, 1, 6, 6));
        panel.add(new JLabel("Primer inicio: cree el usuario Administrador local."));
        panel.add(new JLabel("Usuario"));
        panel.add(username);
        panel.add(new JLabel("Nombre"));
        panel.add(fullName);
        panel.add(new JLabel("Contraseña (mínimo 6 caracteres)"));
        panel.add(password);
        panel.add(new JLabel("Confirmar contraseña"));
        panel.add(confirm);
        // Repeats until the user is created or the form is cancelled. The same panel is reused, so
        // typed values remain between rounds. On a mismatch, continue still passes through the
        // finally block, which wipes both arrays. Any exception from createFirstUser is shown with
        // its message, and the form opens again.
        while (true) {
            int ok = UiUtil.showFormDialog(null, panel, "Configuración de seguridad inicial", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (ok != JOptionPane.OK_OPTION) return false;
            char[] passwordChars = password.getPassword();
            char[] confirmChars = confirm.getPassword();
            try {
                if (!Arrays.equals(passwordChars, confirmChars)) {
                    JOptionPane.showMessageDialog(null, "Las contraseñas no coinciden.");
                    continue;
                }
                app.createFirstUser(username.getText(), fullName.getText(), passwordChars);
                return true;
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, e.getMessage(), "Seguridad", JOptionPane.ERROR_MESSAGE);
            } finally {
                Arrays.fill(passwordChars, '\0');
                Arrays.fill(confirmChars, '\0');
            }
        }
    }
}
