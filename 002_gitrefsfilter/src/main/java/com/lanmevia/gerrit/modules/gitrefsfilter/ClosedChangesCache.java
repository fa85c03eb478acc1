/*
 * Answers whether a change is closed through a Guava LoadingCache registered under NAME. On a
 * miss, Loader reads the change's NoteDb notes at the revision carried in the key.
 */
package com.lanmevia.gerrit.modules.gitrefsfilter;

import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.server.notedb.ChangeNotes;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.concurrent.ExecutionException;

/** Tells whether a change is closed (merged or abandoned), as its NoteDb data says. */
@Singleton
public class ClosedChangesCache {
  static final String NAME = "closed_changes";

  private final LoadingCache<ChangeCacheKey, Boolean> cache;

  @Inject
  ClosedChangesCache(@Named(NAME) LoadingCache<ChangeCacheKey, Boolean> cache) {
    this.cache = cache;
  }

  /**
   * A hit skips NoteDb; a loader failure reaches the caller wrapped in ExecutionException.
   */
  public boolean isClosed(ChangeCacheKey key) throws ExecutionException {
    return cache.get(key);
  }

  static class Loader extends CacheLoader<ChangeCacheKey, Boolean> {
    private final ChangeNotes.Factory notesFactory;

    @Inject
    Loader(ChangeNotes.Factory notesFactory) {
      this.notesFactory = notesFactory;
    }

    @Override
    public Boolean load(ChangeCacheKey key) {
      // The notes are loaded at the key's meta revision, so each cached answer belongs to that
      // exact state of the change.
      return notesFactory
          .createChecked(key.project(), key.changeId(), key.changeRevision())
          .getChange()
          .isClosed();
    }
  }
}
