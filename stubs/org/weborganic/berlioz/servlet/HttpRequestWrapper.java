/*
 * Plain stand-in for the org.weborganic.berlioz web framework, which no registry serves and which
 * is not rebuilt here: just what lets the publisher's generators and lifecycle run.
 */
package org.weborganic.berlioz.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.weborganic.berlioz.content.ContentRequest;

/**
 * The content request over an HTTP request, giving access to its response.
 */
public final class HttpRequestWrapper implements ContentRequest {

  private final HttpServletRequest req;

  private final HttpServletResponse res;

  public HttpRequestWrapper(HttpServletRequest request, HttpServletResponse response) {
    this.req = request;
    this.res = response;
  }

  @Override
  public String getParameter(String name) {
    return this.req.getParameter(name);
  }

  public HttpServletResponse getHttpResponse() {
    return this.res;
  }

}
