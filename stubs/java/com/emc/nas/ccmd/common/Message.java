package com.emc.nas.ccmd.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the message library, which can't be had here: a message with a severity, a global
 * id, the exit code that goes with its severity, its parameters by name, and the texts that hold
 * the parameters as {name}.
 */
public class Message implements MessageInstanceInterface {

    public static final int WARNING = 1;
    public static final int ERROR = 2;
    public static final int CRITICAL = 3;

    private final int severity;
    private final long id;
    final String brief;
    final String action;
    private final List<MessageParameterInterface> parameters = new ArrayList<MessageParameterInterface>();

    /** nameValues holds the parameters as name, value, name, value... */
    public Message(int severity, long id, String brief, String action, Object... nameValues) {
        this.severity = severity;
        this.id = id;
        this.brief = brief;
        this.action = action;
        for (int i = 0; i < nameValues.length; i += 2) {
            final String name = (String) nameValues[i];
            final String value = String.valueOf(nameValues[i + 1]);
            parameters.add(new MessageParameterInterface() {
                public String getName() {
                    return name;
                }

                public String getValue() {
                    return value;
                }
            });
        }
    }

    String fill(String text) {
        for (MessageParameterInterface p : parameters) {
            text = text.replace("{" + p.getName() + "}", p.getValue());
        }
        return text;
    }

    public int getExitCode() {
        return severity;
    }

    public int getSeverityId() {
        return severity;
    }

    public String getGlobalId() {
        return Long.toString(id);
    }

    public List<MessageParameterInterface> getAllParameters() {
        return parameters;
    }
}
