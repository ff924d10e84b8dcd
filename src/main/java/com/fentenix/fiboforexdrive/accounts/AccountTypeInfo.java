package com.fentenix.fiboforexdrive.accounts;

import android.content.Context;

import com.fentenix.fiboforexdrive.R;

/**
 * Wider variant of the account type mapping, covering more codes and names.
 */
public class AccountTypeInfo {
    public static boolean enabled;

    public static String getAccountTypeName(String type) {
        String result = "MT4 Fixed";
        // Throws NumberFormatException on null or non-numeric input; unmatched codes fall back to
        // "MT4 Fixed".
        int ttype = Integer.parseInt(type);
        // Bounds are exclusive: this covers 13–17, 23–27 and 30–34, plus 40 and 59.
        if ((ttype > 12 && ttype < 18)
                || (ttype > 22 && ttype < 28)
                || (ttype > 29 && ttype < 35)
                || ttype == 40
                || ttype == 59) {
            result = "MT4 Floating";
        } else if ((ttype > 17 && ttype < 23)
                || ttype == 28
                || (ttype > 34 && ttype < 40)
                || ttype == 42
                || ttype == 56
                || ttype == 57
                || ttype == 58
                || ttype == 83
                || ttype == 84
                || ttype == 86
                || ttype == 87
                || ttype == 95) {
            result = "MT4 NDD";
        } else if ((ttype > 63 && ttype < 69)
                || (ttype > 87 && ttype < 92)) {
            result = "MT4 NDD No Commission";
        } else if (ttype > 91 && ttype < 95) {
            result = "MT4 NDD No Commission Affiliate";
        } else if (ttype == 41) {
            result = "Invest";
        } else if (ttype == 43 || ttype == 44) {
            result = "cTrader NDD";
        } else if (ttype == 29) {
            result = "MT4 Mirror";
        } else if (ttype == 45) {
            result = "Zulu Trade Fixed";
        } else if (ttype == 47) {
            result = "Zulu Trade Floating";
        } else if ((ttype > 48 && ttype < 54)) {
            result = "MT4 Starter";
        } else if (ttype == 54 || ttype == 55) {
            result = "Zulu Trade NDD";
        } else if (ttype == 6) {
            result = "MT5 NDD";
        } else if (ttype == 63) {
            result = "MT4 Bonus";
        } else if (ttype == 74 || ttype == 76) {
            result = "MT4 Fixed Affiliate";
        } else if (ttype == 75 || ttype == 77) {
            result = "MT4 NDD Affiliate";
        } else if (ttype == 78 || ttype == 79) {
            result = "MT4 NDD Affiliate (Com.)";
        } else if (ttype == 81) {
            result = "Umstel Stocks";
        } else if (ttype == 82) {
            result = "MT4 Cent";
        } else if (ttype == 98) {
            result = "MT4 Cent Special";
        }

        return result;
    }

    /**
     * Unknown names fall back to "MT4" through the initial value.
     */
    public static String getAccountTypeCode(Context context, String accountType) {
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

        // Checked after the switch so the localized invest label overrides any code set above.
        if (accountType.equals(context.getResources().getString(R.string.text_accounts_item_type_invest))) {
            result = "invest";
        }

        return result;
    }

    public static String getLeverageLabel(Context context, String type, String leverage) {
        String result = "";
        int ttype = Integer.parseInt(type);
        // Code 81, which getAccountTypeName maps to "Umstel Stocks", gets the resource label.
        if (ttype == 81) {
            result = context.getResources().getString(R.string.text_accounts_item_leverage_type);
        } else {
            result = String.format("1:%s", leverage);
        }

        return result;
    }

    /**
     * Names without a case return an empty array.
     */
    public static String[] getCurrencies(Context context, String accountType) {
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

        // Overrides the switch result when the name equals the localized invest label.
        if (accountType.equals(context.getResources().getString(R.string.text_accounts_item_type_invest))) {
            result = new String[]{"USD", "EUR", "GBP", "CHF", "RUR", "GLD"};
        }

        return result;
    }

    /**
     * Names without a case, including the invest label, return an empty array.
     */
    public static String[] getLeverages(String accountType) {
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
                result = new String[]{"1:1", "1:25", "1:50", "1:100", "1:200", "1:400", "1:500", "1:1000"};
                break;

            case "MT5 NDD":
                // MT5 NDD offers 1:20 and 1:30, which no other type lists.
                result = new String[]{"1:1", "1:20", "1:30", "1:50", "1:100", "1:200", "1:400"};
                break;
        }

        return result;
    }
}
