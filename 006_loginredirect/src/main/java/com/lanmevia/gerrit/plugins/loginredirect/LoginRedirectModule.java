package com.lanmevia.gerrit.plugins.loginredirect;

import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.httpd.AllRequestFilter;
import com.google.gerrit.httpd.plugins.HttpPluginModule;
import com.google.inject.Scopes;

public class LoginRedirectModule extends HttpPluginModule {

  /**
   * Registers the LoginRedirectFilter as a singleton AllRequestFilter so it sees every request.
   */
  @Override
  protected void configureServlets() {
      
    // DynamicSet adds this filter beside any others bound; the one singleton instance serves all
    // concurrent requests.
    DynamicSet.bind(binder(), AllRequestFilter.class).
      to(LoginRedirectFilter.class).in(Scopes.SINGLETON);
  } 
}
