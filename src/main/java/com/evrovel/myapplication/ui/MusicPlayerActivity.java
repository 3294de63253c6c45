/*
 * Streams one audio source with MediaPlayer. The URL is checked, set as the data source and
 * prepared asynchronously. Once prepared, the button is enabled and playback starts at once.
 * togglePlayback switches between start and pause and sets the button label to match. onDestroy
 * releases the player.
 */
package com.evrovel.myapplication.ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evrovel.myapplication.R;

/** Plays an audio file from the "url" extra, with its "title" and a play/pause button. */
public class MusicPlayerActivity extends AppCompatActivity {

    private MediaPlayer mediaPlayer;
    private Button btnPlayPause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);

        String url = getIntent().getStringExtra("url");
        // A missing or empty URL closes the screen before any player exists, which is why
        // onDestroy checks for null.
        if (url == null || url.isEmpty()) {
            Toast.makeText(this, "Ошибка: аудиофайл не найден", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getIntent().getStringExtra("title"));
        btnPlayPause = findViewById(R.id.btnPlayPause);
        // Disabled until onPrepared, because MediaPlayer must be prepared before start.
        btnPlayPause.setEnabled(false);

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(url);
        } catch (Exception e) {
            // If setDataSource rejects the source, the screen ends; the player already created is
            // released in onDestroy.
            Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                btnPlayPause.setEnabled(true);
                togglePlayback();
            }
        });
        // Returns at once; the prepared listener is set above, before this call, so it is in place
        // when preparation ends.
        mediaPlayer.prepareAsync();

        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
    }

    private void togglePlayback() {
        // Chooses by isPlaying, so the first call, from onPrepared, starts playback.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            btnPlayPause.setText("Воспроизвести");
        } else {
            mediaPlayer.start();
            btnPlayPause.setText("Пауза");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            // Released and set to null so the player is freed once and not used again.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
