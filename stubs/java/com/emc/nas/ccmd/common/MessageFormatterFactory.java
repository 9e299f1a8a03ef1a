package com.emc.nas.ccmd.common;

/**
 * Stand-in for the message library, which can't be had here. The formatter fills each parameter's
 * value into the {name} places of the message's texts.
 */
public class MessageFormatterFactory {

    private static final MessageFormatterInterface FORMATTER = new MessageFormatterInterface() {
        public String getBriefMessage(MessageInstanceInterface m) {
            return ((Message) m).fill(((Message) m).brief);
        }

        public String getLongMessage(MessageInstanceInterface m) {
            return ((Message) m).fill(((Message) m).brief);
        }

        public String getRecommendedActions(MessageInstanceInterface m) {
            return ((Message) m).fill(((Message) m).action);
        }
    };

    public static MessageFormatterInterface getFormatter() {
        return FORMATTER;
    }
}
