/*
 * Installs the packaged plugin jar through the plugin REST API, then checks what it adds to the
 * server. It adds a "Ref" download command under the "http" scheme whose value is the current
 * patch set's ref. It also registers one JavaScript UI path, and that script is served without
 * login. The "http" scheme exists only because createModule binds one.
 */
package com.lanmevia.gerrit.plugins.refcopy;

import static com.google.common.truth.Truth.assertThat;
import static com.google.gerrit.extensions.client.ListChangesOption.CURRENT_REVISION;
import static com.google.gerrit.extensions.client.ListChangesOption.DOWNLOAD_COMMANDS;

import com.google.gerrit.acceptance.AbstractDaemonTest;
import com.google.gerrit.acceptance.PushOneCommit;
import com.google.gerrit.acceptance.config.GerritConfig;
import com.google.gerrit.extensions.api.plugins.InstallPluginInput;
import com.google.gerrit.extensions.common.ChangeInfo;
import com.google.gerrit.extensions.common.FetchInfo;
import com.google.inject.Module;
import com.lanmevia.gerrit.stubs.downloadscheme.HttpDownloadScheme;
import java.io.File;
import org.junit.Test;

// Runs after packaging: installs the plugin jar as Gerrit loads it.
public class RefCopyTest extends AbstractDaemonTest {

  /**
   * The module binds its scheme under Exports.named("http"), which is the key the fetch map is
   * read with below.
   */
  @Override
  public Module createModule() {
    // The stand-in download scheme, so that download commands are asked.
    return new HttpDownloadScheme.Module();
  }

  @Test
  @GerritConfig(name = "plugins.allowRemoteAdmin", value = "true")
  public void refCommandAndScript() throws Exception {
    InstallPluginInput jar = new InstallPluginInput();
    // The pluginJar system property names the built jar. If it is unset, new File(null) throws
    // NullPointerException before any install.
    jar.url = new File(System.getProperty("pluginJar")).toURI().toString();
    gApi.plugins().install("refcopy.jar", jar);

    PushOneCommit.Result change = createChange();
    // Amending makes patch set 2, so the command must follow the current revision: the expected
    // ref ends in /2, not /1.
    PushOneCommit.Result second = amendChange(change.getChangeId());
    ChangeInfo info =
        gApi.changes().id(change.getChangeId()).get(CURRENT_REVISION, DOWNLOAD_COMMANDS);
    FetchInfo fetch = info.revisions.get(info.currentRevision).fetch.get("http");
    assertThat(fetch.commands).containsEntry("Ref", second.getPatchSetId().toRefName());

    // containsExactly also fails if any other plugin on this server registers a script.
    assertThat(gApi.config().server().getInfo().plugin.jsResourcePaths)
        .containsExactly("plugins/refcopy/static/ref-copy-ui.js");
    // Only checks that the served body calls Gerrit.install, not the rest of the script.
    assertThat(anonymousRestSession.get("/plugins/refcopy/static/ref-copy-ui.js").getEntityContent())
        .contains("Gerrit.install");
  }
}
