/*
 * Serves as the base panel for application pages: the constructor lays out a transparent, padded
 * BorderLayout with the title above a smaller muted subtitle in the north region. The other
 * regions are left to subclasses, which also get the shared AppService and must implement refresh.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.service.AppService;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class AbstractPage extends JPanel {
    protected final AppService app;

    public AbstractPage(AppService app, String title, String subtitle) {
        this.app = app;
        setLayout(new BorderLayout(10, 10));
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));

        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.add(Theme.titleLabel(title));
        top.add(Box.createVerticalStrut(2));
        JLabel sub = Theme.mutedLabel(subtitle);
        sub.setFont(sub.getFont().deriveFont(11.5f));
        top.add(sub);
        add(top, BorderLayout.NORTH);
    }

    public abstract void refresh();
}
