package com.quanetix.gpinstructor.models;

public class SalesDayModel {

    /* The SalesDayModel is a model for storing each day sales
    *   @datatype Double totalSales is the total sales for that day
    *   @datatype String month is the month when the sales was made
    *   @datatype String year is the year when sales was made
    *   @datatype String day is the day when sales was made
    *   @datatype String orderKey
    * */

    private Double totalSales;
    /**
     * Number of transactions that day. It is boxed, so an absent value stays null.
     */
    private Integer totalTransaction;
    private String year;
    private String month;
    private String day;
    /**
     * The string compares lexically: "9" sorts after "10" unless it is padded to "09".
     */
    private String orderKey;

    /**
     * Empty constructor for bean-style mapping through the setters.
     */
    public SalesDayModel() {

    }

    public SalesDayModel(Double totalSales, Integer totalTransaction, String year, String month, String day, String orderKey) {
        this.totalSales = totalSales;
        this.totalTransaction = totalTransaction;
        this.year = year;
        this.month = month;
        this.day = day;
        this.orderKey = orderKey;
    }

    public Double getTotalSales() {
        return totalSales;
    }

    public void setTotalSales(Double totalSales) {
        this.totalSales = totalSales;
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

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(String orderKey) {
        this.orderKey = orderKey;
    }
}
