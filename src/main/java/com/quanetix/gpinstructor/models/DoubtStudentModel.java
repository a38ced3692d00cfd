package com.quanetix.gpinstructor.models;

import java.io.Serializable;

public class DoubtStudentModel implements Serializable {

    /* The DoubtStudentModel is a model for a student who asked doubts
    *   @datatype String uid is the student id
    *   @datatype String name is the student name
    *   @datatype Long time is when the student last asked (epoch milliseconds)
    *   @datatype Boolean read marks whether the teacher has read the doubts
    *   @datatype String orderKey
    * */
    private String uid;
    private String name;
    private Long time;
    /**
     * Boxed, so an absent value stays null.
     */
    private Boolean read;
    /**
     * orderKey is a String, so it sorts lexically. Keys from CreateOrderKey are zero-padded to one
     * width, so the newest entry sorts first.
     */
    private String orderKey;

    /**
     * Empty constructor for bean-style mapping through the setters.
     */
    public DoubtStudentModel() {
        // Empty constructor needed
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public String getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(String orderKey) {
        this.orderKey = orderKey;
    }
}
