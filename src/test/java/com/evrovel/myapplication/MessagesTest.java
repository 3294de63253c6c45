/*
 * Runs one conversation from both sides. The first account writes from a chat opened directly. The
 * second account then finds the dialog in its list, opens the chat from there and replies, and
 * both messages show with their authors.
 */
package com.evrovel.myapplication;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.evrovel.myapplication.ui.ChatActivity;
import com.evrovel.myapplication.ui.MessagesActivity;

import org.junit.Test;

import stubs.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MessagesTest extends AppTestBase {

    @Test
    public void dialogOpensChatWhereBothSidesReadAndSend() throws Exception {
        login("ivan", "ivan123");
        // The chat is opened directly, with the partner's id and name passed as extras.
        ChatActivity ivanChat = open(ChatActivity.class, new Intent().putExtra("user_id", 2).putExtra("display_name", "Мария Смирнова"));
        assertEquals("Введите сообщение", toastAfterClick(ivanChat, R.id.btnSend));
        send(ivanChat, "Привет, Мария", 1);

        login("maria", "maria123");
        MessagesActivity dialogs = open(MessagesActivity.class, null);
        View dialog = row(dialogs, 0);
        assertEquals("Иван Петров", text(dialog, R.id.tvTitle));
        assertEquals("Привет, Мария", text(dialog, R.id.tvSubtitle));
        dialog.performClick();
        ChatActivity chat = openNext(ChatActivity.class);
        assertEquals("Иван Петров", chat.getSupportActionBar().getTitle());
        // The count includes the message already received, so after the reply the chat holds 2.
        ListView messages = send(chat, "Привет!", 2);
        // The time inside the parentheses varies, so it is matched loosely, and (?s) lets the
        // pattern run across the line break.
        assertTrue(messages.getAdapter().getItem(0).toString().matches("(?s)Иван Петров \\(.+\\):\nПривет, Мария"));
        assertTrue(messages.getAdapter().getItem(1).toString().matches("(?s)Вы \\(.+\\):\nПривет!"));
    }

    // Sends the text from the chat screen and waits until the chat shows that many messages
    private static ListView send(ChatActivity chat, String text, int count) throws Exception {
        ListView messages = chat.findViewById(R.id.lvMessages);
        type(chat, R.id.etMessage, text);
        chat.findViewById(R.id.btnSend).performClick();
        assertTrue(AppStart.waitFor(() -> messages.getAdapter().getCount() == count));
        // A message that has been sent also clears the input field.
        assertEquals("", text(chat.getWindow().getDecorView(), R.id.etMessage));
        return messages;
    }
}
