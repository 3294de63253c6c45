/*
 * Shows one user's profile: either the id passed as "user_id" or, when that is absent or 0, the
 * signed-in user. onCreate resolves the id, finds the views and sets button visibility by
 * comparing the id with the one stored in preferences, then calls loadProfile, which fetches the
 * profile and hands it to updateUI. updateUI fills in the name, status, badges and avatar, and
 * only then attaches the message and follow handlers, because they need the loaded User. The
 * own-profile view offers editing and a server reset that clears the task and returns to server
 * selection.
 */
package com.evrovel.myapplication.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evrovel.myapplication.R;
import com.evrovel.myapplication.models.User;
import com.evrovel.myapplication.network.NetworkManager;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;

public class ProfileActivity extends AppCompatActivity {

    private NetworkManager networkManager;
    /**
     * Id of the profile on screen; 0 means none could be resolved and stops loadProfile before any
     * request.
     */
    private int userId;

    private Button btnChangeServer;
    
    private ImageView ivAvatar, ivVerified, ivDev;
    private TextView tvDisplayName, tvStatus;
    private Button btnMessage, btnFollow, btnEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtils.setupEdgeToEdge(this);
        setContentView(R.layout.activity_profile);

        userId = getIntent().getIntExtra("user_id", 0);
        networkManager = NetworkManager.getInstance(this);
        
