/*
 * Shows and manages cash-register sessions for the active company's emission points. A combo of
 * eligible points drives a live summary of that point's open session, and a history table lists
 * every session returned by the service. Opening and closing collect amounts in form dialogs, hand
 * the parsed values to AppService, save, and then run a full refresh. Reports are built as text
 * lines and written to a PDF under the company's document directory, then opened or printed.
 * refresh rebuilds the combo and the history before it calls refreshCurrent, so the summary always
 * follows the final combo selection.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.model.EmissionPointConfig;
import com.pritelor.fin360.model.Establishment;
import com.pritelor.fin360.model.PosCashSession;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.DocumentStorageService;
import com.pritelor.fin360.service.ExcelExporter;
import com.pritelor.fin360.service.ReportPdfExporter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * Holds no session of its own: each action reads the current combo or history selection and asks
 * the inherited app service again, so what is shown is recomputed on every refresh.
 */
public class CashRegisterPage extends AbstractPage {
    private final JComboBox<EmissionPointConfig> point = new JComboBox<>();

    /**
     * Value labels for the summary tiles; the constructor's local panel named state hides the
     * field, so there the status label is reached as this.state.
     */
    private final JLabel state = new JLabel(), opened = new JLabel(), opening = new JLabel();
    private final JLabel expected = new JLabel(), sales = new JLabel(), difference = new JLabel();
    /**
     * Rows hold the payment-method label and the formatted amount for the selected point's open
     * session only; refreshCurrent clears and rebuilds them.
     */
    private final DefaultTableModel payments = UiUtil.createTableModel(new String[] { "Forma de pago", "Cobrado" });
    private final JTable paymentTable = new JTable(payments);
    /**
     * Column 0 holds the session id, which selectedSession reads back to find the session for a
     * report.
     */
    private final DefaultTableModel history = UiUtil.createTableModel(
            new String[] { "ID", "Punto", "Usuario", "Apertura", "Cierre", "Fondo", "Esperado", "Contado", "Diferencia", "Estado" });
    private final JTable historyTable = new JTable(history);

    public CashRegisterPage(AppService app) {
        super(app, "Caja del punto de venta",
                "Apertura y cierre por punto de emisión y usuario. El cierre resume facturas y cobros registrados desde el POS.");

        JButton open = Theme.warningButton("Abrir caja");
        JButton close = Theme.successButton("Cerrar caja");
        JButton refresh = Theme.secondaryButton("Actualizar");
        JButton report = Theme.primaryButton("Reporte PDF");
        JButton print = Theme.secondaryButton("Imprimir");
        JButton excelBtn = Theme.warningButton("Excel historial");

        open.addActionListener(event -> open());
        close.addActionListener(event -> close());
        refresh.addActionListener(event -> refresh());
        report.addActionListener(event -> report(false));
        print.addActionListener(event -> report(true));
        excelBtn.addActionListener(event -> exportExcel());
        // Changing the point only re-reads that point's summary; the history table is left as it
        // is.
        point.addActionListener(event -> refreshCurrent());

        JPanel top = Theme.createCard(new BorderLayout(8, 8));
        top.add(UiUtil.formGrid("Punto de emisión / facturación", point), BorderLayout.CENTER);
        top.add(UiUtil.wrapPanel(new Component[] { open, close, refresh, report, print, excelBtn }), BorderLayout.EAST);

        JPanel state = Theme.createCard(new GridLayout(2, 3, 8, 8));
        state.add(metric("Estado", this.state));
        state.add(metric("Apertura", opened));
        state.add(metric("Fondo inicial", opening));
        state.add(metric("Facturas POS", sales));
        state.add(metric("Efectivo esperado", expected));
        state.add(metric("Diferencia cierre", difference));

        JPanel current = Theme.createCard(new BorderLayout(8, 8));
        current.add(state, BorderLayout.NORTH);
        current.add(UiUtil.scrollableTable(paymentTable), BorderLayout.CENTER);

        JPanel historyCard = Theme.createCard(new BorderLayout(8, 8));
        historyCard.add(new JLabel("Historial de cajas de la empresa activa"), BorderLayout.NORTH);
        historyCard.add(UiUtil.scrollableTable(historyTable), BorderLayout.CENTER);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, current, historyCard);
        // Gives the upper summary card 45% of any extra height when the split pane is resized.
        split.setResizeWeight(0.45);

