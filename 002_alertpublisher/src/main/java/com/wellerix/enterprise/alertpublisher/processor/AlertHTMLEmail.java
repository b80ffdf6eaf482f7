/*
 * Jamon template proxy for the alert e-mail: callers pass subject, batch, SCM host name, header
 * and footer to render or renderNoFlush, which store them in an ImplData holder and then ask the
 * TemplateManager to build the implementation that writes the HTML. That implementation is created
 * either directly as AlertHTMLEmailImpl or reflectively from any class with a (TemplateManager,
 * ImplData) constructor, and it reads its arguments from the same ImplData. The arguments are
 * therefore proxy state, set before each render and reset after it.
 */
package com.wellerix.enterprise.alertpublisher.processor;

import com.wellerix.enterprise.alertpublisher.route.BatchedAlerts;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

///
/// The Jamon template to generate the alert e-mail
///
/// @param emailHeader header placed at top of HTML
/// @param emailFooter footer placed at the end of HTML
///
@Template(
  signature = "110F5E1439ECA43561AFDE27446ABC7A",
  requiredArguments = {
    @Argument(name="subject", type="String"),
    @Argument(name="batch", type="BatchedAlerts"),
    @Argument(name="scmHostName", type="String"),
    @Argument(name="emailHeader", type="String"),
    @Argument(name="emailFooter", type="String")
  }
)
public class AlertHTMLEmail
  extends org.jamon.AbstractTemplateProxy
{
  // Carries the five template arguments from renderNoFlush to the implementation; each field stays
  // null until its setter runs.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    // @Argument 1
    public void setSubject(String subject)
    {
      m_subject = subject;
    }
    private String m_subject;
    public String getSubject()
    {
      return m_subject;
    }

    // @Argument 2
    public void setBatch(BatchedAlerts batch)
    {
      m_batch = batch;
    }
    private BatchedAlerts m_batch;
    public BatchedAlerts getBatch()
    {
      return m_batch;
    }

    // @Argument 3
    public void setScmHostName(String scmHostName)
    {
      m_scmHostName = scmHostName;
    }
    private String m_scmHostName;
    public String getScmHostName()
    {
      return m_scmHostName;
    }

    // @Argument 4
    public void setEmailHeader(String emailHeader)
    {
      m_emailHeader = emailHeader;
    }
    private String m_emailHeader;
    public String getEmailHeader()
    {
      return m_emailHeader;
    }

    // @Argument 5
    public void setEmailFooter(String emailFooter)
    {
      m_emailFooter = emailFooter;
    }
    private String m_emailFooter;
    public String getEmailFooter()
    {
      return m_emailFooter;
    }

  }
  public AlertHTMLEmail(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  // Identifies the template by its path, so a manager is found for that path instead of being
  // passed in.
  public AlertHTMLEmail()
  {
    super("/com/wellerix/enterprise/alertpublisher/processor/AlertHTMLEmail");
  }
  @Override
  protected ImplData makeImplData()
  {
    return new ImplData();
  }
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  // Reflectively calls the (TemplateManager, ImplData) constructor of the given class; unchecked
  // exceptions pass through unchanged, while checked ones such as a missing constructor are
  // wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  // Default path: builds the known implementation class directly, sharing this proxy's ImplData.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new AlertHTMLEmailImpl(getTemplateManager(), getImplData());
  }
  // Captures the arguments now but renders only when renderTo is called, which goes through render
  // and so also flushes the writer.
  public org.jamon.Renderer makeRenderer(
    final String subject,
    final BatchedAlerts batch,
    final String scmHostName,
    final String emailHeader,
    final String emailFooter
  )
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, subject, batch, scmHostName, emailHeader, emailFooter);
      }
    };
  }
  // Same as renderNoFlush, but flushes the writer once the whole template has been written.
  public void render(java.io.Writer jamonWriter, final String subject, final BatchedAlerts batch, final String scmHostName, final String emailHeader, final String emailFooter)
    throws java.io.IOException
  {

    renderNoFlush(jamonWriter, subject, batch, scmHostName, emailHeader, emailFooter);
    jamonWriter.flush();
  }
  public void renderNoFlush(java.io.Writer jamonWriter, final String subject, final BatchedAlerts batch, final String scmHostName, final String emailHeader, final String emailFooter)
    throws java.io.IOException
  {
    ImplData implData = getImplData();

    implData.setSubject(subject);

    implData.setBatch(batch);

    implData.setScmHostName(scmHostName);

    implData.setEmailHeader(emailHeader);

    implData.setEmailFooter(emailFooter);


    // The manager chooses how to build the implementation through one of the constructImpl
    // methods; the cast relies on the result implementing Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only when rendering returns normally, so an IOException leaves this call's arguments
    // set on the proxy.
    reset();
  }
  // Contract the implementation meets: write the HTML using only the arguments already stored in
  // ImplData.
  protected interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
}
