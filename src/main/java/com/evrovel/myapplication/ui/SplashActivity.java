/*
 * Decides the first real screen. After setting the default server, it asks NetworkManager whether
 * a session exists and opens MainActivity if the user is logged in, otherwise LoginActivity. A
 * five-second Handler timeout races the check. Whichever finishes first opens its screen and
 * finishes the splash, and the other path stands down through removeCallbacks and the isFinishing
 * check.
 */
package com.evrovel.myapplication.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.evrovel.myapplication.MainActivity;
import com.evrovel.myapplication.R;
import com.evrovel.myapplication.network.NetworkManager;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtils.setupEdgeToEdge(this);
        setContentView(R.layout.activity_splash);

        // A no-argument Handler binds to the looper of the calling thread, here the main thread,
        // so the timeout runs on the UI thread.
        final Handler handler = new Handler();
        final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // If it takes too long, go to Login
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                finish();
            }
        };

        // Set timeout to 5 seconds
        handler.postDelayed(timeoutRunnable, 5000);

        NetworkManager nm = NetworkManager.getInstance(this);
        // Always start on the default server
        nm.setBaseUrl("http://server-two.example/dashboard/");
        
        // Check session on startup
        nm.checkSession(new NetworkManager.ApiCallback<NetworkManager.SessionResponse>() {
            @Override
            public void onSuccess(NetworkManager.SessionResponse result) {
                // Cancels the timeout so it cannot start a second Login after this callback
                // navigates.
                handler.removeCallbacks(timeoutRunnable);
                // The timeout has already opened Login
                if (isFinishing()) return;
                // A null result is handled the same way as logged out.
                if (result != null && result.logged_in) {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                } else {
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                }
                finish();
            }

            @Override
            public void onError(String error) {
                handler.removeCallbacks(timeoutRunnable);
                if (isFinishing()) return;
                // If check fails, go to Login
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                finish();
            }
        });
    }
}
