/*
 * Record of one account transaction with its id, type, other party, reference and timestamp, plus
 * the funds it moved. The type and timestamp are free strings that are not parsed or validated
 * here.
 */
package de.talletec.qu.crowdmaqa.android.model;

import java.util.List;

public class Transaction {

  /**
   * A transaction can list several funds, and the list reference is stored and returned as is.
   */
  private List<Fund> funds;
  private long id;
  private String otherParty;
  private String reference;
  private String timestamp;
  private String type;

  public List<Fund> getFunds() {
    return funds;
  }

  public long getId() {
    return id;
  }

  public String getOtherParty() {
    return otherParty;
  }

  public String getReference() {
    return reference;
  }

  public String getTimestamp() {
    return timestamp;
  }

  public String getType() {
    return type;
  }

  public void setFunds(List<Fund> funds) {
    this.funds = funds;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setOtherParty(String otherParty) {
    this.otherParty = otherParty;
  }

  public void setReference(String reference) {
    this.reference = reference;
  }

  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }

  public void setType(String type) {
    this.type = type;
  }

}
