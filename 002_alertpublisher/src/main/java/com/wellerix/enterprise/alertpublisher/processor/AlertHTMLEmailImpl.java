/*
 * Renders a batch of alerts as one HTML email page, writing markup straight to a Writer.
 * renderNoFlush builds the page skeleton and, for each alert in the batch, calls renderAlert.
 * renderAlert writes a content box, a timestamp box, an optional link button and an attribute
 * table. The attribute table hands each attribute to a row writer, and every row writer ends in
 * renderRow. The only state is the five final fields copied from ImplData in the constructor. Text
 * from alerts and translations is HTML-escaped, while the header, the footer and a few prebuilt
 * fragments are written unescaped.
 */
package com.wellerix.enterprise.alertpublisher.processor;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.HealthEvent;
import com.wellerix.cmf.event.HealthEventSerializer;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.wellerix.enterprise.alertpublisher.route.BatchedAlerts;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class AlertHTMLEmailImpl
  extends AbstractTemplateImpl
  implements AlertHTMLEmail.Intf
{
    
  /**
   * Hook for filling in optional arguments; there are none here, so the data passes through
   * unchanged to the superclass constructor.
   */
  protected static AlertHTMLEmail.ImplData __jamon_setOptionalArguments(AlertHTMLEmail.ImplData p_implData)
  {
    return p_implData;
  }
  
  
  /**
   * Copies every template argument into final fields, so the render methods read them without
   * going back to ImplData.
   */
  public AlertHTMLEmailImpl(TemplateManager p_templateManager, AlertHTMLEmail.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    subject = p_implData.getSubject();
    batch = p_implData.getBatch();
    scmHostName = p_implData.getScmHostName();
    emailHeader = p_implData.getEmailHeader();
    emailFooter = p_implData.getEmailFooter();
  }
  
  
  
  /**
   * Writes the document in a fixed order: doctype, then a head with the escaped subject, the
   * styled body tag, the optional header, the opening of the alerts table, one row per alert, the
   * optional footer, and the closing tags. batch must be non-null because its alerts are iterated
   * unconditionally; an empty alert list yields an empty tbody.
   */
  @Override public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {

    jamonWriter.write("<!DOCTYPE html>\n<html>\n    <head>\n        <meta charset=\"utf-8\">\n        <title>");
    Escaping.HTML.write(StandardEmitter.valueOf(subject), jamonWriter);
    jamonWriter.write("</title>\n    </head>\n    ");
      __jamon_innerUnit__body(jamonWriter);
      jamonWriter.write("\n        ");

            // The header is skipped when null or empty; otherwise it is written without escaping,
            // so any markup it holds appears in the page as markup.
            if (StringUtils.isNotEmpty(emailHeader)) {
          
        jamonWriter.write("\n            ");
        Escaping.NONE.write(StandardEmitter.valueOf(emailHeader), jamonWriter);
        jamonWriter.write("\n        ");

          }
        
        jamonWriter.write("\n        ");
      // This only opens the table tag; the tbody and the closing tag are written here in
      // renderNoFlush, so the two must stay in step.
      __jamon_innerUnit__alerts(jamonWriter);
      jamonWriter.write("\n            <tbody>\n                ");

                    // Alerts appear in the order getAlerts returns them, each as its own table
                    // row.
                    for (final Event alert : batch.getAlerts()) {
                      
          
        jamonWriter.write("\n                    ");
          __jamon_innerUnit__renderAlert(jamonWriter, alert);
        jamonWriter.write("\n                ");

                    // end for
                    }
                
        jamonWriter.write("\n            </tbody>\n        </table>\n        ");

            // Same rule as the header: omitted when null or empty, otherwise written unescaped.
            if (StringUtils.isNotEmpty(emailFooter)) {
          
        jamonWriter.write("\n            ");
        Escaping.NONE.write(StandardEmitter.valueOf(emailFooter), jamonWriter);
        jamonWriter.write("\n        ");

          }
        
        jamonWriter.write("\n    </body>\n</html>\n");

  }
  
  
  
  /**
   * Writes one two-column row: the humanized attribute name, then its value or values passed
   * through humanizeEventAttributeValue. escape chooses HTML escaping or raw output for the values
   * only; the name is always escaped. An empty list falls into the list branch and produces an
   * empty ul.
   */
  private void __jamon_innerUnit__renderRow(final Writer jamonWriter, final String key, final List<String> values, final boolean escape)
    throws IOException
  {
    jamonWriter.write("<tr>\n    <td style=\"vertical-align:top\">\n        ");
    Escaping.HTML.write(StandardEmitter.valueOf(MgmtHumanize.humanizeEventAttributeName(key)), jamonWriter);
    jamonWriter.write(":\n    </td>\n    <td style='padding-left: 40px'>\n        ");

            // Exactly one value is written inline; any other count, including zero, becomes a
            // bulleted list.
            if (values.size() == 1) {
          
        jamonWriter.write("\n        ");

            if (escape) {
          
        jamonWriter.write("\n        ");
        Escaping.HTML.write(StandardEmitter.valueOf(
                MgmtHumanize.humanizeEventAttributeValue(key, values.get(0))
            ), jamonWriter);
        jamonWriter.write("\n        ");

            }
          else {
          
        jamonWriter.write("\n        ");
        Escaping.NONE.write(StandardEmitter.valueOf(
                MgmtHumanize.humanizeEventAttributeValue(key, values.get(0))
            ), jamonWriter);
        jamonWriter.write("\n        ");

            }
          
        jamonWriter.write("\n        ");

            } else {
          
        jamonWriter.write("\n        <ul style=\"padding-left: 0px; padding-top: 0px; margin-top: 0px;\">\n            ");

                    // Up to four values are all listed. Beyond that, only the first three are
                    // shown plus a summary line, so the list never exceeds four lines.
                    if (values.size() <= 4) {
                  
        jamonWriter.write("\n                ");

                for (String value : values) {
              
        jamonWriter.write("\n                    ");

                    if (escape) {
                  
        jamonWriter.write("\n                    <li>");
        Escaping.HTML.write(StandardEmitter.valueOf(
                               MgmtHumanize.humanizeEventAttributeValue(key, value)
                            ), jamonWriter);
        jamonWriter.write("</li>\n                    ");

                    } else {
                  
        jamonWriter.write("\n                    <li>");
        Escaping.NONE.write(StandardEmitter.valueOf(
                               MgmtHumanize.humanizeEventAttributeValue(key, value)
                            ), jamonWriter);
        jamonWriter.write("</li>\n                    ");

                    } // if
                  
        jamonWriter.write("\n                ");

                } // for
              } else {
              
        jamonWriter.write("\n                ");

                    // The fixed bound of 3 stays inside the list because this branch only runs
                    // with at least five values.
                    for (int i = 0; i < 3; i++) {
                  
        jamonWriter.write("\n                    ");

                    if (escape) {
                  
        jamonWriter.write("\n                    <li>");
        Escaping.HTML.write(StandardEmitter.valueOf(
                               MgmtHumanize.humanizeEventAttributeValue(key, values.get(i))
                            ), jamonWriter);
        jamonWriter.write("</li>\n                    ");

                    } else {
                  
        jamonWriter.write("\n                    <li>");
        Escaping.NONE.write(StandardEmitter.valueOf(
                               MgmtHumanize.humanizeEventAttributeValue(key, values.get(i))
                            ), jamonWriter);
        jamonWriter.write("</li>\n                    ");

                    }
                  
        jamonWriter.write("\n                ");

                    }
                  
        // The summary count is size - 4 + 1, which equals the number of values not shown: with 6
        // values, three are listed and the message receives 6 - 4 + 1 = 3.
        jamonWriter.write("\n                <li style=\"list-style-type: none\">\n                    ");
        Escaping.HTML.write(StandardEmitter.valueOf(
                           Translator.t("alert.email.moreItems", values.size() - 4 + 1)
                        ), jamonWriter);
        jamonWriter.write("\n                </li>\n            ");

                    }
                
        jamonWriter.write("\n        </ul>\n        ");

            } // if
        
        jamonWriter.write("\n    </td>\n</tr>\n");

  }
  
  
  
  /**
   * Builds a new list in which each '.' in a host value becomes <span>.</span>, then delegates to
   * renderRow with escape false so the span tags stay markup instead of being escaped into visible
   * text.
   */
  private void __jamon_innerUnit__renderHostRow(final Writer jamonWriter, final List<String> values)
    throws IOException
  {
    final List<String> newVals = Lists.newArrayListWithCapacity(values.size());
    for (String val : values) {
      newVals.add(StringUtils.replace(val, ".", "<span>.</span>"));
    }
    __jamon_innerUnit__renderRow(jamonWriter, EventAttribute.HOSTS.name(), newVals, false);
    jamonWriter.write("\n");

  }
  
  
  
  /**
   * Writes the attribute table for one alert. Attributes are chosen and ordered by
   * EmailAttributes.DISPLAYED_ATTRIBUTES, keeping only those present in the alert's map. ROLE,
   * SERVICE_DISPLAY_NAME and HOSTS get dedicated row writers, and all others go through renderRow
   * with escaping. If no listed attribute is present, only a newline is written, and the
   * health-test section is skipped as well.
   */
  private void __jamon_innerUnit__renderAttributes(final Writer jamonWriter, final Event alert)
    throws IOException
  {

        Map<String, List<String>> attrMap = alert.getAttributes();
        List<EventAttribute> displayedAttributes = Lists.newArrayList();
        for (EventAttribute attr : EmailAttributes.DISPLAYED_ATTRIBUTES) {
          if (attrMap.containsKey(attr.name())) {
            displayedAttributes.add(attr);
          }
        }
        
        // Computed once and used twice: for the label row inside the table and for the details
        // table placed after it.
        boolean isHealthCheckEvent = EventUtil.isHealthCheckEvent(alert);

        if (!displayedAttributes.isEmpty()) {
      
        jamonWriter.write("\n    <div style=\"padding: 10px; font-size: 12px;\">\n        <table style=\"font-size: 14px; border-collapse: separate; border-spacing: 3px;\">\n            <tbody>\n                ");

                    for (EventAttribute attr : displayedAttributes) {
                  
        jamonWriter.write("\n                    ");

                        if (attrMap.containsKey(attr.name())) {
                      
        jamonWriter.write("\n                        ");

                            // ROLE and SERVICE_DISPLAY_NAME rows ignore the stored attribute
                            // values and build their text from the event through EventUtil
                            // helpers.
                            if (attr == EventAttribute.ROLE) {
                      
        jamonWriter.write("\n                        ");
        __jamon_innerUnit__renderRoleRow(jamonWriter, alert);
        jamonWriter.write("\n                        ");

                            } else if (attr == EventAttribute.SERVICE_DISPLAY_NAME) {
                          
        jamonWriter.write("\n                        ");
        __jamon_innerUnit__renderServiceDisplayNameRow(jamonWriter, alert);
        jamonWriter.write("\n                        ");

                            } else if (attr == EventAttribute.HOSTS) {
                          
        jamonWriter.write("\n                        ");
        __jamon_innerUnit__renderHostRow(jamonWriter, attrMap.get(attr.name()));
        jamonWriter.write("\n                        ");

                            } else {
                          
        jamonWriter.write("\n                        ");
        __jamon_innerUnit__renderRow(jamonWriter, attr.name(), attrMap.get(attr.name()), true);
        jamonWriter.write("\n                        ");

                            }
                          
        jamonWriter.write("\n                    ");

                        }
                      
        jamonWriter.write("\n                ");

                  }
                
        jamonWriter.write("\n                ");

                    // Display the health checks relating to this event, if any
                    if (isHealthCheckEvent) {
                  
        // This is a label row only; its value cell is left empty because the results appear in a
        // separate table after this one closes.
        jamonWriter.write("\n                <tr><td>");
        Escaping.HTML.write(StandardEmitter.valueOf(MgmtHumanize.humanizeEventAttributeName(EventAttribute.HEALTH_TEST_RESULTS.name())), jamonWriter);
        jamonWriter.write(":</td>\n                    <td></td></tr>\n                ");

                    }
                  
        jamonWriter.write("\n            </tbody>\n        </table>\n        ");

                    // The details go outside the attribute table because they form a four-column
                    // table of their own.
                    if (isHealthCheckEvent) {
                  
        jamonWriter.write("\n            ");
        __jamon_innerUnit__renderHealthTestDetails(jamonWriter, alert);
        jamonWriter.write("\n        ");

                    }
                  
        jamonWriter.write("\n    </div>\n");

        }
        
        jamonWriter.write("\n");

  }
  
  
  
  /**
   * Writes the button label: a generic translated text when no SCM host name was supplied,
   * otherwise a translated message that includes that host name.
   */
  private void __jamon_innerUnit__renderLinkText(final Writer jamonWriter)
    throws IOException
  {

        if (scmHostName == null) {
      
        jamonWriter.write("\n    ");
        Escaping.HTML.write(StandardEmitter.valueOf(Translator.t("alert.email.scmUrlLinkText")), jamonWriter);
        jamonWriter.write("\n");

          } else {
        
        jamonWriter.write("\n    ");
        Escaping.HTML.write(StandardEmitter.valueOf(Translator.t(
            "alert.email.scmUrlLinkTextWithHost", scmHostName)), jamonWriter);
        jamonWriter.write("\n");

        }
      
        jamonWriter.write("\n");

  }
  
  
  
  private void __jamon_innerUnit__body(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<body style=\"font-family: 'Lucida Sans', 'Lucida Grande', 'Lucida Sans Unicode', 'Arial', 'sans-serif'; font-size: 12px; color: #111;\">\n");

  }
  
  
  
  private void __jamon_innerUnit__healthTh(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<th style='padding: 4px 6px; text-align:left; background-color: #dedede; color: #595959;'>\n");

  }
  
  
  
  private void __jamon_innerUnit__alerts(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<table style=\"border-collapse: collapse; margin-left: auto; margin-right:auto; font-size: 12px;\">\n");

  }
  
  
  
  /**
   * Formats the timestamp with humanizeDateTimeMedium, wraps it in the
   * alert.email.content.timestamp message, and reuses renderContent so it gets the same grey box
   * as the alert content.
   */
  private void __jamon_innerUnit__renderTimestamp(final Writer jamonWriter, final Event alert)
    throws IOException
  {

        final String timestamp = MgmtHumanize.humanizeDateTimeMedium(alert.getTimestamp());
        final String displayTimestamp = Translator.t("alert.email.content.timestamp", timestamp);
      
    __jamon_innerUnit__renderContent(jamonWriter, displayTimestamp);
    jamonWriter.write("\n");

  }
  
  
  
  /**
   * Renders a one-value row from the event's service display name, passing the translated
   * event.unknownName text to safeGetServiceDisplayName as its second argument.
   */
  private void __jamon_innerUnit__renderServiceDisplayNameRow(final Writer jamonWriter, final Event alert)
    throws IOException
  {
    __jamon_innerUnit__renderRow(jamonWriter, EventAttribute.SERVICE_DISPLAY_NAME.name(), 
        Arrays.asList(EventUtil.safeGetServiceDisplayName(alert, Translator.t("event.unknownName"))), true);
    jamonWriter.write("\n");

  }
  
  
  
  private void __jamon_innerUnit__healthTd(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<td style='padding: 4px 6px'>\n");

  }
  
  
  
  /**
   * One alert occupies a single bordered cell, and its pieces are stacked in order: content,
   * timestamp, link button, attributes.
   */
  private void __jamon_innerUnit__renderAlert(final Writer jamonWriter, final Event alert)
    throws IOException
  {
    jamonWriter.write("<tr>\n    <td style=\"border: 1px solid; padding: 0px;\">\n        ");
    __jamon_innerUnit__renderContent(jamonWriter, alert.getContent());
    jamonWriter.write("\n        ");
    __jamon_innerUnit__renderTimestamp(jamonWriter, alert);
    jamonWriter.write("\n        ");
    __jamon_innerUnit__renderLink(jamonWriter, alert);
    jamonWriter.write("\n        ");
    __jamon_innerUnit__renderAttributes(jamonWriter, alert);
    jamonWriter.write("\n    </td>\n</tr>\n");

  }
  
  
  
  /**
   * Writes a centred button only when the event has a URL. styledAnchorTag supplies the anchor's
   * opening tag and renderLinkText the label, and this method writes the closing </a>.
   */
  private void __jamon_innerUnit__renderLink(final Writer jamonWriter, final Event alert)
    throws IOException
  {

        String scmURL = EventUtil.getURL(alert);
        if (scmURL != null) {
      
        jamonWriter.write("\n<div style=\"text-align:center; margin-top: 10px;\">\n    ");
        __jamon_innerUnit__styledAnchorTag(jamonWriter, scmURL);
        jamonWriter.write("\n    ");
        __jamon_innerUnit__renderLinkText(jamonWriter);
        jamonWriter.write("</a>\n</div>\n");

        }
      
        jamonWriter.write("\n");

  }
  
  
  
  /**
   * Writes a four-column table of test name, event code, severity and content. The header row is
   * always written, but only results whose severity equals CRITICAL's name get a row, so an event
   * with none yields a table with headers alone.
   */
  private void __jamon_innerUnit__renderHealthTestDetails(final Writer jamonWriter, final Event alert)
    throws IOException
  {
    jamonWriter.write("<div style='padding:5px'>\n<table style='border-collapse:collapse'>\n    <thead><tr>\n        ");
    __jamon_innerUnit__healthTh(jamonWriter);
    Escaping.HTML.write(StandardEmitter.valueOf(Translator.t("common.event.attribute.healthTestName")), jamonWriter);
    jamonWriter.write("</th>\n        ");
    __jamon_innerUnit__healthTh(jamonWriter);
    Escaping.HTML.write(StandardEmitter.valueOf(Translator.t("common.event.attribute.eventCode")), jamonWriter);
    jamonWriter.write("</th>\n        ");
    __jamon_innerUnit__healthTh(jamonWriter);
    Escaping.HTML.write(StandardEmitter.valueOf(Translator.t("common.event.attribute.severity")), jamonWriter);
    jamonWriter.write("</th>\n        ");
    __jamon_innerUnit__healthTh(jamonWriter);
    Escaping.HTML.write(StandardEmitter.valueOf(Translator.t("common.event.attribute.content")), jamonWriter);
    jamonWriter.write("</th>\n    </tr></thead>\n");

        List<HealthEvent.HealthEventTestResult> testResults = HealthEventSerializer.extractHealthEventTestResults(alert);
        int numEmitted = 0;

            for (HealthEvent.HealthEventTestResult testResult : testResults) {
          
        jamonWriter.write("\n");

                if (EventSeverity.CRITICAL.name().equals(testResult.getSeverity())) {
              
        jamonWriter.write("\n    <tr style=\"background-color: ");
        // numEmitted counts only rows actually written, so colours alternate among visible rows:
        // the first critical result is #e8f1f7, the second #ffffff, the third #e8f1f7 again,
        // however many non-critical results sit between them.
        if (numEmitted++ % 2 == 0) { jamonWriter.write("#e8f1f7"); } else { jamonWriter.write("#ffffff"); };
        jamonWriter.write("\">\n        ");
        __jamon_innerUnit__healthTd(jamonWriter);
        Escaping.HTML.write(StandardEmitter.valueOf(testResult.getTestName()), jamonWriter);
        jamonWriter.write("</td>\n        ");
        __jamon_innerUnit__healthTd(jamonWriter);
        // Spaces in the humanized event code become &nbsp; so the code stays on one line; the
        // value is written unescaped so the entity is not shown as literal text.
        Escaping.NONE.write(StandardEmitter.valueOf(StringUtils.replace(MgmtHumanize.humanizeEventCode(testResult.getEventCode()), " ", "&nbsp;")), jamonWriter);
        jamonWriter.write("</td>\n        ");
        __jamon_innerUnit__healthTd(jamonWriter);
        Escaping.HTML.write(StandardEmitter.valueOf(MgmtHumanize.humanizeEventSeverity(testResult.getSeverity())), jamonWriter);
        jamonWriter.write("</td>\n        ");
        __jamon_innerUnit__healthTd(jamonWriter);
        Escaping.HTML.write(StandardEmitter.valueOf(testResult.getContent()), jamonWriter);
        jamonWriter.write("</td>\n    </tr>\n");

                }
              
        jamonWriter.write("\n");

            } // for
          
        jamonWriter.write("\n</table>\n</div>\n");

  }
  
  
  
  /**
   * Shared grey box used for both the alert content and the timestamp line; the text is
   * HTML-escaped.
   */
  private void __jamon_innerUnit__renderContent(final Writer jamonWriter, final String content)
    throws IOException
  {
    jamonWriter.write("<div style=\"font-size: 15px; background-color: #ddd; padding: 10px;\">\n    ");
    Escaping.HTML.write(StandardEmitter.valueOf(content), jamonWriter);
    jamonWriter.write("\n</div>\n");

  }
  
  
  
  /**
   * Writes only the opening <a> tag with inline button styling, so the caller must write the link
   * text and the closing tag. The URL is escaped with STRICT_HTML because it sits inside a quoted
   * attribute.
   */
  private void __jamon_innerUnit__styledAnchorTag(final Writer jamonWriter, final String scmURL)
    throws IOException
  {
    jamonWriter.write("<a href=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(scmURL), jamonWriter);
    jamonWriter.write("\" style=\"\n    border-color: #0055cc #0055cc #003580;\n    background-color: #0074cc;\n    color: #ffffff;\n    text-decoration: none;\n    border-radius: 5px;\n    -webkit-border-radius: 5px;\n    -moz-border-radius: 5px;\n    padding: 10px 20px;\n    font-size: 15px;\n    display: inline-block;\">\n");

  }
  
  
  
  /**
   * Builds a single-value row from the role, role type and first host through
   * safeHumanizeRoleName, escaped like ordinary attributes.
   */
  private void __jamon_innerUnit__renderRoleRow(final Writer jamonWriter, final Event alert)
    throws IOException
  {
    __jamon_innerUnit__renderRow(jamonWriter, EventAttribute.ROLE.name(), Arrays.asList(MgmtHumanize
        .safeHumanizeRoleName(EventUtil.getRole(alert), EventUtil.getRoleType(alert),
            EventUtil.getFirstHost(alert))), true);
    jamonWriter.write("\n");

  }
  
  
  /**
   * Page title, HTML-escaped inside the head.
   */
  private final String subject;
  /**
   * Source of the alerts; each alert becomes one table row.
   */
  private final BatchedAlerts batch;
  /**
   * When null, the link text without a host name is used.
   */
  private final String scmHostName;
  /**
   * Optional raw HTML placed before and after the alerts table; null or empty means it is left
   * out.
   */
  private final String emailHeader;
  private final String emailFooter;
  
}
