/*
 * Plain bean with one String or boolean property per spreadsheet column. ExcelExportUtil reads
 * each value by property name through its getter, so every property needs a getter and a setter
 * named by bean conventions.
 */
package com.lanmevia.gerrit.plugins.examples.servlet;

/**
 * One exported change; the property names are the columns that ExportServlet writes.
 */
public class ExcelExportInfo {
  /**
   * A String property left null is written as an empty cell.
   */
  private String project;
  private String subject;
  private String status;
  private String owner;
  private String assignee;
  private String branch;
  private String created;
  private String updated;
  private String size;
  /**
   * Boolean properties use is-getters, which PropertyDescriptor accepts; they default to false and
   * are written as the text true or false.
   */
  private boolean codeReview;
  private boolean nonAuthorCodeReview;
  private boolean verified;

  public String getProject() {
    return project;
  }

  /**
   * The setters are needed even though export only reads, because a PropertyDescriptor built from
   * a name and a class requires both the read method and the write method.
   */
  public void setProject(String project) {
    this.project = project;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public String getAssignee() {
    return assignee;
  }

  public void setAssignee(String assignee) {
    this.assignee = assignee;
  }

  public String getBranch() {
    return branch;
  }

  public void setBranch(String branch) {
    this.branch = branch;
  }

  public String getCreated() {
    return created;
  }

  public void setCreated(String created) {
    this.created = created;
  }

  public String getUpdated() {
    return updated;
  }

  public void setUpdated(String updated) {
    this.updated = updated;
  }

  public String getSize() {
    return size;
  }

  public void setSize(String size) {
    this.size = size;
  }

  public boolean isCodeReview() {
    return codeReview;
  }

  public void setCodeReview(boolean codeReview) {
    this.codeReview = codeReview;
  }

  public boolean isNonAuthorCodeReview() {
    return nonAuthorCodeReview;
  }

  public void setNonAuthorCodeReview(boolean nonAuthorCodeReview) {
    this.nonAuthorCodeReview = nonAuthorCodeReview;
  }

  public boolean isVerified() {
    return verified;
  }

  public void setVerified(boolean verified) {
    this.verified = verified;
  }
}
