/*
 * Drives the login screen through its error toasts, then through registration with the arithmetic
 * captcha. It finishes with a login that reaches the main screen, where the new account is the
 * current user.
 */
package com.evrovel.myapplication;

import com.evrovel.myapplication.ui.LoginActivity;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountTest extends AppTestBase {

    @Test
    public void wrongPasswordOrEmptyFieldShowsToastAndStays() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.etUsername, "maria");
        // Only the username is filled in, so the empty-fields check answers before the password is
        // looked at.
        assertEquals("Заполните все поля", toastAfterClick(login, R.id.btnLogin));
        type(login, R.id.etPassword, "wrong");
        // A wrong password comes back as the server's refusal after the app's error label, and no
        // next screen is started.
        assertEquals("Ошибка: Неверный логин или пароль", toastAfterClick(login, R.id.btnLogin));
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void registerWithCaptchaThenLogIn() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.etUsername, "petya");
        type(login, R.id.etPassword, "secret");
        type(login, R.id.etFirstName, "Пётр");
        // One more than the answer is always wrong, so registration fails on the captcha alone
        // while every other field is valid.
        type(login, R.id.etCaptcha, String.valueOf(captchaAnswer(login) + 1));
        assertEquals("Ошибка: Неверный ответ на капчу", toastAfterClick(login, R.id.btnRegister));

        type(login, R.id.etCaptcha, String.valueOf(captchaAnswer(login)));
        assertEquals("Регистрация успешна, войдите", toastAfterClick(login, R.id.btnRegister));
        login.findViewById(R.id.btnLogin).performClick();
        openNext(MainActivity.class);
        // The display name comes from the first name given at registration.
        assertEquals("Пётр", nm.getCurrentUser().getDisplayName());
    }

    // Solves the question on the screen, once it has loaded ("Сколько будет a + b?")
    private static int captchaAnswer(LoginActivity login) throws Exception {
        String[] question = new String[1];
        // question is a one-slot array because the lambda can't assign a local. The wait polls
        // until the captcha view has non-empty text, meaning the question has arrived.
        assertTrue(AppStart.waitFor(() -> !(question[0] = text(login.getWindow().getDecorView(), R.id.tvCaptcha)).isEmpty()));
        // Takes the first "a + b" in the text, so a question with 3 + 4 gives 7.
        Matcher m = Pattern.compile("(\\d+) \\+ (\\d+)").matcher(question[0]);
        assertTrue(question[0], m.find());
        return Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2));
    }
}
