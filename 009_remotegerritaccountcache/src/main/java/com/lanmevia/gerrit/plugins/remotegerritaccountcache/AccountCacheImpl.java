/*
 * Serves Gerrit account lookups from a persistent cache of account details keyed by account id and
 * the revision of that account's ref in the All-Users repository, filling misses from a remote
 * Gerrit over authenticated REST. On a miss, Loader waits on the shared rate limiter, fetches the
 * account detail and external ids from the remote site, adds external ids listed in a tab file
 * under the site's etc directory, writes them into the local account by insert or update, queues a
 * reindex, and then reads the stored account back from NoteDb. If the remote account fetch fails,
 * the loader returns whatever NoteDb already holds. Accounts found in neither place are left out
 * of bulk results. The two modules register the persistent cache and bind this class as the
 * AccountCache.
 */
package com.lanmevia.gerrit.plugins.remotegerritaccountcache;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.google.common.flogger.FluentLogger;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.gerrit.entities.Account;
import com.google.gerrit.entities.RefNames;
import com.google.gerrit.exceptions.StorageException;
import com.google.gerrit.extensions.common.AccountDetailInfo;
import com.google.gerrit.extensions.common.AccountExternalIdInfo;
import com.google.gerrit.json.OutputFormat;
import com.google.gerrit.server.ModuleImpl;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountConfig;
import com.google.gerrit.server.account.AccountState;
import com.google.gerrit.server.account.AccountsUpdate;
import com.google.gerrit.server.account.CachedAccountDetails;
import com.google.gerrit.server.account.externalids.ExternalId;
import com.google.gerrit.server.account.externalids.ExternalIdKeyFactory;
import com.google.gerrit.server.account.externalids.storage.notedb.ExternalIdsNoteDbImpl;
import com.google.gerrit.server.cache.CacheModule;
import com.google.gerrit.server.config.AllUsersName;
import com.google.gerrit.server.config.CachedPreferences;
import com.google.gerrit.server.config.DefaultPreferencesCache;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.gerrit.server.config.SitePaths;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.gerrit.server.git.QueueProvider;
import com.google.gerrit.server.git.meta.TabFile;
import com.google.gerrit.server.index.IndexExecutor;
import com.google.gerrit.server.index.account.AccountIndexer;
import com.google.gerrit.server.util.time.TimeUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

public class AccountCacheImpl implements AccountCache {

  private static final FluentLogger logger = FluentLogger.forEnclosingClass();

  public static final String BYID_AND_REV_NAME = "accounts";

  private final ExternalIdsNoteDbImpl externalIds;
  private final LoadingCache<CachedAccountDetails.Key, CachedAccountDetails> accountDetailsCache;
  private final GitRepositoryManager repoManager;
  private final AllUsersName allUsersName;
  private final DefaultPreferencesCache defaultPreferenceCache;
  private final ExternalIdKeyFactory externalIdKeyFactory;

  @ModuleImpl(name = "account-cache-module")
  public static class AccountCacheModule extends CacheModule {
    @Override
    protected void configure() {
      // An entry read more than 23 hours after it was written is reloaded, which repeats the
      // remote fetch. An entry not refreshed within a day expires.
      persist(BYID_AND_REV_NAME, CachedAccountDetails.Key.class, CachedAccountDetails.class)
          .version(2)
          .keySerializer(CachedAccountDetails.Key.Serializer.INSTANCE)
          .valueSerializer(CachedAccountDetails.Serializer.INSTANCE)
          .loader(Loader.class)
          .expireAfterWrite(Duration.ofDays(1))
          .refreshAfterWrite(Duration.ofHours(23));
    }
  }

  public static class AccountCacheBindingModule extends AbstractModule {
    @Override
    protected void configure() {
      // Both bindings are singletons and AccountCache links to AccountCacheImpl, so either
      // injection point gets the same instance.
      bind(AccountCacheImpl.class).in(Scopes.SINGLETON);
      bind(AccountCache.class).to(AccountCacheImpl.class).in(Scopes.SINGLETON);
    }
  }

