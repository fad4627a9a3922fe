/*
 * Encrypts and decrypts stored credentials with AES-GCM, using a 256-bit key kept in a per-user
 * file. protect and unprotect both get the key through loadOrCreateKey, which creates it on first
 * use. Both also bind the ciphertext to additionalData, so a value decrypts only with the same key
 * file and the same user.name property. Protected text is the JCE1: prefix followed by the Base64
 * of the 12-byte nonce and the GCM output.
 */
package com.pritelor.fin360.einvoice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protección local de credenciales.
 * Usa AES-GCM del JDK; la clave local se guarda en %APPDATA% (o en el directorio del usuario) con permisos de usuario.
 */
public final class WindowsCredentialProtector {
    /**
     * Marks the current format; unprotect rejects text without it instead of trying to decrypt it.
     */
    private static final String PREFIX = "JCE1:";
    private static final SecureRandom random = new SecureRandom();
    private WindowsCredentialProtector() {}
    /**
     * Always reports support, whatever the operating system.
     */
    public static boolean isSupported(){ return true; }
    public static String protect(char[] secret) throws Exception {
        // Null or empty input gives an empty string, which unprotect turns back into an empty
        // array.
        if (secret == null || secret.length == 0) return "";
        byte[] plain = new String(secret).getBytes(StandardCharsets.UTF_8);
        // A fresh random nonce on each call makes the same secret encrypt differently every time.
        // It is stored in front of the ciphertext because decryption needs it.
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(loadOrCreateKey(), "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(additionalData());
        byte[] encrypted = cipher.doFinal(plain);
        byte[] output = new byte[nonce.length + encrypted.length];
        System.arraycopy(nonce, 0, output, 0, nonce.length);
        System.arraycopy(encrypted, 0, output, nonce.length, encrypted.length);
        // Only this byte copy is zeroed; the caller's char array is left as it is.
        Arrays.fill(plain, (byte)0);
        return PREFIX + Base64.getEncoder().encodeToString(output);
    }
    public static char[] unprotect(String encrypted) throws Exception {
        if (encrypted == null || encrypted.isBlank()) return new char[0];
        if (!encrypted.startsWith(PREFIX)) {
            throw new IllegalStateException("La clave guardada usa el formato anterior. Por seguridad, vuelva a ingresarla una sola vez y guarde la configuración; la ruta del certificado se conserva.");
        }
        byte[] data = Base64.getDecoder().decode(encrypted.substring(PREFIX.length()));
        // nonce (12) + etiqueta GCM (16) + al menos 1 byte cifrado
        if (data.length < 29) throw new IllegalStateException("Credencial protegida inválida.");
        byte[] nonce = Arrays.copyOfRange(data, 0, 12);
        byte[] ciphertext = Arrays.copyOfRange(data, 12, data.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(loadOrCreateKey(), "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(additionalData());
        // doFinal checks the 128-bit tag, so a changed ciphertext, another key file or another
        // user name makes it throw instead of returning data.
        byte[] plain = cipher.doFinal(ciphertext);
        char[] value = new String(plain, StandardCharsets.UTF_8).toCharArray();
        Arrays.fill(plain, (byte)0);
        return value;
    }
    private static byte[] loadOrCreateKey() throws IOException {
        Path path = resolveKeyPath();
        Files.createDirectories(path.getParent());
        // An existing file must hold exactly 32 bytes; any other size stops with an IOException
        // and the file is not overwritten.
        if (Files.isRegularFile(path)) {
            byte[] key = Files.readAllBytes(path);
            if (key.length == 32) return key;
            throw new IOException("El archivo local de protección de credenciales no es válido: " + path);
        }
        byte[] key = new byte[32];
        random.nextBytes(key);
        try {
            // CREATE_NEW fails if another process wrote the file first; the catch then reads that
            // file, so both sides use the same key.
            Files.write(path, key, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            restrictKeyFile(path);
        } catch (FileAlreadyExistsException ignored) {
            key = Files.readAllBytes(path);
        }
        return key;
    }
    /**
     * Uses APPDATA when it is set, otherwise a dot folder under user.home, or under the current
     * directory if user.home is unset.
     */
    private static Path resolveKeyPath() {
        String appData = System.getenv("APPDATA");
        if (appData != null && !appData.isBlank()) {
            return Paths.get(appData, "PRITELOR", "ControlFinanciero360", "credentials.key");
        }
        return Paths.get(System.getProperty("user.home", "."), ".pritelor-control-financiero", "credentials.key");
    }
    /**
     * Both steps are best effort and any failure is ignored. POSIX permissions fail on file
     * systems without them, and the hidden flag is set only where a DOS attribute view exists.
     */
    private static void restrictKeyFile(Path path) {
        try {
            Files.setPosixFilePermissions(path, EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        } catch (Exception ignored) {}
        try {
            DosFileAttributeView dos = Files.getFileAttributeView(path, DosFileAttributeView.class);
            if (dos != null) dos.setHidden(true);
        } catch (Exception ignored) {}
    }
    private static byte[] additionalData() {
        // Changing this label or the user.name value makes every previously protected value fail
        // to decrypt.
        return ("PRITELOR-Control-Financiero-360|" + System.getProperty("user.name", ""))
                .getBytes(StandardCharsets.UTF_8);
    }
}
