package com.lannomex.android.bormdm.app.pushmessage;

import com.google.gson.annotations.SerializedName;

/**
 * A command as the server keeps it. The null command stands for one the server does not have.
 */
public class Command {
    private static final Command NULL_COMMAND = new Command();

    @SerializedName("_id")
    private String id;
    private String commandType;
    private String commandData;

    public static Command getNullCommand() {
        return NULL_COMMAND;
    }

    public boolean isNullCommand() {
        return this == NULL_COMMAND;
    }

    public String getId() {
        return id;
    }

    public String getCommandType() {
        return commandType;
    }

    public String getCommandData() {
        return commandData;
    }

    @Override
    public String toString() {
        return "Command{id=" + id + ", commandType=" + commandType + ", commandData=" + commandData + "}";
    }
}
