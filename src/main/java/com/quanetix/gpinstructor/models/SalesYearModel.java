package com.quanetix.gpinstructor.models;

public class SalesYearModel {

    /* The SalesYearModel is a model for storing each year sales
    *   @datatype String year is the year when sales was made
    *   @datatype String orderKey
    * */
    private String year;
    /**
     * Compared as a String, so keys of equal length sort correctly.
     */
    private String orderKey;

    /**
     * Empty constructor for bean-style mapping through the setters.
     */
    public SalesYearModel() {

    }

    public SalesYearModel(String year, String orderKey) {
        this.year = year;
        this.orderKey = orderKey;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(String orderKey) {
        this.orderKey = orderKey;
    }
}
