package com.quanetix.gpinstructor.models;

import java.io.Serializable;

public class SubjectModel implements Serializable {

    /* The SubjectModel is a model for a subject of a class
    *   @datatype String classId is the class of the subject
    *   @datatype String subjectId is the key of the subject
    *   @datatype String subjectName is the name shown to the user
    * */
    private String classId;
    private String subjectId;
    private String subjectName;

    /**
     * Empty constructor for bean-style mapping through the setters.
     */
    public SubjectModel() {
        // Empty constructor needed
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

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }
}
