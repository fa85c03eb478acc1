/*
 * Checks, before an export, whether the change query in parameter "q" matches anything, and
 * answers with a JSON status object. A request with no cookies gets 401 at once. Otherwise the
 * query goes through HttpClientUtil together with the incoming request, and the trimmed reply
 * decides the status: 502 when empty, 504 when it is the empty list "[]", and 200 otherwise.
 */
package com.lanmevia.gerrit.plugins.examples.servlet;

import com.alibaba.fastjson.JSON;
import com.google.gerrit.extensions.annotations.PluginCanonicalWebUrl;
import com.google.gerrit.extensions.annotations.PluginName;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
class BeforeExportServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  private static final Logger log = LoggerFactory.getLogger(BeforeExportServlet.class);

  @Inject
  BeforeExportServlet(@PluginName String pluginName, @PluginCanonicalWebUrl String url) {
    log.info(String.format("Cookbook Plugin '%s' at url %s", pluginName,  url));
  }

  @Override
  protected void doGet(final HttpServletRequest request,
		       final HttpServletResponse response) throws IOException, ServletException {
    log.info("request.getParameter('q')={}", request.getParameter("q"));

	Cookie[] cookie = request.getCookies();
	// getCookies returns null, not an empty array, when the request has none, so such a request is
	// answered 401 without running the query.
	if (cookie == null) {
    	response.getWriter().println(JSON.toJSONString(new Result(401, "UNAUTHORIZED")));
    }else {
		// n=1 and S=0 ask for at most one change from the start, which is enough to tell whether
		// any change matches; dropping the first four characters removes Gerrit's ")]}'" JSON
		// prefix.
		String result = StringUtils.substring(HttpClientUtil.sendGet("changes/?o=LABELS&o=DETAILED_ACCOUNTS&n=1&S=0&q=" + URLEncoder.encode(String.valueOf(request.getParameter("q")), "UTF-8"), request), 4).trim();
		
		if (StringUtils.isEmpty(result)) {
		    response.getWriter().println(JSON.toJSONString(new Result(502, "SERVER ERROR")));
		}else if (result.equals("[]")){
		    response.getWriter().println(JSON.toJSONString(new Result(504, "EMPTY RESULT")));
		}else {
		    response.getWriter().println(JSON.toJSONString(new Result(200, "SUCCESS")));
		}
    }
  }

  @Override
  protected void doPost(final HttpServletRequest req,
			final HttpServletResponse rsp) throws IOException, ServletException {

  }
}