        JPanel middle = new JPanel(new BorderLayout(8, 8));
        middle.setOpaque(false);
        middle.add(top, BorderLayout.NORTH);
        middle.add(split, BorderLayout.CENTER);
        add(middle, BorderLayout.CENTER);
        // The combo starts empty, so this first call fills it, the history and the summary.
        refresh();
    }

    private void exportExcel() {
        try {
            // A null path means no file was written, and then no message is shown.
            Path file = ExcelExporter.chooseAndExport(this, historyTable, "NOVAGEST_HISTORIAL_CAJAS");
            if (file != null) {
                UiUtil.showInfo(this, "Excel generado: " + file + "\nRegistros: " + historyTable.getRowCount());
            }
        } catch (Exception exception) {
            UiUtil.showError(this, exception);
        }
    }

    /**
     * Restyles the passed label itself as bold 18 pt and places it under a bold 11 pt title inside
     * a framed tile, so refreshCurrent updates this same label instance.
     */
    private JPanel metric(String title, JLabel value) {
        JPanel result = new JPanel(new BorderLayout());
        result.setOpaque(false);
        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 11f));
        value.setFont(value.getFont().deriveFont(Font.BOLD, 18f));
        result.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Theme.borderColor),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)));
        result.add(titleLabel, BorderLayout.NORTH);
        result.add(value, BorderLayout.CENTER);
        return result;
    }

    @Override
    public void refresh() {
        // Keeps the selected point's id before the combo is cleared, so the same point can be
        // reselected after repopulating.
        String selectedId = point.getSelectedItem() instanceof EmissionPointConfig selected ? selected.id : "";
        point.removeAllItems();
        // Only points that are active, belong to the active company, have documentCode "01" and
        // pass isEmissionPointAllowed are offered.
        for (EmissionPointConfig config : app.getAppData().emissionPoints) {
            if (config.active && Objects.equals(config.companyId, app.getActiveCompanyId())
                    && "01".equals(config.documentCode) && app.isEmissionPointAllowed(config)) {
                point.addItem(config);
            }
        }
        // Reselects the first point with the remembered id; if none matches, the combo keeps
        // whatever selection addItem left.
        for (int index = 0; index < point.getItemCount(); index++) {
            if (Objects.equals(point.getItemAt(index).id, selectedId)) {
                point.setSelectedIndex(index);
                break;
            }
        }

        // History is rebuilt from scratch from listPosSessions on every refresh, whatever point is
        // selected.
        history.setRowCount(0);
        for (PosCashSession session : app.listPosSessions()) {
            // Searches all emission points, not just the filtered combo entries, so sessions of
            // inactive or disallowed points still get a label; an unknown id is shown raw.
            EmissionPointConfig emissionPoint = app.getAppData().emissionPoints.stream()
                    .filter(entry -> Objects.equals(entry.id, session.emissionPointId)).findFirst().orElse(null);
            String pointLabel = emissionPoint == null ? session.emissionPointId : pointLabel(emissionPoint);
            // Expected cash is recomputed live while the session is open and read from the stored
            // field once closed; counted cash and difference show "-" while closedAt is null.
            history.addRow(new Object[] {
                    session.id,
                    pointLabel,
                    session.username,
                    session.openedAt,
                    session.closedAt,
                    UiUtil.currencyFormat.format(session.openingCash),
                    UiUtil.currencyFormat.format(session.open() ? app.expectedCashInSession(session) : session.expectedCash),
                    session.closedAt == null ? "-" : UiUtil.currencyFormat.format(session.countedCash),
                    session.closedAt == null ? "-" : UiUtil.currencyFormat.format(session.difference),
                    session.status
            });
        }
        // Runs last so the summary matches the combo selection after repopulation.
        refreshCurrent();
    }

    private void refreshCurrent() {
        EmissionPointConfig emissionPoint = (EmissionPointConfig) point.getSelectedItem();
        // With no selected point or no open session, every tile is reset and the method returns
        // early.
        PosCashSession session = emissionPoint == null ? null : app.findOpenPosSession(emissionPoint.id);
        // Cleared before the branch so rows of a previously selected point disappear in both
        // paths.
        payments.setRowCount(0);
        if (session == null) {
            state.setText("CERRADA / SIN APERTURA");
            opened.setText("-");
            opening.setText("-");
            sales.setText("0");
            expected.setText("-");
            difference.setText("-");
            return;
        }
        state.setText("ABIERTA");
        opened.setText(String.valueOf(session.openedAt));
        opening.setText(UiUtil.currencyFormat.format(session.openingCash));
        sales.setText(String.valueOf(app.countSessionInvoices(session)));
        expected.setText(UiUtil.currencyFormat.format(app.expectedCashInSession(session)));
        // The difference exists only after counting at close, so it stays "-" while the session is
        // open.
        difference.setText("-");
        // One row per key of sumPaymentsByMethod, in that map's iteration order, with the codes
        // handled in paymentName turned into labels.
        for (Map.Entry<String, Double> entry : app.sumPaymentsByMethod(session).entrySet()) {
            payments.addRow(new Object[] { paymentName(entry.getKey()), UiUtil.currencyFormat.format(entry.getValue()) });
        }
    }

    private void open() {
        EmissionPointConfig emissionPoint = (EmissionPointConfig) point.getSelectedItem();
        if (emissionPoint == null) {
            UiUtil.showInfo(this, "No existe un punto de emisión de factura disponible para el usuario.");
            return;
        }
        // Refuses a second open session for the same point, using the same lookup as
        // refreshCurrent and close.
        if (app.findOpenPosSession(emissionPoint.id) != null) {
            UiUtil.showInfo(this, "Ya existe una caja abierta para este punto y usuario.");
            return;
        }
        // This local field hides the opening label field inside this method.
        JTextField opening = new JTextField("0.00");
        JTextField note = new JTextField();
        JPanel form = UiUtil.formGrid("Punto", new JLabel(pointLabel(emissionPoint)), "Fondo inicial", opening, "Observación", note);
        // Any result other than OK_OPTION abandons the opening without changes.
        if (UiUtil.showFormDialog(this, form, "Apertura de caja", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            // A comma is turned into a dot before parsing, so "12,50" becomes 12.5; "1.234,50"
            // becomes "1.234.50", fails to parse, and the exception message is shown.
            PosCashSession session = app.openPosSession(emissionPoint, Double.parseDouble(opening.getText().trim().replace(",", ".")));
            // The note is set on the returned session after openPosSession, so it is stored by the
            // save() that follows.
            session.note = note.getText().trim();
            app.save();
            refresh();
        } catch (Exception exception) {
            UiUtil.showInfo(this, exception.getMessage());
        }
    }

    private void close() {
        EmissionPointConfig emissionPoint = (EmissionPointConfig) point.getSelectedItem();
        PosCashSession session = emissionPoint == null ? null : app.findOpenPosSession(emissionPoint.id);
        if (session == null) {
            UiUtil.showInfo(this, "No existe una caja abierta para cerrar.");
            return;
        }
        // Computed once and used both for the read-only label and for the prefilled counted
        // amount.
        double expectedCash = app.expectedCashInSession(session);
        // Locale.US keeps a dot as the decimal mark so the prefilled text parses back: 150.5 shows
        // as "150.50".
        JTextField counted = new JTextField(String.format(Locale.US, "%.2f", expectedCash));
        JTextField note = new JTextField();
        JPanel form = UiUtil.formGrid(
                "Punto", new JLabel(pointLabel(emissionPoint)),
                "Facturas POS", new JLabel(String.valueOf(app.countSessionInvoices(session))),
                "Efectivo esperado", new JLabel(UiUtil.currencyFormat.format(expectedCash)),
                "Efectivo contado", counted,
                "Observación / diferencia", note);
        if (UiUtil.showFormDialog(this, form, "Cierre de caja", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            // Same comma-to-dot parsing as opening; a parse failure skips closing, and the
            // exception message is shown.
            app.closePosSession(session, Double.parseDouble(counted.getText().trim().replace(",", ".")), note.getText().trim());
            refresh();
            // The message reads expectedCash, countedCash and difference from the same session
            // object that was passed to closePosSession.
            int option = JOptionPane.showOptionDialog(this,
                    "Caja cerrada.\nEsperado: " + UiUtil.currencyFormat.format(session.expectedCash)
                            + "\nContado: " + UiUtil.currencyFormat.format(session.countedCash)
                            + "\nDiferencia: " + UiUtil.currencyFormat.format(session.difference)
                            + "\n\n¿Desea generar el reporte de cierre?",
                    "Cierre de caja", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
                    new Object[] { "Ver PDF", "Cerrar" }, "Ver PDF");
            // YES_OPTION is 0, the index of the first custom button "Ver PDF"; "Cerrar" or
            // dismissing the dialog skips the report.
            if (option == JOptionPane.YES_OPTION) {
                openCashReport(session, false);
            }
        } catch (Exception exception) {
            UiUtil.showInfo(this, exception.getMessage());
        }
    }

    /**
     * Prefers the row selected in the history table; with no row selected, it falls back to the
     * open session of the selected point, and returns null if neither exists.
     */
    private PosCashSession selectedSession() {
        int row = historyTable.getSelectedRow();
        if (row >= 0) {
            // convertRowIndexToModel maps the view row to the model row, so the lookup still finds
            // the right id if the table is sorted.
            String id = String.valueOf(historyTable.getValueAt(historyTable.convertRowIndexToModel(row), 0));
            for (PosCashSession session : app.listPosSessions()) {
                if (Objects.equals(session.id, id)) {
                    return session;
                }
            }
        }
        EmissionPointConfig emissionPoint = (EmissionPointConfig) point.getSelectedItem();
        return emissionPoint == null ? null : app.findOpenPosSession(emissionPoint.id);
    }

    /**
     * print picks the print dialog instead of opening the PDF; any failure is shown as a message.
     */
    private void report(boolean print) {
        PosCashSession session = selectedSession();
        if (session == null) {
            UiUtil.showInfo(this, "Seleccione un cierre histórico o abra una caja.");
            return;
        }
        try {
            openCashReport(session, print);
        } catch (Exception exception) {
            UiUtil.showInfo(this, exception.getMessage());
        }
    }

    private void openCashReport(PosCashSession session, boolean print) throws Exception {
        // Reports go to a REPORTES/CAJA folder under the active company's document directory,
        // which createDirectories makes if it is missing.
        java.nio.file.Path target = app.getDocumentStorage().companyDirectory(app.getActiveCompany())
                .resolve("REPORTES").resolve("CAJA");
        java.nio.file.Files.createDirectories(target);
        // The file name comes from the session id, so each session maps to one report path.
        Path pdf = target.resolve("CIERRE_CAJA_" + DocumentStorageService.safe(session.id) + ".pdf");
        List<String> lines = new ArrayList<>();
        EmissionPointConfig emissionPoint = app.getAppData().emissionPoints.stream()
                .filter(entry -> Objects.equals(entry.id, session.emissionPointId)).findFirst().orElse(null);
        String pointLabel = emissionPoint == null ? session.emissionPointId : pointLabel(emissionPoint);
        // Same rule as the history table: live figure while the session is open, stored figure
        // after closing.
        double expectedCash = session.open() ? app.expectedCashInSession(session) : session.expectedCash;

        // With no active company, the company line is written with an empty name.
        lines.add("#EMPRESA: " + (app.getActiveCompany() == null ? "" : app.getActiveCompany().name));
        lines.add("#PUNTO DE EMISIÓN: " + pointLabel);
        lines.add("Usuario: " + session.username);
        lines.add("Apertura: " + session.openedAt);
        lines.add("Cierre: " + (session.closedAt == null ? "CAJA ABIERTA" : session.closedAt));
        lines.add("");
        lines.add("#RESUMEN");
        lines.add("Fondo inicial: " + UiUtil.currencyFormat.format(session.openingCash));
        lines.add("Facturas POS: " + app.countSessionInvoices(session));
        lines.add("");
        lines.add("#COBROS POR MEDIO DE PAGO");
        for (Map.Entry<String, Double> entry : app.sumPaymentsByMethod(session).entrySet()) {
            lines.add(paymentName(entry.getKey()) + ": " + UiUtil.currencyFormat.format(entry.getValue()));
        }
        lines.add("");
        lines.add("Efectivo esperado: " + UiUtil.currencyFormat.format(expectedCash));
        // Counted cash and difference are added only for closed sessions, since they are set at
        // closing.
        if (!session.open()) {
            lines.add("Efectivo contado: " + UiUtil.currencyFormat.format(session.countedCash));
            lines.add("Diferencia: " + UiUtil.currencyFormat.format(session.difference));
        }
        if (session.note != null && !session.note.isBlank()) {
            lines.add("Observación: " + session.note);
        }

        // The subtitle joins the point label and the username, for example "E1-P2 · maria".
        ReportPdfExporter.writeCompanyReport(pdf, app.getActiveCompany(), "CIERRE DE CAJA", pointLabel + " · " + session.username, lines);
        if (print) {
            ReportPdfExporter.printWithDialog(pdf, this);
        } else {
            ReportPdfExporter.openPdf(pdf);
        }
    }

    /**
     * Joins the establishment code and the point code with a dash, for example "E1" and "P2" give
     * "E1-P2"; an unknown establishment gives "???-P2".
     */
    private String pointLabel(EmissionPointConfig config) {
        Establishment establishment = app.findEstablishment(config.establishmentId);
        return (establishment == null ? "???" : establishment.code) + "-" + config.code;
    }

    /**
     * Maps the four listed payment codes to labelled text and returns any other code unchanged.
     */
    private static String paymentName(String code) {
        return switch (code) {
            case "16" -> "16 · Tarjeta débito";
            case "19" -> "19 · Tarjeta crédito";
            case "20" -> "20 · Otros sistema financiero";
            case "01" -> "01 · Efectivo / sin sistema financiero";
            default -> code;
        };
    }
}
