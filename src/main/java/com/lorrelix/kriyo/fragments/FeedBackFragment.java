/*
 * Offers two tappable rows that open a Gmail compose screen addressed to a support address, one
 * for reporting an issue and one for general feedback. send collects the current child, the user
 * profile, the stored country code and phone number, the app version, the device model, the
 * Android version, the time and the screen size into the mail body below an empty description
 * section. onViewCreated configures the host MainActivity's chrome and wires the rows, and
 * onResume logs a screen view to Firebase Analytics.
 */
package com.lorrelix.kriyo.fragments;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.UserProfile;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.shardpreferences.Shared;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FeedBackFragment extends Fragment {
    private RelativeLayout issueLayout,feedbackLayout;
    Details currentUser;
    Shared sp=new Shared();
    /**
     * Only version is written, by send; it keeps its previous value, null on the first call, if
     * the package lookup fails.
     */
    String device, model, version,
            AndroidVersion;
    String PhoneModel;

    public FeedBackFragment(){

    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feedback_frag,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // There is no null check here, so the fragment must already be attached to a MainActivity
        // when its view is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((MainActivity)getActivity()).lockDrawer();
        ((MainActivity)getActivity()).bnve.setVisibility(View.GONE);
        ((MainActivity)getActivity()).childImage.setVisibility(View.VISIBLE);
        ((MainActivity)getActivity()).center_title1.setVisibility(View.VISIBLE);
        ((MainActivity)getActivity()).childSelLay.setVisibility(View.GONE);
        ((MainActivity)getActivity()).imgNoti.setVisibility(View.GONE);
        ((MainActivity)getActivity()).center_title1.setText("FeedBack");
        initView(view);
        issueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 selects the issue subject in send and type 0 the feedback subject.
                send(1);
            }
        });
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(0);
            }
        });
    }

    private void send(int type) {
        // Both are read again on every tap and dereferenced while building the body, so a current
        // child and a user profile must be stored.
        Details currentChild= sp.getCurrentChiled(getActivity());
        UserProfile userProfile=sp.getuserProfile(getActivity());

        String PhoneModel = android.os.Build.MODEL;
        String AndroidVersion = android.os.Build.VERSION.RELEASE;
        Date c = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        String formattedDate = df.format(c);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // widthPixels and heightPixels are raw pixel counts for the default display.
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        double x = Math.pow(width/(double)displayMetrics.densityDpi, 2);
        double y = Math.pow(height/(double)displayMetrics.densityDpi, 2);
        // The diagonal in inches is sqrt((w/dpi)² + (h/dpi)²); 1080×1920 at 480 dpi gives
        // sqrt(2.25² + 4²) = sqrt(21.0625) ≈ 4.5894, which the format prints with up to four
        // decimals.
        double screenInches = Math.sqrt(x+y);
        DecimalFormat precision = new DecimalFormat("###.####");
        String sScreenInches= precision.format(screenInches);

        // The ID in the body is the country code followed directly by this number, with no
        // separator.
        String kID=sp.getUserMobile(getActivity());
        String ccp=sp.getCcp(getActivity());
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The user info block holds the first name, the concatenated ID, the current child's
        // school name and the app version.
        String optInfo = "User Info:"
                + "\nUser Name: " + userProfile.getFirstname()
                + "\nKriyo ID: " +ccp+ kID
                + "\nSchool Name: " + currentChild.getSchoolname()
                + "\nApp Version: " + version;

        String sysInfo = "System Info:"
                + "\nDevice Model: " + PhoneModel
                + "\nAndroid Version: " + AndroidVersion
                + "\nCurrent Time: " + formattedDate
                + "\nDevice Width (in DP):" + width
                + "\nDevice Height (in DP): " + height
                + "\nScreen Height (in Inches):" + sScreenInches;

        Intent intent = new Intent(Intent.ACTION_SEND);
        // Restricting the intent to the Gmail package means startActivity throws when Gmail is
        // missing; that is caught below and shown as a toast.
        intent.setPackage("com.google.android.gm");
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@support.example"});
        // The message/rfc822 type marks the intent as an email for ACTION_SEND.
        intent.setType("message/rfc822");
        // The body starts with a "Description:" heading and blank lines so the user can write
        // above the collected user and system info.
        intent.putExtra(Intent.EXTRA_TEXT, "" + "Description:\n\n\n" + "\n"+ optInfo + "\n" + "\n"+ sysInfo);
        // A type other than 0 or 1 leaves the subject unset.
        if (type==0){
            intent.putExtra(Intent.EXTRA_SUBJECT, "FeedBack for Finnish Parent Android app");
        }else if (type==1){
            intent.putExtra(Intent.EXTRA_SUBJECT, "Issue in Finnish Parent Android app");
        }

        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            AppController.getInstance().setToast("No activity found to send mail");
        }
    }


    private void initView(View view) {
        issueLayout=view.findViewById(R.id.issue_layout);
        feedbackLayout=view.findViewById(R.id.feedback_layout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Guarded because onResume can run when no activity is attached; it logs a screen-view
        // event on each resume.
        if (getActivity()!=null){
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Send feedback");
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "FeedBackFragment");
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }
}
