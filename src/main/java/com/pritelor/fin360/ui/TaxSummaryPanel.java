/*
 * Shows an invoice's totals as a two-column grid of labels and amounts that is rebuilt on each
 * update call. update groups the lines' taxable bases and IVA by rate, keeps lines whose
 * ivaSriCode is "6" or "7" in their own subtotals, sums discount and ICE, and then adds one row
 * per nonzero amount through row(). Amounts under 0.001 are hidden, except the first subtotal and
 * the total. The preferred height grows with the number of rows.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.model.ElectronicInvoiceLine;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** Panel visual compacto de los subtotales, impuestos y total de una factura. */
public final class TaxSummaryPanel extends JPanel {
    private final JPanel rows = new JPanel(new GridBagLayout());

    public TaxSummaryPanel() {
        setLayout(new BorderLayout());
        setOpaque(false);
        setBorder(BorderFactory.createTitledBorder("TOTALES"));
        rows.setOpaque(false);
        add(rows, BorderLayout.CENTER);
        setMinimumSize(new Dimension(260, 120));
        setPreferredSize(new Dimension(300, 190));
    }

    public void update(List<ElectronicInvoiceLine> lines, double tip) {
        // update is called repeatedly, so the old labels are removed before the grid is rebuilt.
        rows.removeAll();
        // TreeMap keys by IVA rate, so the rate rows come out in ascending rate order, with one
        // entry per distinct rate.
        Map<Double, Double> bases = new TreeMap<>();
        Map<Double, Double> taxes = new TreeMap<>();
        double noIva = 0.0, exempt = 0.0, discount = 0.0, ice = 0.0, subtotal = 0.0;
        for (ElectronicInvoiceLine line : lines) {
            double base = line.base();
            subtotal += base;
            discount += line.discount;
            ice += line.ice();
            String code = line.ivaSriCode == null ? "" : line.ivaSriCode;
            // Lines coded "6" or "7" go only into their own subtotals and add nothing to the
            // per-rate bases or taxes; a null code takes the per-rate branch.
            if ("6".equals(code)) {
                noIva += base;
            } else if ("7".equals(code)) {
                exempt += base;
            } else {
                bases.merge(line.ivaRate, base, Double::sum);
                taxes.merge(line.ivaRate, line.iva(), Double::sum);
            }
        }
        // y is the next free grid row; after the loop it is the index of the total row.
        int y = 0;
        row("Subtotal sin impuestos", subtotal, y++, false);
        for (Map.Entry<Double, Double> e : bases.entrySet()) {
            row("Subtotal " + rate(e.getKey()) + "%", e.getValue(), y++, false);
        }
        if (noIva > 0.001) row("Subtotal no objeto IVA", noIva, y++, false);
        if (exempt > 0.001) row("Subtotal exento IVA", exempt, y++, false);
        if (discount > 0.001) row("Total descuento", discount, y++, false);
        if (ice > 0.001) row("ICE", ice, y++, false);
        for (Map.Entry<Double, Double> e : taxes.entrySet()) {
            if (e.getValue() > 0.001) row("IVA " + rate(e.getKey()) + "%", e.getValue(), y++, false);
        }
        if (tip > 0.001) row("Propina", tip, y++, false);
        // The tax sum includes every rate group, even those whose row was hidden below the 0.001
        // threshold.
        double tax = taxes.values().stream().mapToDouble(Double::doubleValue).sum();
        // For example, a line with base 100 at rate 12 and IVA 12, plus a line coded "7" with base
        // 50, give a subtotal of 150, tax of 12 and a total of 162; a negative tip adds nothing.
        row("VALOR TOTAL", subtotal + tax + ice + Math.max(0.0, tip), y, true);
        // Each row adds 25 pixels to a fixed 42, with 120 as the floor; for example, y = 3 gives
        // 117, which is raised to 120.
        setPreferredSize(new Dimension(300, Math.max(120, 42 + y * 25)));
        rows.revalidate();
        rows.repaint();
        revalidate();
        repaint();
    }

    private void row(String label, double value, int y, boolean strong) {
        GridBagConstraints left = new GridBagConstraints();
        left.gridx = 0;
        left.gridy = y;
        left.weightx = 1;
        left.fill = GridBagConstraints.HORIZONTAL;
        left.anchor = GridBagConstraints.WEST;
        left.insets = new Insets(3, 8, 3, 14);
        JLabel l = new JLabel(label);
        l.setForeground(Theme.textColor);
        if (strong) l.setFont(l.getFont().deriveFont(Font.BOLD, 13f));
        rows.add(l, left);

        // The value cell copies the label's row and insets, so both cells of a row stay aligned.
        GridBagConstraints right = (GridBagConstraints) left.clone();
        right.gridx = 1;
        right.weightx = 0;
        right.anchor = GridBagConstraints.EAST;
        JLabel v = new JLabel(UiUtil.currencyFormat.format(value), SwingConstants.RIGHT);
        v.setForeground(strong ? Theme.primaryAccent : Theme.textColor);
        v.setFont(v.getFont().deriveFont(strong ? Font.BOLD : Font.PLAIN, strong ? 18f : 12f));
        rows.add(v, right);
    }

    private static String rate(double value) {
        // Whole rates print without decimals, and other rates use two decimals with a dot: 12.0
        // gives "12" and 12.5 gives "12.50".
        return Math.abs(value - Math.rint(value)) < 0.001 ? String.valueOf((int) Math.rint(value)) : String.format(Locale.US, "%.2f", value);
    }
}
