package com.lanmevia.gerrit.modules.gitrefsfilter;

import com.google.gerrit.common.Nullable;
import com.google.gerrit.entities.Change;
import com.google.gerrit.entities.Project;

import org.eclipse.jgit.lib.ObjectId;

/**
 * Key of the cache that tells whether a change is closed. The revision is the change's meta ref,
 * so a change that moves on gets a new key.
 */
public abstract class ChangeCacheKey {

  public abstract Change.Id changeId();

  public abstract @Nullable ObjectId changeRevision();

  public abstract Project.NameKey project();

  public static ChangeCacheKey create(
      Change.Id changeId, @Nullable ObjectId changeRevision, Project.NameKey project) {
    return new AutoValue_ChangeCacheKey(changeId, changeRevision, project);
  }
}
