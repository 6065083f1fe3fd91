/*
 * Hosts the home screen inside a drawer layout, with a bottom bar and a side navigation view that
 * both report to the same item handler. Picking an entry replaces the container's fragment and
 * pushes that change on the back stack. A back stack listener calls showHome once the stack is
 * empty again. The home views are public fields and lockDrawer is public, so other code can hide
 * the views and lock the drawer. A permission helper keeps one listener and answers it from the
 * system's result callback.
 */
package com.lorrelix.kriyo.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.fragments.ChildQRCodeFragment;
import com.lorrelix.kriyo.fragments.FeedBackFragment;
import com.lorrelix.kriyo.utils.PermissionListener;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * Public so that fragments and tests can change or check these views; showHome sets them back.
     */
    public BottomNavigationView bnve;
    public ImageView childImage, imgNoti;
    public TextView center_title1;
    public LinearLayout childSelLay;
    private DrawerLayout drawer;
    /**
     * Holds the listener of the latest requestPermissions call that had to ask the system; a later
     * such call replaces it, so only the last caller is answered.
     */
    private PermissionListener permissionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawer = findViewById(R.id.drawer_layout);
        bnve = findViewById(R.id.bnve);
        childImage = findViewById(R.id.child_image);
        imgNoti = findViewById(R.id.img_noti);
        center_title1 = findViewById(R.id.center_title1);
        childSelLay = findViewById(R.id.child_sel_lay);
        // This class implements both listener interfaces, so bar picks and drawer picks reach the
        // same onNavigationItemSelected.
        bnve.setOnNavigationItemSelectedListener(this);
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // A count of zero means the last pushed screen was popped. The listener fires only
                // on changes, so nothing runs during create.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    showHome();
                }
            }
        });
    }

    /** Opens the entry's screen over home; Back returns home. */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Closing first keeps a drawer pick from leaving the drawer open over the new screen; it
        // does nothing for bar picks.
        drawer.closeDrawers();
        // Any id other than nav_qr, such as nav_feedback, opens FeedBackFragment. Because of
        // addToBackStack(null), Back pops this transaction, the count drops to 0, and the listener
        // calls showHome.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, item.getItemId() == R.id.nav_qr ? new ChildQRCodeFragment() : new FeedBackFragment())
                .addToBackStack(null)
                .commit();
        // Returning true lets the bottom bar show the item as selected.
        return true;
    }

    /**
     * Shows the bar, child picker, child image and notification icon, hides the centered title,
     * and unlocks the drawer.
     */
    private void showHome() {
        bnve.setVisibility(View.VISIBLE);
        childImage.setVisibility(View.VISIBLE);
        childSelLay.setVisibility(View.VISIBLE);
        imgNoti.setVisibility(View.VISIBLE);
        center_title1.setVisibility(View.GONE);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void lockDrawer() {
        // Keeps the drawer shut, so a swipe cannot open it, until showHome unlocks it.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Calls onGranted(requestCode) when all permissions are held; otherwise asks for the missing
     * ones and answers from onRequestPermissionsResult.
     */
    public void requestPermissions(Activity activity, String[] permissions, int requestCode, PermissionListener listener) {
        // Only permissions not yet granted are collected, so the system is asked only for those;
        // an empty array leaves this list empty and answers onGranted at once.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onGranted(requestCode);
            return;
        }
        // Stored only when the system will be asked, because only then does the answer come later.
        permissionListener = listener;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If, say, two permissions were asked for and one was refused, onDenied gets that one name
        // and the request code is not passed on.
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            permissionListener.onGranted(requestCode);
        } else {
            permissionListener.onDenied(denied);
        }
    }
}
