package com.lorrelix.kriyo.shardpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.UserProfile;

/**
 * Reads what sign-in stored in the "kriyo" preferences: the current child and the parent's profile
 * as JSON, the parent's mobile number and country calling code as text.
 */
public class Shared {

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("kriyo", Context.MODE_PRIVATE);
    }

    public Details getCurrentChiled(Context context) {
        return new Gson().fromJson(prefs(context).getString("currentChild", null), Details.class);
    }

    public UserProfile getuserProfile(Context context) {
        return new Gson().fromJson(prefs(context).getString("userProfile", null), UserProfile.class);
    }

    public String getUserMobile(Context context) {
        return prefs(context).getString("userMobile", null);
    }

    public String getCcp(Context context) {
        return prefs(context).getString("ccp", null);
    }
}
