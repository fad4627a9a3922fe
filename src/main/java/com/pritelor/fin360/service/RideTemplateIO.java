/*
 * Writes a RideTemplate to a Java properties file and reads one back as a new draft. save stores
 * each field as text under its own key, together with a format marker, and writes null as empty
 * text. load accepts either of two format markers and fills absent keys with defaults. It always
 * marks the result as an inactive, non-default, customized BORRADOR stamped with the current time.
 */
package com.pritelor.fin360.service;

import com.pritelor.fin360.model.RideTemplate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Properties;

public final class RideTemplateIO {
  private RideTemplateIO() { }

  /**
   * The format key lets load reject other properties files; Properties.store escapes characters
   * outside ISO-8859-1.
   */
  public static void save(Path path, RideTemplate template) throws IOException {
    Properties properties = new Properties();
    properties.setProperty("format", "PRITELOR_RIDE_TEMPLATE_2");
    setProp(properties, "name", template.name);
    setProp(properties, "documentCode", template.documentCode);
    setProp(properties, "layout", template.layout);
    setProp(properties, "paperType", template.paperType);
    setProp(properties, "paperWidthMm", template.paperWidthMm);
    setProp(properties, "paperHeightMm", template.paperHeightMm);
    setProp(properties, "orientation", template.orientation);
    setProp(properties, "visualLayout", template.visualLayout);
    setProp(properties, "visualElementData", template.visualElementData);
    setProp(properties, "primaryColor", template.primaryColor);
    setProp(properties, "accentColor", template.accentColor);
    setProp(properties, "fontFamily", template.fontFamily);
    setProp(properties, "showLogo", template.showLogo);
    setProp(properties, "showTradeName", template.showTradeName);
    setProp(properties, "showCustomerContact", template.showCustomerContact);
    setProp(properties, "showAdditionalFields", template.showAdditionalFields);
    setProp(properties, "showPaymentBlock", template.showPaymentBlock);
    setProp(properties, "showAuthorizationBlock", template.showAuthorizationBlock);
    setProp(properties, "footerText", template.footerText);
    setProp(properties, "fixedHeaderText", template.fixedHeaderText);
    setProp(properties, "fixedBodyText", template.fixedBodyText);
    setProp(properties, "fixedFooterText", template.fixedFooterText);
    setProp(properties, "blockOrder", template.blockOrder);
    // The stream closes even if store throws; an existing file at path is overwritten.
    try (OutputStream output = Files.newOutputStream(path)) {
      properties.store(output, "EXAMPLECO RIDE portable R1.9.1");
    }
  }

  public static RideTemplate load(Path path) throws IOException {
    Properties properties = new Properties();
    try (InputStream input = Files.newInputStream(path)) {
      properties.load(input);
    }
    String format = properties.getProperty("format", "");
    if (!format.equals("PRITELOR_RIDE_TEMPLATE_1") && !format.equals("PRITELOR_RIDE_TEMPLATE_2")) {
      throw new IOException("Formato RIDE no reconocido.");
    }
    RideTemplate template = new RideTemplate();
    // Defaults apply only to absent keys; a key saved from a null field holds empty text and loads
    // as empty.
    template.name = properties.getProperty("name", "RIDE IMPORTADO");
    template.documentCode = properties.getProperty("documentCode", "01");
    template.layout = properties.getProperty("layout", "CLASICO_SRI");
    template.paperType = properties.getProperty("paperType", "PERSONALIZADO");
    // getDouble also falls back when the text is not a number, as with an empty value.
    template.paperWidthMm = getDouble(properties, "paperWidthMm", 210);
    template.paperHeightMm = getDouble(properties, "paperHeightMm", 297);
    template.orientation = properties.getProperty("orientation", "VERTICAL");
    template.visualLayout = properties.getProperty("visualLayout", "");
    template.visualElementData = properties.getProperty("visualElementData", "");
    template.primaryColor = properties.getProperty("primaryColor", "#0B3B78");
    // The accent color defaults to the primary color just loaded.
    template.accentColor = properties.getProperty("accentColor", template.primaryColor);
    template.fontFamily = properties.getProperty("fontFamily", "HELVETICA");
    // A key that is present reads as true only when its text is true, in any case; empty text
    // reads as false.
    template.showLogo = getBoolean(properties, "showLogo", true);
    template.showTradeName = getBoolean(properties, "showTradeName", true);
    template.showCustomerContact = getBoolean(properties, "showCustomerContact", true);
    template.showAdditionalFields = getBoolean(properties, "showAdditionalFields", true);
    template.showPaymentBlock = getBoolean(properties, "showPaymentBlock", true);
    template.showAuthorizationBlock = getBoolean(properties, "showAuthorizationBlock", true);
    template.footerText = properties.getProperty("footerText", "");
    template.fixedHeaderText = properties.getProperty("fixedHeaderText", "");
    template.fixedBodyText = properties.getProperty("fixedBodyText", "");
    template.fixedFooterText = properties.getProperty("fixedFooterText", "");
    // An absent blockOrder keeps whatever value the new RideTemplate already holds.
    template.blockOrder = properties.getProperty("blockOrder", template.blockOrder);
    // save does not store these fields, so every imported template starts in this state.
    template.active = false;
    template.defaultTemplate = false;
    template.publishState = "BORRADOR";
    template.customized = true;
    template.createdAt = LocalDateTime.now();
    return template;
  }

  private static void setProp(Properties properties, String key, Object value) {
    properties.setProperty(key, String.valueOf(value == null ? "" : value));
  }

  /**
   * The fallback also serves as the default text, so an absent key parses back to it.
   */
  private static double getDouble(Properties properties, String key, double fallback) {
    try {
      return Double.parseDouble(properties.getProperty(key, String.valueOf(fallback)));
    } catch (Exception exception) {
      return fallback;
    }
  }

  private static boolean getBoolean(Properties properties, String key, boolean fallback) {
    return Boolean.parseBoolean(properties.getProperty(key, String.valueOf(fallback)));
  }
}
