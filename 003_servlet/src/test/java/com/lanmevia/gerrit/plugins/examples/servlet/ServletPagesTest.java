/*
 * Acceptance test for the servlet plugin's pages, using development login so that session cookies
 * reach the servlets. exportAndBeforeExport checks the codes beforeExport answers for anonymous,
 * matching, empty and rejected queries. It then opens the exported .xls and checks its headers, a
 * width and the newest change's cells. validLoginAndTestPage checks the conf.properties user list
 * and that the test page answers without a session.
 */
package com.lanmevia.gerrit.plugins.examples.servlet;

import static com.google.common.truth.Truth.assertThat;

import com.google.gerrit.acceptance.LightweightPluginDaemonTest;
import com.google.gerrit.acceptance.TestAccount;
import com.google.gerrit.acceptance.TestPlugin;
import com.google.gerrit.acceptance.config.GerritConfig;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;

// conf/conf.properties in the working directory lists "admin, user1"; the test's user is user1.
@TestPlugin(
    name = "servlet",
    httpModule = "com.lanmevia.gerrit.plugins.examples.servlet.HttpModule")
public class ServletPagesTest extends LightweightPluginDaemonTest {

  @Test
  @GerritConfig(name = "auth.type", value = "DEVELOPMENT_BECOME_ANY_ACCOUNT")
  public void exportAndBeforeExport() throws Exception {
    createChange("First", "a.txt", "a");
    createChange("Second", "b.txt", "b");
    HttpClient anonymous = HttpClient.newHttpClient();
    // Without a session cookie, the answer is 401.
    assertThat(get(anonymous, "beforeExport/?q=status:open").body())
        .contains("{\"code\":401,\"message\":\"UNAUTHORIZED\"}");

    HttpClient admin = signIn(this.admin);
    assertThat(get(admin, "beforeExport/?q=status:open").body())
        .contains("{\"code\":200,\"message\":\"SUCCESS\"}");
    // Both changes are open, so a merged query finds nothing and gives 504.
    assertThat(get(admin, "beforeExport/?q=status:merged").body())
        .contains("{\"code\":504,\"message\":\"EMPTY RESULT\"}");
    // Gerrit rejects the query: no answer to read.
    assertThat(get(admin, "beforeExport/?q=nosuchoperator:x").body())
        .contains("{\"code\":502,\"message\":\"SERVER ERROR\"}");

    HttpResponse<InputStream> export =
        admin.send(request("export/?q=status:open"), HttpResponse.BodyHandlers.ofInputStream());
    assertThat(export.headers().firstValue("Content-Disposition").get()).contains(".xls");
    try (HSSFWorkbook workbook = new HSSFWorkbook(export.body())) {
      Sheet sheet = workbook.getSheet("sheet1");
      // Headers run from Repository at column 0 to V at column 11, so twelve columns are written.
      assertThat(sheet.getRow(0).getCell(0).getStringCellValue()).isEqualTo("Repository");
      assertThat(sheet.getRow(0).getCell(11).getStringCellValue()).isEqualTo("V");
      // A width of 60 characters is stored as 60 * 256 units.
      assertThat(sheet.getColumnWidth(1)).isEqualTo(60 * 256);
      // The header plus the two open changes gives a last row index of 2.
      assertThat(sheet.getLastRowNum()).isEqualTo(2);
      // Row 1 holds Second, created after First, so rows come newest first.
      Row newest = sheet.getRow(1);
      assertThat(newest.getCell(0).getStringCellValue()).isEqualTo(project.get());
      assertThat(newest.getCell(1).getStringCellValue()).isEqualTo("Second");
      assertThat(newest.getCell(2).getStringCellValue()).isEqualTo("NEW");
      assertThat(newest.getCell(3).getStringCellValue()).isEqualTo(this.admin.fullName());
      assertThat(newest.getCell(4).getStringCellValue()).isEqualTo("-");
      // Second adds one line to b.txt, which is under 10 lines, hence XS.
      assertThat(newest.getCell(8).getStringCellValue()).isEqualTo("XS");
      assertThat(newest.getCell(9).getStringCellValue()).isEqualTo("true");
    }
  }

  @Test
  @GerritConfig(name = "auth.type", value = "DEVELOPMENT_BECOME_ANY_ACCOUNT")
  public void validLoginAndTestPage() throws Exception {
    // user is in the conf.properties list; user2 is not, and an anonymous client has no account.
    assertThat(get(signIn(user), "validLogin/").body()).contains("\"code\":200");
    TestAccount unlisted = accountCreator.create("user2");
    assertThat(get(signIn(unlisted), "validLogin/").body()).contains("\"code\":401");
    assertThat(get(HttpClient.newHttpClient(), "validLogin/").body()).contains("\"code\":401");

    assertThat(get(HttpClient.newHttpClient(), "test/").body())
        .contains("<h2>conf.properties read from the working directory</h2>");
  }

  private HttpClient signIn(TestAccount account) throws Exception {
    // Each signed-in client keeps its own CookieManager, so the session cookie set by the login
    // page goes with later requests; the login response body is discarded.
    HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    browser.send(
        HttpRequest.newBuilder(
                URI.create(canonicalWebUrl.get() + "login/?account_id=" + account.id().get()))
            .build(),
        HttpResponse.BodyHandlers.discarding());
    return browser;
  }

  private HttpResponse<String> get(HttpClient browser, String page) throws Exception {
    return browser.send(request(page), HttpResponse.BodyHandlers.ofString());
  }

  private HttpRequest request(String page) {
    return HttpRequest.newBuilder(URI.create(canonicalWebUrl.get() + "plugins/servlet/" + page))
        .build();
  }
}
