/*
 * Checks that the plugin adds its SEARCH top menu only for users named in conf.properties. It also
 * checks that reading the list does not pile up names across requests. The second test attaches a
 * log4j appender to HelloTopMenu's logger and inspects the last userList message.
 */
package com.lanmevia.gerrit.plugins.examples.topmenu;

import static com.google.common.truth.Truth.assertThat;

import com.google.gerrit.acceptance.LightweightPluginDaemonTest;
import com.google.gerrit.acceptance.RestSession;
import com.google.gerrit.acceptance.TestPlugin;
import java.util.ArrayList;
import java.util.List;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

// conf/conf.properties in the working directory lists "admin, user1"; the test's user is user1.
@TestPlugin(name = "topmenu", sysModule = "com.lanmevia.gerrit.plugins.examples.topmenu.Module")
public class HelloTopMenuTest extends LightweightPluginDaemonTest {

  @Test
  public void searchMenuOnlyForListedUsers() throws Exception {
    String menus = userRestSession.get("/config/server/top-menus").getEntityContent();
    assertThat(menus).contains("\"name\":\"SEARCH\"");
    assertThat(menus).contains("\"url\":\"/q/status:open?type\\u003dsearch\"");
    assertThat(adminRestSession.get("/config/server/top-menus").getEntityContent())
        .contains("SEARCH");

    // user2 is a real account missing from the list, and the anonymous session has no account;
    // neither gets the menu.
    RestSession unlisted = server.createRestSession(accountCreator.create("user2"));
    assertThat(unlisted.get("/config/server/top-menus").getEntityContent())
        .doesNotContain("SEARCH");
    assertThat(anonymousRestSession.get("/config/server/top-menus").getEntityContent())
        .doesNotContain("SEARCH");
  }

  @Test
  public void eachMenuReadsTheUserListOnce() throws Exception {
    List<String> logged = new ArrayList<>();
    AppenderSkeleton appender =
        new AppenderSkeleton() {
          @Override
          protected void append(LoggingEvent event) {
            logged.add(event.getRenderedMessage());
          }

          @Override
          public void close() {}

          @Override
          public boolean requiresLayout() {
            return false;
          }
        };
    Logger.getLogger(HelloTopMenu.class).addAppender(appender);
    try {
      // There are two requests, so names appended again on each call would show up twice in the
      // last message.
      userRestSession.get("/config/server/top-menus").consume();
      userRestSession.get("/config/server/top-menus").consume();
    } finally {
      // Removing the appender in finally keeps it from catching log lines of later tests.
      Logger.getLogger(HelloTopMenu.class).removeAppender(appender);
    }
    // The list read for the last menu holds the file's names once.
    assertThat(logged.stream().filter(m -> m.startsWith("userList")).reduce((a, b) -> b).get())
        .endsWith(":[admin, user1]");
  }
}
