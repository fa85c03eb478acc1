/*
 * Runs Gerrit with the plugin's AccountCacheModule installed and pointed at an in-process HTTP
 * server that plays a remote Gerrit. The tests then check how loaded accounts combine remote and
 * local data. The static map holds a JSON body per request path. The server answers 401 with a
 * Basic challenge when Authorization is missing, otherwise 404 for a path the map lacks, otherwise
 * the body behind Gerrit's ")]}'" prefix. Before each test the map is reset to the admin's detail
 * and external IDs, and load empties the details cache so each lookup loads again.
 */
package com.lanmevia.gerrit.plugins.remotegerritaccountcache;

import static com.google.common.truth.Truth.assertThat;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.common.cache.LoadingCache;
import com.google.gerrit.acceptance.AbstractDaemonTest;
import com.google.gerrit.acceptance.Sandboxed;
import com.google.gerrit.acceptance.UseLocalDisk;
import com.google.gerrit.entities.Account;
import com.google.gerrit.server.account.AccountState;
import com.google.gerrit.server.account.CachedAccountDetails;
import com.google.gerrit.testing.ConfigSuite;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.eclipse.jgit.lib.Config;
import org.junit.Before;
import org.junit.Test;

public class RemoteAccountCacheTest extends AbstractDaemonTest {
  /**
   * The details cache named by AccountCacheImpl.BYID_AND_REV_NAME; load invalidates it before
   * reading.
   */
  @Inject
  @Named(AccountCacheImpl.BYID_AND_REV_NAME)
  private LoadingCache<CachedAccountDetails.Key, CachedAccountDetails> accountDetails;

  // The remote Gerrit's REST answers by path; a path without an answer is 404.
  private static final Map<String, String> remote = new ConcurrentHashMap<>();
  /**
   * Static, so its port is known when the static config method builds the server config, before
   * any test instance exists.
   */
  private static final HttpServer remoteServer = startRemote();

  @ConfigSuite.Default
  public static Config remoteGerritConfig() {
    Config cfg = new Config();
    cfg.setString(
        "gerrit", null, "installModule", AccountCacheImpl.AccountCacheModule.class.getName());
    // The trailing slash must not double in the request path.
    cfg.setString(
        "remote-gerrit-account-cache",
        null,
        "remoteGerritBaseUrl",
        "http://127.0.0.1:" + remoteServer.getAddress().getPort() + "/");
    // The fake remote rejects any request lacking an Authorization header, so calls to it need
    // these credentials.
    cfg.setString("remote-gerrit-account-cache", null, "httpUsername", "admin");
    cfg.setString("remote-gerrit-account-cache", null, "httpPassword", "secret");
    return cfg;
  }

  @Before
  public void remoteKnowsAdmin() {
    // Clearing first means each test starts with exactly the two answers below, whatever an
    // earlier test removed.
    remote.clear();
    int id = admin.id().get();
    remote.put(
        "/a/accounts/" + id + "/detail",
        "{\"_account_id\":" + id + ",\"name\":\"Remote Admin\",\"email\":\"radmin@example.com\"}");
    remote.put(
        "/a/accounts/" + id + "/external.ids",
        "[{\"identity\":\"username:admin\"},"
            + "{\"identity\":\"mailto:radmin@example.com\",\"email_address\":\"radmin@example.com\"}]");
  }

  @Test
  public void remoteNameAndEmailReachTheLocalAccountOnLoad() throws Exception {
    // The remote detail body's name and email must win over the local account's.
    AccountState state = load(admin.id());
    assertThat(state.account().fullName()).isEqualTo("Remote Admin");
    assertThat(state.account().preferredEmail()).isEqualTo("radmin@example.com");
    // The public account cache sees the same remote name, not just the helper's fresh load.
    assertThat(accounts.get(admin.id()).get().account().fullName()).isEqualTo("Remote Admin");
  }

  @Test
  @UseLocalDisk
  @Sandboxed
  public void configuredExternalIdsAreAdded() throws Exception {
    Files.writeString(
        sitePaths.etc_dir.resolve("remote-gerrit-account-cache_externalIds"),
        admin.id().get()
            + "\texternalId=external:admin-sso\temail=sso@example.com\n"
            // Rows with a pair lacking "=" or with no externalId are skipped.
            + admin.id().get()
            + "\tnoequals\n"
            + admin.id().get()
            + "\temail=other@example.com\n");
    // The file is written before the restart, so anything read at startup sees it; @Sandboxed
    // keeps this restart off the shared server.
    restart();
    // containsAtLeast shows the configured ID is added alongside the remote IDs rather than
    // replacing them.
    assertThat(load(admin.id()).externalIds().stream().map(e -> e.key().get()))
        .containsAtLeast("external:admin-sso", "mailto:radmin@example.com", "username:admin");
  }

  @Test
  public void localAccountWhenTheRemoteIsDown() throws Exception {
    // With the map empty every remote path answers 404, so the name must come from the local
    // account set just below.
    remote.clear();
    gApi.accounts().id(admin.id().get()).setName("Local Admin");
    AccountState state = load(admin.id());
    assertThat(state.account().fullName()).isEqualTo("Local Admin");
  }

  @Test
  public void accountUnknownToBothIsLeftOut() throws Exception {
    Account.Id unknown = Account.id(1999999);
    // The bulk get returns a key only for ids that resolved; the unknown id has no local account
    // and gets 404 remotely.
    assertThat(accountCache.get(java.util.Set.of(admin.id(), unknown)).keySet())
        .containsExactly(admin.id());
  }

  private AccountState load(Account.Id id) throws Exception {
    // Drops every cached entry so the next get cannot reuse details from an earlier load or test.
    accountDetails.invalidateAll();
    return accountCache.get(id).get();
  }

  private static HttpServer startRemote() {
    try {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext(
          "/",
          exchange -> {
            // getPath excludes any query string, so only the path selects the answer.
            String body = remote.get(exchange.getRequestURI().getPath());
            // The auth check runs before the lookup, so even an unknown path gets 401 without
            // credentials.
            if (!exchange.getRequestHeaders().containsKey("Authorization")) {
              exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Gerrit\"");
              // A length of -1 sends no response body.
              exchange.sendResponseHeaders(401, -1);
            } else if (body == null) {
              exchange.sendResponseHeaders(404, -1);
            } else {
              byte[] bytes = (")]}'\n" + body).getBytes(UTF_8);
              // The length is the UTF-8 byte count, which can differ from the string's character
              // count.
              exchange.sendResponseHeaders(200, bytes.length);
              try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
              }
            }
            exchange.close();
          });
      server.start();
      return server;
    } catch (IOException e) {
      // Checked exceptions cannot escape a static field initializer, so the failure is wrapped.
      throw new IllegalStateException(e);
    }
  }
}
