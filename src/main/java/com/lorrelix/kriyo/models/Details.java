package com.lorrelix.kriyo.models;

/** A child of the signed-in parent, as stored by Shared. */
public class Details {
    private String _id;
    private String firstname;
    private String schoolid;
    private String schoolname;

    public String get_id() {
        return _id;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getSchoolid() {
        return schoolid;
    }

    public String getSchoolname() {
        return schoolname;
    }
}
