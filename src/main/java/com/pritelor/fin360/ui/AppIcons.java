/*
 * Draws the application's icons as vector shapes rather than loading image files. Callers ask by
 * page key through pageIcon, by shape name through namedIcon at 16 pixels, or through vectorIcon
 * at any size, and every path ends in a VectorIcon. Each VectorIcon paints its shape in the
 * foreground color of the component it is drawn on. Page keys and shape names that match no known
 * case fall back to a small filled dot.
 */
package com.pritelor.fin360.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;

import javax.swing.Icon;

/**
 * Small resolution-independent icon set drawn from vector shapes with one
 * consistent stroke, without requiring external assets.
 */
public final class AppIcons {
    /**
     * Holds only static factories, so instances are never needed.
     */
    private AppIcons() {}

    /**
     * Fixes the size at 16 pixels, which is the size the VectorIcon scale example is worked for.
     */
    public static Icon namedIcon(String name) { return vectorIcon(name, 16); }

    /**
     * Each call builds a new icon, because nothing is cached. The size is raised to at least 12 in
     * the constructor.
     */
    public static Icon vectorIcon(String vectorName, int size) {
        return new VectorIcon(vectorName, size);
    }


    /**
     * Several page keys share one shape, for example cobros, pagos, cartera and gastos all use
     * "wallet". Any key not listed, including a misspelled one, gets the "dot" icon rather than an
     * error.
     */
    public static Icon pageIcon(String key) {
        return switch (key) {
            case "dashboard" -> namedIcon("dashboard");
            case "empresas" -> namedIcon("company");
            case "clientes" -> namedIcon("people");
            case "productos" -> namedIcon("box");
            case "proformas" -> namedIcon("quote");
            case "pos" -> namedIcon("cart");
            case "facturas" -> namedIcon("invoice");
            case "notas-credito", "notas-debito" -> namedIcon("note");
            case "guias-remision", "liquidaciones-compra" -> namedIcon("document");
            case "retenciones-electronicas", "retenciones-importadas" -> namedIcon("retention");
            case "cobros", "pagos", "cartera", "gastos" -> namedIcon("wallet");
            case "bancos", "conciliacion" -> namedIcon("bank");
            case "tareas" -> namedIcon("task");
            case "comunicaciones" -> namedIcon("message");
            case "historial" -> namedIcon("history");
            case "reportes", "proyeccion", "analisis-gastos" -> namedIcon("chart");
            case "sri-config", "config", "seguridad" -> namedIcon("settings");
            case "ride-owner", "owner-cleanup" -> namedIcon("shield");
            case "documentos" -> namedIcon("document");
            default -> namedIcon("dot");
        };
    }

    /**
     * Shapes use fixed coordinates on an 18-unit grid, scaled to the icon size, as is the stroke width. At
     * size 16 the scale is 0.889, so the stroke is 1.378; at the minimum size of 12 the 1.35 floor
     * applies.
     */
    private static final class VectorIcon implements Icon {
        /**
         * Selects the switch case in paintIcon. A key matching no case draws the default dot.
         */
        private final String key;
        private final int size;

        VectorIcon(String key, int size) {
            // A null key is replaced with "dot", so the switch in paintIcon never receives null
            // and cannot throw a NullPointerException.
            this.key = key == null ? "dot" : key;
            // Sizes below 12 are raised, so vectorIcon(name, 8) reports and paints a 12x12 icon.
            this.size = Math.max(12, size);
        }

        @Override public int getIconWidth() { return size; }
        @Override public int getIconHeight() { return size; }