  /**
   * Connection settings for the remote Gerrit, read once from the server config. Unset username or
   * password stay null.
   */
  protected static class Config {
    protected static final String SECTION = "remote-gerrit-account-cache";
    protected static final String REMOTE_GERRIT_BASE_URL = "remoteGerritBaseUrl";
    protected static final String HTTP_USERNAME = "httpUsername";
    protected static final String HTTP_PASSWORD = "httpPassword";

    protected final String remoteGerritBaseUrl;
    protected final String username;
    protected final String password;

    @Inject
    Config(@GerritServerConfig org.eclipse.jgit.lib.Config config) {
      // An unset base URL becomes an empty string, and trailing slashes are stripped, so a base
      // ending in "/r//" becomes "/r" before paths are appended.
      this.remoteGerritBaseUrl =
          CharMatcher.is('/')
              .trimTrailingFrom(
                  Strings.nullToEmpty(config.getString(SECTION, null, REMOTE_GERRIT_BASE_URL)));
      this.username = config.getString(SECTION, null, HTTP_USERNAME);
      this.password = config.getString(SECTION, null, HTTP_PASSWORD);
    }

    URI getAccountDetailUri(Account.Id id) {
      // The /a/ prefix selects Gerrit's authenticated REST endpoints. The base URL has no trailing
      // slash, so none is doubled.
      return URI.create(String.format("%s/a/accounts/%s/detail", remoteGerritBaseUrl, id.get()));
    }

    /**
     * For account 1000 this yields "<base>/a/accounts/1000/external.ids".
     */
    URI getExternalIdsUri(Account.Id id) {
      return URI.create(
          String.format("%s/a/accounts/%s/external.ids", remoteGerritBaseUrl, id.get()));
    }
  }

  @Inject
  AccountCacheImpl(
      ExternalIdsNoteDbImpl externalIds,
      @Named(BYID_AND_REV_NAME)
          LoadingCache<CachedAccountDetails.Key, CachedAccountDetails> accountDetailsCache,
      GitRepositoryManager repoManager,
      AllUsersName allUsersName,
      DefaultPreferencesCache defaultPreferenceCache,
      ExternalIdKeyFactory externalIdKeyFactory) {
    this.externalIds = externalIds;
    this.accountDetailsCache = accountDetailsCache;
    this.repoManager = repoManager;
    this.allUsersName = allUsersName;
    this.defaultPreferenceCache = defaultPreferenceCache;
    this.externalIdKeyFactory = externalIdKeyFactory;
  }

  @Override
  public AccountState getEvenIfMissing(Account.Id accountId) {
    // orElse takes a value, so missing() builds a placeholder on every call, but it is returned
    // only when the lookup finds nothing.
    return get(accountId).orElse(missing(accountId));
  }

  @Override
  public Optional<AccountState> get(Account.Id accountId) {
    // The bulk lookup omits accounts it could not find, so getOrDefault yields null and the
    // Optional is empty.
    return Optional.ofNullable(
        get(Collections.singleton(accountId)).getOrDefault(accountId, null));
  }

  /**
   * Loads the exact revision given by metaId and pairs it with empty default preferences rather
   * than the server defaults. Both repository and loader failures surface as StorageException.
   */
  @Override
  public AccountState getFromMetaId(Account.Id id, ObjectId metaId) {
    try {
      CachedAccountDetails.Key key = CachedAccountDetails.Key.create(id, metaId);
      CachedAccountDetails accountDetails = accountDetailsCache.get(key);
      return AccountState.forCachedAccount(accountDetails, CachedPreferences.EMPTY, externalIds);
    } catch (IOException | ExecutionException e) {
      throw new StorageException(e);
    }
  }

