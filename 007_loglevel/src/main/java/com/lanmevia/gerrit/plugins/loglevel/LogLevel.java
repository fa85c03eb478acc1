package com.lanmevia.gerrit.plugins.loglevel;

import com.google.gerrit.extensions.annotations.PluginName;
import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.server.config.PluginConfigFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jgit.lib.Config;
import org.slf4j.LoggerFactory;

/**
 * Sets the levels of the loggers named in the plugin's config file (etc/PLUGIN.config) while the
 * plugin runs:
 *
 * <pre>
 * [logger "com.google.gerrit.server.plugins"]
 *   level = DEBUG
 * </pre>
 */
@Singleton
public class LogLevel implements LifecycleListener {
  private static final org.slf4j.Logger log = LoggerFactory.getLogger(LogLevel.class);
  private static final String LOGGER = "logger";

  private final Config config;
  // Level each logger had before start; null means inherited from its parent.
  private final Map<Logger, Level> oldLevels = new HashMap<>();

  @Inject
  LogLevel(PluginConfigFactory configFactory, @PluginName String pluginName) {
    this.config = configFactory.getGlobalPluginConfig(pluginName);
  }

  @Override
  public void start() {
    for (String name : config.getSubsections(LOGGER)) {
      String word = config.getString(LOGGER, name, "level");
      Level level = Level.toLevel(word, null);
      if (level == null) {
        log.warn("Unknown level {} of logger {}", word, name);
        continue;
      }
      Logger logger = Logger.getLogger(name);
      oldLevels.put(logger, logger.getLevel());
      logger.setLevel(level);
      log.info("Logger {} set to {}", name, level);
    }
  }

  @Override
  public void stop() {
    oldLevels.forEach(Logger::setLevel);
    oldLevels.clear();
  }
}
