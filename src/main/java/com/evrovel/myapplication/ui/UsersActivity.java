/*
 * Shows a scrollable list of users fetched through the shared NetworkManager and opens a profile
 * screen for the tapped user. onCreate sets up the toolbar, builds the adapter with an empty list
 * and the server base URL, then calls loadUsers, whose success callback swaps the fetched list
 * into that adapter.
 */
package com.evrovel.myapplication.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrovel.myapplication.R;
import com.evrovel.myapplication.models.User;
import com.evrovel.myapplication.network.NetworkManager;

import java.util.ArrayList;
import java.util.List;

public class UsersActivity extends AppCompatActivity {
    private UserAdapter adapter;
    private NetworkManager networkManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Пользователи");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        // Obtained before the adapter is built, since the adapter needs the current base URL and
        // loadUsers uses the same instance.
        networkManager = NetworkManager.getInstance(this);
        
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        
        adapter = new UserAdapter(new ArrayList<>(), networkManager.getCurrentBaseUrl(), new UserAdapter.OnUserClickListener() {
            @Override
            public void onUserClick(User user) {
                Intent intent = new Intent(UsersActivity.this, ProfileActivity.class);
                // ProfileActivity receives only the id under the key user_id, not the whole User
                // object.
                intent.putExtra("user_id", user.id);
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
        
        loadUsers();
    }
    
    private void loadUsers() {
        networkManager.getAllUsers(new NetworkManager.ApiCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> result) {
                // A null result is ignored, so the list keeps what it showed before, which on
                // first load is empty.
                if (result != null) {
                    adapter.setUsers(result);
                }
            }
            
            @Override
            public void onError(String error) {
                Toast.makeText(UsersActivity.this, "Ошибка: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
