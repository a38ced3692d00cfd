package com.quanetix.gpinstructor.models;

import java.io.Serializable;

public class DoubtSolutionModel implements Serializable {

    /* The DoubtSolutionModel is a model for one solution of a doubt
    *   @datatype String solution is the solution text
    *   @datatype String solutionId is the key of the solution
    *   @datatype String classId, subjectId, chapterId, topicId, videoId, uid, doubtId locate the doubt
    *   @datatype String imageUrl, Integer imageHeight and imageWidth describe an optional image
    *   @datatype Long time is when the solution was written (epoch milliseconds)
    *   @datatype String from is "teacher" or "student"
    * */
    private String solution;
    private String solutionId;
    private String classId;
    private String subjectId;
    private String chapterId;
    private String topicId;
    private String videoId;
    private String uid;
    private String doubtId;
    private String imageUrl;
    /**
     * Boxed types leave absent values null, so check them before unboxing.
     */
    private Integer imageHeight;
    private Integer imageWidth;
    private Long time;
    private String from;

    /**
     * Empty constructor for bean-style mapping through the setters.
     */
    public DoubtSolutionModel() {
        // Empty constructor needed
    }

    public String getSolution() {
        return solution;
    }

    public void setSolution(String solution) {
        this.solution = solution;
    }

    public String getSolutionId() {
        return solutionId;
    }

    public void setSolutionId(String solutionId) {
        this.solutionId = solutionId;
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

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDoubtId() {
        return doubtId;
    }

    public void setDoubtId(String doubtId) {
        this.doubtId = doubtId;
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

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
