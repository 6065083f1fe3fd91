/*
 * Robolectric tests of MainActivity, started through Start with a stored sample sign-in. One
 * drives navigation: the bar's QR entry puts ChildQRCodeFragment in the container, Back brings the
 * bar back and unlocks the drawer, and the drawer's feedback entry opens FeedBackFragment. The
 * other checks the permission helper, with this class as the listener recording each answer in
 * order.
 */
package com.lorrelix.kriyo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.Start;
import com.lorrelix.kriyo.fragments.ChildQRCodeFragment;
import com.lorrelix.kriyo.fragments.FeedBackFragment;
import com.lorrelix.kriyo.utils.PermissionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest implements PermissionListener {
    /**
     * Holds answers in arrival order: a List of denied names from onDenied, or the Integer code
     * from onGranted, so one equality check covers both order and content.
     */
    private final List<Object> answers = new ArrayList<>();

    @Test
    public void barAndDrawerOpenEachEntryAndBackReturnsHome() throws Exception {
        MainActivity activity = Start.<MainActivity>launch().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        activity.bnve.setSelectedItemId(R.id.nav_qr);
        // Fragment transactions commit later on the main looper, so idling runs them before the
        // container is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChildQRCodeFragment);
        // Pops the only back stack entry, so the listener's empty-stack branch calls showHome.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.bnve.getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));

        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Dispatches through the menu as a tap would, which reaches the listener set on the
        // navigation view.
        navigation.getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FeedBackFragment);
    }

    @Test
    public void requestPermissionsAnswersGrantedAtOnceAndDeniedFromTheSystem() throws Exception {
        MainActivity activity = Start.<MainActivity>launch().get();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // The permission is not held yet, so the helper asks the system and stores this listener.
        activity.requestPermissions(activity, storage, 101, this);
        assertEquals(storage[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Feeds back a refusal, which should record a list holding the one name.
        activity.onRequestPermissionsResult(101, storage, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(activity.getApplication()).grantPermissions(storage);
        // Now nothing is missing, so onGranted(101) is called directly with no second system
        // request.
        activity.requestPermissions(activity, storage, 101, this);
        assertEquals(List.of(List.of(storage[0]), 101), answers);
    }

    @Override
    public void onGranted(int what) {
        answers.add(what);
    }

    @Override
    public void onDenied(List<String> permissions) {
        answers.add(permissions);
    }
}
