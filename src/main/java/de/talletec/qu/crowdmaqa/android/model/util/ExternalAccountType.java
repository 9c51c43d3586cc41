/*
 * External payout account kinds with display labels, which toString returns instead of the
 * constant name.
 */
package de.talletec.qu.crowdmaqa.android.model.util;

public enum ExternalAccountType {
  PAYPAL_EMAIL("PayPal"),
  CLICKANDBUY_EMAIL("ClickAndBuy"),
  BANK_ACCOUNT("Bank Transfer");
  
  private String fullName;
  
  ExternalAccountType(String fullName) {
    this.fullName = fullName;
  }
  
  public final String getFullName() {
    return fullName;
  }
  
  @Override
  public final String toString() {
    return fullName;
  }
}
