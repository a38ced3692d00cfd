package com.quanetix.gpinstructor.models;

public class ContactModel {

    /* The ContactModel is a model for the contact details shown to the user
    *   whatsAppNo, phone, email and address
    * */
    private String whatsAppNo;
    private String phone;
    private String email;
    private String address;

    /**
     * Empty constructor for bean-style mapping through the setters.
     */
    public ContactModel() {
        // Empty constructor needed
    }

    public String getWhatsAppNo() {
        return whatsAppNo;
    }

    public void setWhatsAppNo(String whatsAppNo) {
        this.whatsAppNo = whatsAppNo;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
