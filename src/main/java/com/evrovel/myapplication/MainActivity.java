/*
 * Shows the post feed in a RecyclerView, lets the user publish a text post, and sends the options
 * menu to the other screens or to logout. onCreate wires the views and listeners, then calls
 * loadPosts once. The swipe gesture and each successful createPost call loadPosts again, and its
 * result replaces the list as a whole through adapter.setPosts rather than adding to it. The
 * refresh spinner is switched on before each load and off in both of its callbacks.
 * Server-reported failures (success false) and request failures (onError) both end in a short
 * toast.
 */
package com.evrovel.myapplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evrovel.myapplication.models.Post;
import com.evrovel.myapplication.network.NetworkManager;
import com.evrovel.myapplication.ui.LoginActivity;
import com.evrovel.myapplication.ui.MessagesActivity;
import com.evrovel.myapplication.ui.PostAdapter;
import com.evrovel.myapplication.ui.ProfileActivity;
import com.evrovel.myapplication.ui.UsersActivity;
import com.evrovel.myapplication.ui.VideosActivity;

import java.util.ArrayList;

/** The feed: the newest posts, a field to write one, and the way to the other screens. */
public class MainActivity extends AppCompatActivity {

    /**
     * Set once in onCreate; every request on this screen goes through it.
     */
    private NetworkManager networkManager;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Starts with an empty list and is filled only by loadPosts through setPosts.
     */
    private PostAdapter adapter;
    private EditText etPost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Guarded because getSupportActionBar can return null.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Лента");
        }

        networkManager = NetworkManager.getInstance(this);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        etPost = findViewById(R.id.etPost);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The base URL is read once, when the adapter is built. Tapping a post's avatar opens
        // ProfileActivity with that post's userId under the "user_id" extra.
        adapter = new PostAdapter(new ArrayList<>(), networkManager.getCurrentBaseUrl(), new PostAdapter.OnPostClickListener() {
            @Override
            public void onAvatarClick(Post post) {
                Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                intent.putExtra("user_id", post.userId);
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPosts();
            }
        });

        findViewById(R.id.btnPost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPost();
            }
        });

        // First load when the screen opens; later loads come from the swipe gesture and from a
        // successful new post.
        loadPosts();
    }

    private void loadPosts() {
        // The spinner goes on before the request, so both callbacks below must turn it off or it
        // keeps spinning.
        swipeRefresh.setRefreshing(true);
        // Asks for 20 posts from offset 0, the first page only; this screen never asks for a later
        // offset.
        networkManager.getPosts(20, 0, new NetworkManager.ApiCallback<NetworkManager.PostsResponse>() {
            @Override
            public void onSuccess(NetworkManager.PostsResponse result) {
                swipeRefresh.setRefreshing(false);
                // A reply can arrive and still report failure; then the old list stays on screen
                // and the server's error text is shown.
                if (result.success) {
                    adapter.setPosts(result.posts);
                } else {
                    Toast.makeText(MainActivity.this, "Ошибка: " + result.error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(MainActivity.this, "Ошибка: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void createPost() {
        // Trimmed, so a post of only spaces counts as empty and never reaches the server.
        String text = etPost.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(this, "Введите текст поста", Toast.LENGTH_SHORT).show();
            return;
        }
        // Text is the only content this screen supplies; the other two arguments are passed as
        // null.
        networkManager.createPost(text, null, null, new NetworkManager.ApiCallback<NetworkManager.BaseResponse>() {
            @Override
            public void onSuccess(NetworkManager.BaseResponse result) {
                if (result.success) {
                    // The field is cleared and the feed reloaded only on success, so a failed post
                    // keeps its text for another try.
                    etPost.setText("");
                    loadPosts();
                } else {
                    Toast.makeText(MainActivity.this, "Ошибка: " + result.error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                Toast.makeText(MainActivity.this, "Ошибка: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true at the end; an unknown id goes to the superclass.
        int id = item.getItemId();
        if (id == R.id.action_messages) {
            startActivity(new Intent(this, MessagesActivity.class));
        } else if (id == R.id.action_users) {
            startActivity(new Intent(this, UsersActivity.class));
        } else if (id == R.id.action_videos) {
            startActivity(new Intent(this, VideosActivity.class));
        } else if (id == R.id.action_profile) {
            startActivity(new Intent(this, ProfileActivity.class));
        } else if (id == R.id.action_logout) {
            logout();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void logout() {
        networkManager.logout(new NetworkManager.ApiCallback<NetworkManager.BaseResponse>() {
            @Override
            public void onSuccess(NetworkManager.BaseResponse result) {
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK drops every activity in the task, so Back from the
                // login screen cannot return to the feed.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            // When logout fails, the user stays on the feed and only sees the error.
            @Override
            public void onError(String error) {
                Toast.makeText(MainActivity.this, "Ошибка: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
