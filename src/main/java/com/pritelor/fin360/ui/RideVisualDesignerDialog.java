/*
 * Opens a modal Swing designer in which the user places, moves, resizes and styles blocks on a
 * page measured in millimetres, then writes the result back into a RideTemplate. The edit method
 * parses the template's layout and element strings into a list of Box records and a map of Style
 * objects keyed by box key. PagePanel holds the boxes and shares that same map by reference with
 * every handler in edit, so a style added or changed on either side is seen by both. The list, the
 * canvas and the property panel stay in step through PagePanel's selection listener and the
 * syncProps runnable. Only on OK are the boxes and styles serialized back into the template's
 * layout, element data and block order fields.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.model.RideTemplate;
import com.pritelor.fin360.service.RideTemplateIO;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Holds only static members; the designer's state lives in local variables of edit and in
 * PagePanel instances.
 */
public final class RideVisualDesignerDialog {
    /**
     * Private so the class is never instantiated.
     */
    private RideVisualDesignerDialog() {
    }

    /**
     * Returns true only when the user confirms with OK, and only then writes to the template;
     * reading the layout and element strings leaves it untouched, so a cancel keeps the template
     * as it was.
     */
    public static boolean edit(Component owner, RideTemplate template) {
        // Non-positive stored sizes fall back to 210 by 297 mm, so a fresh template opens on that
        // page size.
        double widthMm = template.paperWidthMm > 0 ? template.paperWidthMm : 210, heightMm = template.paperHeightMm > 0 ? template.paperHeightMm : 297;
        // SpinnerNumberModel rejects an initial value outside its bounds, so stored sizes must lie
        // within 50–400 mm for width and 80–500 mm for height.
        JSpinner width = spinner(widthMm, 50, 400, 1), height = spinner(heightMm, 80, 500, 1);
        // This single map is shared with the canvas and every button handler below; entries are
        // keyed by box key, not by type.
        Map<String, Style> styles = parseElements(template.visualElementData);

        // setBoxes fills in a default Style for any box that has no entry in the shared map, so
        // later lookups always find one.
        PagePanel page = new PagePanel(styles);
        page.setPaper(widthMm, heightMm);
        page.setBoxes(parseLayout(template.visualLayout, widthMm, heightMm));

        // A GridBagLayout with one child and no constraints keeps the page at its preferred size
        // and centred in the scroll area.
        JPanel pageWrap = new JPanel(new GridBagLayout());
        pageWrap.setBackground(Theme.panelBackground);
        pageWrap.add(page);

        // The list model stores display names, not keys; every lookup goes back through
        // PagePanel.boxByDisplay, so the model must be rebuilt after any change to the boxes.
        DefaultListModel<String> model = new DefaultListModel<>(); refreshList(model, page.boxes());
        JList<String> list = new JList<>(model); list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            // Prefixes each row with a filled or hollow marker so hidden boxes can be told apart
            // from visible ones in the list.
            @Override public Component getListCellRendererComponent(JList<?> l, Object val, int idx, boolean sel, boolean foc) {
                JLabel lbl = (JLabel) super.getListCellRendererComponent(l, val, idx, sel, foc);
                Box b = page.boxByDisplay(String.valueOf(val));
                if (b != null && !b.visible) lbl.setText("◌ " + displayName(b)); else if (b != null) lbl.setText("● " + displayName(b));
                return lbl;
            }
        });

        // The combo shows each item's label because LibraryItem.toString returns it.
        JComboBox<LibraryItem> library = new JComboBox<>(LIBRARY_ITEMS);
        JButton add = Theme.primaryButton("+ Agregar"), hide = Theme.secondaryButton("Ocultar"), duplicate = Theme.secondaryButton("Duplicar"), remove = Theme.dangerButton("Eliminar");
        JPanel left = Theme.createCard(new BorderLayout(7, 7)); left.setPreferredSize(new Dimension(260, 650));
        JPanel addRow = new JPanel(new BorderLayout(5, 5)); addRow.setOpaque(false); addRow.add(library, BorderLayout.CENTER); addRow.add(add, BorderLayout.SOUTH);
        left.add(addRow, BorderLayout.NORTH); left.add(new JScrollPane(list), BorderLayout.CENTER);
        // Three buttons in a 2 by 2 grid leave the last cell empty.
        JPanel elementButtons = new JPanel(new GridLayout(2, 2, 5, 5)); elementButtons.setOpaque(false);
        elementButtons.add(hide); elementButtons.add(duplicate); elementButtons.add(remove);
        left.add(elementButtons, BorderLayout.SOUTH);

        // Starting values are placeholders; syncProps overwrites them from the selected box.
        JSpinner x = spinner(8, 0, 400, 1), y = spinner(8, 0, 500, 1), w = spinner(70, 1, 400, 1), h = spinner(25, 1, 500, 1), size = spinner(9, 4, 40, 1);
        JTextArea text = new JTextArea(3, 20); text.setLineWrap(true); text.setWrapStyleWord(true);
        JTextField color = new JTextField("#1F2937"), bg = new JTextField("#FFFFFF"), border = new JTextField("#CBD5E1"), image = new JTextField();
        JComboBox<String> font = new JComboBox<>(new String[]{"HELVETICA", "COURIER", "TIMES"}), align = new JComboBox<>(new String[]{"IZQUIERDA", "CENTRO", "DERECHA"});
        JCheckBox bold = new JCheckBox("Negrita"), visible = new JCheckBox("Visible", true), grid = new JCheckBox("Rejilla del detalle", true);
        JButton textColor = Theme.secondaryButton("Color..."), backgroundColor = Theme.secondaryButton("Color..."), borderColor = Theme.secondaryButton("Color..."), pickImage = Theme.secondaryButton("Seleccionar...");
        JButton apply = Theme.primaryButton("Aplicar elemento"), paper = Theme.secondaryButton("Actualizar papel"), reset = Theme.secondaryButton("Restaurar distribución");

        // Each call to row places a label in column 0 and the control in column 1, then returns
        // the next free row index.
        JPanel props = Theme.createCard(new GridBagLayout()); props.setPreferredSize(new Dimension(390, 650)); int row = 0;
        row = row(props,row,"Ancho papel (mm)",width);
        row = row(props,row,"Alto papel (mm)",height);
        row = row(props,row,"X desde izquierda (mm)",x);
        row = row(props,row,"Y desde arriba (mm)",y);
        row = row(props,row,"Ancho (mm)",w);
        row = row(props,row,"Alto (mm)",h);
        row = row(props,row,"Texto / contenido",new JScrollPane(text));
        row = row(props,row,"Color texto",UiUtil.fieldWithButton(color,textColor));
        row = row(props,row,"Fondo",UiUtil.fieldWithButton(bg,backgroundColor));
        row = row(props,row,"Borde",UiUtil.fieldWithButton(border,borderColor));
        row = row(props,row,"Fuente",font);
        row = row(props,row,"Tamaño",size);
        row = row(props,row,"Alineación",align);
        row = row(props,row,"Imagen",UiUtil.fieldWithButton(image,pickImage));
        // The check boxes span both columns on their own row below the labelled fields.
        GridBagConstraints flags = new GridBagConstraints(); flags.gridx=0; flags.gridy=row++; flags.gridwidth=2; flags.anchor=GridBagConstraints.WEST; flags.insets = new Insets(4,2,4,2);
        JPanel flagRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8,0)); flagRow.setOpaque(false); flagRow.add(visible); flagRow.add(bold); flagRow.add(grid); props.add(flagRow, flags);
        GridBagConstraints actions = new GridBagConstraints(); actions.gridx=0; actions.gridy=row; actions.gridwidth=2; actions.weightx=1; actions.fill=GridBagConstraints.HORIZONTAL; actions.insets=new Insets(8,2,2,2);
        props.add(UiUtil.wrapPanel(apply,paper,reset), actions);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, new JScrollPane(pageWrap)); split.setResizeWeight(0); split.setDividerLocation(260); split.setBorder(null);
        JPanel root = new JPanel(new BorderLayout(10,10)); root.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
        JLabel tip = new JLabel("Agregue elementos desde la biblioteca, muévalos sobre la hoja y ajuste sus propiedades. Puede ocultar el panel derecho para trabajar con más espacio."); tip.setForeground(Theme.mutedText);
        JButton importRide = Theme.primaryButton("Importar .scgttride");
        JButton togglePanel = Theme.secondaryButton("Ocultar propiedades");
        JButton preview = Theme.secondaryButton("Vista preliminar");
        // Each name is matched by substring in templateLayout; "Documento en blanco" and "Modelo
        // actual" are handled directly in the loadModel handler instead.
        JComboBox<String> modelo = new JComboBox<>(new String[]{"Documento en blanco", "Modelo actual", "Factura Control Financiero · clásica", "Factura SRI · referencia", "Factura estándar", "Factura compacta", "Factura corporativa", "Nota de crédito", "Nota de débito", "Retención", "Liquidación de compra", "Guía de remisión"});
        JButton loadModel = Theme.secondaryButton("Cargar modelo"); JPanel topActions = new JPanel(new BorderLayout()); topActions.setOpaque(false); topActions.add(tip, BorderLayout.CENTER); topActions.add(UiUtil.wrapPanel(importRide, modelo, loadModel, preview, togglePanel), BorderLayout.EAST);
        root.add(topActions, BorderLayout.NORTH); root.add(split, BorderLayout.CENTER); root.add(props, BorderLayout.EAST); root.setPreferredSize(new Dimension(1420, 850));

        // Copies the selected box's geometry and its style into every control, creating a default
        // style when the key has none; the grid box is enabled only for DETALLE blocks, and the
        // hide button is relabelled to match the box's visibility.
        Runnable syncProps = () -> { Box b = selectedBox(list,page); if(b==null)return; x.setValue(b.x); y.setValue(b.y); w.setValue(b.width); h.setValue(b.height); visible.setSelected(b.visible); Style s = styles.computeIfAbsent(b.key, k->newStyle(b.type)); text.setText(s.text); color.setText(s.textColor); bg.setText(s.background); border.setText(s.border); font.setSelectedItem(s.font); size.setValue((double)s.fontSize); bold.setSelected(s.bold); align.setSelectedItem(s.align); image.setText(s.imagePath); grid.setSelected(s.showGrid); grid.setEnabled("DETALLE".equals(b.type)); page.select(b.key); hide.setText(b.visible?"Ocultar":"Mostrar"); };
        // Skips the intermediate events raised while a selection is still changing, so the
        // controls are filled once per selection.
        list.addListSelectionListener(e->{ if(!e.getValueIsAdjusting()) syncProps.run(); });
        // A canvas click selects the matching list row, which fires the list listener; syncProps
        // runs again here so the controls also refresh when the row was already selected.
        page.setSelectionListener(key->{ selectBoxByKey(list,page,key); syncProps.run(); });
        // New boxes start at (8, 8) mm with a width capped to the paper width less 16 mm, so a 60
        // mm LOGO on 58 mm paper becomes 42 mm wide; focus moves to the text area after the
        // current event for free text.
        add.addActionListener(e->{ LibraryItem item=(LibraryItem)library.getSelectedItem(); if(item==null)return; String key=uniqueKey(page.boxes(), item.code); page.put(new Box(key,item.code,8,8,Math.min(defaultWidth(item.code),spinnerValue(width)-16),defaultHeight(item.code),true)); styles.put(key, newStyle(item.code)); refreshList(model,page.boxes()); selectBoxByKey(list,page,key); page.repaint(); if("TEXTO_LIBRE".equals(item.code)) SwingUtilities.invokeLater(text::requestFocusInWindow); });
        // Box is an immutable record, so toggling visibility builds a replacement that put stores
        // at the same list position; the list is rebuilt, so the row is reselected by key.
        hide.addActionListener(e->{ Box b=selectedBox(list,page); if(b==null)return; page.put(new Box(b.key,b.type,b.x,b.y,b.width,b.height,!b.visible)); refreshList(model,page.boxes()); selectBoxByKey(list,page,b.key); syncProps.run(); page.repaint(); });
        // The copy is offset by 4 mm but clamped to the paper edge: a 20 mm box at x 190 on 210 mm
        // paper stays at 190. Its style is a separate copy, so editing one box leaves the other
        // unchanged.
        duplicate.addActionListener(e->{ Box b=selectedBox(list,page); if(b==null)return; String key=uniqueKey(page.boxes(),b.type); page.put(new Box(key,b.type,Math.min(spinnerValue(width)-b.width,b.x+4),Math.min(spinnerValue(height)-b.height,b.y+4),b.width,b.height,b.visible)); styles.put(key, copyStyle(styles.computeIfAbsent(b.key,k->newStyle(b.type)))); refreshList(model,page.boxes()); selectBoxByKey(list,page,key); page.repaint(); });
        // Drops the box's style along with the box; rebuilding the list clears the list selection.
        remove.addActionListener(e->{ Box b=selectedBox(list,page); if(b==null)return; page.remove(b.key); styles.remove(b.key); refreshList(model,page.boxes()); page.repaint(); });
        // Writes the spinner geometry and every style control back to the selected box, trimming
        // the colour and image fields; the font size spinner holds a Double, so it is narrowed
        // with intValue.
        apply.addActionListener(e->{ Box b=selectedBox(list,page); if(b==null)return; page.put(new Box(b.key,b.type,spinnerValue(x),spinnerValue(y),spinnerValue(w),spinnerValue(h),visible.isSelected())); Style s=styles.computeIfAbsent(b.key,k->newStyle(b.type)); s.text=text.getText(); s.textColor=color.getText().trim(); s.background=bg.getText().trim(); s.border=border.getText().trim(); s.font=String.valueOf(font.getSelectedItem()); s.fontSize=((Number)size.getValue()).intValue(); s.bold=bold.isSelected(); s.align=String.valueOf(align.getSelectedItem()); s.imagePath=image.getText().trim(); s.showGrid=grid.isSelected(); refreshList(model,page.boxes()); selectBoxByKey(list,page,b.key); page.repaint(); });
        // Rebuilds the default layout for the paper size currently in the spinners and discards
        // every existing style, including styles of boxes that were removed earlier.
        reset.addActionListener(e->{ page.setBoxes(defaultLayout(spinnerValue(width),spinnerValue(height))); styles.clear(); for(Box b:page.boxes()) styles.put(b.key,newStyle(b.type)); refreshList(model,page.boxes()); page.repaint(); });
        // Paper size changes take effect only here; boxes keep their millimetre coordinates, so
        // shrinking the paper can leave boxes past its edge.
        paper.addActionListener(e->{ page.setPaper(spinnerValue(width),spinnerValue(height)); page.repaint(); });
        textColor.addActionListener(e->pickColor(root,color)); backgroundColor.addActionListener(e->pickColor(root,bg)); borderColor.addActionListener(e->pickColor(root,border));
        pickImage.addActionListener(e->{ JFileChooser c=new JFileChooser(); if(c.showOpenDialog(root)==JFileChooser.APPROVE_OPTION) image.setText(c.getSelectedFile().getAbsolutePath()); });
        // Whether the file had a layout is recorded before ensureLayout fills one in, so the
        // message can say when a base layout was supplied; any exception from loading or parsing
        // is shown as an error, and nothing is replaced if loading fails.
        importRide.addActionListener(e->{ JFileChooser c=new JFileChooser(); c.setFileFilter(new FileNameExtensionFilter("Formato RIDE PRITELOR (*.scgttride)","scgttride")); if(c.showOpenDialog(root)!=JFileChooser.APPROVE_OPTION)return; try{ RideTemplate loaded = RideTemplateIO.load(c.getSelectedFile().toPath());
                        // Blank counts the same as missing, matching the check in ensureLayout.
                        boolean hasLayout = loaded.visualLayout != null && !loaded.visualLayout.isBlank();
                        // Mutates only the loaded copy, filling its layout, element data and paper
                        // size when its layout is blank.
                        ensureLayout(loaded);
                        width.setValue(loaded.paperWidthMm > 0 ? loaded.paperWidthMm : 210); height.setValue(loaded.paperHeightMm > 0 ? loaded.paperHeightMm : 297);
                        // The spinners are read back after being set, so the canvas and parsed
                        // layout use the same paper size the spinners now show; the first box is
                        // then selected so the controls show real values.
                        page.setPaper(spinnerValue(width),spinnerValue(height)); page.setBoxes(parseLayout(loaded.visualLayout,spinnerValue(width),spinnerValue(height))); styles.clear(); styles.putAll(parseElements(loaded.visualElementData)); for(Box b:page.boxes()) styles.computeIfAbsent(b.key,k->newStyle(b.type)); refreshList(model,page.boxes()); if(!page.boxes().isEmpty()){list.setSelectedIndex(0);syncProps.run();} page.revalidate(); page.repaint(); UiUtil.showToast(root, hasLayout ? "Formato cargado: "+page.boxes().size()+" elementos" : "El archivo no tenía diseño visual. Se cargó una distribución base para "+documentLabel(loaded.documentCode)+" con "+page.boxes().size()+" elementos."); }catch(Exception ex){ UiUtil.showError(root,ex); } });
        // Any choice other than "Modelo actual" replaces all boxes and styles after confirmation;
        // the blank document clears everything and returns early, and the other models use the
        // current spinner paper size.
        loadModel.addActionListener(e->{ String m=String.valueOf(modelo.getSelectedItem()); if("Modelo actual".equals(m)) return; if(!UiUtil.confirm(root,"¿Cargar el modelo seleccionado? Se reemplazará la distribución actual del diseñador.")) return; if("Documento en blanco".equals(m)) { page.setBoxes(new ArrayList<>()); styles.clear(); list.clearSelection(); refreshList(model,page.boxes()); page.repaint(); return; } page.setBoxes(templateLayout(m,spinnerValue(width),spinnerValue(height))); styles.clear(); for(Box b:page.boxes()) styles.put(b.key,newStyle(b.type)); refreshList(model,page.boxes()); if(!page.boxes().isEmpty()) list.setSelectedIndex(0); page.repaint(); });
        // Hiding the properties card lets the split pane take the freed width once the root is
        // revalidated.
        togglePanel.addActionListener(e->{ boolean wasVisible = props.isVisible(); props.setVisible(!wasVisible); togglePanel.setText(wasVisible?"Mostrar propiedades":"Ocultar propiedades"); root.revalidate(); });
        // The preview works on copies of the styles, so nothing done in it reaches the designer's
        // map.
        preview.addActionListener(e->showPreview(root,page,styles));

        // Returns before any write when the dialog is closed by any means other than OK.
        if(UiUtil.showFormDialog(owner,root,"Diseñador visual RIDE",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)!=JOptionPane.OK_OPTION) return false;
        // Marks the paper as custom and the template as customized; block order is the box keys
        // joined by commas, in list order, which is also the canvas drawing order.
        template.paperType="PERSONALIZADO"; template.paperWidthMm=spinnerValue(width); template.paperHeightMm=spinnerValue(height); template.visualLayout=serializeLayout(page.boxes()); template.visualElementData=serializeElements(styles,page.boxes()); template.blockOrder=blockOrderOf(page.boxes()); template.customized=true; return true;
    }

    /**
     * Maps the selected display name back to its box; returns null when nothing is selected.
     */
    private static Box selectedBox(JList<String> list, PagePanel page){ String v=list.getSelectedValue(); return v==null?null:page.boxByDisplay(v); }
    /**
     * Scans the list model for the row whose box has this key and scrolls it into view; does
     * nothing when no row matches.
     */
    private static void selectBoxByKey(JList<String> list, PagePanel page, String key){
        for(int i=0;i<list.getModel().getSize();i++){ Box b=page.boxByDisplay(list.getModel().getElementAt(i)); if(b!=null && b.key.equals(key)){ list.setSelectedIndex(i); list.ensureIndexIsVisible(i); return; } }
    }
    /**
     * Joins keys in list order; an empty list yields an empty string.
     */
    private static String blockOrderOf(List<Box> boxes){ StringJoiner j=new StringJoiner(","); for(Box b:boxes) j.add(b.key); return j.toString(); }
    /**
     * Rebuilds the model from scratch, which also drops the current selection.
     */
    private static void refreshList(DefaultListModel<String> model, List<Box> boxes){ model.clear(); for(Box b:boxes) model.addElement(displayName(b)); }
    /**
     * Appends the part of the key after the type and its separator, so key "QR#3" with type "QR"
     * shows as "QR · 3"; Math.min keeps substring in range when the key is shorter than expected.
     */
    private static String displayName(Box b){ return libraryLabel(b.type) + (b.key.equals(b.type)?"":" · "+b.key.substring(Math.min(b.key.length(),b.type.length()+1))); }
    /**
     * Codes not in the library are shown with underscores turned into spaces.
     */
    private static String libraryLabel(String code){ for(LibraryItem item:LIBRARY_ITEMS) if(item.code.equals(code)) return item.label; return code.replace('_',' '); }
    // Duplicate keys get a "#n" suffix, starting at 2.
    private static String uniqueKey(List<Box> boxes,String base){ if(boxes.stream().noneMatch(b->b.key.equals(base))) return base; int i=2; while(true){ String key=base+"#"+i; if(boxes.stream().noneMatch(b->b.key.equals(key))) return key; i++; } }
    /**
     * All spinners use double bounds, so their models hold Double values and spinnerValue reads
     * them as Number.
     */
    private static JSpinner spinner(double value,double min,double max,double step){ return new JSpinner(new SpinnerNumberModel(value,min,max,step)); }
    /**
     * The label column keeps its preferred width while the control column takes all extra width.
     */
    private static int row(JPanel p,int row,String label,JComponent c){ GridBagConstraints c1=new GridBagConstraints(); c1.gridx=0; c1.gridy=row; c1.anchor=GridBagConstraints.WEST; c1.insets=new Insets(4,2,4,10); p.add(new JLabel(label),c1); GridBagConstraints c2=new GridBagConstraints(); c2.gridx=1; c2.gridy=row; c2.weightx=1; c2.fill=GridBagConstraints.HORIZONTAL; c2.insets=new Insets(4,2,4,2); p.add(c,c2); return row+1; }
    /**
     * Starts the chooser from the field's colour, or the accent colour when the field does not
     * parse; a cancelled chooser leaves the field as it was, otherwise it writes #RRGGBB in
     * upper-case hex.
     */
    private static void pickColor(Component owner,JTextField field){ Color c=JColorChooser.showDialog(owner,"Seleccionar color",parseColor(field.getText(),Theme.primaryAccent)); if(c!=null) field.setText(String.format("#%02X%02X%02X",c.getRed(),c.getGreen(),c.getBlue())); }

    /**
     * Opens a second modal dialog that renders the current layout with sample content at a chosen
     * zoom.
     */
    private static void showPreview(Component owner, PagePanel sourcePage, Map<String, Style> sourceStyles) {
        // Each style is copied so that the preview panel's own computeIfAbsent calls never add
        // entries to the designer's map.
        Map<String, Style> copies = new HashMap<>();
        for (Map.Entry<String, Style> entry : sourceStyles.entrySet()) copies.put(entry.getKey(), copyStyle(entry.getValue()));
        // setBoxes copies the box list, so the preview and the designer share no mutable state;
        // preview mode disables dragging and selection highlighting.
        PagePanel preview = new PagePanel(copies); preview.setPaper(sourcePage.paperWidth, sourcePage.paperHeight); preview.setBoxes(sourcePage.boxes()); preview.preview = true;
        JScrollPane scroll = new JScrollPane(preview); scroll.getVerticalScrollBar().setUnitIncrement(24); scroll.setBorder(BorderFactory.createLineBorder(Theme.borderColor));
        JComboBox<String> zoom = new JComboBox<>(new String[]{"Página completa","Ajustar ancho","50%","75%","100%","125%","150%"});
        JButton close = Theme.secondaryButton("Cerrar"); JPanel top = UiUtil.wrapPanel(new JLabel("Zoom"), zoom, close);
        JPanel root = new JPanel(new BorderLayout(8,8)); root.setBorder(BorderFactory.createEmptyBorder(8,8,8,8)); root.add(top, BorderLayout.NORTH); root.add(scroll, BorderLayout.CENTER);
        // The dialog is application-modal, so setVisible below blocks until it is closed.
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(owner), "Vista preliminar RIDE", Dialog.ModalityType.APPLICATION_MODAL); dialog.setContentPane(root); UiUtil.fitDialog(dialog, owner, 1050, 820);
        // Percent entries scale the 760 px base width directly; "Ajustar ancho" fits the viewport
        // width less 30 px; full page takes the smaller of the width and height fits, never below
        // 0.25. For an 800 by 600 viewport and 210 by 297 mm paper, the width fit is 1.0 and the
        // height fit 560 / 1074.9 is about 0.52, so 0.52 is used.
        Runnable update = () -> { String selected = String.valueOf(zoom.getSelectedItem()); Dimension vp = scroll.getViewport().getExtentSize(); double scale;
            if (selected.endsWith("%")) scale = Double.parseDouble(selected.replace("%", "")) / 100.0;
            else if ("Ajustar ancho".equals(selected)) scale = Math.max(.25, (vp.width - 30) / 760.0);
            else scale = Math.min(Math.max(.25, (vp.width - 40) / 760.0), Math.max(.25, (vp.height - 40) / (760.0 * (sourcePage.paperHeight / sourcePage.paperWidth))));
            preview.setScale(scale); };
        // The first update is queued before the modal dialog opens, so it runs once the dialog is
        // shown and the viewport has a real size to measure.
        zoom.addActionListener(e -> SwingUtilities.invokeLater(update)); close.addActionListener(e -> dialog.dispose()); SwingUtilities.invokeLater(update); dialog.setVisible(true);
    }

    /**
     * Fills a template that has no visual layout with a stock model chosen from its document code,
     * treating a null code as "01"; a template that already has a layout, or a null template, is
     * left untouched.
     */
    public static void ensureLayout(RideTemplate t){ if(t==null) return; double width=t.paperWidthMm>0?t.paperWidthMm:210, height=t.paperHeightMm>0?t.paperHeightMm:297;
        if(t.visualLayout==null || t.visualLayout.isBlank()){ String model=switch(t.documentCode==null?"01":t.documentCode){case "04"->"Nota de crédito";case "05"->"Nota de débito";case "06"->"Guía de remisión";case "07"->"Retención";case "03"->"Liquidación de compra";default->"Factura Control Financiero · clásica";}; List<Box> defaults=templateLayout(model,width,height); t.visualLayout=serializeLayout(defaults); Map<String,Style> styles=new LinkedHashMap<>(); for(Box b:defaults) styles.put(b.key,newStyle(b.type)); t.visualElementData=serializeElements(styles,defaults); t.blockOrder=blockOrderOf(defaults); t.paperWidthMm=width; t.paperHeightMm=height; t.paperType="PERSONALIZADO"; t.customized=true; } }
    /**
     * Any code not listed, including null, is labelled as an invoice.
     */
    private static String documentLabel(String code){ return switch(code==null?"":code){case "03"->"Liquidación de compra"; case "04"->"Nota de crédito"; case "05"->"Nota de débito"; case "06"->"Guía de remisión"; case "07"->"Retención"; default->"Factura";}; }
    /**
     * Default widths in millimetres for blocks added from the library.
     */
    private static double defaultWidth(String type){ return switch(type){case "QR"->35;case "LOGO","IMAGEN"->60;case "LINEA"->80;default->90;}; }
    /**
     * Default heights in millimetres; LINEA is 2 mm tall, and a line is drawn through its middle.
     */
    private static double defaultHeight(String type){ return switch(type){case "DETALLE"->75;case "COMPROBANTE","EMISOR"->35;case "QR"->35;case "LOGO","IMAGEN"->28;case "LINEA"->2;case "RECTANGULO"->25;default->16;}; }
    /**
     * Works for any Number the spinner model holds.
     */
    private static double spinnerValue(JSpinner spinner){ return ((Number)spinner.getValue()).doubleValue(); }

    // Entries "key:x:y:width:height[:visible]" separated by ';'; a malformed entry discards the whole layout.
    private static List<Box> parseLayout(String value,double pw,double ph){ List<Box>r=new ArrayList<>(); if(value==null||value.isBlank())return r; try{ for(String part:value.split(";")){ String[] fields=part.split(":"); if(fields.length>=5) r.add(new Box(fields[0],baseKey(fields[0]),Double.parseDouble(fields[1]),Double.parseDouble(fields[2]),Double.parseDouble(fields[3]),Double.parseDouble(fields[4]),fields.length<6||Boolean.parseBoolean(fields[5]))); } }catch(Exception ignored){ return new ArrayList<>(); } return r; }
    /**
     * Writes one entry per box with every field, so visibility always round-trips; an empty list
     * yields an empty string, which parseLayout reads back as no boxes.
     */
    private static String serializeLayout(List<Box>boxes){ StringJoiner j=new StringJoiner(";"); for(Box b:boxes) j.add(b.key+":"+fmt(b.x)+":"+fmt(b.y)+":"+fmt(b.width)+":"+fmt(b.height)+":"+b.visible); return j.toString(); }
    /**
     * One decimal in Locale.US, so the separator is always a dot that Double.parseDouble can read
     * back; 12.345 becomes "12.3".
     */
    private static String fmt(double v){ return String.format(Locale.US,"%.1f",v); }
    // Strips the "#n" suffix added to duplicated keys.
    private static String baseKey(String key){ int i=key.indexOf('#'); return i>0?key.substring(0,i):key; }

    /**
     * Starts from the default layout and then adjusts it by model name; the checks run in order
     * and the first matching branch wins, and unmatched names such as "Factura estándar" keep the
     * default unchanged.
     */
    private static List<Box> templateLayout(String model,double pw,double ph){ List<Box> b=defaultLayout(pw,ph);
        // A null model name returns the default layout unchanged.
        if(model==null){ return b; }
        // These two models are the default layout itself.
        if(model.contains("Control Financiero") || model.contains("SRI · referencia")){ return b; }
        // Shrinks the detail block by 22 mm but not below 35 mm, so on 297 mm paper its 101 mm
        // becomes 79 mm, then adds a 6 mm free-text strip near the bottom edge.
        if(model.contains("compacta")){ for(int i=0;i<b.size();i++) if(b.get(i).type.equals("DETALLE")) b.set(i,new Box(b.get(i).key,b.get(i).type,b.get(i).x,b.get(i).y,b.get(i).width,Math.max(35,b.get(i).height-22),b.get(i).visible)); b.add(new Box("TEXTO_LIBRE","TEXTO_LIBRE",6,ph-10,pw-12,6,true)); }
        else if(model.contains("corporativa")){ b.add(new Box("RECTANGULO","RECTANGULO",5,5,pw-10,22,true)); b.add(new Box("TEXTO_LIBRE","TEXTO_LIBRE",8,8,pw-16,8,true)); }
        else if(model.contains("Nota de crédito")){ b.add(new Box("TEXTO_LIBRE","TEXTO_LIBRE",6,ph-78,pw-12,10,true)); }
        else if(model.contains("Nota de débito")){ b.add(new Box("TEXTO_LIBRE","TEXTO_LIBRE",6,ph-78,pw-12,10,true)); }
        else if(model.contains("Retención")){ b.removeIf(x->x.type.equals("DETALLE")||x.type.equals("SUBTOTALES_TARIFA")||x.type.equals("IVA_TARIFA")||x.type.equals("TOTAL")); b.add(new Box("DETALLE","DETALLE",6,110,pw-12,95,true)); b.add(new Box("TOTAL","TOTAL",pw-72,ph-56,66,30,true)); }
        else if(model.contains("Liquidación")){ b.add(new Box("TEXTO_LIBRE","TEXTO_LIBRE",6,95,pw-12,10,true)); }
        else if(model.contains("Guía")){ b.removeIf(x->x.type.equals("SUBTOTALES_TARIFA")||x.type.equals("IVA_TARIFA")||x.type.equals("TOTAL")||x.type.equals("FORMA_PAGO")); b.add(new Box("TEXTO_LIBRE","TEXTO_LIBRE",6,ph-48,pw-12,28,true)); }
        // Every added box uses its type as its key; the branches only add types that the default
        // layout does not already contain, or types they removed first.
        return b; }
    /**
     * Uses a 6 mm margin and a 3 mm gap; the right column is 42% of the width but at least 55 mm,
     * and the left column takes the rest. On 210 by 297 mm paper the right column is 88.2 mm, the
     * left 106.8 mm, and the detail block is max(45, 297 − 196) = 101 mm tall. The bottom blocks
     * are positioned from the paper height, so they follow the paper's bottom edge.
     */
    private static List<Box> defaultLayout(double pw,double ph){ double m=6,g=3,right=Math.max(55,pw*.42),left=pw-m*2-right-g,y=m; List<Box>b=new ArrayList<>(); b.add(new Box("LOGO","LOGO",m,y,left,24,true)); b.add(new Box("COMPROBANTE","COMPROBANTE",m+left+g,y,right,44,true)); b.add(new Box("EMISOR","EMISOR",m,y+27,left,26,true)); b.add(new Box("DIRECCION_MATRIZ","DIRECCION_MATRIZ",m,y+55,left,15,true)); b.add(new Box("DIRECCION_ESTABLECIMIENTO","DIRECCION_ESTABLECIMIENTO",m,y+72,left,15,true)); b.add(new Box("CLIENTE","CLIENTE",m,y+90,pw-m*2,18,true)); b.add(new Box("DIRECCION_CLIENTE","DIRECCION_CLIENTE",m,y+110,pw-m*2,13,true)); b.add(new Box("DETALLE","DETALLE",m,y+126,pw-m*2,Math.max(45,ph-y-190),true)); b.add(new Box("SUBTOTALES_TARIFA","SUBTOTALES_TARIFA",m,ph-58,left,20,true)); b.add(new Box("IVA_TARIFA","IVA_TARIFA",m,ph-36,left,15,true)); b.add(new Box("TOTAL","TOTAL",m+left+g,ph-58,right,37,true)); b.add(new Box("FORMA_PAGO","FORMA_PAGO",m,ph-19,left,13,true)); b.add(new Box("CLAVE_ACCESO","CLAVE_ACCESO",m+left+g,ph-19,right,13,true)); b.add(new Box("PIE","PIE",m,ph-5,pw-m*2,4,true)); return b; }

    /**
     * Gives free text placeholder wording, makes the footer small and centred, and makes the total
     * bold at size 10; every other type gets the Style field defaults.
     */
    private static Style newStyle(String type){ Style s=new Style(); if(type.equals("TEXTO_LIBRE")) s.text="Texto libre"; if(type.equals("PIE")){ s.fontSize=7; s.align="CENTRO"; } if(type.equals("TOTAL")){ s.bold=true; s.fontSize=10; } return s; }
    /**
     * Copies field by field, so a field added to Style must also be added here or duplicates and
     * previews will lose it.
     */
    private static Style copyStyle(Style s){ Style c=new Style(); c.text=s.text;c.textColor=s.textColor;c.background=s.background;c.border=s.border;c.font=s.font;c.fontSize=s.fontSize;c.bold=s.bold;c.align=s.align;c.imagePath=s.imagePath;c.showGrid=s.showGrid; return c; }
    /**
     * URL-safe Base64 without padding produces no '|' or line breaks, so encoded text cannot
     * collide with the separators used by serializeElements; null is encoded as an empty string.
     */
    private static String encode(String s){ return Base64.getUrlEncoder().withoutPadding().encodeToString((s==null?"":s).getBytes(StandardCharsets.UTF_8)); }
    /**
     * Malformed Base64 decodes to an empty string instead of throwing.
     */
    private static String decode(String s){ try{ return new String(Base64.getUrlDecoder().decode(s),StandardCharsets.UTF_8);}catch(Exception e){ return "";} }
    // One line per box, fields separated by '|'; key, type, text and image path are Base64-encoded.
    private static String serializeElements(Map<String,Style> styles,List<Box>boxes){ StringBuilder sb=new StringBuilder(); for(Box b:boxes){ Style s=styles.computeIfAbsent(b.key,k->newStyle(b.type)); sb.append(encode(b.key)).append('|').append(encode(b.type)).append('|').append(encode(s.text)).append('|').append(s.textColor).append('|').append(s.background).append('|').append(s.border).append('|').append(s.font).append('|').append(s.fontSize).append('|').append(s.bold).append('|').append(s.align).append('|').append(encode(s.imagePath)).append('|').append(s.showGrid).append('\n'); } return sb.toString(); }
    /**
     * Splits on any line break and skips blank lines and lines with fewer than 11 fields; the
     * limit −1 keeps trailing empty fields. The type field is not read, an unparsable font size
     * keeps the default 9, a missing twelfth field leaves showGrid true, and a repeated key keeps
     * the last line.
     */
    private static Map<String,Style> parseElements(String v){ Map<String,Style>m=new HashMap<>(); if(v==null)return m; for(String line:v.split("\\R")){ if(line.isBlank())continue; String[]fields=line.split("\\|",-1); if(fields.length<11)continue; Style s=new Style(); String key=decode(fields[0]); s.text=decode(fields[2]); s.textColor=fields[3]; s.background=fields[4]; s.border=fields[5]; s.font=fields[6]; try{s.fontSize=Integer.parseInt(fields[7]);}catch(Exception ignored){} s.bold=Boolean.parseBoolean(fields[8]); s.align=fields[9]; s.imagePath=decode(fields[10]); if(fields.length>11) s.showGrid=Boolean.parseBoolean(fields[11]); m.put(key,s); } return m; }
    /**
     * Color.decode accepts forms such as "#1F2937"; anything it rejects, and a null value, returns
     * the fallback.
     */
    private static Color parseColor(String v,Color fallback){ try{return Color.decode(v.trim());}catch(Exception e){return fallback;} }

    /**
     * Coordinates and sizes are millimetres from the paper's top-left corner; the record is
     * immutable, so every edit replaces the box through PagePanel.put.
     */
    private record Box(String key,String type,double x,double y,double width,double height,boolean visible){}
    /**
     * Array order is the order of the library combo, and libraryLabel searches it for display
     * names.
     */
    private static final LibraryItem[] LIBRARY_ITEMS = {
            new LibraryItem("LOGO","Logo"), new LibraryItem("EMISOR","Datos del emisor (bloque completo)"),
            new LibraryItem("EMISOR_RAZON_SOCIAL","Emisor · razón social"), new LibraryItem("EMISOR_NOMBRE_COMERCIAL","Emisor · nombre comercial"),
            new LibraryItem("EMISOR_RUC","Emisor · RUC"), new LibraryItem("EMISOR_OBLIGADO_CONTABILIDAD","Emisor · obligado a contabilidad"),
            new LibraryItem("DIRECCION_MATRIZ","Dirección matriz"), new LibraryItem("DIRECCION_ESTABLECIMIENTO","Dirección establecimiento"),
            new LibraryItem("COMPROBANTE","Datos del comprobante"), new LibraryItem("CLIENTE","Cliente (bloque completo)"),
            new LibraryItem("CLIENTE_NOMBRE","Cliente · nombre / razón social"), new LibraryItem("CLIENTE_IDENTIFICACION","Cliente · identificación"),
            new LibraryItem("CLIENTE_FECHA","Factura · fecha de emisión"), new LibraryItem("CLIENTE_GUIA","Factura · guía de remisión"),
            new LibraryItem("DIRECCION_CLIENTE","Dirección cliente"), new LibraryItem("CLIENTE_TELEFONO","Cliente · teléfono"), new LibraryItem("CLIENTE_CORREO","Cliente · correo"),
            new LibraryItem("DETALLE","Detalle"), new LibraryItem("SUBTOTALES_TARIFA","Subtotales por tarifa"),
            new LibraryItem("IVA_TARIFA","IVA por tarifa"), new LibraryItem("ICE","ICE"), new LibraryItem("PROPINA","Propina"), new LibraryItem("TOTAL","Total"),
            new LibraryItem("FORMA_PAGO","Forma de pago"), new LibraryItem("ADICIONAL","Información adicional"),
            new LibraryItem("CLAVE_ACCESO","Código de barras / clave de acceso"), new LibraryItem("QR","QR"), new LibraryItem("PIE","Pie de página"),
            new LibraryItem("TEXTO_LIBRE","Texto libre"), new LibraryItem("LINEA","Línea"), new LibraryItem("RECTANGULO","Rectángulo"),
            new LibraryItem("IMAGEN","Imagen personalizada")
    };

    /**
     * toString returns the label, which is what the combo box displays.
     */
    private record LibraryItem(String code,String label){ @Override public String toString(){return label;} }
    /**
     * Mutable per-box style; colours are hex strings parsed only when painting, and font and
     * alignment hold the upper-case names used by the combo boxes.
     */
    private static final class Style { String text=""; String textColor="#1F2937"; String background="#FFFFFF"; String border="#CBD5E1"; String font="HELVETICA"; int fontSize=9; boolean bold=false; String align="IZQUIERDA"; String imagePath=""; boolean showGrid=true; }

    /**
     * Canvas that maps the millimetre boxes to pixels at its current size, paints them, and
     * handles click selection, dragging and resizing.
     */
    private static final class PagePanel extends JPanel {
        /**
         * An empty string in selected means no selection; drag and dragBox hold the press point
         * and the box as it was at press time, and both are cleared on release.
         */
        private double paperWidth=210, paperHeight=297; private List<Box> boxes=new ArrayList<>(); private String selected=""; private Consumer<String> selectionListener=k->{}; private Point drag; private Box dragBox; private boolean resizing=false; private final Map<String,Style> styles; private boolean preview=false;
        /**
         * Dragging measures the pointer offset from the press point and applies it to the box as
         * it was at press time, so repeated drag events never add up rounding. Pixels become mm by
         * dividing by pixels per mm. On a 760 px panel for 210 mm paper (about 3.62 px/mm), a 36
         * px drag moves the box about 10 mm. Moves are clamped to keep the box inside the paper.
         * Resizes keep at least 2 mm and stop at the paper edge. A press within 10 px of the
         * bottom-right corner resizes instead of moving, and drags do nothing in preview mode. On
         * release the selection listener runs again, so the property panel shows the new geometry.
         */
        PagePanel(Map<String,Style> styles){ this.styles=styles; setBackground(Color.WHITE); setBorder(new LineBorder(Theme.borderColor)); setPreferredSize(new Dimension(560,790)); MouseAdapter m=new MouseAdapter(){ @Override public void mousePressed(MouseEvent e){ String hitKey=hit(e.getPoint()); selected=hitKey==null?"":hitKey; drag=e.getPoint(); Box b=box(selected); dragBox=b; resizing=b!=null && nearResizeHandle(e.getPoint(),b); if(!selected.isBlank()) selectionListener.accept(selected); repaint(); } @Override public void mouseReleased(MouseEvent e){ if(dragBox!=null) selectionListener.accept(dragBox.key); drag=null; dragBox=null; resizing=false; } @Override public void mouseMoved(MouseEvent e){ Box b=box(hit(e.getPoint())); setCursor(b!=null && nearResizeHandle(e.getPoint(),b)?Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR):Cursor.getDefaultCursor()); } @Override public void mouseDragged(MouseEvent e){ if(preview || dragBox==null||drag==null) return; double sx=getWidth()/paperWidth, sy=getHeight()/paperHeight; double dx=(e.getX()-drag.x)/sx, dy=(e.getY()-drag.y)/sy; if(resizing){ double w=Math.max(2,Math.min(paperWidth-dragBox.x,dragBox.width+dx)); double h=Math.max(2,Math.min(paperHeight-dragBox.y,dragBox.height+dy)); put(new Box(dragBox.key,dragBox.type,dragBox.x,dragBox.y,w,h,dragBox.visible)); } else { double nx=Math.max(0,Math.min(paperWidth-dragBox.width,dragBox.x+dx)), ny=Math.max(0,Math.min(paperHeight-dragBox.height,dragBox.y+dy)); put(new Box(dragBox.key,dragBox.type,nx,ny,dragBox.width,dragBox.height,dragBox.visible)); } repaint(); } };
            // Both registrations are needed: press and release come through the mouse listener,
            // while drag and move come only through the motion listener.
            addMouseListener(m); addMouseMotionListener(m);
        }
        /**
         * Replaces the no-op default listener; the canvas calls it with the key of the box that
         * was clicked or dragged.
         */
        void setSelectionListener(Consumer<String> listener){ selectionListener=listener; }
        /**
         * Only highlights the box; the listener is not called, so there is no loop back into the
         * list.
         */
        void select(String key){ selected=key; repaint(); }
        /**
         * Resets the zoom to 1, so the panel returns to its 760 px base width for the new aspect
         * ratio.
         */
        void setPaper(double w,double h){ paperWidth=w; paperHeight=h; setScale(1); }
        /**
         * Width is 760 px times the scale but at least 280, and height follows the paper's aspect
         * ratio but is at least 360; scale 0.5 on 210 by 297 mm gives 380 by 537 px. Painting and
         * hit tests read the real size, so x and y scales may differ.
         */
        void setScale(double scale){ int width=(int)Math.max(280,760*scale); int height=(int)Math.max(360,width*(paperHeight/paperWidth)); setPreferredSize(new Dimension(width,height)); revalidate(); repaint(); }
        /**
         * Copies the list and ensures every box has a style entry in the shared map.
         */
        void setBoxes(List<Box>value){ boxes=new ArrayList<>(value); for(Box b:value) styles.computeIfAbsent(b.key,k->newStyle(b.type)); }
        /**
         * boxes returns a copy, so callers cannot change the panel's list directly; box and
         * boxByDisplay return the first match or null.
         */
        List<Box> boxes(){ return new ArrayList<>(boxes); } Box box(String key){ return key==null?null:boxes.stream().filter(b->b.key.equals(key)).findFirst().orElse(null); } Box boxByDisplay(String display){ for(Box b:boxes) if(RideVisualDesignerDialog.displayName(b).equals(display)) return b; return null; }
        /**
         * Replaces a box with the same key in place, preserving its drawing order, or appends it
         * so it is drawn on top and hit first.
         */
        void put(Box box){ for(int i=0;i<boxes.size();i++) if(boxes.get(i).key.equals(box.key)){ boxes.set(i,box); return; } boxes.add(box); }
        /**
         * Clears the selection when the removed box was selected, so no highlight is painted for a
         * missing box.
         */
        void remove(String key){ boxes.removeIf(b->b.key.equals(key)); if(Objects.equals(selected,key)) selected=""; }
        // Topmost visible box under the point, or null.
        String hit(Point p){ double sx=getWidth()/paperWidth, sy=getHeight()/paperHeight; for(int i=boxes.size()-1;i>=0;i--){ Box b=boxes.get(i); if(b.visible && new Rectangle((int)(b.x*sx),(int)(b.y*sy),Math.max(2,(int)(b.width*sx)),Math.max(2,(int)(b.height*sy))).contains(p)) return b.key; } return null; }
        /**
         * True when the point lies within 10 px, horizontally and vertically, of the box's
         * bottom-right corner in pixels.
         */
        boolean nearResizeHandle(Point p,Box b){ if(b==null)return false; double sx=getWidth()/paperWidth, sy=getHeight()/paperHeight; int x=(int)((b.x+b.width)*sx), y=(int)((b.y+b.height)*sy); return Math.abs(p.x-x)<=10 && Math.abs(p.y-y)<=10; }
        /**
         * Paints on a copy of the Graphics that is disposed at the end, so the antialiasing hint
         * does not carry into later painting.
         */
        @Override protected void paintComponent(Graphics g){ super.paintComponent(g); Graphics2D g2=(Graphics2D)g.create(); g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON); double sx=getWidth()/paperWidth, sy=getHeight()/paperHeight;
            // An empty page shows a centred hint instead of boxes, placed at least 12 px from the
            // left and 28 px from the top.
            if(boxes.isEmpty()){ g2.setColor(Theme.mutedText); g2.setFont(new Font("Segoe UI",Font.PLAIN,12)); String msg="Documento en blanco · agregue elementos, cargue un modelo o importe un formato .scgttride"; FontMetrics fm=g2.getFontMetrics(); g2.drawString(msg,Math.max(12,(getWidth()-fm.stringWidth(msg))/2),Math.max(28,getHeight()/2)); g2.dispose(); return; }
            // Hidden boxes are skipped. A line is drawn through the middle of its box in the
            // border colour, and a rectangle uses its own fill and border. Other blocks get their
            // fill and a border that turns to the accent colour when selected, except in preview.
            for(Box b:boxes){ if(!b.visible)continue; Style s=styles.computeIfAbsent(b.key,k->newStyle(b.type)); int x=(int)(b.x*sx),y=(int)(b.y*sy),w=Math.max(2,(int)(b.width*sx)),h=Math.max(2,(int)(b.height*sy)); if(b.type.equals("LINEA")){ g2.setColor(parseColor(s.border,Color.GRAY)); g2.drawLine(x,y+h/2,x+w,y+h/2); continue; } if(b.type.equals("RECTANGULO")){ g2.setColor(parseColor(s.background,Color.WHITE)); g2.fillRect(x,y,w,h); g2.setColor(parseColor(s.border,Color.GRAY)); g2.drawRect(x,y,w,h); continue; } g2.setColor(parseColor(s.background,Color.WHITE)); g2.fillRect(x,y,w,h); g2.setColor(b.key.equals(selected)&&!preview?Theme.primaryAccent:parseColor(s.border,new Color(150,150,150))); g2.drawRect(x,y,w,h);
                // A custom image is drawn 2 px inside the box only when its path names an existing
                // file; otherwise the block falls through to the text painting below.
                if(b.type.equals("IMAGEN") && s.imagePath!=null && !s.imagePath.isBlank() && new File(s.imagePath).isFile()) { try{ g2.drawImage(new ImageIcon(s.imagePath).getImage(),x+2,y+2,w-4,h-4,null); continue; }catch(Exception ex){} }
                // Preview mode paints sample content in place of the editor label and resize
                // handle.
                if(preview){ drawPreviewBlock(g2,b,s,x,y,w,h); continue; }
                // Editor label: the font is clamped to 8–18 pt, free text shows its own text,
                // other blocks show their display name, and labels longer than 52 characters are
                // cut with an ellipsis. The selected box gets a 7 px square handle at its
                // bottom-right corner.
                g2.setColor(parseColor(s.textColor,new Color(38,48,64))); int fs=Math.max(8,Math.min(18,s.fontSize)); g2.setFont(new Font("Segoe UI",s.bold?Font.BOLD:Font.PLAIN,fs)); String label=!s.text.isBlank()&&b.type.equals("TEXTO_LIBRE")?s.text:RideVisualDesignerDialog.displayName(b); FontMetrics fm=g2.getFontMetrics(); int tx=x+5; if("CENTRO".equals(s.align)) tx=x+Math.max(4,(w-fm.stringWidth(label))/2); else if("DERECHA".equals(s.align)) tx=x+Math.max(4,w-fm.stringWidth(label)-5); int ty=y+Math.max(fm.getAscent()+3,h/2); g2.drawString(label.length()>52?label.substring(0,52)+"…":label,tx,ty); if(b.key.equals(selected)) { g2.setColor(Theme.primaryAccent); g2.fillRect(x+w-6,y+h-6,7,7); } }
            g2.dispose(); }

        /**
         * Clamps the font to 7–13 pt and uses at least 11 px per line, so small boxes still show
         * readable samples.
         */
        private void drawPreviewBlock(Graphics2D g2,Box b,Style s,int x,int y,int w,int h){
            g2.setColor(parseColor(s.textColor,Color.BLACK));
            int fs=Math.max(7,Math.min(13,s.fontSize)); g2.setFont(new Font("Segoe UI",s.bold?Font.BOLD:Font.PLAIN,fs)); int lineH=Math.max(11,g2.getFontMetrics().getHeight());
            // Each block type gets fixed sample content; single-line samples put their baseline no
            // lower than 4 px above the box bottom.
            switch(b.type){
                case "LOGO" -> draw(g2,"LOGO / IMAGEN EMPRESA",x+5,y+Math.min(h-4,lineH));
                case "EMISOR" -> drawLines(g2,new String[]{"EMPRESA DEMOSTRACIÓN CÍA. LTDA.","Nombre comercial: DEMOSTRACIÓN","OBLIGADO A LLEVAR CONTABILIDAD: NO","CONTRIBUYENTE RÉGIMEN GENERAL"},x+5,y+lineH,w-10,h,lineH);
                case "EMISOR_RAZON_SOCIAL" -> draw(g2,"EMPRESA DEMOSTRACIÓN CÍA. LTDA.",x+5,y+Math.min(h-4,lineH));
                case "EMISOR_NOMBRE_COMERCIAL" -> draw(g2,"DEMOSTRACIÓN",x+5,y+Math.min(h-4,lineH));
                case "EMISOR_RUC" -> draw(g2,"1790000000001",x+5,y+Math.min(h-4,lineH));
                case "EMISOR_OBLIGADO_CONTABILIDAD" -> draw(g2,"NO",x+5,y+Math.min(h-4,lineH));
                case "DIRECCION_MATRIZ" -> draw(g2,"Dirección matriz: Av. Principal N123 y Secundaria · Quito / Pichincha",x+5,y+Math.min(h-4,lineH));
                case "DIRECCION_ESTABLECIMIENTO" -> draw(g2,"Dirección establecimiento: Sucursal Norte · Quito",x+5,y+Math.min(h-4,lineH));
                case "COMPROBANTE" -> drawLines(g2,new String[]{"R.U.C.: 1790000000001","FACTURA","No. 001-001-000000123","NÚMERO DE AUTORIZACIÓN","1310202601179000000000120010010000001231234567811","AMBIENTE: PRUEBAS   EMISIÓN: NORMAL"},x+5,y+lineH,w-10,h,lineH);
                case "CLIENTE" -> drawLines(g2,new String[]{"Razón social / nombres: CONSUMIDOR DE PRUEBA","Identificación: 1712345678001   Fecha: 13/10/2026   Guía: 001-001-000000001"},x+5,y+lineH,w-10,h,lineH);
                case "CLIENTE_NOMBRE" -> draw(g2,"CONSUMIDOR DE PRUEBA",x+5,y+Math.min(h-4,lineH));
                case "CLIENTE_IDENTIFICACION" -> draw(g2,"1712345678001",x+5,y+Math.min(h-4,lineH));
                case "CLIENTE_FECHA" -> draw(g2,"13/10/2026",x+5,y+Math.min(h-4,lineH));
                case "CLIENTE_GUIA" -> draw(g2,"001-001-000000001",x+5,y+Math.min(h-4,lineH));
                case "CLIENTE_TELEFONO" -> draw(g2,"0999999999",x+5,y+Math.min(h-4,lineH));
                case "CLIENTE_CORREO" -> draw(g2,"cliente@ejemplo.com",x+5,y+Math.min(h-4,lineH));
                case "DIRECCION_CLIENTE" -> draw(g2,"Dirección: QUITO · Teléfono: 0999999999 · Correo: cliente@ejemplo.com",x+5,y+Math.min(h-4,lineH));
                // The detail table draws its cell borders only when the style's grid flag is set.
                case "DETALLE" -> drawDetail(g2,x,y,w,h,lineH,s.showGrid);
                case "SUBTOTALES_TARIFA" -> drawKeyValues(g2,new String[][]{{"SUBTOTAL 5%","50.00"},{"SUBTOTAL 15%","100.00"},{"SUBTOTAL 0%","20.00"},{"SUBTOTAL NO OBJETO","0.00"},{"SUBTOTAL EXENTO","0.00"},{"SUBTOTAL SIN IMPUESTOS","170.00"}},x,y,w,h,lineH);
                case "IVA_TARIFA" -> drawKeyValues(g2,new String[][]{{"IVA 5%","2.50"},{"IVA 15%","15.00"},{"IVA TURISMO 8%","0.00"}},x,y,w,h,lineH);
                case "ICE" -> drawKeyValues(g2,new String[][]{{"ICE","0.00"}},x,y,w,h,lineH);
                case "PROPINA" -> drawKeyValues(g2,new String[][]{{"PROPINA","0.00"}},x,y,w,h,lineH);
                case "TOTAL" -> drawKeyValues(g2,new String[][]{{"TOTAL DESCUENTO","0.00"},{"ICE","0.00"},{"IVA 5%","2.50"},{"IVA 15%","15.00"},{"IRBPNR","0.00"},{"PROPINA","0.00"},{"VALOR TOTAL","187.50"}},x,y,w,h,lineH);
                case "FORMA_PAGO" -> drawKeyValues(g2,new String[][]{{"20 - OTROS CON UTILIZACIÓN DEL SISTEMA FINANCIERO","135.00"}},x,y,w,h,lineH);
                case "ADICIONAL" -> drawLines(g2,new String[]{"Información adicional","Dirección: QUITO","Teléfono: 0999999999","Correo: cliente@ejemplo.com","Observación: DOCUMENTO DE PRUEBA"},x+5,y+lineH,w-10,h,lineH);
                // Draws the heading in the current font, then the bar pattern in a monospaced font
                // one point smaller, but at least 7.
                case "CLAVE_ACCESO" -> { draw(g2,"CLAVE DE ACCESO",x+5,y+lineH); g2.setFont(new Font("Monospaced",Font.PLAIN,Math.max(7,fs-1))); draw(g2,"|||| ||| ||||| || |||| ||||||| ||| ||||||",x+5,y+Math.min(h-4,lineH*2)); }
                // Draws a square whose side is the smaller box dimension less 10 px, but at least
                // 10 px.
                case "QR" -> { g2.drawRect(x+5,y+5,Math.max(10,Math.min(w,h)-10),Math.max(10,Math.min(w,h)-10)); draw(g2,"QR",x+10,y+Math.min(h-5,lineH+8)); }
                // A blank style text falls back to a placeholder for both free text and the
                // footer.
                case "TEXTO_LIBRE" -> draw(g2,s.text.isBlank()?"Texto libre":s.text,x+5,y+Math.min(h-4,lineH));
                case "PIE" -> draw(g2,s.text.isBlank()?"Gracias por su compra":s.text,x+5,y+Math.min(h-2,lineH));
                // Types without their own case, such as IMAGEN without a readable file, use the
                // one-line summary from previewText.
                default -> draw(g2,previewText(b,s),x+5,y+Math.min(h-4,lineH));
            }
        }
        /**
         * Skips null text instead of passing it to drawString.
         */
        private static void draw(Graphics2D g2,String text,int x,int y){ if(text!=null) g2.drawString(text,x,y); }
        /**
         * Draws lines one below another, each trimmed to the width, and stops before a baseline
         * would fall past the box bottom less half a line height.
         */
        private static void drawLines(Graphics2D g2,String[]lines,int x,int y,int w,int h,int lineH){ int cy=y; for(String line:lines){ if(cy>y+h-lineH/2) break; g2.drawString(trimToWidth(g2,line,w),x,cy); cy+=lineH; } }
        // Column widths are percentages of the block width.
        private static void drawDetail(Graphics2D g2,int x,int y,int w,int h,int lineH,boolean grid){ String[]headers={"Cod.","Aux.","Cant.","Descripción","P.Unit.","Desc.","IVA","ICE","Total"}; int[]widths={8,8,7,28,10,9,8,8,14}; int cx=x; g2.setFont(g2.getFont().deriveFont(Font.BOLD)); for(int i=0;i<headers.length;i++){ int cw=w*widths[i]/100; if(grid) g2.drawRect(cx,y,cw,lineH+5); g2.drawString(headers[i],cx+2,y+lineH); cx+=cw; } g2.setFont(g2.getFont().deriveFont(Font.PLAIN)); String[][]rows={{"P001","","1.00","SERVICIO / PRODUCTO DEMOSTRACIÓN","100.00","0.00","15%","0.00","115.00"},{"P002","A-02","1.00","PRODUCTO TARIFA 0%","20.00","0.00","0%","0.00","20.00"}}; int cy=y+lineH+5; for(String[]r:rows){ cx=x; for(int i=0;i<r.length;i++){ int cw=w*widths[i]/100; if(grid) g2.drawRect(cx,cy,cw,lineH+5); g2.drawString(trimToWidth(g2,r[i],cw-4),cx+2,cy+lineH); cx+=cw; } cy+=lineH+5; if(cy>y+h-lineH) break; } }
        /**
         * The label column takes 72% of the width and the value is right-aligned in the rest, so a
         * 300 px block splits 216 and 84 px; rows that would overflow the box bottom are not
         * drawn.
         */
        private static void drawKeyValues(Graphics2D g2,String[][]rows,int x,int y,int w,int h,int lineH){ int cy=y; for(String[]r:rows){ if(cy+lineH+3>y+h) break; int left=(int)(w*.72); g2.drawRect(x,cy,left,lineH+3); g2.drawRect(x+left,cy,w-left,lineH+3); g2.drawString(trimToWidth(g2,r[0],left-5),x+3,cy+lineH); FontMetrics fm=g2.getFontMetrics(); g2.drawString(r[1],x+w-fm.stringWidth(r[1])-3,cy+lineH); cy+=lineH+3; } }
        /**
         * Drops one character at a time until the text plus an ellipsis fits, keeping at least
         * three characters; a width of 10 px or less yields an empty string.
         */
        private static String trimToWidth(Graphics2D g2,String text,int width){ if(text==null)return ""; if(width<=10)return ""; FontMetrics fm=g2.getFontMetrics(); if(fm.stringWidth(text)<=width)return text; String s=text; while(s.length()>3 && fm.stringWidth(s+"…")>width) s=s.substring(0,s.length()-1); return s+"…"; }
        /**
         * One-line summaries for preview blocks; unknown types show their display name.
         */
        private String previewText(Box b,Style s){ if(b.type.equals("TEXTO_LIBRE")) return s.text.isBlank()?"Texto libre":s.text; return switch(b.type){case "LOGO" -> "LOGO"; case "EMISOR" -> "EMPRESA DEMOSTRACIÓN CÍA. LTDA. · RUC 1790000000001"; case "DIRECCION_MATRIZ" -> "Dirección matriz: Av. Principal 123"; case "DIRECCION_ESTABLECIMIENTO" -> "Dirección establecimiento: Sucursal Norte"; case "COMPROBANTE" -> "FACTURA 001-001-000000123"; case "CLIENTE" -> "Cliente: CONSUMIDOR DE PRUEBA"; case "DIRECCION_CLIENTE" -> "Dirección cliente: Quito - Ecuador"; case "DETALLE" -> "Código · Descripción · Cantidad · Precio · IVA · Total"; case "SUBTOTALES_TARIFA" -> "Subtotal 5% · Subtotal 15% · 0% · No objeto · Exento"; case "IVA_TARIFA" -> "IVA 5% · IVA 15% · tarifa aplicada"; case "ICE" -> "ICE 0.00"; case "PROPINA" -> "Propina 0.00"; case "TOTAL" -> "TOTAL 115.00"; case "FORMA_PAGO" -> "Forma de pago: Otros con sistema financiero"; case "ADICIONAL" -> "Información adicional"; case "CLAVE_ACCESO" -> "CLAVE DE ACCESO / CÓDIGO DE BARRAS"; case "QR" -> "QR"; case "PIE" -> "Gracias por su compra"; case "IMAGEN" -> "Imagen personalizada"; default -> RideVisualDesignerDialog.displayName(b);}; }
    }
}