        @Override public void paintIcon(Component c, Graphics graphics, int x, int y) {
            // Painting works on a copy of the graphics, so the antialiasing hint, color, stroke,
            // translation and scale never leak back to the caller's Graphics. The copy is disposed
            // in the finally block even if a shape throws.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                // Without a component, or with a component that has no foreground, the theme text
                // color is used. Icons therefore follow the label or button they sit on.
                Color color = c == null ? Theme.textColor : c.getForeground();
                if (color == null) {
                    color = Theme.textColor;
                }
                g.setColor(color);
                float scale = size / 18f;
                // The width is divided by scale because the stroke is applied in the scaled space
                // set up below. The resulting pixel width is max(1.35, 1.55 * scale), so at size
                // 24 it is 1.55 * 1.333 = 2.07 pixels.
                g.setStroke(new BasicStroke(Math.max(1.35f, 1.55f * scale) / scale,
                        BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Translating before scaling keeps x and y in device pixels; reversing the two
                // would multiply the offset by scale.
                g.translate(x, y);
                g.scale(scale, scale);
                switch (key) {
                    case "menu" -> { for (int i : new int[]{4,9,14}) g.drawLine(3,i,15,i); }
                    case "chevron-right" -> { g.drawLine(6,4,11,9); g.drawLine(11,9,6,14); }
                    case "chevron-down" -> { g.drawLine(4,7,9,12); g.drawLine(9,12,14,7); }
                    case "user" -> { g.draw(new java.awt.geom.Ellipse2D.Float(6,2,6,6)); g.draw(new java.awt.geom.Arc2D.Float(3,8,12,8,0,180,Arc2D.OPEN)); }
                    case "dashboard" -> { rect(g,2,2,6,6); rect(g,10,2,6,4); rect(g,2,10,6,6); rect(g,10,8,6,8); }
                    case "company" -> { g.drawRect(3,4,12,12); g.drawLine(6,4,6,1); g.drawLine(12,4,12,1); for (int y0:new int[]{7,11}) for (int x0:new int[]{6,11}) g.drawLine(x0,y0,x0+1,y0); g.drawLine(8,16,8,13); g.drawLine(10,16,10,13); }
                    case "people" -> { g.draw(new java.awt.geom.Ellipse2D.Float(3,3,5,5)); g.draw(new java.awt.geom.Ellipse2D.Float(10,4,4,4)); g.draw(new java.awt.geom.Arc2D.Float(1,8,9,8,0,180,Arc2D.OPEN)); g.draw(new java.awt.geom.Arc2D.Float(8,9,8,7,0,180,Arc2D.OPEN)); }
                    case "box" -> { g.draw(new java.awt.geom.Rectangle2D.Float(3,5,12,10)); g.drawLine(3,5,9,2); g.drawLine(15,5,9,2); g.drawLine(9,2,9,15); }
                    case "quote" -> { g.drawRect(3,2,12,14); g.drawLine(6,6,12,6); g.drawLine(6,9,12,9); g.drawLine(6,12,10,12); }
                    case "cart" -> { g.drawLine(2,3,4,3); g.drawLine(4,3,6,11); g.drawLine(6,11,14,11); g.drawLine(6,5,15,5); g.drawLine(15,5,14,10); g.fill(new java.awt.geom.Ellipse2D.Float(6,13,2.5f,2.5f)); g.fill(new java.awt.geom.Ellipse2D.Float(12,13,2.5f,2.5f)); }
                    // All four keys share the same page outline with three text lines. Retention
                    // adds a small circle with two crossing strokes at the lower left, and note
                    // adds a diagonal corner stroke.
                    case "invoice", "document", "note", "retention" -> { g.drawRect(4,2,10,14); g.drawLine(7,6,12,6); g.drawLine(7,9,12,9); g.drawLine(7,12,11,12); if (key.equals("retention")) { g.drawOval(1,9,7,7); g.drawLine(3,13,6,13); g.drawLine(4,11,4,15);} else if (key.equals("note")) g.drawLine(10,2,14,6); }
                    case "wallet" -> { g.drawRoundRect(2,5,14,10,3,3); g.drawLine(3,7,14,7); g.drawRect(11,9,5,3); }
                    case "bank" -> { g.drawLine(2,6,9,2); g.drawLine(9,2,16,6); g.drawLine(2,6,16,6); for (int x0:new int[]{4,8,12}) g.drawLine(x0,7,x0,14); g.drawLine(2,15,16,15); }
                    case "task" -> { g.drawRect(3,2,12,14); g.drawLine(6,6,8,8); g.drawLine(8,8,12,4); g.drawLine(6,12,12,12); }
                    case "message" -> { g.drawRoundRect(2,3,14,10,3,3); g.drawLine(5,13,4,16); g.drawLine(4,16,9,13); }
                    case "history" -> { g.draw(new java.awt.geom.Arc2D.Float(2,2,14,14,40,300,Arc2D.OPEN)); g.drawLine(2,4,2,9); g.drawLine(2,4,7,4); g.drawLine(9,5,9,9); g.drawLine(9,9,12,11); }
                    case "chart" -> { g.drawLine(3,15,3,3); g.drawLine(3,15,16,15); g.drawRect(5,10,2,4); g.drawRect(9,7,2,7); g.drawRect(13,4,2,10); }
                    case "calendar" -> { g.drawRoundRect(3,4,12,11,2,2); g.drawLine(3,7,15,7); g.drawLine(6,2,6,6); g.drawLine(12,2,12,6); for (int yy: new int[]{10,13}) for (int xx: new int[]{6,9,12}) g.fill(new java.awt.geom.Ellipse2D.Float(xx-0.8f,yy-0.8f,1.6f,1.6f)); }
                    case "search" -> { g.drawOval(3,3,9,9); g.drawLine(11,11,16,16); }
                    // Draws eight tick marks 45 degrees apart between radius 6 and 8 around the
                    // center (9,9). The int casts truncate, so i=0 gives (15,9)-(17,9) and i=1
                    // gives (13,13)-(14,14).
                    case "settings" -> { g.drawOval(5,5,8,8); g.drawOval(8,8,2,2); for (int i=0;i<8;i++){double a=i*Math.PI/4; g.drawLine((int)(9+6*Math.cos(a)),(int)(9+6*Math.sin(a)),(int)(9+8*Math.cos(a)),(int)(9+8*Math.sin(a)));} }
                    case "shield" -> { Path2D p=new Path2D.Float(); p.moveTo(9,1); p.lineTo(15,4); p.lineTo(14,11); p.quadTo(12,15,9,17); p.quadTo(6,15,4,11); p.lineTo(3,4); p.closePath(); g.draw(p); g.drawLine(6,9,8,11); g.drawLine(8,11,12,6); }
                    // Only the brand mark replaces the stroke, with a thicker one of at least 2
                    // pixels. This is harmless because g is a disposable copy.
                    case "brand" -> { g.setStroke(new BasicStroke(Math.max(2f,2.2f*scale)/scale,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND)); Path2D a=new Path2D.Float(); a.moveTo(12,1); a.curveTo(4,4,4,8,10,9); a.curveTo(15,10,14,14,6,17); g.draw(a); Path2D b=new Path2D.Float(); b.moveTo(7,1); b.curveTo(1,5,3,9,8,10); b.curveTo(12,11,11,14,4,16); g.draw(b); }
                    // Reached by "dot" and by any unknown key.
                    default -> g.fill(new java.awt.geom.Ellipse2D.Float(7,7,4,4));
                }
            } finally { g.dispose(); }
        }

        /**
         * Draws the rectangle outline only, with the width and height in grid units.
         */
        private static void rect(Graphics2D g, int x, int y, int w, int h) { g.drawRect(x,y,w,h); }
    }
}
