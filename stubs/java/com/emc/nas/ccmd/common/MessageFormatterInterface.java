package com.emc.nas.ccmd.common;

/** Stand-in for the message library, which can't be had here: turns a message into its texts. */
public interface MessageFormatterInterface {
    String getBriefMessage(MessageInstanceInterface m);
    String getLongMessage(MessageInstanceInterface m);
    String getRecommendedActions(MessageInstanceInterface m);
}
