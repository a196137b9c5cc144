/*
 * Holds the signed-in user's profile as plain strings. Every field is public, and each setter only
 * stores its value, so a field can be read or written either through its setter or directly.
 */
package com.lorrotec.d2h.models;

public class LoginBean {

    public String first_name, last_name, id, username, mobile, user_image, email, dob;

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setUser_image(String user_image) {
        this.user_image = user_image;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }
}
