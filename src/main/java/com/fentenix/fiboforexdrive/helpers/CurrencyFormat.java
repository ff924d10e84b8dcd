/*
 * Two independent static helpers: one shortens account numbers and the other maps currency codes
 * to display symbols.
 */
package com.fentenix.fiboforexdrive.helpers;

public class CurrencyFormat {

    //Remove whole multiples of 10000000 from account numbers above 10000000
    public static String formatAccountNumber(String accountNumber) {
        // Empty input gives an empty string. Any other text that is not an int makes parseInt
        // throw NumberFormatException.
        if (accountNumber.isEmpty()) {
            return "";
        }
        int value = Integer.parseInt(accountNumber);
        if (value > 10000000) {
            // Integer division makes this the value modulo 10000000: 12345678 / 10000000 = 1, so
            // 2345678 remains. Exactly 10000000 is not above the limit and is kept.
            value = value - Math.round(value / 10000000) * 10000000;
        }
        return String.valueOf(value);
    }

    //Get currency symbol by currency code
    public static String getCurrencySymbol (String currencyCode) {
        String result = "";
        // Matching ignores case. Unknown codes return an empty string, and BTC, ETH and RFC return
        // the code itself.
        String currency = currencyCode.toUpperCase();
        if (currency.equals("USD")) {
            result = "$";
        } else if (currency.equals("EUR")) {
            result = "\u20ac";
        } else if (currency.equals("GBP")) {
            result = "\u00a3";
        } else if (currency.equals("CHF")) {
            result = "\u20a3";
        } else if (currency.equals("RUR") || currency.equals("RUB")) {
            result = "\u20BD";
        } else if (currency.equals("BTC")) {
            result = "BTC";
        } else if (currency.equals("ETH")) {
            result = "ETH";
        } else if (currency.equals("RFC")) {
            result = "RFC";
        } else if (currency.equals("GLD")) {
            result = "G";
        }
        return result;
    }

}
