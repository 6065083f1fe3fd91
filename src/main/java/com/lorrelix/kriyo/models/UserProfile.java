package com.lorrelix.kriyo.models;

/** The signed-in parent, as stored by Shared. */
public class UserProfile {
    private String firstname;

    public String getFirstname() {
        return firstname;
    }
}
