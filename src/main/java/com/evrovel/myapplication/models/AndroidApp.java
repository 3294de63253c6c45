/*
 * Plain data holder for an app entry: id, name and download count.
 */
package com.evrovel.myapplication.models;

public class AndroidApp {
    public int id;
    public String name;
    public int downloads;
}
