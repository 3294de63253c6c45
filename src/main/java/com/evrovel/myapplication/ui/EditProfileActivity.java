/*
 * Loads the current user's profile into three text fields and saves them back through
 * updateProfile. The fields are filled only when a current user is known and the reply reports
 * success with a profile; otherwise they stay empty. On success, saving shows a confirmation and
 * closes the screen. On failure the screen stays open and the error is shown.
 */
package com.evrovel.myapplication.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evrovel.myapplication.R;
import com.evrovel.myapplication.models.User;
import com.evrovel.myapplication.network.NetworkManager;

/** Edits the own first name, last name and status. */
public class EditProfileActivity extends AppCompatActivity {

    private NetworkManager networkManager;
    private EditText etFirstName, etLastName, etStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Редактировать профиль");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        networkManager = NetworkManager.getInstance(this);
        etFirstName = findViewById(R.id.etFirstName);
        etLastName = findViewById(R.id.etLastName);
        etStatus = findViewById(R.id.etStatus);

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // With no current user there is no request, so the fields start empty and a save sends
        // whatever was typed.
        if (networkManager.getCurrentUser() != null) {
            networkManager.getProfile(networkManager.getCurrentUser().id, new NetworkManager.ApiCallback<NetworkManager.ProfileResponse>() {
                @Override
                public void onSuccess(NetworkManager.ProfileResponse result) {
                    // A failed reply, or one without a profile, leaves the fields as they are and
                    // shows nothing.
                    if (result.success && result.profile != null) {
                        User user = result.profile;
                        etFirstName.setText(user.firstName);
                        etLastName.setText(user.lastName);
                        etStatus.setText(user.status);
                    }
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(EditProfileActivity.this, "Ошибка: " + error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void save() {
        // All three values are trimmed; an empty field is passed as an empty string, not left out.
        networkManager.updateProfile(etFirstName.getText().toString().trim(), etLastName.getText().toString().trim(),
                etStatus.getText().toString().trim(), new NetworkManager.ApiCallback<NetworkManager.BaseResponse>() {
            @Override
            public void onSuccess(NetworkManager.BaseResponse result) {
                if (result.success) {
                    Toast.makeText(EditProfileActivity.this, "Профиль сохранён", Toast.LENGTH_SHORT).show();
                    // Finishes only after the server confirms, so on failure the screen stays open
                    // for another try.
                    finish();
                } else {
                    Toast.makeText(EditProfileActivity.this, "Ошибка: " + result.error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                Toast.makeText(EditProfileActivity.this, "Ошибка: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The up arrow closes the screen without saving.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
