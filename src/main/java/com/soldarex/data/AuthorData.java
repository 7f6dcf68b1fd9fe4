/*
 * Holds one author's id, email, timestamp, a delete flag and whether an author document exists;
 * the constructor sets every field, and each field has a getter and a setter.
 */
package com.soldarex.data;

public class AuthorData {
  private String id = null;
  private String email = null;
  private long timestamp = -1;
  private boolean delete = false;  
  private boolean hasAuthorDoc = false;  
  
  public AuthorData(String id, String email, boolean delete, long timestamp, boolean  hasAuthorDoc)
  {
	  this.id = id;
	  this.email = email;
	  this.delete = delete;
	  this.timestamp = timestamp;
	  this.hasAuthorDoc = hasAuthorDoc;
  }
  
  /**
   * Reads the same field as isHasAuthorDoc.
   */
  public boolean  hasAuthorDoc() {
	  return hasAuthorDoc;
  }

  public String getId() {
	  return id;
  }
  
  public String getEmail() {
	  return email;
  }
	  
  public long getTimestamp() {
	  return timestamp;
  }
	  
  public boolean isDelete() {
	  return delete;
  }

  public boolean isHasAuthorDoc() {
	return hasAuthorDoc;
  }

  public void setId(String id) {
	this.id = id;
  }

  public void setEmail(String email) {
	this.email = email;
  }

  public void setTimestamp(long timestamp) {
	this.timestamp = timestamp;
  }

  public void setDelete(boolean delete) {
	this.delete = delete;
  }


  public void setHasAuthorDoc(boolean hasAuthorDoc) {
	  this.hasAuthorDoc = hasAuthorDoc;	
  }

}
