/*
 * Registers with Gerrit, through Guice, a download command named Ref and a JavaScript web UI
 * plugin loaded from ref-copy-ui.js.
 */
package com.lanmevia.gerrit.plugins.refcopy;

import com.google.gerrit.extensions.annotations.Exports;
import com.google.gerrit.extensions.config.DownloadCommand;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.extensions.webui.JavaScriptPlugin;
import com.google.gerrit.extensions.webui.WebUiPlugin;
import com.google.inject.AbstractModule;

public class Module extends AbstractModule {

  @Override
  protected void configure() {
    bind(DownloadCommand.class)
        .annotatedWith(Exports.named("Ref"))
        .to(RefCopyCommand.class);
    // DynamicSet adds this entry beside other plugins' web UI plugins instead of replacing them.
    DynamicSet.bind(binder(), WebUiPlugin.class)
        .toInstance(new JavaScriptPlugin("ref-copy-ui.js"));
  }

}
