/*
 * Plain data holder for a video: id, title, file, thumbnail and view count.
 */
package com.evrovel.myapplication.models;

public class Video {
    public int id;
    public String title;
    public String filename;
    public String thumbnail;
    public int views;
}
