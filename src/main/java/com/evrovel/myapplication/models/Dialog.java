/*
 * One conversation row as Gson reads it, with snake_case JSON keys mapped by @SerializedName; the
 * display name follows User's name rule.
 */
package com.evrovel.myapplication.models;

import com.google.gson.annotations.SerializedName;

public class Dialog {
    @SerializedName("user_id") public int userId;
    public String username;
    @SerializedName("first_name") public String firstName;
    @SerializedName("last_name") public String lastName;
    public String avatar;
    @SerializedName("last_message") public String lastMessage;

    public String getDisplayName() {
        return User.displayName(firstName, lastName, username);
    }
}
