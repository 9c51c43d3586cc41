/*
 * A single job reward kept as three strings: amount, currency code and a ready-made display price.
 */
package de.talletec.qu.crowdmaqa.android.model;

@SuppressWarnings("ALL")
public class JobReward {

    /**
     * A String rather than a number, so parsing and arithmetic are left to the caller.
     */
    private String amount;
    private String currencyCode;
    private String formattedPrice;

    public String getAmount() {
        return amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setFormattedPrice(String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }

    /**
     * For example, amount "1.50", currencyCode "EUR" and formattedPrice "1.50 EUR" give "1.50 -
     * EUR - 1.50 EUR".
     */
    @Override
    public String toString() {
        return amount + " - " + currencyCode + " - " + formattedPrice;
    }
}
