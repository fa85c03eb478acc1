/*
 * Declares the plugin capability hideClosedChangesRefs, described as filtering out refs of closed
 * changes.
 */
package com.lanmevia.gerrit.modules.gitrefsfilter;

import com.google.gerrit.extensions.config.CapabilityDefinition;

public class FilterRefsCapability extends CapabilityDefinition {

  public static final String HIDE_CLOSED_CHANGES_REFS = "hideClosedChangesRefs";

  @Override
  public String getDescription() {
    return "Filter out closed changes refs";
  }
}
