/*
 * Implements OkHttp's CookieJar over one private SharedPreferences file. saveFromResponse writes
 * each cookie as its Set-Cookie text. loadForRequest reads every stored entry back, deletes those
 * that are expired or no longer parse, and returns those that match the request URL. clear empties
 * the file. All three methods are synchronized on the jar, so a save and a load never run at the
 * same time.
 */
package com.evrovel.myapplication.network;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/** Keeps the server's cookies in SharedPreferences, so the session survives a restart of the app. */
public class SimpleCookieJar implements CookieJar {
    private static final String PREF_NAME = "cookie_prefs";
    private final SharedPreferences prefs;

    public SimpleCookieJar(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) {
            // Stored as the Set-Cookie text under "domain|path|name", read back against that domain
            editor.putString(cookie.domain() + "|" + cookie.path() + "|" + cookie.name(), cookie.toString());
        }
        editor.apply();
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        // Removals are gathered in one editor and applied once, after the loop.
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // The domain is the key text before the first '|': "host|/|sid" gives "host".
            String domain = entry.getKey().substring(0, entry.getKey().indexOf('|'));
            HttpUrl origin = HttpUrl.parse("http://" + domain + "/");
            Cookie cookie = origin != null ? Cookie.parse(origin, String.valueOf(entry.getValue())) : null;
            // An entry that no longer parses, or whose expiry time has passed, is deleted instead
            // of being sent.
            if (cookie == null || cookie.expiresAt() < System.currentTimeMillis()) {
                editor.remove(entry.getKey());
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        editor.apply();
        return result;
    }

    public synchronized void clear() {
        prefs.edit().clear().apply();
    }
}
