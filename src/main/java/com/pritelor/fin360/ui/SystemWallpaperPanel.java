/*
 * Draws a wallpaper image behind the window content, scaled to cover the whole panel and blended
 * at the configured opacity, with a light or dark tint on top. paintComponent resolves the image
 * path on every paint, but it calls load only when that path differs from loadedKey, so the
 * decoded image is cached between repaints. reload clears the cache so the next paint reads the
 * file again.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.persistence.WorkstationSettings;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * Fondo aplicado al contenido de la ventana: la imagen se escala para cubrir
 * todo el panel, con opacidad configurable. Se redibuja al repintar la vista.
 */
public final class SystemWallpaperPanel extends JPanel {
    private final WorkstationSettings ws;
    /**
     * Absolute path of the last load attempt; a failed read also stores its path here, so a
     * missing or unreadable file is not retried on each paint.
     */
    private String loadedKey = "";
    private BufferedImage img;

    public SystemWallpaperPanel(WorkstationSettings ws) {
        super(new BorderLayout());
        this.ws = ws;
        setOpaque(true);
    }

    /** Fuerza la recarga de la imagen en el próximo repintado. */
    public void reload() {
        // resolvePath always returns an absolute path, so clearing the key makes the next
        // comparison in paintComponent fail and forces a new read.
        loadedKey = "";
        img = null;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Returning after super.paintComponent still fills the normal opaque background when the
        // wallpaper is off.
        if (!ws.isWallpaperEnabled()) return;

        String path = resolvePath();
        // A theme switch changes the default path, which reloads the image here.
        if (!path.equals(loadedKey)) load(path);
        if (img == null) return;

        // Hints and composites are set on a copy, and the copy is disposed in finally, so the
        // Graphics shared with child components is left unchanged.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            int pw = getWidth(), ph = getHeight();
            double sw = pw / (double) img.getWidth();
            double sh = ph / (double) img.getHeight();
            // Taking the larger factor covers the panel and crops the overflow; for example, an
            // 800x600 panel and a 1600x900 image give a scale of 0.667, a scaled size of 1067x600
            // and dx = -133, centring the crop.
            double sc = Math.max(sw, sh);
            int scaledWidth = (int) Math.ceil(img.getWidth() * sc);
            int scaledHeight = (int) Math.ceil(img.getHeight() * sc);
            int dx = (pw - scaledWidth) / 2;
            int dy = (ph - scaledHeight) / 2;
            // The setting is a percentage clamped to 0.05..1, so 40 gives 0.4, and 0 still shows a
            // faint image.
            float a = Math.max(0.05f, Math.min(1f, ws.getWallpaperOpacity() / 100f));
            g2.setComposite(AlphaComposite.SrcOver.derive(a));
            g2.drawImage(img, dx, dy, scaledWidth, scaledHeight, null);
            // Restoring plain SrcOver lets the tint below blend only by its own colour alpha.
            g2.setComposite(AlphaComposite.SrcOver);
            g2.setColor(Theme.isDarkMode()
                    ? new Color(2, 12, 26, 32)
                    : new Color(250, 253, 255, 34));
            g2.fillRect(0, 0, pw, ph);
        } finally {
            g2.dispose();
        }
    }

    private String resolvePath() {
        String custom = ws.getWallpaperPath();
        // A custom path counts only when it names an existing regular file; otherwise the theme's
        // default under assets/wallpapers, resolved against the working directory, is used.
        if (custom != null && !custom.isBlank() && Files.isRegularFile(Paths.get(custom))) {
            return Paths.get(custom).toAbsolutePath().normalize().toString();
        }
        Path rel = Paths.get("assets", "wallpapers",
                Theme.isDarkMode() ? "wallpaper_dark.png" : "wallpaper_light.png");
        return rel.toAbsolutePath().normalize().toString();
    }

    private void load(String path) {
        loadedKey = path;
        img = null;
        try {
            File f = new File(path);
            if (f.isFile()) img = ImageIO.read(f);
        } catch (Exception ignored) {
            // Imagen no legible: se omite el fondo.
        }
    }
}
