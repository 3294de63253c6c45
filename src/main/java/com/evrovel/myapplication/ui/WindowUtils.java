package com.evrovel.myapplication.ui;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public class WindowUtils {

    // Lays the window out behind the system bars and pads the content by them,
    // so the toolbar and content stay below the status bar
    public static void setupEdgeToEdge(Activity activity) {
        // Turns off fitting inside the bars, so the window draws under them and the padding below
        // is what keeps content clear.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        View content = activity.findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(content, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
                Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Replaces any padding the content view had. All four sides follow the bars, so
                // the navigation bar is covered too.
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                // Passed on unconsumed, so child views still get the same insets.
                return windowInsets;
            }
        });
    }
}
