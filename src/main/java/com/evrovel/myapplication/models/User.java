/*
 * Profile data as read from JSON, plus the name rule that Dialog and Post share.
 */
package com.evrovel.myapplication.models;

import com.google.gson.annotations.SerializedName;

public class User {
    public int id;
    public String username;
    @SerializedName("first_name") public String firstName;
    @SerializedName("last_name") public String lastName;
    public String status;
    public String avatar;
    public int verified;
    @SerializedName("is_dev") public int isDev;

    public String getDisplayName() {
        return displayName(firstName, lastName, username);
    }

    // First and last name when the user gave them, else the username
    static String displayName(String firstName, String lastName, String username) {
        // Null parts become empty before the trim: first name "Max" with no last name gives "Max "
        // and then "Max"; both null gives " ", then "", and the username is used.
        String name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
        return name.isEmpty() ? username : name;
    }
}
