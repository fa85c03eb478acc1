/*
 * Wraps that capability id as a plugin permission registered under the plugin name "gerrit", with
 * an injectable no-argument constructor.
 */
package com.lanmevia.gerrit.modules.gitrefsfilter;

import com.google.gerrit.extensions.api.access.PluginPermission;
import com.google.inject.Inject;

public class FilterRefsPermission extends PluginPermission {

  @Inject
  public FilterRefsPermission() {
    super("gerrit", FilterRefsCapability.HIDE_CLOSED_CHANGES_REFS, false);
  }
}
