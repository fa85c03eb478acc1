/*
 * Holds one Guava RateLimiter, shared through the singleton scope, that paces calls to the remote
 * Gerrit. Its permits per second come from requestsPerSecond in the remote-gerrit-account-cache
 * section and default to 8.0; a non-numeric value makes construction fail.
 */
package com.lanmevia.gerrit.plugins.remotegerritaccountcache;

import com.google.common.util.concurrent.RateLimiter;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Optional;

import org.eclipse.jgit.lib.Config;

@Singleton
public class APIRateLimiter {

  private final RateLimiter limiter;

  @Inject
  APIRateLimiter(@GerritServerConfig Config config) {
    limiter =
        RateLimiter.create(
            Double.parseDouble(
                Optional.ofNullable(
                        config.getString(
                            AccountCacheImpl.Config.SECTION, null, "requestsPerSecond"))
                    .orElse("8.0")));
  }

  public RateLimiter getLimiter() {
    return limiter;
  }
}
