/*
 * Installs FilterRefsModule as a Gerrit lib module and makes one merged, one abandoned and one
 * open change. It grants the hiding capability to a group that holds only user. It then compares
 * the refs that user and admin each see through ls-remote over authenticated HTTP.
 */
package com.lanmevia.gerrit.modules.gitrefsfilter;

import static com.google.common.truth.Truth.assertThat;
import static com.google.gerrit.acceptance.testsuite.project.TestProjectUpdate.allowCapability;
import static java.util.stream.Collectors.toSet;

import com.google.gerrit.acceptance.AbstractDaemonTest;
import com.google.gerrit.acceptance.PushOneCommit;
import com.google.gerrit.acceptance.TestAccount;
import com.google.gerrit.acceptance.config.GerritConfig;
import com.google.gerrit.acceptance.testsuite.group.GroupOperations;
import com.google.gerrit.acceptance.testsuite.project.ProjectOperations;
import com.google.gerrit.entities.AccountGroup;
import com.google.inject.Inject;
import java.util.Set;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.junit.Test;

public class FilterRefsTest extends AbstractDaemonTest {
  @Inject private GroupOperations groupOperations;
  @Inject private ProjectOperations projectOperations;

  @Test
  @GerritConfig(
      name = "gerrit.installModule",
      value = "com.lanmevia.gerrit.modules.gitrefsfilter.FilterRefsModule")
  public void closedChangesRefsHiddenFromCapabilityHolders() throws Exception {
    PushOneCommit.Result merged = createChange();
    merge(merged);
    PushOneCommit.Result abandoned = createChange();
    gApi.changes().id(abandoned.getChangeId()).abandon();
    PushOneCommit.Result open = createChange();
    String mergedRef = merged.getPatchSetId().toRefName();
    String abandonedRef = abandoned.getPatchSetId().toRefName();
    String openRef = open.getPatchSetId().toRefName();

    AccountGroup.UUID holders = groupOperations.newGroup().addMember(user.id()).create();
    // The grant is made on All-Projects so that it covers the test project.
    projectOperations
        .allProjectsForUpdate()
        .add(allowCapability("gerrit-" + FilterRefsCapability.HIDE_CLOSED_CHANGES_REFS).group(holders))
        .update();

    Set<String> holderRefs = lsRemote(user);
    // For the holder, the merged and abandoned patch-set refs are gone, while the open change's
    // ref and the branch stay.
    assertThat(holderRefs).containsNoneOf(mergedRef, abandonedRef);
    assertThat(holderRefs).containsAtLeast(openRef, "refs/heads/master");
    // admin is not in the group, so all three change refs still reach it.
    assertThat(lsRemote(admin)).containsAtLeast(mergedRef, abandonedRef, openRef);
  }

  private Set<String> lsRemote(TestAccount account) throws Exception {
    // The a/ prefix makes Git authenticate with the account's HTTP password, so the advertised
    // refs are those computed for that account.
    return Git.lsRemoteRepository()
        .setRemote(canonicalWebUrl.get() + "a/" + project.get())
        .setCredentialsProvider(
            new UsernamePasswordCredentialsProvider(account.username(), account.httpPassword()))
        .call()
        .stream()
        .map(Ref::getName)
        .collect(toSet());
  }
}
