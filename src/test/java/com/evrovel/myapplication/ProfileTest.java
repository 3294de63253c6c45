/*
 * Checks the profile screen for the logged-in account and for another user. It also tests the edit
 * screen, which saves names and status, and following another user and opening a chat from the
 * profile. Last comes the server selection screen, which checks the URL, stores it with a trailing
 * slash and sends the user back to log in.
 */
package com.evrovel.myapplication;

import android.content.Intent;
import android.view.View;

import com.evrovel.myapplication.network.NetworkManager;
import com.evrovel.myapplication.ui.ChatActivity;
import com.evrovel.myapplication.ui.EditProfileActivity;
import com.evrovel.myapplication.ui.LoginActivity;
import com.evrovel.myapplication.ui.ProfileActivity;
import com.evrovel.myapplication.ui.ServerSelectionActivity;

import org.junit.Test;

import stubs.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProfileTest extends AppTestBase {

    @Test
    public void ownProfileOffersEditWhichSavesNamesAndStatus() throws Exception {
        login("maria", "maria123");
        // Without a user_id extra, the profile shown is the logged-in account's own.
        ProfileActivity profile = open(ProfileActivity.class, null);
        assertTrue(AppStart.waitFor(() -> text(profile.getWindow().getDecorView(), R.id.tvDisplayName).equals("Мария Смирнова")));
        // On the own profile, edit and change-server show while follow and message are hidden.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btnEdit).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btnChangeServer).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.btnFollow).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.btnMessage).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.ivDev).getVisibility());

        profile.findViewById(R.id.btnEdit).performClick();
        EditProfileActivity edit = openNext(EditProfileActivity.class);
        // The edit form is filled from the server later, so the wait is for the stored status to
        // appear.
        assertTrue(AppStart.waitFor(() -> text(edit.getWindow().getDecorView(), R.id.etStatus).equals("Пишу код")));
        type(edit, R.id.etLastName, "Иванова");
        type(edit, R.id.etStatus, "В отпуске");
        edit.findViewById(R.id.btnSave).performClick();
        // The edit screen finishes itself after the save, and the wait allows time for that.
        assertTrue(AppStart.waitFor(edit::isFinishing));
        NetworkManager.ProfileResponse saved = await(cb -> nm.getProfile(2, cb));
        // The display name joins first and last name, so the new last name shows up in it.
        assertEquals("Мария Иванова", saved.profile.getDisplayName());
        assertEquals("В отпуске", saved.profile.status);
    }

    @Test
    public void otherProfileFollowsAndOpensChat() throws Exception {
        login("maria", "maria123");
        ProfileActivity profile = open(ProfileActivity.class, new Intent().putExtra("user_id", 1));
        assertTrue(AppStart.waitFor(() -> text(profile.getWindow().getDecorView(), R.id.tvDisplayName).equals("Иван Петров")));
        // Another user's profile hides the buttons meant for the own account.
        assertEquals(View.GONE, profile.findViewById(R.id.btnEdit).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.btnChangeServer).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.ivVerified).getVisibility());

        // Follow sends a request, which then shows in the logged-in account's getFriends list.
        assertEquals("Заявка отправлена", toastAfterClick(profile, R.id.btnFollow));
        NetworkManager.FriendsResponse friends = await(nm::getFriends);
        assertEquals(1, friends.friends.size());
        assertEquals("ivan", friends.friends.get(0).username);

        profile.findViewById(R.id.btnMessage).performClick();
        Intent chat = AppStart.nextScreen();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The message button passes the profile's id and display name on to the chat.
        assertEquals(1, chat.getIntExtra("user_id", 0));
        assertEquals("Иван Петров", chat.getStringExtra("display_name"));
    }

    @Test
    public void changeServerRefusesBadUrlThenLogsInOnTheChosenOne() throws Exception {
        login("maria", "maria123");
        ProfileActivity profile = open(ProfileActivity.class, null);
        profile.findViewById(R.id.btnChangeServer).performClick();
        ServerSelectionActivity selection = openNext(ServerSelectionActivity.class);
        // While the selection screen is open, no server counts as selected.
        assertFalse(nm.isServerSelected());

        type(selection, R.id.etCustomUrl, "server-three.example/dashboard/");
        // A URL without a scheme is refused.
        assertEquals("Введите корректный URL", toastAfterClick(selection, R.id.btnApply));
        // The same host with a scheme but no trailing slash is accepted and stored with the slash
        // added.
        type(selection, R.id.etCustomUrl, "http://server-three.example/dashboard");
        selection.findViewById(R.id.btnApply).performClick();
        openNext(LoginActivity.class);
        assertTrue(nm.isServerSelected());
        assertEquals("http://server-three.example/dashboard/", nm.getCurrentBaseUrl());
        // The test server also answers on the newly chosen host, so logging in works there.
        login("ivan", "ivan123");

        // An https server that can't be reached is not tried again over plain http
        selection = open(ServerSelectionActivity.class, null);
        type(selection, R.id.etCustomUrl, "https://social-main.example:8080/dashboard/");
        selection.findViewById(R.id.btnApply).performClick();
        LoginActivity login = openNext(LoginActivity.class);
        type(login, R.id.etUsername, "ivan");
        type(login, R.id.etPassword, "ivan123");
        // Only the start of the toast is fixed; the rest carries the connection failure's details
        // and varies.
        assertTrue(toastAfterClick(login, R.id.btnLogin).startsWith("Ошибка: Ошибка подключения"));
    }
}
