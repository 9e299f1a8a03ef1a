package com.emc.nas.ccmd.common;

import java.util.List;

/** Stand-in for the message library, which can't be had here: a message made by a MessageFactory. */
public interface MessageInstanceInterface {
    int getExitCode();
    int getSeverityId();
    String getGlobalId();
    List<MessageParameterInterface> getAllParameters();
}
