// Stand-in: Gerrit offers download schemes only through a plugin that no registry serves. This
// tiny plugin offers one, so that download commands such as 008_refcopy's "Ref" are asked.
package com.lanmevia.gerrit.stubs.downloadscheme;

import com.google.gerrit.extensions.annotations.Exports;
import com.google.gerrit.extensions.config.DownloadScheme;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provider;

/** The "http" scheme: the project's fetch URL on this Gerrit. */
public class HttpDownloadScheme extends DownloadScheme {
  private final Provider<String> webUrl;

  @Inject
  HttpDownloadScheme(@CanonicalWebUrl Provider<String> webUrl) {
    this.webUrl = webUrl;
  }

  @Override
  public String getUrl(String project) {
    return webUrl.get() + project;
  }

  @Override
  public boolean isAuthRequired() {
    return false;
  }

  @Override
  public boolean isAuthSupported() {
    return true;
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

  @Override
  public boolean isHidden() {
    return false;
  }

  public static class Module extends AbstractModule {
    @Override
    protected void configure() {
      bind(DownloadScheme.class).annotatedWith(Exports.named("http")).to(HttpDownloadScheme.class);
    }
  }
}
