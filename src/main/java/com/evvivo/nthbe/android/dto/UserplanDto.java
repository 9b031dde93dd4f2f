/*
 * Holds a user's plan state: an active flag, a container limit, remaining days as both a number
 * and a description, and an end time. It has plain getters and setters and no logic.
 */
package com.evvivo.nthbe.android.dto;

import java.io.Serializable;

public class UserplanDto  implements Serializable {

    private Boolean isactive;
    private Long max_docker;
    /**
     * left_days, left_days_desc and end_time are set independently, so nothing here keeps them in
     * agreement; any of them may be null.
     */
    private Long left_days;
    private Long end_time;
    private String left_days_desc;

    public Long getEnd_time() {
        return end_time;
    }

    public Boolean getIsactive() {
        return isactive;
    }

    public Long getLeft_days() {
        return left_days;
    }

    public String getLeft_days_desc() {
        return left_days_desc;
    }

    public Long getMax_docker() {
        return max_docker;
    }

    public void setEnd_time(Long end_time) {
        this.end_time = end_time;
    }

    public void setIsactive(Boolean isactive) {
        this.isactive = isactive;
    }

    public void setLeft_days(Long left_days) {
        this.left_days = left_days;
    }

    public void setLeft_days_desc(String left_days_desc) {
        this.left_days_desc = left_days_desc;
    }

    public void setMax_docker(Long max_docker) {
        this.max_docker = max_docker;
    }
}
