package com.lanmevia.gerrit.plugins.examples.topmenu;

import static com.google.common.truth.Truth.assertThat;

import com.google.gerrit.acceptance.LightweightPluginDaemonTest;
import com.google.gerrit.acceptance.RestSession;
import com.google.gerrit.acceptance.TestPlugin;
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

    RestSession unlisted = server.createRestSession(accountCreator.create("user2"));
    assertThat(unlisted.get("/config/server/top-menus").getEntityContent())
        .doesNotContain("SEARCH");
    assertThat(anonymousRestSession.get("/config/server/top-menus").getEntityContent())
        .doesNotContain("SEARCH");
  }
}
