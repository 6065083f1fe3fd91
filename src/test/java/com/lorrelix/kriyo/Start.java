package com.lorrelix.kriyo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start in its host (README): stores a sample sign-in, then Robolectric launches the
 * activity of the manifest's launcher intent, as Android would, and this prints what the screen
 * shows. Not a test: `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** What the sign-in part of the app, not in this project, stores for Shared. */
    public static void storeSignIn(Context context) {
        context.getSharedPreferences("kriyo", Context.MODE_PRIVATE).edit()
                .putString("currentChild", "{\"_id\":\"c9\",\"firstname\":\"Aino\",\"schoolid\":\"s1\",\"schoolname\":\"Sunny Preschool\"}")
                .putString("userProfile", "{\"firstname\":\"Mikko\"}")
                .putString("userMobile", "401234567")
                .putString("ccp", "+358")
                .commit();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        storeSignIn(context);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup();
    }

    @Test
    public void start() throws Exception {
        print(launch().get().getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
