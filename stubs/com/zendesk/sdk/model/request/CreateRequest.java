// Plain stand-in for com.zendesk.sdk.model.request.CreateRequest (Zendesk SDK): a support
// request to create. The id is given when the request provider keeps it.
package com.zendesk.sdk.model.request;

public class CreateRequest {
  private String id;
  private String subject;
  private String description;
  private String email;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }
}
