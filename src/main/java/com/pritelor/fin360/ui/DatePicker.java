/*
 * Parses form dates written either as ISO or as day/month/year, and adds a calendar button to text
 * fields that look like date inputs. attachCalendars walks a container tree and chooses fields by
 * their current text or by the label placed just before them. attachCalendar marks each chosen
 * field with a "calendar" client property so it is set up only once, and normalizeDates relies on
 * that same mark to rewrite fields to ISO. The popup calendar writes ISO text back into the field.
 */
package com.pritelor.fin360.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.time.format.TextStyle;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/** Utilidades compartidas para validar y normalizar fechas en formularios. */
public final class DatePicker {
    private DatePicker(){}
    /**
     * Blank or null input returns null. Otherwise the trimmed text is tried as ISO first and then
     * as strict d/M/uuuu, so single-digit days and months are accepted but impossible dates such
     * as day 31 of a 30-day month are not. If neither parser succeeds, an IllegalArgumentException
     * is thrown.
     */
    public static LocalDate parseDate(String text) {
        if (text == null || text.isBlank()) return null;
        DateTimeFormatter[] formatters = {
            DateTimeFormatter.ISO_LOCAL_DATE,
            DateTimeFormatter.ofPattern("d/M/uuuu").withResolverStyle(ResolverStyle.STRICT)
        };
        for (DateTimeFormatter formatter : formatters) {
            // A parse failure is swallowed so the next formatter can be tried.
            try { return LocalDate.parse(text.trim(), formatter); } catch (Exception ignored) {}
        }
        throw new IllegalArgumentException("Fecha inválida: " + text + ". Use dd/mm/aaaa o aaaa-mm-dd.");
    }

    /**
     * Recursively visits every descendant, skipping password fields, read-only fields and fields
     * that are already marked.
     */
    public static void attachCalendars(Container root){
        Component[] children=root.getComponents();
        for(int i=0;i<children.length;i++){
            Component component=children[i];
            if(component instanceof JTextField field&&!(field instanceof JPasswordField)
                &&field.isEditable()&&field.getClientProperty("calendar")==null){
                // The caption is the lower-cased text of the sibling immediately before the field
                // when that sibling is a JLabel; otherwise it is empty.
                String caption=i>0&&children[i-1] instanceof JLabel label?label.getText().toLowerCase(Locale.ROOT):"";
                // A field qualifies if it already holds text shaped like yyyy-MM-dd or if its
                // caption mentions a date word.
                boolean likelyDate=field.getText().matches("\\d{4}-\\d{2}-\\d{2}")||caption.contains("fecha")||
                    caption.matches(".*\\b(desde|hasta|vigencia|vencimiento)\\b.*")||caption.contains("conservación hasta");
                if(likelyDate)attachCalendar(field);
            }
            if(component instanceof Container nested)attachCalendars(nested);
        }
    }

