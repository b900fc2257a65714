package com.welvavex.urbanforestry.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import app.datefilter.BaseRecordListActivity;

import com.welvavex.urbanforestry.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app the way a user does, under Robolectric (the README's start command): the
 * application class comes from the manifest, the launcher activity starts, the EULA is accepted,
 * and the user "alice" of the SOAP server stand-in's data logs in; what each screen shows is
 * printed, and the walk fails unless it reaches the record list. Run (the screens go to standard
 * output, the app's log to standard error; the name keeps it out of the tests of mvn -B test):
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppStart {

    @Rule
    public final UserDriver user = new UserDriver();

    @Test
    public void start() throws Exception {
        System.out.println("Application: " + user.app.getClass().getName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent eulaIntent = shadowOf(splash).getNextStartedActivityForResult().intent;
        user.forget(splash);
        EulaActivity eula = user.open(eulaIntent);
        show(eula);
        try (InputStream page = eula.getAssets().open("en/eula.html")) {
            System.out.println("  page: " + new String(page.readAllBytes(), StandardCharsets.UTF_8)
                    .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        }
        System.out.println("  > Accept");
        eula.findViewById(R.id.disclaim_accept).performClick();
        shadowOf(splash).receiveResult(eulaIntent, shadowOf(eula).getResultCode(), null);

        LoginActivity login = user.next(splash);
        user.waitFor(() -> login.loginSection.getVisibility() == View.VISIBLE);
        show(login);
        System.out.println("  > Log in as alice");
        Activity screen = user.logIn(login, "alice", "alice123");
        show(screen);
        while (screen instanceof ViewGridItemActivity) {
            screen = user.onward((ViewGridItemActivity) screen);
            show(screen);
        }
        assertTrue(screen instanceof ViewListItemActivity);
        System.out.println("  > Open the first data set");
        ((ViewListItemActivity) screen).onItemChosen(0);
        BaseRecordListActivity records = user.next(screen);
        user.waitFor(() -> !records.recordIds.isEmpty());
        show(records);
    }

    /** Prints the screen's name and the texts, fields and list rows it shows. */
    private static void show(Activity screen) {
        System.out.println();
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println(indent + "[" + (field.getText().length() > 0 ? field.getText() : field.getHint()) + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText().toString().replace("\r\n", " - "));
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + "* " + String.valueOf(list.getAdapter().getItem(i)).replace("\r\n", " - "));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
