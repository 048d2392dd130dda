/*
 * Plain mutable holder for the logged-in user: every field has a getter and setter with no checks,
 * and clearV2Status wipes the three task fields together.
 */
package com.symeza.symeza.cn_lh_10041.model;

/**
 * The logged-in user: login key, user type (1 rider, 2 driver), positions and the V2 task state.
 */
public class UserModel {
    private String key;
    private int userType;
    private double myLatitude;
    private double myLongitude;
    /**
     * PushTest expects a successful UUL_CB reply to copy the current position into the two old
     * fields, for example 31.2 and 121.5.
     */
    private double myOldLatitude;
    private double myOldLongitude;
    /**
     * The three task fields are strings, not numbers; PushTest expects status "5" after
     * TASK_FINISHED and "1" after TASK_STARTED, with the pushed item's associateID stored as the
     * id.
     */
    private String v2TaskID;
    private String v2TaskType;
    private String v2TaskStatus;

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(final int userType) {
        this.userType = userType;
    }

    public double getMyLatitude() {
        return myLatitude;
    }

    public void setMyLatitude(final double myLatitude) {
        this.myLatitude = myLatitude;
    }

    public double getMyLongitude() {
        return myLongitude;
    }

    public void setMyLongitude(final double myLongitude) {
        this.myLongitude = myLongitude;
    }

    public double getMyOldLatitude() {
        return myOldLatitude;
    }

    public void setMyOldLatitude(final double myOldLatitude) {
        this.myOldLatitude = myOldLatitude;
    }

    public double getMyOldLongitude() {
        return myOldLongitude;
    }

    public void setMyOldLongitude(final double myOldLongitude) {
        this.myOldLongitude = myOldLongitude;
    }

    public String getV2TaskID() {
        return v2TaskID;
    }

    public void setV2TaskID(final String v2TaskID) {
        this.v2TaskID = v2TaskID;
    }

    public String getV2TaskType() {
        return v2TaskType;
    }

    public void setV2TaskType(final String v2TaskType) {
        this.v2TaskType = v2TaskType;
    }

    public String getV2TaskStatus() {
        return v2TaskStatus;
    }

    public void setV2TaskStatus(final String v2TaskStatus) {
        this.v2TaskStatus = v2TaskStatus;
    }

    /** No V2 task any more. */
    public void clearV2Status() {
        // Sets nulls rather than empty strings, so callers check for a task with null tests.
        v2TaskID = null;
        v2TaskType = null;
        v2TaskStatus = null;
    }
}