    /**
     * Idempotent through the "calendar" client property. The field gets a BorderLayout so the
     * 28-pixel button can sit inside it on the east side, and the 32-pixel right margin keeps
     * typed text from running under the button.
     */
    public static void attachCalendar(JTextField field){
        if(field.getClientProperty("calendar")!=null)return;field.putClientProperty("calendar",true);
        field.setLayout(new BorderLayout());JButton calendarButton=Theme.secondaryButton("");
        calendarButton.setIcon(AppIcons.vectorIcon("calendar",15));
        calendarButton.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));calendarButton.setPreferredSize(new Dimension(28,24));
        calendarButton.setToolTipText("Abrir calendario");calendarButton.addActionListener(e->showCalendar(field));
        field.add(calendarButton,BorderLayout.EAST);field.setMargin(new Insets(3,4,3,32));
        field.setToolTipText("dd/mm/aaaa o aaaa-mm-dd · calendario");
        field.addFocusListener(new FocusAdapter(){
            // On focus loss, valid text is rewritten as ISO; invalid text stays as typed because
            // the exception is ignored here.
            @Override public void focusLost(FocusEvent e){try{normalizeDate(field);}catch(Exception ignored){}}
        });
    }

    /**
     * Blank text is left unchanged; invalid text throws from parseDate.
     */
    private static void normalizeDate(JTextField field){LocalDate date=parseDate(field.getText());if(date!=null)field.setText(date.toString());}
    /**
     * Only fields marked by attachCalendar are rewritten, and unlike the focus listener this
     * method lets a parse exception reach the caller.
     */
    public static void normalizeDates(Container root){
        for(Component component:root.getComponents()){
            if(component instanceof JTextField field&&Boolean.TRUE.equals(field.getClientProperty("calendar")))normalizeDate(field);
            if(component instanceof Container nested)normalizeDates(nested);
        }
    }

    private static void showCalendar(JTextField field){
        // Unparsable field text falls back to the current month instead of failing.
        LocalDate parsed;try{parsed=parseDate(field.getText());}catch(Exception ignored){parsed=null;}
        // A one-element array lets the navigation lambdas replace the displayed month.
        YearMonth[] month={YearMonth.from(parsed==null?LocalDate.now():parsed)};JPopupMenu popup=new JPopupMenu();
        JPanel panel=new JPanel(new BorderLayout(5,5));
        JPanel days=new JPanel(new GridLayout(0,7,3,3));JLabel monthLabel=new JLabel("",SwingConstants.CENTER);
        JButton previous=Theme.secondaryButton("‹"),next=Theme.secondaryButton("›");
        JPanel top=new JPanel(new BorderLayout());top.add(previous,BorderLayout.WEST);top.add(monthLabel,BorderLayout.CENTER);top.add(next,BorderLayout.EAST);
        // Rebuilds the whole grid for the current month each time it runs, so the previous and
        // next buttons only need to change the month and call it again.
        Runnable render=()->{
            days.removeAll();monthLabel.setText(month[0].getMonth().getDisplayName(TextStyle.FULL,Locale.forLanguageTag("es"))+" "+month[0].getYear());
            for(String day:new String[]{"L","M","X","J","V","S","D"})days.add(new JLabel(day,SwingConstants.CENTER));
            // Weeks start on Monday: getValue returns 1 for Monday through 7 for Sunday, so a
            // month starting on Thursday (4) gets 3 blank cells before day 1.
            int emptyDays=month[0].atDay(1).getDayOfWeek().getValue()-1;for(int i=0;i<emptyDays;i++)days.add(new JLabel());
            // Each button captures its own day number. A click writes the ISO date, hides the
            // popup and fires the field's action listeners.
            for(int day=1;day<=month[0].lengthOfMonth();day++){int selected=day;JButton button=Theme.secondaryButton(String.valueOf(day));button.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));button.addActionListener(e->{field.setText(month[0].atDay(selected).toString());popup.setVisible(false);field.postActionEvent();});days.add(button);}
            // pack resizes the popup to the new grid, which can need five or six week rows.
            Theme.styleComponent(panel);days.revalidate();days.repaint();popup.pack();
        };
        previous.addActionListener(e->{month[0]=month[0].minusMonths(1);render.run();});next.addActionListener(e->{month[0]=month[0].plusMonths(1);render.run();});
        // "Hoy" writes today's ISO date and "Limpiar" empties the field; both close the popup.
        panel.add(top,BorderLayout.NORTH);panel.add(days,BorderLayout.CENTER);JButton today=Theme.secondaryButton("Hoy"),clear=Theme.secondaryButton("Limpiar");today.addActionListener(e->{field.setText(LocalDate.now().toString());popup.setVisible(false);});clear.addActionListener(e->{field.setText("");popup.setVisible(false);});panel.add(UiUtil.wrapPanel(today,clear),BorderLayout.SOUTH);
        // The grid is rendered before the popup is shown, so it opens at its packed size directly
        // below the field.
        popup.add(panel);render.run();popup.show(field,0,field.getHeight());
    }

}
