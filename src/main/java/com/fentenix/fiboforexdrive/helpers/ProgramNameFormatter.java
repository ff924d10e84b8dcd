package com.fentenix.fiboforexdrive.helpers;

import android.content.Context;

import com.fentenix.fiboforexdrive.R;

public class ProgramNameFormatter {

    //Name of an IB program by its id; the ids index the ib_programs list
    public static String format(Context context, String programId) {
        String[] programs = context.getResources().getStringArray(R.array.ib_programs);
        // A non-numeric id becomes -1 and so falls to the empty-string branch below.
        int index = AppUtils.isNumeric(programId) ? Integer.parseInt(programId) : -1;
        // Ids outside 0..length-1 also give "" rather than an exception.
        return index >= 0 && index < programs.length ? programs[index] : "";
    }
}
