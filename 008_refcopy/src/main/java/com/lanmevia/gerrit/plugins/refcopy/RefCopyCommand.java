/*
 * Supplies the download command text for a change.
 */
package com.lanmevia.gerrit.plugins.refcopy;

import com.google.gerrit.extensions.config.DownloadCommand;
import com.google.gerrit.extensions.config.DownloadScheme;

public class RefCopyCommand extends DownloadCommand {
  @Override
  public String getCommand(DownloadScheme scheme, String project, String ref) {
    // Scheme and project are ignored, so ref refs/changes/34/1234/2 yields exactly that string.
    return ref;
  }
}
