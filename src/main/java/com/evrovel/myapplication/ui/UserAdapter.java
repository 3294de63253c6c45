/*
 * Shows users in the shared RowAdapter row: the display name as title, the status as subtitle, and
 * the avatar file with the avatars/ folder as image. A tap on a row goes to the listener.
 */
package com.evrovel.myapplication.ui;

import com.evrovel.myapplication.models.User;

import java.util.List;

public class UserAdapter extends RowAdapter<User> {

    public interface OnUserClickListener {
        void onUserClick(User user);
    }

    private final OnUserClickListener listener;

    public UserAdapter(List<User> users, String baseUrl, OnUserClickListener listener) {
        super(users, baseUrl);
        this.listener = listener;
    }

    public void setUsers(List<User> users) { setItems(users); }

    @Override String title(User user) { return user.getDisplayName(); }
    /**
     * A user with a null status gets an empty subtitle rather than the text null.
     */
    @Override String subtitle(User user) { return user.status != null ? user.status : ""; }
    @Override String image(User user) { return user.avatar; }
    @Override String folder() { return "avatars/"; }
    @Override void onClick(User user) { listener.onUserClick(user); }
}
