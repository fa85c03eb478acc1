package com.lanmevia.gerrit.plugins.examples.servlet;

/**
 * Size label of a change from its inserted plus deleted lines, on Gerrit's own buckets.
 */
class ChangeSizeBucket {

  static String getChangeSizeBucket(long lines) {
    if (lines < 10) {
      return "XS";
    } else if (lines < 50) {
      return "S";
    } else if (lines < 250) {
      return "M";
    } else if (lines < 1000) {
      return "L";
    }
    return "XL";
  }
}
