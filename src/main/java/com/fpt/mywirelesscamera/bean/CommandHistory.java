package com.fpt.mywirelesscamera.bean;

/**
 * One entry of the camera command history reply, read by Gson. Field names are the reply's keys.
 */
public class CommandHistory {
    private String action_id;
    private String action;
    private CommandDate date_requested;
    private CommandDate date_completed;
    /** 1 while the camera has not yet picked the command up (pending). */
    private int status;
    private String camera_message;

    /** A date as the server sends it, e.g. {"date":"2019-05-01 10:15:30.000000"}. */
    public static class CommandDate {
        private String date;

        public String getDate() {
            return date;
        }
    }

    public String getActionId() {
        return action_id;
    }

    public String getAction() {
        return action;
    }

    public CommandDate getDateRequested() {
        return date_requested;
    }

    public CommandDate getDateCompleted() {
        return date_completed;
    }

    public int getStatus() {
        return status;
    }

    public String getCameraMessage() {
        return camera_message == null ? "" : camera_message;
    }
}
