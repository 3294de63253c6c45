/*
 * Plays one uploaded video streamed from the server, given its filename in the launching intent.
 * onCreate turns the filename into an absolute URL: full http or https addresses are used as
 * given, otherwise the NetworkManager base URL is trimmed and joined with an uploads path whose
 * last segment is percent-encoded. A missing filename or server address shows a toast and closes
 * the screen. Playback starts once the media is prepared, and the progress bar is hidden on either
 * preparation or error.
 */
package com.evrovel.myapplication.ui;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.evrovel.myapplication.R;
import com.evrovel.myapplication.network.NetworkManager;

import java.net.URLEncoder;

public class VideoPlayerActivity extends AppCompatActivity {
    private VideoView videoView;
    private ProgressBar progressBar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        
        videoView = findViewById(R.id.videoView);
        progressBar = findViewById(R.id.progressBar);
        
        // Either extra may be absent, so both are checked for null before use.
        String filename = getIntent().getStringExtra("filename");
        String thumbnail = getIntent().getStringExtra("thumbnail");
        
        NetworkManager networkManager = NetworkManager.getInstance(this);
        String baseUrl = networkManager.getCurrentBaseUrl();
        
        // Нормализуем пути (заменяем обратные слэши на прямые)
        if (filename != null) {
            // Normalizing first lets a Windows-style path such as uploads\clip.mp4 match the
            // uploads/ prefix check below instead of getting the prefix twice.
            filename = filename.replace("\\", "/");
        }
        if (thumbnail != null) {
            thumbnail = thumbnail.replace("\\", "/");
        }
        
        // Получаем URL видео
        Uri videoUri = null;
        if (filename != null && !filename.isEmpty()) {
            if (baseUrl != null && !baseUrl.isEmpty()) {
                if (filename.startsWith("http://") || filename.startsWith("https://")) {
                    videoUri = Uri.parse(filename);
                } else {
                    // Убираем путь dashboard/ из base_url если есть
                    String cleanBaseUrl = baseUrl.replace("dashboard/", "");
                    // Убираем завершающий слэш, если есть
                    if (cleanBaseUrl.endsWith("/")) {
                        cleanBaseUrl = cleanBaseUrl.substring(0, cleanBaseUrl.length() - 1);
                    }
                    
                    // Формируем путь к файлу
                    String filePath = filename;
                    // Paths such as videos/a.mp4 become uploads/videos/a.mp4, while paths already
                    // under uploads/ are kept.
                    if (!filename.startsWith("uploads/")) {
                        filePath = "uploads/" + filename;
                    }
                    
                    // Кодируем только путь к файлу (пробелы и специальные символы)
                    // Но base_url должен остаться как есть
                    String encodedFilePath = filePath;
                    try {
                        // Кодируем только имя файла, не весь путь
                        int lastSlash = filePath.lastIndexOf("/");
                        if (lastSlash >= 0) {
                            String dir = filePath.substring(0, lastSlash + 1);
                            String videofilename = filePath.substring(lastSlash + 1);
                            // Only the last segment is encoded so directory slashes stay intact;
                            // URLEncoder uses form encoding, turning a space into +, which is then
                            // rewritten as %20, e.g. a b.mp4 becomes a%20b.mp4.
                            String encodedFilename = URLEncoder.encode(videofilename, "UTF-8");
                            // Заменяем + на %20 для пробелов
                            encodedFilename = encodedFilename.replace("+", "%20");
                            encodedFilePath = dir + encodedFilename;
                        } else {
                            encodedFilePath = URLEncoder.encode(filePath, "UTF-8");
                            encodedFilePath = encodedFilePath.replace("+", "%20");
                        }
                    } catch (Exception e) {
                        // If encoding throws, the raw unencoded path is used instead of aborting
                        // playback.
                        encodedFilePath = filePath;
                    }
                    
                    String fullUrl = cleanBaseUrl + "/" + encodedFilePath;
                    videoUri = Uri.parse(fullUrl);
                }
            } else {
                Toast.makeText(this, "Ошибка: не установлен сервер", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } else {
            Toast.makeText(this, "Ошибка: файл видео не найден", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        
        // Отладка
        Log.d("VideoPlayer", "Video URL: " + videoUri.toString());
        
        if (videoUri == null) {
            Toast.makeText(this, "Ошибка: некорректный URL", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        
        // Использование MediaController из Android SDK
        MediaController mediaController = new MediaController(this);
        // Anchoring to the VideoView positions the play, pause and seek controls over the video.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(videoUri);
        
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressBar.setVisibility(View.GONE);
                // Playback starts only here because the stream is prepared asynchronously from the
                // URL.
                videoView.start();
            }
        });
        
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                progressBar.setVisibility(View.GONE);
                // Returning false leaves the error to VideoView's default handling once the
                // spinner is hidden.
                return false;
            }
        });
    }
}
