/*
 * Offers login and registration on one form, and both use the same username and password fields. A
 * captcha question is fetched when the screen opens and again after each failed registration. Each
 * fetch first clears the old question and answer. A successful login opens MainActivity and
 * finishes this screen. A successful registration only shows a toast, and the user then logs in
 * with the login button. Server-reported failures and request failures both appear as toasts.
 */
package com.evrovel.myapplication.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evrovel.myapplication.MainActivity;
import com.evrovel.myapplication.R;
import com.evrovel.myapplication.network.NetworkManager;

/** Logs in with a username and password; a new user registers on the same screen with the captcha. */
public class LoginActivity extends AppCompatActivity {

    private NetworkManager networkManager;
    /**
     * Username and password serve both buttons; first name, last name and the captcha answer are
     * read only by register.
     */
    private EditText etUsername, etPassword, etFirstName, etLastName, etCaptcha;
    private TextView tvCaptcha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        networkManager = NetworkManager.getInstance(this);
        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        etFirstName = findViewById(R.id.etFirstName);
        etLastName = findViewById(R.id.etLastName);
        etCaptcha = findViewById(R.id.etCaptcha);
        tvCaptcha = findViewById(R.id.tvCaptcha);

        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        loadCaptcha();
    }

    private void login() {
        String username = etUsername.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces stay part of it; the username
        // is trimmed.
        String password = etPassword.getText().toString();
        // Both must be non-empty before any request is made.
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Заполните все поля", Toast.LENGTH_SHORT).show();
            return;
        }
        networkManager.login(username, password, new NetworkManager.ApiCallback<NetworkManager.UserResponse>() {
            @Override
            public void onSuccess(NetworkManager.UserResponse result) {
                if (result.success) {
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    // finish takes the login screen off the back stack, so Back from the feed does
                    // not return here.
                    finish();
                } else {
                    Toast.makeText(LoginActivity.this, "Ошибка: " + result.error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                Toast.makeText(LoginActivity.this, "Ошибка: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadCaptcha() {
        // The old question and answer are cleared first, so an answer typed for the old question
        // is not sent with the new one.
        tvCaptcha.setText("");
        etCaptcha.setText("");
        networkManager.getCaptcha(new NetworkManager.ApiCallback<NetworkManager.CaptchaResponse>() {
            @Override
            public void onSuccess(NetworkManager.CaptchaResponse result) {
                tvCaptcha.setText(result.question);
            }

            @Override
            public void onError(String error) {
                // The error takes the question's place, so the user sees why no question is shown.
                tvCaptcha.setText("Ошибка: " + error);
            }
        });
    }

    private void register() {
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();
        int answer;
        try {
            // The answer must parse as an int: "12" gives 12, while "" or "twelve" throw, show a
            // toast and end the attempt with a new captcha.
            answer = Integer.parseInt(etCaptcha.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Введите ответ числом", Toast.LENGTH_SHORT).show();
            loadCaptcha();
            return;
        }
        // First and last name are trimmed; the password is sent as typed.
        networkManager.register(username, password, etFirstName.getText().toString().trim(), etLastName.getText().toString().trim(), answer,
                new NetworkManager.ApiCallback<NetworkManager.BaseResponse>() {
            @Override
            public void onSuccess(NetworkManager.BaseResponse result) {
                if (result.success) {
                    // On success the captcha is not reloaded and no login happens.
                    Toast.makeText(LoginActivity.this, "Регистрация успешна, войдите", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LoginActivity.this, "Ошибка: " + result.error, Toast.LENGTH_SHORT).show();
                    // A new captcha after each failure, so every new attempt answers a new
                    // question.
                    loadCaptcha();
                }
            }

            @Override
            public void onError(String error) {
                Toast.makeText(LoginActivity.this, "Ошибка: " + error, Toast.LENGTH_SHORT).show();
                loadCaptcha();
            }
        });
    }
}
