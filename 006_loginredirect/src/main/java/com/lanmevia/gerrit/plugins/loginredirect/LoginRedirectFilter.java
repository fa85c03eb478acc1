package com.lanmevia.gerrit.plugins.loginredirect;

import com.google.gerrit.extensions.registration.DynamicItem;
import com.google.gerrit.extensions.restapi.Url;
import com.google.gerrit.httpd.AllRequestFilter;
import com.google.gerrit.httpd.WebSession;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Redirects a caller who is not signed in to the login page, which brings the caller back to the
 * page asked for after signing in. The login pages and the authenticated API (/a/, which signs in
 * with HTTP credentials later in the chain) pass through.
 */
@Singleton
public class LoginRedirectFilter extends AllRequestFilter {
  private final DynamicItem<WebSession> webSession;

  @Inject
  LoginRedirectFilter(DynamicItem<WebSession> webSession) {
    this.webSession = webSession;
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest req = (HttpServletRequest) request;
    String path = req.getRequestURI().substring(req.getContextPath().length());
    if (webSession.get().isSignedIn()
        || path.equals("/login")
        || path.startsWith("/login/")
        || path.startsWith("/a/")) {
      chain.doFilter(request, response);
      return;
    }
    // The login page takes the page to return to, without its leading slash, as its path.
    String token = path.substring(1);
    if (req.getQueryString() != null) {
      token += "?" + req.getQueryString();
    }
    ((HttpServletResponse) response).sendRedirect(req.getContextPath() + "/login/" + Url.encode(token));
  }
}