  /**
   * Builds one key per account from the current tip of its ref, loads each key through the cache,
   * and skips accounts the loader reports as not found. Any other failure, including failing to
   * open All-Users, is wrapped in StorageException by the outer catch.
   */
  @Override
  public ImmutableMap<Account.Id, AccountState> get(Collection<Account.Id> accountIds) {
    try (Repository allUsers = repoManager.openRepository(allUsersName)) {
      // The linked set drops duplicate ids and keeps the caller's order.
      Set<CachedAccountDetails.Key> keys = Sets.newLinkedHashSetWithExpectedSize(accountIds.size());
      for (Account.Id id : accountIds) {
        Ref userRef = allUsers.exactRef(RefNames.refsUsers(id));
        if (userRef == null) {
          // An account with no local ref still gets a key, with the zero object id, so the loader
          // can fetch it from the remote site and create it.
          keys.add(CachedAccountDetails.Key.create(id, ObjectId.zeroId()));
          continue;
        }
        keys.add(CachedAccountDetails.Key.create(id, userRef.getObjectId()));
      }
      // Server default preferences are read once and shared by every account in the result.
      CachedPreferences defaultPreferences = defaultPreferenceCache.get();
      ImmutableMap.Builder<Account.Id, AccountState> result = ImmutableMap.builder();
      for (CachedAccountDetails.Key key : keys) {
        try {
          // When a load changes the account ref, later lookups build a key with the new revision
          // and miss the cache again.
          CachedAccountDetails cachedAccountDetails = accountDetailsCache.get(key);
          result.put(
              key.accountId(),
              AccountState.forCachedAccount(cachedAccountDetails, defaultPreferences, externalIds));
        } catch (Exception e) {
          // Checked exceptions from the loader arrive wrapped in ExecutionException, so the cause
          // is what identifies a not-found account.
          if (e instanceof ExecutionException
              && e.getCause() instanceof AccountNotFoundException) {
            // accounts that cannot be found are left out of the result
          } else {
            throw e;
          }
        }
      }
      return result.build();
    } catch (Exception e) {
      throw new StorageException(e);
    }
  }

  /**
   * Resolves the username through external ids stored in NoteDb, so a username is found only after
   * some load has written it locally. A read failure is logged and gives an empty result.
   */
  @Override
  public Optional<AccountState> getByUsername(String username) {
    try {
      return externalIds
          .get(externalIdKeyFactory.create("username", username))
          .map(e -> get(e.accountId()))
          .orElseGet(Optional::empty);
    } catch (IOException e) {
      logger.atWarning().withCause(e).log("Cannot load AccountState for username %s", username);
    }
    return Optional.empty();
  }

  /**
   * Create an AccountState instance for an account that does not exist.
   *
   * @param accountId account that does not exist.
   * @return AccountState instance for a missing account; never null.
   */
  private AccountState missing(Account.Id accountId) {
    Account.Builder account = Account.builder(accountId, TimeUtil.now());
    account.setActive(false);
    return AccountState.forAccount(account.build());
  }

  /**
   * Built once per injector. The HTTP client and the configured external ids are read at
   * construction, so later edits to the tab file are seen only by a new Loader.
   */
  @Singleton
  static class Loader extends CacheLoader<CachedAccountDetails.Key, CachedAccountDetails> {
    protected static final String UPDATE_MESSAGE = "Sync account via remote-gerrit-account-cache";

    private final Gson gson = OutputFormat.JSON.newGson();
    private final AccountsUpdate.AccountsUpdateLoader accountsUpdateFactory;
    private final Provider<AccountIndexer> accountIndexerProvider;
    private final ListeningExecutorService executor;
    private final ExternalIdsNoteDbImpl externalIds;
    private final Config config;
    private final ExternalIdKeyFactory externalIdKeyFactory;
    private final GitRepositoryManager repoManager;
    private final AllUsersName allUsersName;
    private final HttpClient client;
    private final APIRateLimiter rateLimiter;
    /**
     * Read-only after construction; load copies the per-account list before appending to it.
     */
    private final Map<Account.Id, List<ExternalId>> extIdsByAccount;

