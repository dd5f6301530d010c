/*
 * Stand-in for the com.weborganic.commons library, which no registry serves: the members the
 * publisher calls, written for this project.
 */
package com.weborganic.commons.http;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reads the parameters of a request, answering 400 when a required one is missing.
 */
public final class HttpWebRequest {

  private final HttpServletRequest req;

  private final HttpServletResponse res;

  /**
   * Whether an error has been sent in the response.
   */
  private boolean error = false;

  public HttpWebRequest(HttpServletRequest request, HttpServletResponse response) {
    this.req = request;
    this.res = response;
  }

  /**
   * @return the parameter's value, or null.
   */
  public String getParameter(String name) {
    return this.req.getParameter(name);
  }

  /**
   * @return the parameter's value, or the fallback when it is missing or empty.
   */
  public String getParameter(String name, String fallback) {
    String value = this.req.getParameter(name);
    return (value == null || value.isEmpty())? fallback : value;
  }

  /**
   * A required parameter that is missing or empty answers 400 naming it, and gives null.
   */
  public String getParameter(String name, boolean required) throws IOException {
    String value = getParameter(name, (String)null);
    if (value == null && required) {
      this.error = true;
      this.res.sendError(HttpServletResponse.SC_BAD_REQUEST, "The parameter '"+name+"' is required");
    }
    return value;
  }

  /**
   * @return true once an error has been sent.
   */
  public boolean hasError() {
    return this.error;
  }

  public HttpServletRequest request() {
    return this.req;
  }

}
