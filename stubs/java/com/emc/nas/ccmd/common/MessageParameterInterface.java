package com.emc.nas.ccmd.common;

/** Stand-in for the message library, which can't be had here: one named parameter of a message. */
public interface MessageParameterInterface {
    String getName();
    String getValue();
}
