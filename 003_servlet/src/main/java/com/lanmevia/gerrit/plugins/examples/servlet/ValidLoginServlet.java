/*
 * Answers whether the current Gerrit user may use the export, as a JSON status object. The
 * constructor reads the comma-separated "user-list" property from conf/conf.properties into a
 * static list. Each GET or POST checks that the user is identified and that its loggable name is
 * in that list.
 */
package com.lanmevia.gerrit.plugins.examples.servlet;

import com.alibaba.fastjson.JSON;
import com.google.gerrit.extensions.annotations.PluginCanonicalWebUrl;
import com.google.gerrit.extensions.annotations.PluginName;
import com.google.gerrit.server.CurrentUser;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
class ValidLoginServlet extends HttpServlet {

  private static final Logger log = LoggerFactory.getLogger(ValidLoginServlet.class);
  private final Provider<CurrentUser> userProvider;
  /**
   * Filled only in the constructor and read by every request after that.
   */
  private static final List<String> userList = new ArrayList<>();

  @Inject
  ValidLoginServlet(@PluginName String pluginName, @PluginCanonicalWebUrl String url, Provider<CurrentUser> userProvider) {
	String propertiesWay = System.getProperty("user.dir") + File.separator + "conf" + File.separator + "conf.properties";
	PropContainer pro = PropContainer.getInstance(propertiesWay);  
	// The one-argument getProperty throws when user-list is missing or blank, so the servlet
	// cannot be built without it.
	String userListProperty = pro.getProperty("user-list");
	String[] split = userListProperty.split(",");
	for(String item : split) {
		// Entries are trimmed, so "a, b" gives ["a", "b"]; a name must then match getLoggableName
		// exactly.
		userList.add(item.trim());
	}
	log.info("userList读取完毕:{}",userList);
	this.userProvider = userProvider;
    log.info(String.format("Cookbook Plugin '%s' at url %s", pluginName,  url));
  }

  @Override
  protected void doGet(final HttpServletRequest request,
		       final HttpServletResponse response) throws IOException, ServletException {
	// isIdentifiedUser is checked first, so anonymous users are refused before the name lookup.
	if (userProvider.get().isIdentifiedUser() && userList.contains(userProvider.get().getLoggableName())) {
      response.getWriter().println(JSON.toJSONString(new Result(200, "SUCCESS")));
    }else {
      response.getWriter().println(JSON.toJSONString(new Result(401, "UNAUTHORIZED")));
    }
  }

  @Override
  protected void doPost(final HttpServletRequest req,
			final HttpServletResponse rsp) throws IOException, ServletException {
	doGet(req,rsp);
  }
}
