/*
 * Shows the message history with one user as plain text rows in a ListView and sends new text
 * messages to that user. The partner's id and name come from the starting Intent and stay fixed
 * for the screen's life. loadMessages runs once in onCreate and again after each successful send.
 * Each run clears the list and rebuilds it from the returned messages. Each row joins author, date
 * and the message passed through MessageParser.parse.
 */
package com.evrovel.myapplication.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evrovel.myapplication.R;
import com.evrovel.myapplication.models.Message;
import com.evrovel.myapplication.network.NetworkManager;

/** The conversation with one user (extras "user_id" and "display_name"). */
public class ChatActivity extends AppCompatActivity {

    private NetworkManager networkManager;
    private ArrayAdapter<String> adapter;
    private EditText etMessage;
    /**
     * 0 when the "user_id" extra is missing; it is still used in both requests as is.
     */
    private int userId;
    /**
     * Used as the title and as the author of every message whose senderId is not the current
     * user's.
     */
    private String displayName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        userId = getIntent().getIntExtra("user_id", 0);
        displayName = getIntent().getStringExtra("display_name");
        networkManager = NetworkManager.getInstance(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(displayName);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Holds finished strings, not Message objects, so a row's text is fixed once it is added.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView lvMessages = findViewById(R.id.lvMessages);
        lvMessages.setAdapter(adapter);
        etMessage = findViewById(R.id.etMessage);

        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        loadMessages();
    }

    private void loadMessages() {
        networkManager.getMessages(userId, new NetworkManager.ApiCallback<NetworkManager.MessagesResponse>() {
            @Override
            public void onSuccess(NetworkManager.MessagesResponse result) {
                // On a reported failure the old rows stay and only the toast appears.
                if (!result.success) {
                    Toast.makeText(ChatActivity.this, "Ошибка: " + result.error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Cleared before the null check, so a successful reply without a messages list
                // empties the chat.
                adapter.clear();
                if (result.messages == null) return;
                // With no current user known, myId is 0, so only messages with senderId 0 would be
                // labelled as own.
                int myId = networkManager.getCurrentUser() != null ? networkManager.getCurrentUser().id : 0;
                for (Message m : result.messages) {
                    // Own messages are told apart from the partner's by the name in front
                    String author = m.senderId == myId ? "Вы" : displayName;
                    // Row layout: author, a space, the date in parentheses, a colon, a line break,
                    // then the parsed text.
                    adapter.add(author + " (" + m.date + "):\n" + MessageParser.parse(ChatActivity.this, m.message));
                }
            }

            @Override
            public void onError(String error) {
                Toast.makeText(ChatActivity.this, "Ошибка: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sendMessage() {
        // Trimmed, so input of only spaces is rejected here without a request.
        String text = etMessage.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(this, "Введите сообщение", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only text is sent; the other two arguments are null.
        networkManager.sendMessage(userId, text, null, null, new NetworkManager.ApiCallback<NetworkManager.SendMessageResponse>() {
            @Override
            public void onSuccess(NetworkManager.SendMessageResponse result) {
                if (result.success) {
                    // The field is cleared and the history reloaded only after the server
                    // confirms, so a failed send keeps the draft.
                    etMessage.setText("");
                    loadMessages();
                } else {
                    Toast.makeText(ChatActivity.this, "Ошибка: " + result.error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                Toast.makeText(ChatActivity.this, "Ошибка: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The toolbar's up arrow just finishes this screen.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
