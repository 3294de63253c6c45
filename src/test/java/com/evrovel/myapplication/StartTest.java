package com.evrovel.myapplication;

import com.evrovel.myapplication.ui.LoginActivity;
import com.evrovel.myapplication.ui.SplashActivity;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void splashGoesToLoginWhenServerCannotBeReached() throws Exception {
        server.stop();
        open(SplashActivity.class, null);
        openNext(LoginActivity.class);
    }

    @Test
    public void sessionSurvivesRestartSoSplashOpensFeed() throws Exception {
        login("maria", "maria123");
        restartApp();
        open(SplashActivity.class, null);
        openNext(MainActivity.class);
    }
}
