/*
 * Writes the plain-text body of an alert e-mail from the values the proxy stored. The body is an
 * optional header, then each alert, then an optional footer, with a dashed separator line between
 * the parts. Each alert shows its content, timestamp and link, then the attributes listed in
 * EmailAttributes in that list's order, then any critical health test results. Header, footer,
 * content, timestamp and link are written without escaping. Attribute names, attribute values and
 * health test fields go through HTML escaping.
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

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class AlertTextEmailImpl
  extends org.jamon.AbstractTemplateImpl
  implements AlertTextEmail.Intf
{
  /**
   * The template has no optional arguments, so the data is returned unchanged.
   */
  protected static AlertTextEmail.ImplData __jamon_setOptionalArguments(AlertTextEmail.ImplData p_implData)
  {
    return p_implData;
  }
  private final BatchedAlerts batch;
  private final String emailHeader;
  private final String emailFooter;
  
  /**
   * Copies the arguments once, so a change to ImplData after construction does not affect this
   * instance.
   */
  public AlertTextEmailImpl(org.jamon.TemplateManager p_templateManager, AlertTextEmail.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    batch = p_implData.getBatch();
    emailHeader = p_implData.getEmailHeader();
    emailFooter = p_implData.getEmailFooter();
  }
  /**
   * Layout example for header "H", two alerts and footer "F": H, separator, blank line, alert 1,
   * separator, blank line, alert 2, separator, blank line, F, then a final blank line. Each
   * separator ends with its own newline, so each extra "\n" after it leaves a blank line.
   */
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // With an empty list, only the header, the footer and the final newline are written.
    List<Event> alerts = batch.getAlerts();
    // A null or empty header skips the header and its separator together.
    if ( StringUtils.isNotEmpty(emailHeader))
    {
      Escaping.NONE.write(StandardEmitter.valueOf(emailHeader), jamonWriter);
      jamonWriter.write("\n");
      __jamon_innerUnit__renderSeparator(jamonWriter);
      jamonWriter.write("\n");
    }
    
    for (int i = 0; i < alerts.size(); ++i)
    {
      __jamon_innerUnit__renderAlert(jamonWriter, alerts.get(i));
      // The separator goes only between alerts; the last alert is followed directly by the footer
      // block or the final newline.
      if (i < alerts.size() - 1)
      {
        __jamon_innerUnit__renderSeparator(jamonWriter);
        jamonWriter.write("\n");
      }
    }
    if(StringUtils.isNotEmpty(emailFooter)) 
    {
      __jamon_innerUnit__renderSeparator(jamonWriter);
      jamonWriter.write("\n");
      Escaping.NONE.write(StandardEmitter.valueOf(emailFooter), jamonWriter);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }

  private void __jamon_innerUnit__renderTimestamp(final java.io.Writer jamonWriter, Event alert)
    throws java.io.IOException
  {
    Escaping.NONE.write(StandardEmitter.valueOf(Translator.t("alert.email.content.timestamp", MgmtHumanize.humanizeDateTimeMedium(alert.getTimestamp()))), jamonWriter);
    jamonWriter.write("\n");
  }

  private void __jamon_innerUnit__renderAttributes(final java.io.Writer jamonWriter, Event alert)
    throws java.io.IOException
  {
    // Values are grouped under the attribute's enum name. The loop follows DISPLAYED_ATTRIBUTES,
    // so attributes that are not in that list are never shown.
    Map<String,List<String>> attrMap = alert.getAttributes();
    
    for (EventAttribute attr : EmailAttributes.DISPLAYED_ATTRIBUTES)
    {
      if (attrMap.containsKey(attr.name()))
      {
        // For ROLE, the value is not taken from the raw list. It is one line built from the role,
        // its type and the first host, written on the same line as the label.
        if (attr == EventAttribute.ROLE)
        {
          Escaping.HTML.write(StandardEmitter.valueOf(MgmtHumanize.humanizeEventAttributeName(EventAttribute.ROLE.name())), jamonWriter);
          jamonWriter.write("\n        - ");
          Escaping.HTML.write(StandardEmitter.valueOf(MgmtHumanize.safeHumanizeRoleName(
		EventUtil.getRole(alert), EventUtil.getRoleType(alert), EventUtil.getFirstHost(alert))), jamonWriter);
          jamonWriter.write("\n");
        }
        else
        {
          // SERVICE_DISPLAY_NAME also prints a single value on the label line, falling back to the
          // translated unknown-name text.
          if (attr == EventAttribute.SERVICE_DISPLAY_NAME)
          {
            Escaping.HTML.write(StandardEmitter.valueOf(MgmtHumanize.humanizeEventAttributeName(EventAttribute.SERVICE_DISPLAY_NAME.name())), jamonWriter);
            jamonWriter.write("\n        - ");
            Escaping.HTML.write(StandardEmitter.valueOf(EventUtil.safeGetServiceDisplayName(alert, Translator.t("event.unknownName"))), jamonWriter);
            jamonWriter.write("\n");
          }
          else
          {
            Escaping.HTML.write(StandardEmitter.valueOf(MgmtHumanize.humanizeEventAttributeName(attr.name())), jamonWriter);
            jamonWriter.write("\n");
            
            List<String> values = attrMap.get(attr.name());
            // With NUM_VALUES_TO_DISPLAY at 4, up to 4 values are listed in full.
            if (values.size() <= EmailAttributes.NUM_VALUES_TO_DISPLAY)
            {
              for (String value : values)
            {
              jamonWriter.write("        - ");
              Escaping.HTML.write(StandardEmitter.valueOf(MgmtHumanize.humanizeEventAttributeValue(attr.name(), value)), jamonWriter);
              jamonWriter.write("\n");
            }
            }
            else
            {
              // Show one value less than the limit, then a line counting the rest
              for (int i = 0; i < EmailAttributes.NUM_VALUES_TO_DISPLAY - 1; i++)
            {
              jamonWriter.write("        - ");
              Escaping.HTML.write(StandardEmitter.valueOf(MgmtHumanize.humanizeEventAttributeValue(attr.name(), values.get(i))), jamonWriter);
              jamonWriter.write("\n");
            }
              jamonWriter.write("        ");
              // Example with 6 values: indices 0 to 2 are listed, and the count is 6 - 4 + 1 = 3,
              // which covers the three values not listed.
              Escaping.HTML.write(StandardEmitter.valueOf(Translator.t("alert.email.moreItems", values.size() - EmailAttributes.NUM_VALUES_TO_DISPLAY + 1)), jamonWriter);
              jamonWriter.write("\n");
            }
          }
        }
      }
    }
  }

  private void __jamon_innerUnit__renderAlert(final java.io.Writer jamonWriter, Event alert)
    throws java.io.IOException
  {
    // Content is written unescaped, like the header and footer, while attribute text is
    // HTML-escaped.
    Escaping.NONE.write(StandardEmitter.valueOf(alert.getContent()), jamonWriter);
    jamonWriter.write("\n");
    
    __jamon_innerUnit__renderTimestamp(jamonWriter, alert);
    // The link line directly follows the timestamp; the blank line after it separates them from
    // the attributes.
    __jamon_innerUnit__renderLink(jamonWriter, alert);
    jamonWriter.write("\n");
    
    __jamon_innerUnit__renderAttributes(jamonWriter, alert);
    jamonWriter.write("\n");
    
    __jamon_innerUnit__renderHealthTestResults(jamonWriter, alert);
  }

  private void __jamon_innerUnit__renderLink(final java.io.Writer jamonWriter, Event alert)
    throws java.io.IOException
  {
    Escaping.NONE.write(StandardEmitter.valueOf(EventUtil.getURL(alert)), jamonWriter);
    jamonWriter.write("\n");
  }

  private void __jamon_innerUnit__renderHealthTestResults(final java.io.Writer jamonWriter, Event alert)
    throws java.io.IOException
  {
    // Non-health-check alerts end after their attributes and the blank line written by
    // renderAlert.
    if (EventUtil.isHealthCheckEvent(alert))
    {
      Escaping.HTML.write(StandardEmitter.valueOf(MgmtHumanize.humanizeEventAttributeName(EventAttribute.HEALTH_TEST_RESULTS.name())), jamonWriter);
      jamonWriter.write("\n");
      
      for (HealthEvent.HealthEventTestResult testResult : HealthEventSerializer.extractHealthEventTestResults(alert))
    {
      // Only critical test results are listed
      if (EventSeverity.CRITICAL.name().equals(testResult.getSeverity()))
      {
        // The test name is a bullet indented 8 spaces, and its content, code and severity are
        // nested 16 spaces deep. The trailing "\n\n" leaves a blank line after each test.
        jamonWriter.write("        - ");
        Escaping.HTML.write(StandardEmitter.valueOf(Translator.t("common.event.attribute.healthTestName")), jamonWriter);
        jamonWriter.write(": ");
        Escaping.HTML.write(StandardEmitter.valueOf(testResult.getTestName()), jamonWriter);
        jamonWriter.write("\n                - ");
        Escaping.HTML.write(StandardEmitter.valueOf(Translator.t("common.event.attribute.content")), jamonWriter);
        jamonWriter.write(": ");
        Escaping.HTML.write(StandardEmitter.valueOf(testResult.getContent()), jamonWriter);
        jamonWriter.write("\n                - ");
        Escaping.HTML.write(StandardEmitter.valueOf(Translator.t("common.event.attribute.eventCode")), jamonWriter);
        jamonWriter.write(": ");
        Escaping.HTML.write(StandardEmitter.valueOf(MgmtHumanize.humanizeEventCode(testResult.getEventCode())), jamonWriter);
        jamonWriter.write("\n                - ");
        Escaping.HTML.write(StandardEmitter.valueOf(Translator.t("common.event.attribute.severity")), jamonWriter);
        jamonWriter.write(": ");
        Escaping.HTML.write(StandardEmitter.valueOf(MgmtHumanize.humanizeEventSeverity(testResult.getSeverity())), jamonWriter);
        jamonWriter.write("\n\n");
      }
    }
    }
  }

  private void __jamon_innerUnit__renderSeparator(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // One fixed dash line that includes its own newline.
    jamonWriter.write("-------------------------------------------------------------------------------\n");
  }

}
