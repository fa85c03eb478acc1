/*
 * Binds four URL path prefixes under the plugin to their servlets: export, pre-export check, login
 * check and a config test page.
 */
package com.lanmevia.gerrit.plugins.examples.servlet;

import com.google.gerrit.httpd.plugins.HttpPluginModule;

public class HttpModule extends HttpPluginModule {
  @Override
  protected void configureServlets() {
    serve("/export/*").with(ExportServlet.class);
    serve("/beforeExport/*").with(BeforeExportServlet.class);
    serve("/validLogin/*").with(ValidLoginServlet.class);
    serve("/test/*").with(TestServlet.class);
  }
}
