/*
 * Both values are final and set only by the constructor, so a Result cannot change once built.
 */
package com.lanmevia.gerrit.plugins.examples.servlet;

/**
 * JSON answer of the servlets: {"code":..,"message":..}.
 */
public class Result {
  private final int code;
  private final String message;

  public Result(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