    @Inject
    Loader(
        @AccountsUpdate.AccountsUpdateLoader.NoReindex
            AccountsUpdate.AccountsUpdateLoader accountsUpdateFactory,
        Provider<AccountIndexer> accountIndexerProvider,
        @IndexExecutor(QueueProvider.QueueType.BATCH) ListeningExecutorService executor,
        ExternalIdsNoteDbImpl externalIds,
        Config config,
        ExternalIdKeyFactory externalIdKeyFactory,
        GitRepositoryManager repoManager,
        AllUsersName allUsersName,
        APIRateLimiter rateLimiter,
        ConfiguredExternalIds configuredExternalIds) {
      this.accountsUpdateFactory = accountsUpdateFactory;
      this.accountIndexerProvider = accountIndexerProvider;
      this.executor = executor;
      this.externalIds = externalIds;
      this.config = config;
      this.externalIdKeyFactory = externalIdKeyFactory;
      this.repoManager = repoManager;
      this.allUsersName = allUsersName;
      this.rateLimiter = rateLimiter;
      this.client = getHttpClient();
      this.extIdsByAccount = configuredExternalIds.get();
    }

    /**
     * Fetches the account from the remote site, writes its name, display name, preferred email,
     * status and external ids into the local account, and returns the details stored in NoteDb
     * afterwards.
     */
    @Override
    public CachedAccountDetails load(CachedAccountDetails.Key key) throws Exception {
      // get account via API
      AccountDetailInfo accountInfo = getAccountFromRemoteSite(key.accountId());
      // A null means the remote reply was not 200 or the request failed. The fallback reads the
      // current ref tip rather than the key's revision, and it throws AccountNotFoundException
      // when there is no local ref.
      if (accountInfo == null) {
        // account is not available on remote site, fall back to what NoteDb has
        try (Repository repo = repoManager.openRepository(allUsersName)) {
          return getAccountDetailsFromNoteDb(repo, key);
        }
      }

      // The account id is taken from the remote reply, while the ref lookup below uses the id from
      // the cache key.
      Account.Id accountId = Account.id(accountInfo._accountId);
      // Copied so that appending remote ids leaves the shared configured list untouched.
      Collection<ExternalId> extIds =
          new ArrayList<>(
              this.extIdsByAccount.getOrDefault(accountId, Collections.emptyList()));
      Collection<ExternalId> oldExtIds = new ArrayList<>();
      // Order matters: if the remote external id fetch fails, oldExtIds stays empty and no local
      // ids are deleted; only the configured ids are written.
      try {
        extIds.addAll(getExternalIdsFromRemoteSite(accountId));
        oldExtIds.addAll(externalIds.byAccount(accountId));
      } catch (Exception e) {
        // go on with the external ids collected so far
      }

      // The delta removes the external ids currently stored locally and writes the remote and
      // configured ones in their place.
      AccountsUpdate.ConfigureStatelessDelta update =
          u ->
              u.setFullName(accountInfo.name)
                  .setDisplayName(accountInfo.displayName)
                  .setPreferredEmail(accountInfo.email)
                  .setStatus(accountInfo.status)
                  .deleteExternalIds(oldExtIds)
                  .updateExternalIds(extIds);

      // check if the account exists in git refs. If yes call update else call insert
      try (Repository repo = repoManager.openRepository(allUsersName)) {
        Ref userRef = repo.exactRef(RefNames.refsUsers(key.accountId()));
        // An existing ref is updated in place; without one the account is created by insert.
        if (userRef != null) {
          accountsUpdateFactory
              .createWithServerIdent()
              .update(UPDATE_MESSAGE, accountId, update);

        } else {
          accountsUpdateFactory
              .createWithServerIdent()
              .insert(UPDATE_MESSAGE, accountId, update);
        }

        logger.atInfo().log("Account updated: %s", accountId);

        // reindex the account asynchronously
        executor.submit(
            () -> {
              try {
                accountIndexerProvider.get().reindexIfStale(accountId);
                logger.atInfo().log("Reindexing is done for account: %s", accountId);
              } catch (Exception e) {
                logger
                    .atWarning()
                    .log("Reindexing for account: %s failed with error %s", accountId, e.getMessage());
              }
            });

        // return AccountDetail
        return getAccountDetailsFromNoteDb(repo, key);
      }
    }

