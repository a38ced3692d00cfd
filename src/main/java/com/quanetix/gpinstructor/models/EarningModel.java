package com.quanetix.gpinstructor.models;

public class EarningModel {

    /* The earning model is a model class to store the earning of each month
    *   Total earning
    *   Total transaction
    *   year (example 2020)
    *   month (example January)
    *   order key (this is to arrange the months depending on their order)
    * */
    private Double totalEarning;
    /**
     * Boxed types leave absent values null, so check them before unboxing.
     */
    private Integer totalTransaction;
    private String year;
    private String month;
    /**
     * orderKey is a String, so it sorts lexically. "10" comes before "2" unless keys are
     * zero-padded, as in "02".
     */
    private String orderKey;

    /**
     * The empty constructor and setters let a bean-style mapper build this object field by field.
     */
    public EarningModel() {
        // Empty constructor needed
    }

    public EarningModel(Double totalEarning, Integer totalTransaction, String year, String month, String orderKey) {
        this.totalEarning = totalEarning;
        this.totalTransaction = totalTransaction;
        this.year = year;
        this.month = month;
        this.orderKey = orderKey;
    }

    public Double getTotalEarning() {
        return totalEarning;
    }

    public void setTotalEarning(Double totalEarning) {
        this.totalEarning = totalEarning;
    }

    public Integer getTotalTransaction() {
        return totalTransaction;
    }

    public void setTotalTransaction(Integer totalTransaction) {
        this.totalTransaction = totalTransaction;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(String orderKey) {
        this.orderKey = orderKey;
    }
}
