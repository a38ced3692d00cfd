package com.quanetix.gpinstructor.models;

public class PurchaseModel {

    /* The PurchaseModel is a model for one purchase of a plan
    *   @datatype String id is the key of the purchase
    *   @datatype String name is the buyer name
    *   @datatype String planName is the name of the plan
    *   @datatype Integer plan is the plan length in whole months
    *   @datatype Double netPrice is the price paid
    *   @datatype String subjectIds is a comma-separated list of the bought subjects
    *   @datatype Long time is when the purchase was made (epoch milliseconds)
    * */
    private String id;
    private String name;
    private String planName;
    /**
     * Boxed types leave absent values null, so check them before unboxing.
     */
    private Integer plan;
    private Double netPrice;
    private String subjectIds;
    private Long time;

    /**
     * Empty constructor for bean-style mapping through the setters.
     */
    public PurchaseModel() {
        // Empty constructor needed
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public Integer getPlan() {
        return plan;
    }

    public void setPlan(Integer plan) {
        this.plan = plan;
    }

    public Double getNetPrice() {
        return netPrice;
    }

    public void setNetPrice(Double netPrice) {
        this.netPrice = netPrice;
    }

    public String getSubjectIds() {
        return subjectIds;
    }

    public void setSubjectIds(String subjectIds) {
        this.subjectIds = subjectIds;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
