#!/usr/bin/env bash
# Runs a real Gerrit 3.13.5 from the Maven registry's jars with this project's parts installed.
#   ./gerrit.sh start          Gerrit on 127.0.0.1:8080 (SSH 29418), site sites/local
#   ./gerrit.sh start-remote   a second Gerrit on 127.0.0.1:8081 (SSH 29419), site sites/remote:
#                              the remote Gerrit that 009_remotegerritaccountcache reads from
#   ./gerrit.sh migrate URL    MigrateAccountPatchReviewDb on sites/local (stopped), from its H2
#                              store into the database at the JDBC URL
# The daemon runs in the foreground; its log is SITE/logs/error_log.
set -e
cd "$(dirname "$0")"
top=$PWD
export JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)

# The remote Gerrit runs none of this project's parts; the others are built first.
[ "$1" = start-remote ] || mvn -q -B clean package -DskipTests
[ -f sites/classpath ] ||
  mvn -q -B dependency:build-classpath -pl 001_pgm -Dmdep.outputFile="$top/sites/classpath"
# conf/log4j.properties (log level INFO), the lib modules and 001's Row class go ahead of Gerrit's
# own classes; SITE/lib stays empty.
libs=$top/conf:$(ls "$top"/{001_pgm,002_gitrefsfilter,009_remotegerritaccountcache}/target/*.jar 2>/dev/null | tr '\n' :)
gerrit() {
  # The Java options that init writes to container.javaOptions: Gerrit logs through log4j.
  "$JAVA_HOME/bin/java" \
    -Dflogger.backend_factory=com.google.common.flogger.backend.log4j.Log4jBackendFactory#getInstance \
    -Dflogger.logging_context=com.google.gerrit.server.logging.LoggingContext#getInstance \
    -cp "$libs$(cat sites/classpath)" com.google.gerrit.launcher.GerritLauncher "$@"
}

site() { # name http-port ssh-port
  site=$top/sites/$1
  [ -d "$site" ] || gerrit init --batch --dev --no-auto-start -d "$site"
  set_config httpd.listenUrl "http://127.0.0.1:$2/"
  set_config gerrit.canonicalWebUrl "http://127.0.0.1:$2/"
  set_config sshd.listenAddress "127.0.0.1:$3"
}
set_config() { git config -f "$site/etc/gerrit.config" "$@"; }

case "$1" in
  start)
    site local 8080 29418
    rm -f "$site"/plugins/*
    cp "$top"/{0{03,04,05,06,07,08}_*,stubs/downloadscheme}/target/[^o]*-SNAPSHOT.jar "$site/plugins/"
    set_config --replace-all gerrit.installModule com.lanmevia.gerrit.modules.gitrefsfilter.FilterRefsModule
    set_config --add gerrit.installModule \
      'com.lanmevia.gerrit.plugins.remotegerritaccountcache.AccountCacheImpl$AccountCacheModule'
    set_config remote-gerrit-account-cache.remoteGerritBaseUrl http://127.0.0.1:8081
    set_config remote-gerrit-account-cache.httpUsername admin
    set_config remote-gerrit-account-cache.httpPassword secret
    [ -f "$site/etc/loglevel.config" ] ||
      printf '[logger "com.google.gerrit.server.logging"]\n  level = DEBUG\n' > "$site/etc/loglevel.config"
    # The servlet and topmenu plugins read conf/conf.properties from here.
    gerrit daemon -d "$site" ;;
  start-remote)
    site remote 8081 29419
    gerrit daemon -d "$site" ;;
  migrate)
    site local 8080 29418
    set_config accountPatchReviewDb.url "$2"
    gerrit MigrateAccountPatchReviewDb -d "$site" ;;
  *)
    sed -n '2,9p' "$0"; exit 1 ;;
esac
