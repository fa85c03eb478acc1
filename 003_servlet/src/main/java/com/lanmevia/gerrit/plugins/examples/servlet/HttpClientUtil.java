package com.lanmevia.gerrit.plugins.examples.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls this Gerrit's REST API on the server that the request came to, as the caller.
 */
class HttpClientUtil {
  private static final Logger log = LoggerFactory.getLogger(HttpClientUtil.class);

  /**
   * @param path REST path below Gerrit's root, e.g. "changes/?q=..."
   * @param request the caller's request, whose cookies are sent along
   * @return the body as Gerrit sends it, ")]}'" prefix included; empty when Gerrit does not answer 200
   */
  static String sendGet(String path, HttpServletRequest request) throws IOException {
    // A plugin's request URL is <Gerrit's root>/plugins/<name>/...
    String requestUrl = request.getRequestURL().toString();
    URL url = new URL(requestUrl.substring(0, requestUrl.lastIndexOf("/plugins/") + 1) + path);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    List<String> cookies = new ArrayList<>();
    if (request.getCookies() != null) {
      for (Cookie cookie : request.getCookies()) {
        cookies.add(cookie.getName() + "=" + cookie.getValue());
      }
    }
    conn.setRequestProperty("Cookie", String.join("; ", cookies));
    try {
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        log.warn("GET {} answered {}", url, conn.getResponseCode());
        return "";
      }
      try (InputStream in = conn.getInputStream()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
      }
    } finally {
      conn.disconnect();
    }
  }
}
