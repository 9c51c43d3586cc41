/*
 * Currencies, each paired with the sign string it was declared with.
 */
package de.talletec.qu.crowdmaqa.android.model.util;

public enum Currency {
  EUR("\u20AC");

  private String sign;
  
  Currency(String sign) {
    this.sign = sign;
  }
  
  public final String getSign() {
    return sign;
  }
}
