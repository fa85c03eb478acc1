/*
 * Builds the Gerrit top-menu entries for one plugin instance. At construction it reads a
 * comma-separated "user-list" from conf/conf.properties under the working directory, using
 * PropContainer. If the current user is identified and their loggable name is in that list, it
 * adds one "SEARCH" entry holding a single "Search" item that links to the open-changes query.
 * getEntries then returns that fixed list.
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
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelloTopMenu implements TopMenu {
  private static final Logger log = LoggerFactory.getLogger(HelloTopMenu.class);
  private final List<MenuEntry> menuEntries;
  private final List<String> userList = new ArrayList<>();

  // The search menu is only shown to logged-in users listed under "user-list" in conf/conf.properties.
  @Inject
  public HelloTopMenu(@PluginName String pluginName,
                      Provider<CurrentUser> userProvider) throws UnsupportedEncodingException {
	  
	  // The path is resolved against the JVM working directory, so starting the server in
	  // /srv/gerrit reads /srv/gerrit/conf/conf.properties.
	  String propertiesWay = System.getProperty("user.dir") + File.separator + "conf"+ File.separator + "conf.properties";
	  PropContainer pro = PropContainer.getInstance(propertiesWay);
	  // The one-argument lookup throws RuntimeException when the key is missing or blank, so a
	  // missing file or an empty entry makes construction fail.
	  String userListProperty = pro.getProperty("user-list");
	  // Items are trimmed, so "alice, bob" stores "bob".
	  String[] split = userListProperty.split(",");
	  // "alice, bob" yields "alice" and "bob"; a trailing comma adds nothing because split drops
	  // trailing empty strings.
	  for (String item : split) {
		  userList.add(item.trim());
	  }
	  log.info("userList读取完毕:{}",userList);
	  
    menuEntries = Lists.newArrayListWithCapacity(2);
    if (userProvider.get().isIdentifiedUser()) {
    	// The match is exact and case-sensitive against the trimmed names.
    	if(userList.contains(userProvider.get().getLoggableName())) {
    		log.info("已登录");
            String baseUrl = "/q/status:open?type=search";
            List<MenuItem> menuItems = Lists.newArrayListWithCapacity(2);
            menuItems.add(new MenuItem("Search", baseUrl));
            menuEntries.add(new MenuEntry("SEARCH", menuItems));
    	}
    }
  }

  @Override
  public List<MenuEntry> getEntries() {
    // This is the list built in the constructor, which stays empty unless the current user
    // matched.
    return menuEntries;
  }
}