    /** @return Returns details of the user after querying the user preference from the git refs */
    protected CachedAccountDetails getAccountDetailsFromNoteDb(
        Repository repo, CachedAccountDetails.Key key)
        throws ConfigInvalidException, IOException, AccountNotFoundException {
      // Both a missing ref and a config that yields no account are reported as
      // AccountNotFoundException, which bulk lookups treat as absent.
      Ref userRef = repo.exactRef(RefNames.refsUsers(key.accountId()));
      if (userRef == null) {
        throw new AccountNotFoundException(key.accountId() + " not found");
      }
      AccountConfig cfg = new AccountConfig(key.accountId(), allUsersName, repo).load(userRef.getObjectId());

      Account account =
          cfg.getLoadedAccount()
              .orElseThrow(() -> new AccountNotFoundException(key.accountId() + " not found"));

      return CachedAccountDetails.create(account, cfg.getProjectWatches(), cfg.asCachedPreferences());
    }

    /**
     * @param accountId id of account in remote Gerrit instance
     * @return Returns account details fetched from the remote Gerrit instance
     */
    protected AccountDetailInfo getAccountFromRemoteSite(Account.Id accountId) {
      // API rate limiting
      rateLimiter.getLimiter().acquire();

      HttpRequest request =
          HttpRequest.newBuilder()
              .uri(config.getAccountDetailUri(accountId))
              .GET()
              .build();
      try {
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        // A reply other than 200 is logged and falls through to the null return, as do I/O errors
        // and interruption.
        if (response.statusCode() == 200) {
          Type type = new TypeToken<AccountDetailInfo>() {}.getType();
          return gson.fromJson(response.body(), type);
        } else {
          logger.atSevere().log("Failed to fetch account from remote Gerrit %s, %s", accountId, response.body());
        }
      } catch (IOException | InterruptedException e) {
        logger.atSevere().withCause(e).log("Failed to fetch account from remote Gerrit");
      }
      return null;
    }

    /**
     * Converts each remote external id into a local one for the given account, keeping its email
     * and setting no password or blob. Any failure ends in AccountNotFoundInRemoteGerritException,
     * which load catches.
     */
    public List<ExternalId> getExternalIdsFromRemoteSite(Account.Id accountId)
        throws AccountNotFoundInRemoteGerritException {
      // API rate limiting
      rateLimiter.getLimiter().acquire();

      HttpRequest request =
          HttpRequest.newBuilder()
              .uri(config.getExternalIdsUri(accountId))
              .GET()
              .build();
      try {
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 200) {
          Type type = new TypeToken<List<AccountExternalIdInfo>>() {}.getType();
          List<AccountExternalIdInfo> accountExternalIdInfos = gson.fromJson(response.body(), type);
          // Each identity string is parsed by the key factory, so an identity it cannot parse
          // throws out of this stream.
          return accountExternalIdInfos
              .stream()
              .map(
                  i ->
                      ExternalId.create(
                          externalIdKeyFactory.parse(i.identity),
                          accountId,
                          i.emailAddress,
                          /* password= */ null,
                          /* blobId= */ null))
              .collect(Collectors.toList());
        } else {
          logger.atSevere().log(
              "Failed to fetch remote ids for account %s, %s", accountId, response.body());
        }
      } catch (IOException | InterruptedException e) {
        logger.atSevere().withCause(e).log("Failed to fetch remote ids for account %s", accountId);
      }
      throw new AccountNotFoundInRemoteGerritException(
          String.format("%s not found in remote Gerrit", accountId));
    }

