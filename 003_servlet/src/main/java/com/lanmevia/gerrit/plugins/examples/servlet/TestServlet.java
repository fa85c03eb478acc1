/*
 * Shows the "confData" value from conf/conf.properties under the server's working directory as an
 * HTML heading. Each GET rebuilds the path from user.dir and gets the cached PropContainer for it,
 * so edits to the file after its first load are not seen.
 */
package com.lanmevia.gerrit.plugins.examples.servlet;

import com.google.gerrit.extensions.annotations.PluginCanonicalWebUrl;
import com.google.gerrit.extensions.annotations.PluginName;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TestServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(TestServlet.class);
	
	@Inject
	TestServlet(@PluginName String pluginName, @PluginCanonicalWebUrl String url) {
		log.info(String.format("TestServlet Plugin '%s' at url %s", pluginName, url));
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		log.info("{}",System.getProperty("user.dir") + File.separator + "conf" + File.separator + "conf.properties");
		PropContainer pro = PropContainer.getInstance(System.getProperty("user.dir") + File.separator + "conf" + File.separator + "conf.properties");
		
		// The one-argument getProperty throws RuntimeException when confData is missing or blank,
		// so the page fails instead of printing an empty heading.
		String confData =  pro.getProperty("confData");
		System.out.println(confData);
		
		resp.setContentType("text/html");
		resp.getWriter().println("<h2>"+confData+"</h2>");
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// HttpServlet's default doPost rejects the request as a method not supported.
		super.doPost(req, resp);
	}
}
