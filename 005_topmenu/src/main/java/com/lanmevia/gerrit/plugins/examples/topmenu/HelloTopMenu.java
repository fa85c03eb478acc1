/*
 * Reads a comma-separated user list from conf/conf.properties under the JVM working directory and,
 * when the current user is logged in and named in it, offers one SEARCH top-menu entry linking to
 * open changes. The decision is made once, in the constructor, for whichever user is current then.
 */
package com.lanmevia.gerrit.plugins.examples.topmenu;

import com.google.common.collect.Lists;
import com.google.gerrit.extensions.annotations.PluginName;
import com.google.gerrit.extensions.client.MenuItem;
import com.google.gerrit.extensions.webui.TopMenu;
import com.google.gerrit.server.CurrentUser;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelloTopMenu implements TopMenu {
  private static final Logger log = LoggerFactory.getLogger(HelloTopMenu.class);
  private final List<TopMenu.MenuEntry> menuEntries;
  /**
   * Static, so every instance shares it and each construction replaces it.
   */
  private static List<String> userList = new ArrayList<>();

  @Inject
  public HelloTopMenu(@PluginName String pluginName, Provider<CurrentUser> userProvider) throws UnsupportedEncodingException {
    String propertiesWay = System.getProperty("user.dir") + File.separator
            + "conf" + File.separator
            + "conf.properties";
    PropContainer pro = PropContainer.getInstance(propertiesWay);
    // Comma-separated list of users who get the menu
    String userListProperty = pro.getProperty("user-list");
    // Entries are split on commas and the spaces around them, so "alice, bob" yields "bob".
    String[] split = userListProperty.trim().split("\\s*,\\s*");
    // "alice, bob" gives ["alice", "bob"]; an empty value gives [""], matching no real name.
    userList = Arrays.asList(split);
    log.info("userList\u8bfb\u53d6\u5b8c\u6bd5:{}", userList);

    menuEntries = Lists.newArrayListWithCapacity(2);

    // Only logged-in users named in the list see the search menu
    if (userProvider.get().isIdentifiedUser() &&
            userList.contains(userProvider.get().getLoggableName())) {
      log.info("\u5df2\u767b\u5f55");
      String baseUrl = "/q/status:open?type=search";
      List<MenuItem> menuItems = Lists.newArrayListWithCapacity(2);
      menuItems.add(new MenuItem("Search", baseUrl));
      menuEntries.add(new TopMenu.MenuEntry("SEARCH", menuItems));
    }
  }

  @Override
  public List<TopMenu.MenuEntry> getEntries() {
    // Empty when the user was not matched, so no menu appears.
    return menuEntries;
  }
}
