/*
 * Lets the user pick the server base URL from two presets or a typed address, stores it through
 * NetworkManager.setBaseUrl and moves on to login. Each button handler sets the URL before calling
 * proceed, so LoginActivity starts with the new server already stored.
 */
package com.evrovel.myapplication.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evrovel.myapplication.R;
import com.evrovel.myapplication.network.NetworkManager;

public class ServerSelectionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_selection);

        final NetworkManager nm = NetworkManager.getInstance(this);

        Button btnPrimary = findViewById(R.id.btnPrimary);
        Button btnFallback = findViewById(R.id.btnFallback);
        EditText etCustomUrl = findViewById(R.id.etCustomUrl);
        Button btnApply = findViewById(R.id.btnApply);

        btnPrimary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preset addresses end in "dashboard/", matching the joins elsewhere that
                // append relative paths directly to the base.
                nm.setBaseUrl("https://server-one.example/dashboard/");
                proceed();
            }
        });

        btnFallback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nm.setBaseUrl("http://server-one.example:8080/dashboard/");
                proceed();
            }
        });

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = etCustomUrl.getText().toString().trim();
                // Only a loose check: any trimmed text starting with "http", https included, is
                // accepted and stored unchanged, with no trailing slash added.
                if (!url.isEmpty() && url.startsWith("http")) {
                    nm.setBaseUrl(url);
                    proceed();
                } else {
                    Toast.makeText(ServerSelectionActivity.this, "Введите корректный URL", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void proceed() {
        // Finishing removes this screen from the back stack once login opens.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
