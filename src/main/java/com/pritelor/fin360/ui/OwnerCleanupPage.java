/*
 * An administration page that refuses construction unless the user is the system owner, then shows
 * the data cleanup panel built by a ConfigPage instance.
 */
package com.pritelor.fin360.ui;

import com.pritelor.fin360.service.AppService;

import java.awt.BorderLayout;

public final class OwnerCleanupPage extends AbstractPage {
    public OwnerCleanupPage(AppService app) {
        super(app, "Administración · Datos por contribuyente", "Limpieza segura de datos por contribuyente.");
        if (!app.isSystemOwner()) throw new SecurityException("Solo propietario.");
        add(new ConfigPage(app, new UIScaleManager(), () -> {}).dataCleanupPanel(), BorderLayout.CENTER);
    }
    @Override public void refresh() {}
}
