/*
 * Turns numeric account-type codes, passed as strings, into display names, then uses those names
 * to pick a selector index, a currency list and a leverage list. getAccountTypeName parses the
 * code and tests ranges in order, keeping "MT4 Fixed" when nothing matches. getAccountTypeIndex,
 * getCurrencies and getLeverages switch on exact name strings, so they expect names in the form
 * getAccountTypeName returns. getLeverageLabel reads the raw code instead of a name. Every method
 * is static and keeps no state.
 */
package com.fentenix.fiboforexdrive.accounts;

import android.content.Context;

import com.fentenix.fiboforexdrive.R;

public class AccountTypeHelper {
    public static String getAccountTypeName(String type) {
        String result = "MT4 Fixed";
        // A non-numeric type throws NumberFormatException; a code matching no branch, such as 1 or
        // 99, keeps the "MT4 Fixed" default.
        int typeCode = Integer.parseInt(type);
        // Bounds are exclusive, so 13 to 17 are Floating and 18 to 22 fall through to the NDD
        // branch.
        if (typeCode > 12 && typeCode < 18) {
            result = "MT4 Floating";
        } else if ((typeCode > 17 && typeCode < 23) || typeCode == 56 || typeCode == 85) {
            result = "MT4 NDD";
        } else if ((typeCode > 68 && typeCode < 74) || typeCode == 94 || typeCode == 96 || typeCode == 97) {
            result = "MT4 NDD No Commission";
        } else if (typeCode == 44) {
            result = "cTrader NDD";
        } else if (typeCode == 5) {
            result = "MT5 NDD";
        } else if (typeCode == 80) {
            result = "Umstel Stocks";
        }

        return result;
    }

    public static int getAccountTypeIndex(String type) {
        // Names the switch does not list, such as "MT4 Floating" or "MT5 NDD", return 0, the same
        // index as "MT4 Fixed".
        int result = 0;
        switch (type) {
            case "MT4 Fixed":
                result = 0;
                break;

            case "MT4 NDD":
                result = 3;
                break;

            case "MT4 NDD No Commission":
                result = 6;
                break;

            case "cTrader NDD":
                result = 4;
                break;
        }

        return result;
    }

    public static String getLeverageLabel(Context context, String type, String leverage) {
        String result = "";
        int typeCode = Integer.parseInt(type);
        // Code 80, which getAccountTypeName maps to "Umstel Stocks", shows a resource label
        // instead of a ratio.
        if (typeCode == 80) {
            result = context.getResources().getString(R.string.text_accounts_item_leverage_type);
        } else {
            // The leverage is used as the right side of the ratio, so "100" becomes "1:100".
            result = String.format("1:%s", leverage);
        }

        return result;
    }

    public static String[] getCurrencies(String type) {
        // Names the switch does not list return this empty array rather than null.
        String[] result = new String[0];
        switch (type) {
            case "MT4 Fixed":
                result = new String[]{"USD", "EUR", "GBP", "CHF", "RUR"};
                break;

            case "MT4 NDD":
                result = new String[]{"USD", "EUR", "GLD"};
                break;

            case "MT4 NDD No Commission":
                result = new String[]{"USD", "EUR", "GLD", "BTC", "ETH"};
                break;

            case "cTrader NDD":
                result = new String[]{"USD", "EUR"};
                break;
        }

        return result;
    }

    public static String[] getLeverages(String type) {
        String[] result = new String[0];
        switch (type) {
            case "MT4 Fixed":
                result = new String[]{"1:1", "1:25", "1:50", "1:100", "1:200"};
                break;

            // Both NDD variants fall through to one shared list.
            case "MT4 NDD":
            case "MT4 NDD No Commission":
                result = new String[]{"1:1", "1:25", "1:50", "1:100", "1:200", "1:400"};
                break;

            case "cTrader NDD":
                result = new String[]{"1:25", "1:50", "1:100", "1:200", "1:400"};
                break;
        }

        return result;
    }
}
