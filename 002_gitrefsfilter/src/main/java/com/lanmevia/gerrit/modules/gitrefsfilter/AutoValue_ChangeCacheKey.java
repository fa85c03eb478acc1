/*
 * Holds the three values that identify a cached change entry: a change id, an optional revision
 * and a project. All three are fixed at construction. Equality and hashing are value-based over
 * all three, so two keys built from the same values find the same cache entry.
 */
package com.lanmevia.gerrit.modules.gitrefsfilter;

import com.google.gerrit.common.Nullable;
import com.google.gerrit.entities.Change;
import com.google.gerrit.entities.Project;

import org.eclipse.jgit.lib.ObjectId;

final class AutoValue_ChangeCacheKey extends ChangeCacheKey {

  private final Change.Id changeId;

  private final @Nullable ObjectId changeRevision;

  private final Project.NameKey project;

  /**
   * Rejects a null change id or project with NullPointerException. A null revision is allowed and
   * equals only another null revision.
   */
  AutoValue_ChangeCacheKey(Change.Id changeId, @Nullable ObjectId changeRevision, Project.NameKey project) {
    if (changeId == null) {
      throw new NullPointerException("Null changeId");
    }
    this.changeId = changeId;
    this.changeRevision = changeRevision;
    if (project == null) {
      throw new NullPointerException("Null project");
    }
    this.project = project;
  }

  @Override
  public Change.Id changeId() {
    return changeId;
  }

  @Override
  public @Nullable ObjectId changeRevision() {
    return changeRevision;
  }

  @Override
  public Project.NameKey project() {
    return project;
  }

  @Override
  public String toString() {
    return "ChangeCacheKey{"
        + "changeId=" + changeId + ", "
        + "changeRevision=" + changeRevision + ", "
        + "project=" + project
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the ChangeCacheKey accessors rather than fields, so any ChangeCacheKey with
    // the same three values counts as equal.
    if (o instanceof ChangeCacheKey) {
      ChangeCacheKey that = (ChangeCacheKey) o;
      return this.changeId.equals(that.changeId())
          && (this.changeRevision == null ? that.changeRevision() == null : this.changeRevision.equals(that.changeRevision()))
          && this.project.equals(that.project());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Combines the hashes in field order, multiplying by 1000003 before each XOR. A null revision
    // adds 0, so keys that are equal under equals also hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.changeId.hashCode();
    h$ *= 1000003;
    h$ ^= (changeRevision == null) ? 0 : this.changeRevision.hashCode();
    h$ *= 1000003;
    h$ ^= this.project.hashCode();
    return h$;
  }

}
