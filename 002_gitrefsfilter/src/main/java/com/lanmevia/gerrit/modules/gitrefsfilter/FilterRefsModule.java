package com.lanmevia.gerrit.modules.gitrefsfilter;

import com.google.gerrit.extensions.annotations.Exports;
import com.google.gerrit.extensions.config.CapabilityDefinition;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.server.cache.CacheModule;
import com.google.gerrit.server.git.UploadPackInitializer;

/**
 * Lib module, named in gerrit.config gerrit.installModule. Bound from Gerrit's own injector, the
 * capability belongs to the plugin name "gerrit".
 */
public class FilterRefsModule extends CacheModule {
  @Override
  protected void configure() {
    bind(CapabilityDefinition.class)
        .annotatedWith(Exports.named(FilterRefsCapability.HIDE_CLOSED_CHANGES_REFS))
        .to(FilterRefsCapability.class);
    // Gerrit calls upload pack initializers for fetches over HTTP and over SSH; it declares no set
    // of them itself.
    DynamicSet.setOf(binder(), UploadPackInitializer.class);
    DynamicSet.bind(binder(), UploadPackInitializer.class).to(FilterRefsUploadPackInitializer.class);
    cache(ClosedChangesCache.NAME, ChangeCacheKey.class, Boolean.class)
        .loader(ClosedChangesCache.Loader.class);
  }
}
