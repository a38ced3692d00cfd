package com.quanetix.gpinstructor.models;

public class AccountModel {

    /* The AccountModel is a model for the teacher account
    *   name, district, state, phone and profileImageUrl of the teacher
    * */
    private String name;
    private String district;
    private String state;
    private String phone;
    private String profileImageUrl;

    /**
     * Empty constructor for bean-style mapping through the setters.
     */
    public AccountModel() {
        // Empty constructor needed
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }
}
