/*
 * Holds a server-supplied message, its URL and a cell class type, and classifies the object by
 * comparing that class type, ignoring case, against fixed names. The danger, success and warn
 * checks also need a non-empty message, while the separator check does not.
 */
package com.evvivo.nthbe.android.dto;

import android.text.TextUtils;

import java.io.Serializable;

public class BaseDto implements Serializable {

    private String PZ_CLASSTYPE;
    private String PZ_MESSAGE;
    private String PZ_MESSAGE_URL;


    public String getPZ_CLASSTYPE() {
        return PZ_CLASSTYPE;
    }

    public String getPZ_MESSAGE() {
        return PZ_MESSAGE;
    }

    public String getPZ_MESSAGE_URL() {
        return PZ_MESSAGE_URL;
    }

    /**
     * TextUtils.isEmpty is true for null or zero length, and calling equalsIgnoreCase on the
     * literal makes a null class type give false instead of throwing; type "pzdangercell" with
     * message "x" gives true, but with message "" gives false.
     */
    public boolean isDanger() {
        return !TextUtils.isEmpty(PZ_MESSAGE) && "PZDangerCell".equalsIgnoreCase(PZ_CLASSTYPE);
    }

    public boolean isMessage() {
        return !TextUtils.isEmpty(PZ_MESSAGE);
    }

    /**
     * Unlike the other checks this ignores the message, so a separator is recognised even with no
     * text.
     */
    public boolean isSeprator() {
        return "PZSepratorCell".equalsIgnoreCase(PZ_CLASSTYPE);
    }

    public boolean isSuccess() {
        return !TextUtils.isEmpty(PZ_MESSAGE) && "PZSuccessCell".equalsIgnoreCase(PZ_CLASSTYPE);
    }

    public boolean isWarn() {
        return !TextUtils.isEmpty(PZ_MESSAGE) && "PZWarnCell".equalsIgnoreCase(PZ_CLASSTYPE);
    }

    public void setPZ_CLASSTYPE(String PZ_CLASSTYPE) {
        this.PZ_CLASSTYPE = PZ_CLASSTYPE;
    }

    public void setPZ_MESSAGE(String PZ_MESSAGE) {
        this.PZ_MESSAGE = PZ_MESSAGE;
    }

    public void setPZ_MESSAGE_URL(String PZ_MESSAGE_URL) {
        this.PZ_MESSAGE_URL = PZ_MESSAGE_URL;
    }
}