    /**
     * The Java HTTP client consults this authenticator when the server answers with an
     * authentication challenge, supplying the configured username and password.
     */
    protected HttpClient getHttpClient() {
      return HttpClient.newBuilder()
          .authenticator(
              new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                  return new PasswordAuthentication(
                      config.username, config.password.toCharArray());
                }
              })
          .build();
    }
  }

  /**
   * Reads extra external ids from remote-gerrit-account-cache_externalIds in the site's etc
   * directory. The left column of a row is an account id; the right column holds tab-separated
   * key=value pairs, for example externalId=username:user1 and email=<address>.
   */
  protected static class ConfiguredExternalIds extends TabFile {
    private static final String FILENAME = "remote-gerrit-account-cache_externalIds";
    private static final String KEY_EXTERNAL_ID = "externalId";
    private static final String KEY_EMAIL = "email";

    private final ExternalIdKeyFactory externalIdKeyFactory;
    private final Path configuredExternalIdsFile;

    @Inject
    ConfiguredExternalIds(ExternalIdKeyFactory externalIdKeyFactory, SitePaths site) {
      this.externalIdKeyFactory = externalIdKeyFactory;
      this.configuredExternalIdsFile = site.etc_dir.resolve(FILENAME);
    }

    /**
     * Groups parsed rows by account id. A missing or unreadable file is logged and yields an empty
     * map, so loading goes on without configured ids.
     */
    Map<Account.Id, List<ExternalId>> get() {
      List<Row> rows;
      try {
        rows =
            parse(
                getFileContent(),
                FILENAME,
                TRIM,
                TRIM,
                error -> {
                  logger
                      .atSevere()
                      .log("Error parsing file %s: %s", configuredExternalIdsFile, error.getMessage());
                });
      } catch (IOException e) {
        logger.atInfo().withCause(e).log("Unable to read %s", configuredExternalIdsFile);
        return Collections.emptyMap();
      }

      Map<Account.Id, List<ExternalId>> extIdsByAccount = new HashMap<>();
      for (Row row : rows) {
        try {
          ExternalId externalId = parseRow(row);
          // Several rows for the same account add to one list.
          extIdsByAccount
              .computeIfAbsent(externalId.accountId(), k -> new ArrayList<>())
              .add(externalId);
        } catch (AccountNotFoundException | RuntimeException e) {
          // Rows whose left column is not an account id, or whose pairs lack "=" or an externalId,
          // are logged and skipped. The remaining rows still load.
          logger.atSevere().withCause(e).log("Failed to process %s", row);
        }
      }
      return extIdsByAccount;
    }

    protected String getFileContent() throws IOException {
      return Files.readString(configuredExternalIdsFile);
    }

    /**
     * Each pair is split at its first "=", so "email=a=b" gives key email and value "a=b". A
     * repeated key keeps its last value, and a row without email creates an id with a null email.
     */
    protected ExternalId parseRow(Row row) throws AccountNotFoundException {
      Account.Id accountId =
          Account.Id.tryParse(row.left)
              .orElseThrow(() -> new AccountNotFoundException(row.left + " not found"));
      Map<String, String> properties = new HashMap<>();
      String[] args = row.right.split("\t");
      for (String arg : args) {
        String[] keyValue = arg.split("=", 2);
        properties.put(keyValue[0], keyValue[1]);
      }

      return ExternalId.create(
          externalIdKeyFactory.parse(properties.get(KEY_EXTERNAL_ID)),
          accountId,
          properties.get(KEY_EMAIL),
          /* password= */ null,
          /* blobId= */ null);
    }
  }

  /**
   * Signals that an account is absent locally or that a configured row has no valid account id;
   * bulk lookups drop accounts that fail with it.
   */
  public static class AccountNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public AccountNotFoundException(String message) {
      super(message);
    }
  }

  /**
   * Thrown when the remote external ids cannot be fetched; load catches it and continues with the
   * ids gathered so far.
   */
  public static class AccountNotFoundInRemoteGerritException extends Exception {
    private static final long serialVersionUID = 1L;

    public AccountNotFoundInRemoteGerritException(String message) {
      super(message);
    }
  }
}
