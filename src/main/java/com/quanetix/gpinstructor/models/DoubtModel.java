package com.quanetix.gpinstructor.models;

import java.io.Serializable;

public class DoubtModel implements Serializable {

    /* The DoubtModel is a model for a doubt asked by a student
    *   @datatype String doubt is the doubt text
    *   @datatype Long time is when the doubt was asked (epoch milliseconds)
    *   @datatype String imageUrl, Integer imageHeight and imageWidth describe an optional image
    *   @datatype String uid is the student who asked it
    *   @datatype String classId, subjectId, chapterId, topicId, videoId locate the video it is about
    *   @datatype String doubtId is the key of the doubt
    *   @datatype Boolean solutionExist and solved mark its state
    *   @datatype String orderKey
    * */
    private String doubt;
    private Long time;
    private String imageUrl;
    /**
     * Boxed types leave absent values null, so check them before unboxing.
     */
    private Integer imageHeight;
    private Integer imageWidth;
    private String uid;
    private String classId;
    private String subjectId;
    private String chapterId;
    private String topicId;
    private String videoId;
    private String doubtId;
    private Boolean solutionExist;
    private Boolean solved;
    /**
     * orderKey is a String, so it sorts lexically. Keys from CreateOrderKey are zero-padded to one
     * width, so the newest entry sorts first.
     */
    private String orderKey;

    /**
     * Empty constructor for bean-style mapping through the setters.
     */
    public DoubtModel() {
        // Empty constructor needed
    }

    public String getDoubt() {
        return doubt;
    }

    public void setDoubt(String doubt) {
        this.doubt = doubt;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Integer getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(Integer imageHeight) {
        this.imageHeight = imageHeight;
    }

    public Integer getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(Integer imageWidth) {
        this.imageWidth = imageWidth;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getDoubtId() {
        return doubtId;
    }

    public void setDoubtId(String doubtId) {
        this.doubtId = doubtId;
    }

    public Boolean getSolutionExist() {
        return solutionExist;
    }

    public void setSolutionExist(Boolean solutionExist) {
        this.solutionExist = solutionExist;
    }

    public Boolean getSolved() {
        return solved;
    }

    public void setSolved(Boolean solved) {
        this.solved = solved;
    }

    public String getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(String orderKey) {
        this.orderKey = orderKey;
    }
}
