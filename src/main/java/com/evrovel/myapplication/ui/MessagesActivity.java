/*
 * Shows the current user's dialog list and opens a chat when a row is tapped. onCreate sets up the
 * toolbar, a DialogAdapter that starts empty and a pull-to-refresh listener, then calls
 * loadDialogs once. loadDialogs is also the refresh handler: it turns the spinner on, asks
 * NetworkManager for dialogs and, in the callback, clears the spinner before either swapping in
 * the new list or showing an error toast.
 */
package com.evrovel.myapplication.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evrovel.myapplication.R;
import com.evrovel.myapplication.models.Dialog;
import com.evrovel.myapplication.network.NetworkManager;

import java.util.ArrayList;

public class MessagesActivity extends AppCompatActivity {
    
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private DialogAdapter adapter;
    private NetworkManager networkManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Сообщения");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        networkManager = NetworkManager.getInstance(this);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        recyclerView = findViewById(R.id.recyclerView);
        
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The base URL is read once, when the activity is created, and passed to the adapter as a
        // value. A tap hands ChatActivity the dialog's user id and display name under the keys
        // "user_id" and "display_name".
        adapter = new DialogAdapter(new ArrayList<>(), networkManager.getCurrentBaseUrl(), new DialogAdapter.OnDialogClickListener() {
            @Override
            public void onDialogClick(Dialog dialog) {
                Intent intent = new Intent(MessagesActivity.this, ChatActivity.class);
                intent.putExtra("user_id", dialog.userId);
                intent.putExtra("display_name", dialog.getDisplayName());
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
        
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDialogs();
            }
        });
        
        loadDialogs();
    }
    
    private void loadDialogs() {
        // The spinner is switched on explicitly because the first load comes from onCreate, not
        // from a user swipe; both callback paths turn it off again.
        swipeRefresh.setRefreshing(true);
        
        networkManager.getDialogs(new NetworkManager.ApiCallback<NetworkManager.DialogsResponse>() {
            @Override
            public void onSuccess(NetworkManager.DialogsResponse result) {
                swipeRefresh.setRefreshing(false);
                // A reply can arrive without a transport failure and still carry success false;
                // its error text is shown instead, and the list already on screen stays as it was.
                if (result.success) {
                    adapter.setDialogs(result.dialogs);
                } else {
                    Toast.makeText(MessagesActivity.this, "Ошибка: " + result.error, Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onError(String error) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(MessagesActivity.this, "Ошибка: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    @Override
    public boolean onSupportNavigateUp() {
        // Up simply closes this screen, returning to whatever activity started it.
        finish();
        return true;
    }
}
