package com.evrovel.myapplication.ui;

import android.content.Context;

public class MessageParser {

    /**
     * Returns display text, and null gives "". The lazy .*? keeps two video tags on one line as
     * two separate markers.
     */
    public static String parse(Context context, String text) {
        if (text == null) return "";

        // 1. Video tags: <video="..."> become a text marker
        String cleanText = text.replaceAll("<video=\".*?\">", "[Видео]");
        
        // 2. Smiles: :ID: become a text marker
        cleanText = cleanText.replaceAll(":\\d+:", "[Смайл]");

        // 3. Handle newlines
        cleanText = cleanText.replace("<br>", "\n").replace("<br />", "\n");

        return cleanText;
    }
}
