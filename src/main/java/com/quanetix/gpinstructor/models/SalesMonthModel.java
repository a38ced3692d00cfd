package com.quanetix.gpinstructor.models;

public class SalesMonthModel {

    /* The salesModel is a model for storing each month sales
    *   @datatype String month is the month when the sales was made
    *   @datatype String orderKey is just for ordering January - to - December
    * */

    private String month;
    /**
     * Orders months lexically as a String. "01" to "12" sort correctly, but unpadded "2" would
     * sort after "12".
     */
    private String orderKey;

    /**
     * Empty constructor for bean-style mapping through the setters.
     */
    public SalesMonthModel() {

    }

    public SalesMonthModel(String month, String orderKey) {
        this.month = month;
        this.orderKey = orderKey;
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
