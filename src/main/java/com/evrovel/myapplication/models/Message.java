/*
 * One chat message as read from JSON; senderId comes from "sender_id".
 */
package com.evrovel.myapplication.models;

import com.google.gson.annotations.SerializedName;

public class Message {
    public int id;
    @SerializedName("sender_id") public int senderId;
    public String message;
    public String date;
}
