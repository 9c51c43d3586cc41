/*
 * Lazily built shared number formats plus fixed app values. The currency format uses the device
 * locale's layout but always the euro, since Locale.GERMANY maps to EUR. The integer format
 * ignores fractions when parsing. Each format is created on first call and reused afterwards.
 */
package de.talletec.qu.crowdmaqa.android.util;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class DefaultValues {

    public static NumberFormat getCurrencyFormat() {
        if (currencyFormat == null) {
            currencyFormat = NumberFormat.getCurrencyInstance();
            currencyFormat.setCurrency(Currency.getInstance(Locale.GERMANY));
        }
        return currencyFormat;
    }

    public static NumberFormat getIntegerFormat() {
        if (integerFormat == null) {
            // With "." as decimal separator, parsing "12.7" stops at the separator and yields 12.
            integerFormat = NumberFormat.getIntegerInstance();
            integerFormat.setParseIntegerOnly(true);
        }
        return integerFormat;
    }

    public static final Boolean defaultFlag = true;
    private static NumberFormat currencyFormat = null;
    private static NumberFormat integerFormat = null;

    public static String playStoreUrl = "https://play.google.com/store/apps/details?id=de.talletec.qu.crowdmaqa.android";

}
