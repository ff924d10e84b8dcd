/*
 * Supplies a language-dependent list of document type labels from string-array resources and a
 * matching map from document keys to numeric ids. "ru" and "ua" share one set, "fa" has its own,
 * and every other language gets the default. The ids follow each set's own order, so the same key
 * can map to different numbers: "driving" is 3 by default and for ru/ua, but 4 for fa.
 */
package com.fentenix.fiboforexdrive.accounts;

import android.content.Context;

import com.fentenix.fiboforexdrive.R;

import java.util.HashMap;
import java.util.Map;

public class DocumentTypeHelper {
    public static String[] getDocumentTypes(Context context, String lang) {
        // The default array is loaded first and kept unless the language switch replaces it.
        String[] result = context.getResources().getStringArray(R.array.profile_document_document_types);
        switch (lang) {
            case "ru":
            case "ua":
                result = context.getResources().getStringArray(R.array.profile_document_document_types_ru);
                break;
            case "fa":
                result = context.getResources().getStringArray(R.array.profile_document_document_types_fa);
                break;
        }

        return result;
    }

    public static Map getDocumentTypeMap(String lang) {
        // The map is raw-typed, so callers receive untyped values that hold Integer ids starting
        // at 1; "other" is 5 by default and 6 for the ru/ua and fa sets.
        Map documentTypesMap = new HashMap<String, Integer>();
        switch (lang) {
            case "ru":
            case "ua":
                documentTypesMap.put("national_card", 1);
                documentTypesMap.put("passport", 2);
                documentTypesMap.put("driving", 3);
                documentTypesMap.put("military", 4);
                documentTypesMap.put("foreign_passport", 5);
                documentTypesMap.put("other", 6);
                break;

            case "fa":
                documentTypesMap.put("national_card", 1);
                documentTypesMap.put("passport", 2);
                documentTypesMap.put("birth_certificate", 3);
                documentTypesMap.put("driving", 4);
                documentTypesMap.put("military", 5);
                documentTypesMap.put("other", 6);
                break;

            default:
                documentTypesMap.put("national_card", 1);
                documentTypesMap.put("passport", 2);
                documentTypesMap.put("driving", 3);
                documentTypesMap.put("military", 4);
                documentTypesMap.put("other", 5);
                break;
        }

        return documentTypesMap;
    }
}
