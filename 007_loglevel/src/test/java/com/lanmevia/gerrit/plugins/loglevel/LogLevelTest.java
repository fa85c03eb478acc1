/*
 * Checks that the plugin's start sets a configured logger's level and its stop puts back the level
 * that logger had before. A config entry whose level word log4j does not know leaves its logger
 * alone. The test first stops the plugin the harness already started, presets both loggers, then
 * runs start and stop again, so the expected restored values are the known presets.
 */
package com.lanmevia.gerrit.plugins.loglevel;

import static com.google.common.truth.Truth.assertThat;

import com.google.gerrit.acceptance.LightweightPluginDaemonTest;
import com.google.gerrit.acceptance.TestPlugin;
import com.google.gerrit.acceptance.UseLocalDisk;
import com.google.gerrit.acceptance.config.GlobalPluginConfig;
import com.google.gerrit.server.plugins.PluginGuiceEnvironment;
import com.google.inject.Inject;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

@TestPlugin(name = "loglevel", sysModule = "com.lanmevia.gerrit.plugins.loglevel.LogLevelModule")
public class LogLevelTest extends LightweightPluginDaemonTest {
  @Inject private PluginGuiceEnvironment env;

  @Test
  @UseLocalDisk
  @GlobalPluginConfig(pluginName = "loglevel", name = "logger.configuredLogger.level", value = "DEBUG")
  @GlobalPluginConfig(pluginName = "loglevel", name = "logger.unknownLevelLogger.level", value = "LOUD")
  public void levelsSetWhileThePluginRuns() throws Exception {
    Logger configured = Logger.getLogger("configuredLogger");
    Logger unknownLevel = Logger.getLogger("unknownLevelLogger");
    // Stopping first restores and forgets whatever the harness start changed, so the next start
    // records WARN and ERROR as the old levels.
    plugin.stop(env);
    configured.setLevel(Level.WARN);
    unknownLevel.setLevel(Level.ERROR);

    plugin.start(env);
    assertThat(configured.getLevel()).isEqualTo(Level.DEBUG);
    // "LOUD" makes Level.toLevel return null, so start only logs a warning and keeps the ERROR
    // preset.
    assertThat(unknownLevel.getLevel()).isEqualTo(Level.ERROR);

    plugin.stop(env);
    // Stop restores the WARN that start saved for this logger.
    assertThat(configured.getLevel()).isEqualTo(Level.WARN);
    assertThat(unknownLevel.getLevel()).isEqualTo(Level.ERROR);
  }
}
