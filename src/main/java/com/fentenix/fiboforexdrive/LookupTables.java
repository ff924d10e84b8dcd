/*
 * Holds constant string tables: a two-entry array and three lists of numeric group ids kept as
 * decimal strings. Callers compare the ids as strings, for example with equals, not as integers.
 */
package com.fentenix.fiboforexdrive;

public final class LookupTables
{
    /**
     * Two entries, so the valid indexes are 0 and 1.
     */
    public static final String[] authStrings = {"AUTH_NAME_PLACEHOLDER",
                                                "AUTH_SECRET_PLACEHOLDER"
    };


    /**
     * 21 ids, none of which appears in either of the other two arrays. Any id therefore matches at
     * most one of the three group tables.
     */
    public static final String[] clientGroupIds = {"22",
                                                "36",
                                                "40",
                                                "43",
                                                "51",
                                                "54",
                                                "55",
                                                "58",
                                                "63",
                                                "64",
                                                "65",
                                                "66",
                                                "69",
                                                "70",
                                                "73",
                                                "76",
                                                "77",
                                                "127",
                                                "128",
                                                "129",
                                                "130"
    };


    /**
     * Four ids, with no overlap with the client or potential-client tables.
     */
    public static final String[] questionnaireGroupIds = {"24",
                                                "50",
                                                "60",
                                                "68"
    };


    /**
     * Five ids. For example, "125" belongs here, while the nearby "127" to "130" belong to the
     * client table.
     */
    public static final String[] potentialClientGroupIds = {"23",
                                                  "49",
                                                  "59",
                                                  "67",
                                                  "125"
    };

}
