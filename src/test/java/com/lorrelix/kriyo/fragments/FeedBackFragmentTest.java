/*
 * Robolectric tests of the feedback screen, opened from MainActivity's bottom bar after Start
 * stores the sample sign-in. They check the title row and the drawer lock. They check the mail
 * intents that the issue and feedback rows start, whose bodies hold the stored parent's name,
 * country code with mobile, school name and device details. They also check the toast shown when
 * no activity can take the mail, and a screen view that Firebase Analytics logs on resume.
 */
package com.lorrelix.kriyo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.Start;
import com.lorrelix.kriyo.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedBackFragmentTest {
    /**
     * Kept next to the activity so a test can drive its lifecycle, for example pause and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void openFeedback() throws Exception {
        // launch builds whatever activity the manifest launches; assigning it to this field
        // assumes it is MainActivity.
        controller = Start.launch();
        activity = controller.get();
        activity.bnve.setSelectedItemId(R.id.nav_feedback);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithItsTitleRow() {
        assertEquals("FeedBack", activity.center_title1.getText().toString());
        // Unlike on the QR screen, the child image stays visible here.
        assertEquals(View.VISIBLE, activity.childImage.getVisibility());
        assertEquals(View.GONE, activity.bnve.getVisibility());
        assertEquals(View.GONE, activity.childSelLay.getVisibility());
        assertEquals(View.GONE, activity.imgNoti.getVisibility());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void issueAndFeedbackSendAMailToGmail() {
        activity.findViewById(R.id.issue_layout).performClick();
        // getNextStartedActivity returns and removes the oldest started intent, so the later call
        // reads the feedback row's mail.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("com.google.android.gm", mail.getPackage());
        assertEquals("help@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Issue in Finnish Parent Android app", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Kriyo ID is the stored ccp followed directly by the stored userMobile, with no
        // separator.
        assertTrue(text, text.contains("\nUser Name: Mikko\nKriyo ID: +358401234567\nSchool Name: Sunny Preschool\nApp Version: 1.0"));
        // The model value depends on the runtime, so only its label is checked.
        assertTrue(text, text.contains("\nDevice Model: "));

        activity.findViewById(R.id.feedback_layout).performClick();
        mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("FeedBack for Finnish Parent Android app", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void withoutAMailAppAToastSaysSo() {
        // With this set, starting an intent that no activity matches throws, as on a device; the
        // screen is expected to answer that with a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.issue_layout).performClick();
        assertEquals("No activity found to send mail", ShadowToast.getTextOfLatestToast());
    }

    // A sandbox of its own, so that the SDK's statics start here and watch this test's app.
    @Config(instrumentedPackages = "com.google.firebase.analytics")
    @Test
    public void eachResumeLogsAScreenViewWithFirebaseAnalytics() throws InterruptedException {
        // The SDK starts with the first resume's call, after the activity resumed, so it takes
        // that one for the background; it logs the next, on its own thread.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        // The resume after this pause is the second one, which is the one expected in the log.
        controller.pause().resume();
        // Polls up to 100 times at 100 ms, about ten seconds in all, idling the main looper each
        // round so that work posted from the SDK's thread can run.
        for (int i = 0; i < 100 && !screenViewLogged(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screenViewLogged());
    }

    private static boolean screenViewLogged() {
        // Scans every FA log line for this exact message, which names the screen Send feedback and
        // the class FeedBackFragment.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) {
            if (item.msg.equals("Logging screen view with name, class: Send feedback, FeedBackFragment")) {
                return true;
            }
        }
        return false;
    }
}
