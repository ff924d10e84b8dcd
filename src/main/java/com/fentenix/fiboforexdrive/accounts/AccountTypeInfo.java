/*
 * Maps numeric account-type codes to display names over a larger code table than the helper, then
 * turns a display name into a short type code, a currency list and a leverage list.
 * getAccountTypeName tests its branches in order and returns the first match, defaulting to "MT4
 * Fixed". getAccountTypeCode, getCurrencies and getLeverages switch on exact names. The first two
 * of these also compare the name with a localized "invest" string resource, which is why they need
 * a Context. getLeverageLabel works from the raw code rather than from a name.
 */
package com.fentenix.fiboforexdrive.accounts;

import android.content.Context;

import com.fentenix.fiboforexdrive.R;

public class AccountTypeInfo {
    public static boolean enabled;

    public static String getAccountTypeName(String type) {
        String result = "MT4 Fixed";
        // Non-numeric input throws NumberFormatException; unmatched codes such as 1 or 99 keep the
        // default.
        int typeCode = Integer.parseInt(type);
        // Exclusive bounds give Floating for 13 to 17, 23 to 27, 30 to 34, and also for 40 and 59.
        if ((typeCode > 12 && typeCode < 18)
                || (typeCode > 22 && typeCode < 28)
                || (typeCode > 29 && typeCode < 35)
                || typeCode == 40
                || typeCode == 59) {
            result = "MT4 Floating";
        } else if ((typeCode > 17 && typeCode < 23)
                || typeCode == 28
                || (typeCode > 34 && typeCode < 40)
                || typeCode == 42
                || typeCode == 56
                || typeCode == 57
                || typeCode == 58
                || typeCode == 83
                || typeCode == 84
                || typeCode == 86
                || typeCode == 87
                || typeCode == 95) {
            result = "MT4 NDD";
        } else if ((typeCode > 63 && typeCode < 69)
                || (typeCode > 87 && typeCode < 92)) {
            result = "MT4 NDD No Commission";
        } else if (typeCode > 91 && typeCode < 95) {
            result = "MT4 NDD No Commission Affiliate";
        } else if (typeCode == 41) {
            // getAccountTypeCode and getCurrencies detect invest accounts by comparing with a
            // string resource, not with this literal.
            result = "Invest";
        } else if (typeCode == 43 || typeCode == 44) {
            result = "cTrader NDD";
        } else if (typeCode == 29) {
            result = "MT4 Mirror";
        } else if (typeCode == 45) {
            result = "Zulu Trade Fixed";
        } else if (typeCode == 47) {
            result = "Zulu Trade Floating";
        } else if ((typeCode > 48 && typeCode < 54)) {
            result = "MT4 Starter";
        } else if (typeCode == 54 || typeCode == 55) {
            result = "Zulu Trade NDD";
        } else if (typeCode == 6) {
            result = "MT5 NDD";
        } else if (typeCode == 63) {
            result = "MT4 Bonus";
        } else if (typeCode == 74 || typeCode == 76) {
            result = "MT4 Fixed Affiliate";
        } else if (typeCode == 75 || typeCode == 77) {
            result = "MT4 NDD Affiliate";
        } else if (typeCode == 78 || typeCode == 79) {
            result = "MT4 NDD Affiliate (Com.)";
        } else if (typeCode == 81) {
            result = "Umstel Stocks";
        } else if (typeCode == 82) {
            result = "MT4 Cent";
        } else if (typeCode == 98) {
            result = "MT4 Cent Special";
        }

        return result;
    }

    public static String getAccountTypeCode(Context context, String accountType) {
        // Names outside the switch, such as "MT4 Floating" or "Zulu Trade NDD", keep "MT4".
        String result = "MT4";
        switch (accountType) {
            case "MT4 Fixed":
                result = "MT4";
                break;

            case "MT4 NDD":
                result = "MT4N";
                break;

            case "MT4 NDD No Commission":
                result = "MT4_NNC";
                break;

            case "cTrader NDD":
                result = "CTR";
                break;

            case "MT5 NDD":
                result = "MT5";
                break;

            case "MT4 Cent":
                result = "MT4_CENT";
                break;
        }

        // Runs after the switch, so a name equal to the invest resource string always ends as
        // "invest", whatever the switch chose.
        if (accountType.equals(context.getResources().getString(R.string.text_accounts_item_type_invest))) {
            result = "invest";
        }

        return result;
    }

    public static String getLeverageLabel(Context context, String type, String leverage) {
        String result = "";
        int typeCode = Integer.parseInt(type);
        // Code 81, which getAccountTypeName maps to "Umstel Stocks", gets the resource label.
        if (typeCode == 81) {
            result = context.getResources().getString(R.string.text_accounts_item_leverage_type);
        } else {
            // For example, a leverage of "500" becomes "1:500".
            result = String.format("1:%s", leverage);
        }

        return result;
    }

    public static String[] getCurrencies(Context context, String accountType) {
        // Names outside the switch return an empty array rather than null.
        String[] result = new String[0];
        switch (accountType) {
            case "MT4 Fixed":
                result = new String[]{"USD", "EUR", "GBP", "CHF", "RUR"};
                break;

            case "MT4 NDD":
                result = new String[]{"USD", "EUR", "GLD", "RFC"};
                break;

            case "MT4 NDD No Commission":
                result = new String[]{"USD", "EUR", "GLD", "BTC", "ETH"};
                break;

            case "cTrader NDD":
                result = new String[]{"USD", "EUR"};
                break;

            case "MT5 NDD":
                result = new String[]{"USD"};
                break;

            case "MT4 Cent":
                result = new String[]{"USD", "GLD"};
                break;
        }

        // Like the type-code check, this comes after the switch and replaces its result with six
        // currencies for invest accounts.
        if (accountType.equals(context.getResources().getString(R.string.text_accounts_item_type_invest))) {
            result = new String[]{"USD", "EUR", "GBP", "CHF", "RUR", "GLD"};
        }

        return result;
    }

    public static String[] getLeverages(String accountType) {
        // Invest accounts and names outside the switch return an empty array, because this method
        // has no resource check.
        String[] result = new String[0];
        switch (accountType) {
            case "MT4 Fixed":
                result = new String[]{"1:1", "1:25", "1:50", "1:100", "1:200"};
                break;

            case "MT4 NDD":
            case "MT4 NDD No Commission":
                result = new String[]{"1:1", "1:25", "1:50", "1:100", "1:200", "1:400"};
                break;

            case "cTrader NDD":
                result = new String[]{"1:25", "1:50", "1:100", "1:200", "1:400"};
                break;

            case "MT4 Cent":
                // This is the only list that reaches 1:500 and 1:1000.
                result = new String[]{"1:1", "1:25", "1:50", "1:100", "1:200", "1:400", "1:500", "1:1000"};
                break;

            case "MT5 NDD":
                // MT5 NDD is the only type offered the 1:20 and 1:30 steps.
                result = new String[]{"1:1", "1:20", "1:30", "1:50", "1:100", "1:200", "1:400"};
                break;
        }

        return result;
    }
}
