/*
 * One feed post as Gson reads it, with snake_case keys mapped by @SerializedName. verified and
 * isDev are ints, not booleans. videoId is an Integer, so a missing key leaves it null rather than
 * 0. The display name follows User's name rule.
 */
package com.evrovel.myapplication.models;

import com.google.gson.annotations.SerializedName;

public class Post {
    public int id;
    @SerializedName("user_id") public int userId;
    public String username;
    @SerializedName("first_name") public String firstName;
    @SerializedName("last_name") public String lastName;
    public String avatar;
    public int verified;
    @SerializedName("is_dev") public int isDev;
    public String message;
    public String date;
    public String image;
    @SerializedName("video_id") public Integer videoId;
    @SerializedName("video_filename") public String videoFilename;
    public String audio;

    public String getDisplayName() {
        return User.displayName(firstName, lastName, username);
    }
}
