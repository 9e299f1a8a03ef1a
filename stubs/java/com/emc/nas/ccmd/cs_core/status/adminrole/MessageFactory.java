package com.emc.nas.ccmd.cs_core.status.adminrole;

import com.emc.nas.ccmd.common.Message;
import com.emc.nas.ccmd.common.MessageInstanceInterface;

/** Stand-in for the message library, which can't be had here: the administrator role's messages. */
public class MessageFactory {

    public static MessageInstanceInterface makeErrorUser_not_authorized() {
        return new Message(Message.ERROR, 13422428165L, "The user is not authorized to perform this operation.",
                "Run the command as a user with the needed role.");
    }
}
