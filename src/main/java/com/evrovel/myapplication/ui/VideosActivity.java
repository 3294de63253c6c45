/*
 * Lists videos fetched through the shared NetworkManager and opens a player for the tapped one. It
 * reuses the users screen layout, which supplies the toolbar and recyclerView ids looked up here.
 * onCreate sets up the adapter with an empty list and the base URL and then calls loadVideos,
 * whose success callback fills the adapter; a tap passes the video's filename and thumbnail to
 * VideoPlayerActivity.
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
import com.evrovel.myapplication.models.Video;
import com.evrovel.myapplication.network.NetworkManager;

import java.util.ArrayList;
import java.util.List;

public class VideosActivity extends AppCompatActivity {
    private VideoAdapter adapter;
    private NetworkManager networkManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Видео");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        networkManager = NetworkManager.getInstance(this);
        
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        
        adapter = new VideoAdapter(new ArrayList<>(), networkManager.getCurrentBaseUrl(), new VideoAdapter.OnVideoClickListener() {
            @Override
            public void onVideoClick(Video video) {
                // Videos without a filename are stopped here with a toast, so the player is never
                // started for them; the player also repeats this check itself.
                if (video.filename == null || video.filename.isEmpty()) {
                    Toast.makeText(VideosActivity.this, "Файл видео не найден", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                Intent intent = new Intent(VideosActivity.this, VideoPlayerActivity.class);
                // The filename is passed as stored; VideoPlayerActivity builds the full URL from
                // it and the base URL.
                intent.putExtra("filename", video.filename);
                intent.putExtra("thumbnail", video.thumbnail);
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
        
        loadVideos();
    }
    
    private void loadVideos() {
        networkManager.getVideos(new NetworkManager.ApiCallback<List<Video>>() {
            @Override
            public void onSuccess(List<Video> result) {
                // A null result leaves the current list unchanged instead of clearing it.
                if (result != null) {
                    adapter.setVideos(result);
                }
            }
            
            @Override
            public void onError(String error) {
                // Errors only show a short toast; the list stays as it was and no retry is made.
                Toast.makeText(VideosActivity.this, "Ошибка: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
