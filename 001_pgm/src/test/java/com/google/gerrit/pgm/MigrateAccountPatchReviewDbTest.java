/*
 * Runs the account patch review migration end to end on a throwaway site, then pins the value
 * semantics of the generated Row class. The first test writes a gerrit.config whose
 * accountPatchReviewDb url points at a second H2 database. It fills the site's own H2 store with
 * three rows, runs the program on the site and reads the target back. The second test checks that
 * Row equality works field by field against any Row implementation, that hashes match, that field
 * order counts and that a null file name is rejected.
 */
package com.google.gerrit.pgm;

import static com.google.common.truth.Truth.assertThat;
import static com.google.gerrit.testing.GerritJUnit.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MigrateAccountPatchReviewDbTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void migratesTheSiteStoreIntoTheConfiguredDatabase() throws Exception {
    Path site = folder.newFolder("site").toPath();
    // The target database lies outside the site folder, and the config's url line is what names
    // it.
    String target = "jdbc:h2:" + folder.getRoot().toPath().resolve("target");
    Files.createDirectories(site.resolve("etc"));
    Files.writeString(
        site.resolve("etc/gerrit.config"),
        "[gerrit]\n  basePath = git\n[accountPatchReviewDb]\n  url = " + target + "\n");
    try (Connection source =
        DriverManager.getConnection("jdbc:h2:" + site.resolve("db/account_patch_reviews"))) {
      // Same columns and composite primary key as the store being migrated; each of the three rows
      // below differs in at least one key column, so none collide.
      source
          .createStatement()
          .execute(
              "CREATE TABLE account_patch_reviews (account_id INTEGER DEFAULT 0 NOT NULL,"
                  + " change_id INTEGER DEFAULT 0 NOT NULL, patch_set_id INTEGER DEFAULT 0 NOT"
                  + " NULL, file_name VARCHAR(4096) DEFAULT '' NOT NULL, CONSTRAINT"
                  + " primary_key_account_patch_reviews PRIMARY KEY (change_id, patch_set_id,"
                  + " account_id, file_name))");
      PreparedStatement insert =
          source.prepareStatement("INSERT INTO account_patch_reviews VALUES (?, ?, ?, ?)");
      // Each string is account_id change_id patch_set_id file_name split on single spaces, so file
      // names here must hold no space; the same list is the expected result below.
      for (String row : List.of("1000000 1 1 a.txt", "1000000 1 2 a.txt", "1000001 1 1 b/c.txt")) {
        String[] v = row.split(" ");
        insert.setInt(1, Integer.parseInt(v[0]));
        insert.setInt(2, Integer.parseInt(v[1]));
        insert.setInt(3, Integer.parseInt(v[2]));
        insert.setString(4, v[3]);
        insert.execute();
      }
    }

    // -d names the site directory, and the test expects main to return exit status 0.
    assertThat(new MigrateAccountPatchReviewDb().main(new String[] {"-d", site.toString()}))
        .isEqualTo(0);

    // The rows went through this project's Row class, not the one inside Gerrit's jar.
    assertThat(
            AutoValue_MigrateAccountPatchReviewDb_Row.class
                .getProtectionDomain()
                .getCodeSource()
                .getLocation()
                .getPath())
        .endsWith("/001_pgm/target/classes/");
    List<String> migrated = new ArrayList<>();
    // Ordering by account_id then patch_set_id fixes the result as (1000000,1,1), (1000000,1,2),
    // (1000001,1,1), which is why inOrder matches the insertion list.
    try (Connection db = DriverManager.getConnection(target);
        ResultSet rs =
            db.createStatement()
                .executeQuery(
                    "SELECT account_id, change_id, patch_set_id, file_name FROM"
                        + " account_patch_reviews ORDER BY account_id, patch_set_id")) {
      while (rs.next()) {
        migrated.add(rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getString(4));
      }
    }
    assertThat(migrated)
        .containsExactly("1000000 1 1 a.txt", "1000000 1 2 a.txt", "1000001 1 1 b/c.txt")
        .inOrder();
  }

  @Test
  public void rowEqualityAndHash() {
    MigrateAccountPatchReviewDb.Row row = new AutoValue_MigrateAccountPatchReviewDb_Row(1, 2, 3, "f");
    MigrateAccountPatchReviewDb.Row other =
        new MigrateAccountPatchReviewDb.Row() {
          @Override
          int accountId() {
            return 1;
          }

          @Override
          int changeId() {
            return 2;
          }

          @Override
          int patchSetId() {
            return 3;
          }

          @Override
          String fileName() {
            return "f";
          }
        };
    // An anonymous Row with the same four values equals the generated instance, so equality
    // compares accessor values, not classes.
    assertThat(row.equals(other)).isTrue();
    assertThat(row).isEqualTo(new AutoValue_MigrateAccountPatchReviewDb_Row(1, 2, 3, "f"));
    assertThat(row.hashCode())
        .isEqualTo(new AutoValue_MigrateAccountPatchReviewDb_Row(1, 2, 3, "f").hashCode());

    MigrateAccountPatchReviewDb.Row swapped = new AutoValue_MigrateAccountPatchReviewDb_Row(2, 1, 3, "f");
    // Swapping account and change ids gives a different row and, for these values, a different
    // hash.
    assertThat(row).isNotEqualTo(swapped);
    assertThat(row.hashCode()).isNotEqualTo(swapped.hashCode());

    // fileName is not nullable, so the generated constructor throws NullPointerException for null.
    assertThrows(
        NullPointerException.class, () -> new AutoValue_MigrateAccountPatchReviewDb_Row(1, 2, 3, null));
  }
}
