package com.emc.nas.ccmd.cs_core.internal.perfstats;

import com.emc.nas.ccmd.common.Message;
import com.emc.nas.ccmd.common.MessageInstanceInterface;

/** Stand-in for the message library, which can't be had here: the statistics commands' internal errors. */
public class MessageFactory {

    private static final long BASE = 13690273792L;

    private static MessageInstanceInterface error(int n, String brief, Object... nameValues) {
        return new Message(Message.ERROR, BASE + n, brief, "Report the error to your service provider.", nameValues);
    }

    public static MessageInstanceInterface makeErrorInternalError(String detail) {
        return error(1, "Internal error: {detail}", "detail", detail);
    }

    public static MessageInstanceInterface makeErrorInvalidNumberofStats(String expected, String actual) {
        return error(2, "A computed statistic got {actual} values where {expected} are expected.",
                "expected", expected, "actual", actual);
    }

    public static MessageInstanceInterface makeErrorMemoryAllocFail() {
        return error(3, "Unable to allocate memory.");
    }

    public static MessageInstanceInterface makeErrorMoverInvalidResponse(String dm, String detail) {
        return error(4, "Invalid response from {dm}: {detail}", "dm", dm, "detail", detail);
    }

    public static MessageInstanceInterface makeErrorOutOfMemory() {
        return error(5, "The program ran out of memory.");
    }

    public static MessageInstanceInterface makeErrorUnknownOperation(String operationTitle) {
        return error(6, "Unknown operation of a computed statistic: {operationTitle}", "operationTitle", operationTitle);
    }

    public static MessageInstanceInterface makeErrorUnknownStatType(String type) {
        return error(7, "Unknown statistic type: {type}", "type", type);
    }
}