        // If user_id is 0, try to get current user from session cache
        if (userId == 0) {
            // The cached session user comes first; the stored "current_user_id" is used only if no
            // user is cached, and it may itself still be 0.
            if (networkManager.getCurrentUser() != null) {
                userId = networkManager.getCurrentUser().id;
            } else {
                // Fall back to the id stored in SharedPreferences
                SharedPreferences prefs = getSharedPreferences("newcontact_prefs", MODE_PRIVATE);
                userId = prefs.getInt("current_user_id", 0);
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Профиль");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ivAvatar = findViewById(R.id.ivAvatar);
        ivVerified = findViewById(R.id.ivVerified);
        ivDev = findViewById(R.id.ivDev);
        tvDisplayName = findViewById(R.id.tvDisplayName);
        tvStatus = findViewById(R.id.tvStatus);
        btnMessage = findViewById(R.id.btnMessage);
        btnFollow = findViewById(R.id.btnFollow);
        btnEdit = findViewById(R.id.btnEdit);
        btnChangeServer = findViewById(R.id.btnChangeServer);
        
        // Check if own profile
        SharedPreferences prefs = getSharedPreferences("newcontact_prefs", MODE_PRIVATE);
        // The default here is -1, unlike the 0 used above, so a missing stored id never matches a
        // resolved userId of 0.
        int currentUserId = prefs.getInt("current_user_id", -1);
        
        if (userId == currentUserId) {
            btnMessage.setVisibility(View.GONE);
            btnFollow.setVisibility(View.GONE);
            btnEdit.setVisibility(View.VISIBLE);
            btnChangeServer.setVisibility(View.VISIBLE);
        } else {
            // The message button is not touched on this branch and keeps its layout visibility.
            btnFollow.setVisibility(View.VISIBLE);
            btnEdit.setVisibility(View.GONE);
            btnChangeServer.setVisibility(View.GONE);
        }

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileActivity.this, EditProfileActivity.class));
            }
        });
        
        btnChangeServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset the server and return to server selection
                networkManager.setBaseUrl(null); // Reset server selection
                Intent intent = new Intent(ProfileActivity.this, ServerSelectionActivity.class);
                // The base URL was cleared just above. NEW_TASK together with CLEAR_TASK removes
                // every activity in the task, so Back cannot return to screens opened against the
                // old server.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });

        loadProfile();
    }

    private void loadProfile() {
        // Guard for an id that stayed 0 after all fallbacks; it shows a toast and leaves the
        // screen with its layout defaults.
        if (userId == 0) {
            Toast.makeText(this, "Ошибка: ID пользователя не найден", Toast.LENGTH_SHORT).show();
            return;
        }

        networkManager.getProfile(userId, new NetworkManager.ApiCallback<NetworkManager.ProfileResponse>() {
            @Override
            public void onSuccess(NetworkManager.ProfileResponse result) {
                // A successful reply without a profile object is treated as an error and shows the
                // reply's error text.
                if (result.success && result.profile != null) {
                    updateUI(result.profile);
                } else {
                    Toast.makeText(ProfileActivity.this, "Ошибка: " + result.error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                Toast.makeText(ProfileActivity.this, "Ошибка: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateUI(User user) {
        tvDisplayName.setText(user.getDisplayName());
        tvStatus.setText(user.status != null ? user.status : "");
        
        ivVerified.setVisibility(user.verified == 1 ? View.VISIBLE : View.GONE);
        ivDev.setVisibility(user.isDev == 1 ? View.VISIBLE : View.GONE);

        if (user.avatar != null && !user.avatar.isEmpty()) {
            String baseUrl = networkManager.getCurrentBaseUrl();
            // Remove trailing slash if present to avoid double slash
            if (baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
            
            String avatarUrl;
            
            if (user.avatar.startsWith("http://") || user.avatar.startsWith("https://")) {
                avatarUrl = user.avatar;
            } else {
                // Relative path; a bare filename lives under avatars/
                String filePath;
                if (user.avatar.contains("/")) {
                    filePath = user.avatar;
                } else {
                    filePath = "avatars/" + user.avatar;
                }
                
                // Encode only the filename part of the path
                String encodedFilePath;
                // Worked case: avatar "my pic.png" becomes "avatars/my pic.png". The directory
                // "avatars/" is kept, the filename encodes to "my+pic.png", and the '+' becomes
                // "%20", giving base + "/avatars/my%20pic.png". Slashes in the directory part are
                // never encoded.
                try {
                    // Split path into directory and filename
                    int lastSlash = filePath.lastIndexOf("/");
                    if (lastSlash >= 0) {
                        String dir = filePath.substring(0, lastSlash + 1);
                        String filename = filePath.substring(lastSlash + 1);
                        // URLEncoder produces form encoding, where a space is '+'; the replace
                        // turns that into the %20 a URL path needs.
                        String encodedFilename = URLEncoder.encode(filename, "UTF-8").replace("+", "%20");
                        encodedFilePath = dir + encodedFilename;
                    } else {
                        encodedFilePath = URLEncoder.encode(filePath, "UTF-8").replace("+", "%20");
                    }
                } catch (Exception e) {
                    // The named-charset overload declares a checked UnsupportedEncodingException;
                    // on any failure the unencoded path is used.
                    encodedFilePath = filePath;
                }
                avatarUrl = baseUrl + "/" + encodedFilePath;
            }
            
            // Fix double dashboard/ issue if it exists in the URL
            avatarUrl = avatarUrl.replace("dashboard/dashboard/", "dashboard/");
            
            // The default app icon serves as both placeholder and error image, so a failed load
            // looks the same as having no avatar.
            Picasso.get()
                    .load(avatarUrl)
                    .placeholder(android.R.drawable.sym_def_app_icon)
                    .error(android.R.drawable.sym_def_app_icon)
                    .into(ivAvatar);
        } else {
            ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
        }

        // Set here rather than in onCreate because both handlers use the loaded User's id; until a
        // profile arrives, taps on these buttons do nothing.
        btnMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, ChatActivity.class);
                intent.putExtra("user_id", user.id);
                intent.putExtra("display_name", user.getDisplayName());
                startActivity(intent);
            }
        });

        btnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a friend request; success and failure both report through toasts, with the
                // server's error text shown as is.
                networkManager.addFriend(user.id, new NetworkManager.ApiCallback<NetworkManager.BaseResponse>() {
                    @Override
                    public void onSuccess(NetworkManager.BaseResponse result) {
                         if (result.success) {
                             Toast.makeText(ProfileActivity.this, "Заявка отправлена", Toast.LENGTH_SHORT).show();
                         } else {
                             Toast.makeText(ProfileActivity.this, result.error, Toast.LENGTH_SHORT).show();
                         }
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(ProfileActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
