/*
 * Checks that an anonymous browser is redirected to the login page with the requested page as an
 * encoded token. It also checks that signing in there sends the browser back to that page with a
 * working session.
 */
package com.lanmevia.gerrit.plugins.loginredirect;

import static com.google.common.truth.Truth.assertThat;

import com.google.gerrit.acceptance.LightweightPluginDaemonTest;
import com.google.gerrit.acceptance.TestPlugin;
import com.google.gerrit.acceptance.config.GerritConfig;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.junit.Test;

@TestPlugin(
    name = "loginredirect",
    httpModule = "com.lanmevia.gerrit.plugins.loginredirect.LoginRedirectModule")
public class LoginRedirectFilterTest extends LightweightPluginDaemonTest {
  // Follows no redirects and keeps the session cookie.
  private final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

  @Test
  @GerritConfig(name = "auth.type", value = "DEVELOPMENT_BECOME_ANY_ACCOUNT")
  public void anonymousCallersAreSentToTheLoginPage() throws Exception {
    HttpResponse<String> page = get("q/status:open?type=search");
    assertThat(page.statusCode()).isEqualTo(302);
    // The leading slash is dropped and Url.encode escapes / : ? =, so q/status:open?type=search
    // becomes q%2Fstatus%3Aopen%3Ftype%3Dsearch.
    assertThat(page.headers().firstValue("Location"))
        .hasValue(canonicalWebUrl.get() + "login/q%2Fstatus%3Aopen%3Ftype%3Dsearch");
    // REST paths outside /a/ are redirected too.
    assertThat(get("config/server/version").statusCode()).isEqualTo(302);

    // The login page passes, signs in and sends the caller back to the page asked for.
    HttpResponse<String> login =
        get("login/config%2Fserver%2Fversion?account_id=" + user.id().get());
    // The login response points back to the decoded token, the page first asked for.
    assertThat(login.headers().firstValue("Location"))
        .hasValue(canonicalWebUrl.get() + "config/server/version");

    // The session cookie kept from login now marks the caller as signed in, so the filter lets the
    // request through.
    HttpResponse<String> signedIn = get("config/server/version");
    assertThat(signedIn.statusCode()).isEqualTo(200);
  }

  private HttpResponse<String> get(String path) throws Exception {
    return browser.send(
        HttpRequest.newBuilder(URI.create(canonicalWebUrl.get() + path)).build(),
        HttpResponse.BodyHandlers.ofString());
  }
}
