/*
 * A template proxy that renders a batch of alerts with a header and a footer to a Writer. Each
 * render call stores its three arguments in the shared ImplData and then asks the TemplateManager
 * to build an implementation. The implementation copies those values in its constructor, writes
 * the text, and the proxy then resets its state. Because of this, the setters must run before
 * constructImpl, and a proxy renders one call at a time.
 */
package com.wellerix.enterprise.alertpublisher.processor;

import com.wellerix.enterprise.alertpublisher.route.BatchedAlerts;

@org.jamon.annotations.Template(
  signature="DBA4C30CC9519C647A38633841B1E3B7",
  requiredArguments={
    @org.jamon.annotations.Argument(name="batch", type="BatchedAlerts"),
    @org.jamon.annotations.Argument(name="emailHeader", type="String"),   
    @org.jamon.annotations.Argument(name="emailFooter", type="String")})
public class AlertTextEmail
  extends org.jamon.AbstractTemplateProxy
{
  // Implementations are built through the given manager, which calls one of the constructImpl
  // methods below.
  public AlertTextEmail(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Finds the template by its path. AlertTextEmailGenerator creates a new proxy this way for each
  // exchange.
  public AlertTextEmail()
  {
    super("/com/wellerix/enterprise/alertpublisher/processor/AlertTextEmail");
  }

  // Carries the render arguments from the proxy to AlertTextEmailImpl, which reads all three
  // getters once, in its constructor.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
    private BatchedAlerts m_batch;
    public void setBatch(BatchedAlerts batch)
    {
      // @argument batch BatchedAlerts
      m_batch = batch;
    }
    public BatchedAlerts getBatch()
    {
      return m_batch;
    }
    private String m_emailHeader;
    public void setEmailHeader(String emailHeader)
    {
      // @argument emailHeader String
      m_emailHeader = emailHeader;
    }
    public String getEmailHeader()
    {
      return m_emailHeader;
    }
    private String m_emailFooter;
    public void setEmailFooter(String emailFooter)
    {
      // @argument emailFooter String
      m_emailFooter = emailFooter;
    }
    public String getEmailFooter()
    {
      return m_emailFooter;
    }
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




  protected static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
      
  };
  // Builds the implementation by reflection, so p_class needs a public constructor taking
  // (TemplateManager, ImplData), as AlertTextEmailImpl has. Runtime exceptions pass through
  // unchanged; checked ones, such as a missing constructor, are wrapped in a RuntimeException.
  @SuppressWarnings("unchecked")
  @Override
  public org.jamon.AbstractTemplateImpl
    constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return (org.jamon.AbstractTemplateImpl)
          p_class
            .getConstructor(new Class [] { 
                org.jamon.TemplateManager.class,
                    ImplData.class })
            .newInstance(new Object [] { 
                getTemplateManager(),
                getImplData() });
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  // The non-reflective path always yields AlertTextEmailImpl, bound to the current ImplData.
  @Override
  protected org.jamon.AbstractTemplateImpl
    constructImpl()
  {
    return new AlertTextEmailImpl(
      getTemplateManager(),
      getImplData());
  }
  
  // Nothing is rendered here; the captured arguments are used only when renderTo runs, for example
  // through asString in AlertTextEmailGenerator.
  public org.jamon.Renderer makeRenderer(final BatchedAlerts batch,
                                         final String emailHeader,
                                         final String emailFooter)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AlertTextEmail.this.render(jamonWriter
          , batch
          , emailHeader
          , emailFooter
        );
      }
    };
  }
  
  

  public void render(java.io.Writer jamonWriter
      , BatchedAlerts batch
      , String emailHeader
      , String emailFooter
      )
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter
      , batch
      , emailHeader
      , emailFooter
      );
    // Flushes only after the whole body is written; renderNoFlush leaves flushing to the caller.
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter
      , BatchedAlerts batch
      , String emailHeader
      , String emailFooter
      )
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // The arguments must be stored before the implementation is constructed, since its constructor
    // copies them.
    implData.setBatch(batch); 
    implData.setEmailHeader(emailHeader); 
    implData.setEmailFooter(emailFooter); 
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
      );
    // Runs only after a successful render; if renderNoFlush throws, the stored arguments stay in
    // ImplData.
    reset();
  }
}
