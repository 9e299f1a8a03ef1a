package com.emc.nas.ccmd.common;

import java.util.Locale;

/** Stand-in for the message library, which can't be had here: the name of a severity id. */
public class IdToNameMap {

    private static final String[] SEVERITY_NAMES = {"Info", "Warning", "Error", "Critical"};

    public static String getNameForSeverityId(Locale locale, int severityId) {
        return SEVERITY_NAMES[severityId];
    }
}
