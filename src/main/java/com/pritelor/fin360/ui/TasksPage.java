/*
 * Lists the active company's tasks in a table, filtered by a status combo, and lets the user
 * create, edit, close or cancel them from buttons or a table popup menu. Each action finds the
 * selected TaskItem in the application's task list by the ID in column 0, changes that object in
 * place, calls app.save() and then refresh(). refresh rebuilds every row from the task list each
 * time, so the table always mirrors that list. editTask serves both creation (null argument) and
 * editing.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.ids.UniqueIdUtil;
import com.pritelor.fin360.model.Enums;
import com.pritelor.fin360.model.TaskItem;
import com.pritelor.fin360.service.AppService;
import com.pritelor.fin360.service.ExcelExporter;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public class TasksPage extends AbstractPage {
    /**
     * Column 0 must stay the task ID, because selected() reads it to find the task.
     */
    private final DefaultTableModel model = UiUtil.createTableModel(new String[]{"ID", "Vence", "Prioridad", "Estado", "Tarea", "Responsable", "Relacionado", "Observación"});
    private final JTable table = new JTable(model);
    /**
     * These labels must match the cases in matches(); any other label, such as "Todas", lets every
     * status through.
     */
    private final JComboBox<String> statusFilter = new JComboBox<>(new String[]{"Todas", "Pendientes", "En proceso", "En espera", "Cerradas", "Canceladas"});

    public TasksPage(AppService app) {
        super(app, "Tareas y seguimiento", "Cree, edite, reasigne y cierre tareas vinculadas a documentos, clientes, cobranzas u otras gestiones.");

        JButton add = Theme.primaryButton("+ Nueva tarea");
        JButton edit = Theme.secondaryButton("Editar");
        JButton close = Theme.successButton("Cerrar tarea");
        JButton cancel = Theme.dangerButton("Cancelar");
        JButton refresh = Theme.secondaryButton("Actualizar");

        add.addActionListener(e -> editTask(null));

        edit.addActionListener(e -> {
            TaskItem t = selected();

            if (t != null) {
                editTask(t);
            }
        });

        close.addActionListener(e -> {
            TaskItem t = selected();

            if (t != null) {
                // The task in the shared list is changed directly, and closedAt is overwritten
                // with the current time even if it was already set.
                t.status = Enums.TaskStatus.CERRADA;
                t.closedAt = LocalDateTime.now();
                app.logAudit(t.companyId, "TAREA", t.id, "CERRAR", t.title);
                app.save();
                refresh();
            }
        });

        cancel.addActionListener(e -> {
            TaskItem t = selected();

            // On the button path a task is cancelled only after the user confirms.
            if (t != null && UiUtil.confirm(this, "¿Cancelar la tarea seleccionada?")) {
                t.status = Enums.TaskStatus.CANCELADA;
                t.closedAt = LocalDateTime.now();
                app.save();
                refresh();
            }
        });

        refresh.addActionListener(e -> refresh());
        // Changing the filter rebuilds the table at once.
        statusFilter.addActionListener(e -> refresh());

        JPanel top = Theme.createCard(new BorderLayout(8, 8));

        top.add(UiUtil.wrapPanel(
                add,
                edit,
                close,
                cancel,
                new JLabel("Estado:"),
                statusFilter,
                refresh
        ), BorderLayout.NORTH);

        top.add(UiUtil.scrollableTable(table), BorderLayout.CENTER);
        add(top, BorderLayout.CENTER);

        installContextMenu();
        // Fills the table once on construction.
        refresh();
    }

    @Override
    public void refresh() {
        // Clearing the rows first lets each refresh rebuild the table without duplicating earlier
        // rows.
        model.setRowCount(0);

        String companyId = app.getActiveCompanyId();
        String selected = String.valueOf(statusFilter.getSelectedItem());

        for (TaskItem t : app.getAppData().tasks) {
            // Objects.equals keeps null-safe comparison: with no active company, only tasks whose
            // companyId is also null are shown.
            if (!Objects.equals(companyId, t.companyId)) {
                continue;
            }

            if (matches(t.status, selected)) {
                // The related column joins type and ID, so "CLIENTE" and "C-1" give "CLIENTE ·
                // C-1"; a blank ID shows the type alone, and a null type leaves just " · C-1".
                model.addRow(new Object[]{
                        t.id,
                        t.dueDate,
                        t.priority,
                        t.status,
                        t.title,
                        t.assignee,
                        (t.relatedType == null ? "" : t.relatedType)
                                + (t.relatedId == null || t.relatedId.isBlank() ? "" : " · " + t.relatedId),
                        t.note
                });
            }
        }
    }

    /**
     * Maps a filter label to one TaskStatus; the default branch accepts every task.
     */
    private boolean matches(Enums.TaskStatus status, String selected) {
        return switch (selected) {
            case "Pendientes" -> status == Enums.TaskStatus.PENDIENTE;
            case "En proceso" -> status == Enums.TaskStatus.EN_PROCESO;
            case "En espera" -> status == Enums.TaskStatus.EN_ESPERA;
            case "Cerradas" -> status == Enums.TaskStatus.CERRADA;
            case "Canceladas" -> status == Enums.TaskStatus.CANCELADA;
            default -> true;
        };
    }

    private void installContextMenu() {
        JPopupMenu popup = new JPopupMenu();
        JMenuItem editMenu = new JMenuItem("Editar tarea");
        JMenuItem closeMenu = new JMenuItem("Cerrar tarea");
        JMenuItem cancelMenu = new JMenuItem("Cancelar tarea");
        JMenuItem exportMenu = new JMenuItem("Exportar vista a Excel");

        editMenu.addActionListener(e -> {
            TaskItem t = selected();

            if (t != null) {
                editTask(t);
            }
        });

        closeMenu.addActionListener(e -> {
            TaskItem t = selected();

            if (t != null) {
                t.status = Enums.TaskStatus.CERRADA;
                t.closedAt = LocalDateTime.now();
                app.save();
                refresh();
            }
        });

        cancelMenu.addActionListener(e -> {
            TaskItem t = selected();

            if (t != null) {
                t.status = Enums.TaskStatus.CANCELADA;
                t.closedAt = LocalDateTime.now();
                app.save();
                refresh();
            }
        });

        exportMenu.addActionListener(e -> exportExcel());

        popup.add(editMenu);
        popup.add(closeMenu);
        popup.add(cancelMenu);
        popup.addSeparator();
        popup.add(exportMenu);
        UiUtil.setTablePopup(table, popup);
    }

    private void exportExcel() {
        try {
            // The success message appears only when the exporter returns a path; any exception
            // during export is shown as an error dialog.
            Path path = ExcelExporter.chooseAndExport(this, table, "PRITELOR_TAREAS");

            if (path != null) {
                UiUtil.showInfo(this, "Excel generado: " + path);
            }
        } catch (Exception ex) {
            UiUtil.showError(this, ex);
        }
    }

    private TaskItem selected() {
        int row = table.getSelectedRow();

        if (row < 0) {
            return null;
        }

        // The selected index is a view index, so it is converted to the model row before column 0
        // is read; this matters whenever the view order differs from the model.
        row = table.convertRowIndexToModel(row);
        String id = String.valueOf(model.getValueAt(row, 0));

        // The ID is resolved against the live task list, taking the first match, and gives null
        // when no task has that ID.
        return app.getAppData().tasks.stream()
                .filter(x -> Objects.equals(x.id, id))
                .findFirst()
                .orElse(null);
    }

    private void editTask(TaskItem old) {
        if (!app.hasActiveCompany()) {
            UiUtil.showInfo(this, "Seleccione una empresa.");
            return;
        }

        // In edit mode the form writes into the existing object, and it does so only after the
        // user presses OK.
        boolean create = old == null;
        TaskItem t = create ? new TaskItem() : old;

        if (create) {
            t.companyId = app.getActiveCompanyId();
            // New tasks belong to the active company and default to a due date of tomorrow.
            t.dueDate = LocalDate.now().plusDays(1);
        }

        JTextField title = new JTextField(t.title);
        JTextField dueDate = new JTextField(t.dueDate == null ? "" : t.dueDate.toString());
        JTextField assignee = new JTextField(t.assignee);
        JTextField relatedType = new JTextField(t.relatedType);
        JTextField relatedId = new JTextField(t.relatedId);
        JTextField note = new JTextField(t.note);

        JComboBox<Enums.TaskPriority> priority = new JComboBox<>(Enums.TaskPriority.values());

        priority.setSelectedItem(t.priority);

        JComboBox<Enums.TaskStatus> status = new JComboBox<>(Enums.TaskStatus.values());

        status.setSelectedItem(t.status);

        JTextArea description = new JTextArea(t.description, 4, 35);

        description.setLineWrap(true);
        description.setWrapStyleWord(true);

        JPanel f = new JPanel(new GridLayout(0, 2, 8, 8));

        f.add(new JLabel("Tarea"));
        f.add(title);
        f.add(new JLabel("Fecha límite AAAA-MM-DD"));
        f.add(dueDate);
        f.add(new JLabel("Prioridad"));
        f.add(priority);
        f.add(new JLabel("Estado"));
        f.add(status);
        f.add(new JLabel("Responsable"));
        f.add(assignee);
        f.add(new JLabel("Tipo relacionado"));
        f.add(relatedType);
        f.add(new JLabel("ID relacionado"));
        f.add(relatedId);
        f.add(new JLabel("Observación"));
        f.add(note);
        f.add(new JLabel("Descripción"));
        f.add(new JScrollPane(description));

        if (UiUtil.showFormDialog(this, f, create ? "Nueva tarea" : "Editar tarea", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        // A blank title ends the dialog without applying any field or saving.
        if (title.getText().isBlank()) {
            return;
        }

        try {
            t.title = title.getText().trim();
            // LocalDate.parse accepts only ISO text such as AAAA-MM-DD; any exception inside this
            // block is reported as an invalid date.
            t.dueDate = dueDate.getText().isBlank() ? null : LocalDate.parse(dueDate.getText().trim());
            t.priority = (Enums.TaskPriority) priority.getSelectedItem();
            t.status = (Enums.TaskStatus) status.getSelectedItem();
            t.assignee = assignee.getText().trim();
            t.relatedType = relatedType.getText().trim();
            t.relatedId = relatedId.getText().trim();
            t.note = note.getText().trim();
            t.description = description.getText().trim();

            if (create) {
                // A new task gets its ID and joins the list only after every field has been
                // parsed, so a failed create never adds a task.
                t.id = UniqueIdUtil.withUniqueSuffix("TAR");
                app.getAppData().tasks.add(t);
            }

            // closedAt is stamped only when it is empty, so an earlier close time is kept, and
            // reopening a task does not clear it.
            if (t.status == Enums.TaskStatus.CERRADA && t.closedAt == null) {
                t.closedAt = LocalDateTime.now();
            }

            app.logAudit(t.companyId, "TAREA", t.id, create ? "CREAR" : "EDITAR", t.title);
            app.save();
            refresh();
        } catch (Exception ex) {
            UiUtil.showInfo(this, "Fecha inválida.");
        }
    }
}
