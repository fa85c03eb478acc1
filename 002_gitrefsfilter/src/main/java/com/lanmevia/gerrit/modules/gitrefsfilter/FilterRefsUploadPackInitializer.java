/*
 * Installed as an upload pack initializer, it puts a ref filter on the upload pack that drops the
 * refs of closed changes for users who hold the hideClosedChangesRefs permission. For each
 * advertisement the filter first tests the current user's permission. It then maps each ref to its
 * change id and looks up each change once through ClosedChangesCache, keyed by the change's
 * current meta ref. Only refs of open changes or of no change are copied to a new map. A failure
 * leaves the advertisement unfiltered.
 */
package com.lanmevia.gerrit.modules.gitrefsfilter;

import com.google.common.flogger.FluentLogger;
import com.google.gerrit.entities.Change;
import com.google.gerrit.entities.Project;
import com.google.gerrit.entities.RefNames;
import com.google.gerrit.server.git.UploadPackInitializer;
import com.google.gerrit.server.permissions.PermissionBackend;
import com.google.gerrit.server.permissions.PermissionBackendException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.UploadPack;

/**
 * Leaves the refs of closed changes out of the refs advertised to a user who holds
 * hideClosedChangesRefs. Open changes' refs and all other refs stay.
 */
@Singleton
public class FilterRefsUploadPackInitializer implements UploadPackInitializer {
  private static final FluentLogger logger = FluentLogger.forEnclosingClass();

  private final PermissionBackend permissionBackend;
  private final FilterRefsPermission permission;
  private final ClosedChangesCache closedChanges;

  @Inject
  FilterRefsUploadPackInitializer(
      PermissionBackend permissionBackend,
      FilterRefsPermission permission,
      ClosedChangesCache closedChanges) {
    this.permissionBackend = permissionBackend;
    this.permission = permission;
    this.closedChanges = closedChanges;
  }

  @Override
  public void init(Project.NameKey project, UploadPack up) {
    // The filter runs on the refs that Gerrit's own permission filter leaves.
    up.setRefFilter(refs -> filter(project, up.getRepository(), refs));
  }

  private Map<String, Ref> filter(Project.NameKey project, Repository repo, Map<String, Ref> refs) {
    try {
      // Users without the permission get the input map back unchanged, with no cache lookups.
      if (!permissionBackend.currentUser().test(permission)) {
        return refs;
      }
      Map<String, Ref> result = new HashMap<>();
      // A change has several refs (patch sets, meta); each change is decided once.
      Map<Change.Id, Boolean> closed = new HashMap<>();
      for (Map.Entry<String, Ref> e : refs.entrySet()) {
        // fromRef gives null for refs that are not change refs, such as refs/heads/master;
        // refs/changes/45/12345/1 and refs/changes/45/12345/meta both give change 12345, which is
        // looked up once.
        Change.Id changeId = Change.Id.fromRef(e.getKey());
        if (changeId != null && !closed.containsKey(changeId)) {
          closed.put(changeId, isClosed(project, repo, changeId));
        }
        if (changeId == null || !closed.get(changeId)) {
          result.put(e.getKey(), e.getValue());
        }
      }
      return result;
    } catch (PermissionBackendException | IOException | ExecutionException e) {
      logger.atSevere().withCause(e).log("Cannot filter closed changes refs of %s", project);
      return refs;
    }
  }

  private boolean isClosed(Project.NameKey project, Repository repo, Change.Id changeId)
      throws IOException, ExecutionException {
    // Without a meta ref the revision is null, and the key still carries the change and the
    // project.
    Ref meta = repo.exactRef(RefNames.changeMetaRef(changeId));
    ObjectId revision = meta != null ? meta.getObjectId() : null;
    return closedChanges.isClosed(ChangeCacheKey.create(changeId, revision, project));
  }
}
