/*
 * Draws a monthly chart that compares actual sales, shown as bars, with planned income, shown as a
 * line of connected dots, using month points passed in through setData. Both series share one
 * vertical scale topped by the largest non-negative value, and negative values are drawn as zero.
 * Each month gets an equal horizontal slot, and the bar and the line point for that month sit at
 * the slot's center.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.service.FinanceAnalytics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.List;
import java.util.Locale;

import javax.swing.JPanel;

public class ProjectionChart extends JPanel {

    /**
     * Never null, because setData replaces null with an empty list.
     */
    private List<FinanceAnalytics.MonthPoint> rows = List.of();

    public ProjectionChart() {
        setOpaque(false);
        setPreferredSize(new Dimension(700, 260));
    }

    public void setData(List<FinanceAnalytics.MonthPoint> rows) {
        this.rows = rows == null ? List.of() : rows;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        // Draws on a copy of the Graphics object, so hints and strokes set here do not leak to
        // other painting. The copy is disposed in the finally block.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int width = getWidth();
            int height = getHeight();
            // Fixed margins leave room for the value labels on the left, the legend at the top and
            // the month labels at the bottom.
            int left = 58;
            int right = 22;
            int top = 48;
            int bottom = 42;

            if (rows.isEmpty()) {
                g.setColor(Theme.mutedText);
                g.drawString("Sin datos de ventas o presupuesto", left, top + 25);
                return;
            }

            // The scale starts at 1, so data that is all zero or negative never divides by zero.
            double max = 1;
            for (FinanceAnalytics.MonthPoint row : rows) {
                max = Math.max(max, Math.max(0, row.issued()));
                max = Math.max(max, Math.max(0, row.plannedIncome()));
            }
            int chartWidth = width - left - right;
            int chartHeight = height - top - bottom;
            // Each month gets at least 1 pixel. With the preferred 700 pixel width, the chart area
            // is 700 - 58 - 22 = 620 pixels, so 12 months give 51 pixel slots.
            int slot = Math.max(1, chartWidth / rows.size());
            g.setFont(Theme.menuFont);

            // Draws five grid lines at 0, 25, 50, 75 and 100 percent of max. For example, a max of
            // 8000 gives labels 0, 2,000, 4,000, 6,000 and 8,000.
            for (int tick = 0; tick <= 4; tick++) {
                int y = height - bottom - (int) (chartHeight * tick / 4.0);
                double value = max * tick / 4.0;
                g.setColor(new Color(Theme.borderColor.getRed(), Theme.borderColor.getGreen(), Theme.borderColor.getBlue(), 120));
                g.drawLine(left, y, width - right, y);
                g.setColor(Theme.mutedText);
                g.drawString(String.format(Locale.US, "%,.0f", value), 5, y + 4);
            }

            // Each bar is half its slot wide, clamped to between 10 and 34 pixels; a 51 pixel slot
            // gives 25.
            int barWidth = Math.max(10, Math.min(34, slot / 2));
            for (int index = 0; index < rows.size(); index++) {
                FinanceAnalytics.MonthPoint row = rows.get(index);
                int center = left + index * slot + slot / 2;
                int barHeight = (int) (chartHeight * (Math.max(0, row.issued()) / max));
                int barTop = height - bottom - barHeight;
                GradientPaint paint = new GradientPaint(center - barWidth / 2, barTop, Theme.primaryAccent,
                        center + barWidth / 2, height - bottom, Theme.infoColor);
                g.setPaint(paint);
                g.fillRoundRect(center - barWidth / 2, barTop, barWidth, barHeight, 8, 8);
                g.setColor(Theme.mutedText);
                // The month label is the first three letters of the Month enum name.
                g.drawString(row.month().getMonth().name().substring(0, 3), center - 11, height - 16);
            }

            g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(Theme.accentColor);
            // A value of -1 means there is no previous point yet, so the first month draws only
            // its dot.
            int previousX = -1;
            int previousY = -1;
            for (int index = 0; index < rows.size(); index++) {
                FinanceAnalytics.MonthPoint row = rows.get(index);
                int x = left + index * slot + slot / 2;
                int y = height - bottom - (int) (chartHeight * (Math.max(0, row.plannedIncome()) / max));
                if (previousX >= 0) g.drawLine(previousX, previousY, x, y);
                g.fillOval(x - 4, y - 4, 8, 8);
                previousX = x;
                previousY = y;
            }

            // The legend shows a bar swatch and a line-and-dot sample placed 140 pixels to its
            // right.
            g.setStroke(new BasicStroke(1.0f));
            g.setColor(Theme.primaryAccent);
            g.fillRoundRect(left, 15, 16, 10, 5, 5);
            g.setColor(Theme.textColor);
            g.drawString("Ventas reales", left + 24, 25);
            int lx = left + 140;
            g.setColor(Theme.accentColor);
            g.setStroke(new BasicStroke(2.5f));
            g.drawLine(lx, 20, lx + 22, 20);
            g.fillOval(lx + 8, 16, 8, 8);
            g.setStroke(new BasicStroke(1.0f));
            g.setColor(Theme.textColor);
            g.drawString("Presupuesto de ingresos", lx + 30, 25);
        } finally {
            g.dispose();
        }
    }
}
