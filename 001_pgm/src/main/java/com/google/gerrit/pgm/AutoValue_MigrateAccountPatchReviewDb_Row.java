/*
 * Immutable value holding an account id, change id, patch set id and file name, with value-based
 * equality, hashing and a string form; it equals any Row with the same four values.
 */
package com.google.gerrit.pgm;

final class AutoValue_MigrateAccountPatchReviewDb_Row extends MigrateAccountPatchReviewDb.Row {

  private final int accountId;
  private final int changeId;
  private final int patchSetId;
  private final String fileName;

  AutoValue_MigrateAccountPatchReviewDb_Row(
      int accountId,
      int changeId,
      int patchSetId,
      String fileName) {
    this.accountId = accountId;
    this.changeId = changeId;
    this.patchSetId = patchSetId;
    // A null fileName is rejected here, so equals and hashCode can call its methods without
    // checking.
    if (fileName == null) {
      throw new NullPointerException("Null fileName");
    }
    this.fileName = fileName;
  }

  @Override
  int accountId() {
    return accountId;
  }

  @Override
  int changeId() {
    return changeId;
  }

  @Override
  int patchSetId() {
    return patchSetId;
  }

  @Override
  String fileName() {
    return fileName;
  }

  @Override
  public String toString() {
    return "Row{"
        + "accountId=" + accountId + ", "
        + "changeId=" + changeId + ", "
        + "patchSetId=" + patchSetId + ", "
        + "fileName=" + fileName
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any Row implementation can match, because its fields are read through its accessors.
    if (o instanceof MigrateAccountPatchReviewDb.Row) {
      MigrateAccountPatchReviewDb.Row that = (MigrateAccountPatchReviewDb.Row) o;
      return (this.accountId == that.accountId())
          && (this.changeId == that.changeId())
          && (this.patchSetId == that.patchSetId())
          && (this.fileName.equals(that.fileName()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is multiplied by 1000003 and then XORed in, so field order changes the hash; int
    // overflow simply wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= accountId;
    h$ *= 1000003;
    h$ ^= changeId;
    h$ *= 1000003;
    h$ ^= patchSetId;
    h$ *= 1000003;
    h$ ^= fileName.hashCode();
    return h$;
  }

}
