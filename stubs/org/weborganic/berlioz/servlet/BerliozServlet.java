/*
 * Plain stand-in for the org.weborganic.berlioz web framework, which no registry serves and which
 * is not rebuilt here: just what lets the publisher's generators and lifecycle run.
 */
package org.weborganic.berlioz.servlet;

import com.topologi.diffx.xml.XMLWriterImpl;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.weborganic.berlioz.BerliozException;
import org.weborganic.berlioz.GlobalSettings;
import org.weborganic.berlioz.LifecycleListener;
import org.weborganic.berlioz.content.ContentGenerator;

/**
 * Serves the content generators that web.xml names.
 *
 * <p>Its init parameters are "lifecycle-listener", the class started with the web app, and one
 * per path it is mapped to, naming the generator class for that path.
 */
public final class BerliozServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private LifecycleListener listener = null;

  /**
   * Loads WEB-INF/config/config.xml, then starts the lifecycle listener.
   */
  @Override
  public void init() throws ServletException {
    try {
      GlobalSettings.setRepository(new File(getServletContext().getRealPath("/WEB-INF")).getCanonicalFile());
      GlobalSettings.load();
      String name = getInitParameter("lifecycle-listener");
      if (name != null) {
        this.listener = (LifecycleListener)Class.forName(name).newInstance();
        this.listener.start();
      }
    } catch (IOException ex) {
      throw new ServletException("Unable to load the settings", ex);
    } catch (ReflectiveOperationException ex) {
      throw new ServletException("Unable to create the lifecycle listener", ex);
    }
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    doGet(req, res);
  }

  /**
   * Answers the XML of the generator for the path as text/xml, unless it has sent an error.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    String name = getInitParameter(req.getServletPath());
    if (name == null) {
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    StringWriter out = new StringWriter();
    try {
      ContentGenerator generator = (ContentGenerator)Class.forName(name).newInstance();
      generator.process(new HttpRequestWrapper(req, res), new XMLWriterImpl(out));
    } catch (ReflectiveOperationException ex) {
      throw new ServletException("Unable to create the generator "+name, ex);
    } catch (BerliozException ex) {
      throw new ServletException(ex);
    }
    if (res.getStatus() >= HttpServletResponse.SC_BAD_REQUEST) return;
    res.setContentType("text/xml; charset=UTF-8");
    res.getWriter().append(out.toString()).close();
  }

  @Override
  public void destroy() {
    if (this.listener != null) this.listener.stop();
  }

}
