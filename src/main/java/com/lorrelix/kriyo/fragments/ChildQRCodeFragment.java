/*
 * Shows an attendance QR code for the currently selected child and lets the user save the rendered
 * card as a JPEG under Downloads. onCreate reads the child once from shared preferences, and
 * onViewCreated adjusts the host MainActivity's toolbar and navigation, binds the views, fills in
 * the texts and encodes the child's school id and id into the QR image. The download button leads
 * to loadView, which snapshots a layout into a bitmap. On Android 10 and later it writes that
 * bitmap through MediaStore; below that it writes it into the public Downloads folder, after
 * asking for storage permission on 6.0 to 9. A successful save ends in sendNotification, which
 * posts a notification that opens the saved image.
 */
package com.lorrelix.kriyo.fragments;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.constants.AppConstants;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.PermissionListener;
import com.lorrelix.kriyo.utils.QrCodeGenerator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ChildQRCodeFragment extends Fragment {
    private ImageView qrImage;
    private FloatingActionButton qrDownload;
    /**
     * Loaded once in onCreate and never refreshed; the hint text, the QR payload and the saved
     * file name all read it without a null check, so a current child must be stored before this
     * fragment is shown.
     */
    private Details currentChild;
    private TextView qrHintTxt, childSchoolName;
    private Shared sp;
    /**
     * Created lazily in sendNotification on Android 8.0 and later, together with mChannel, and
     * kept so later downloads in the same fragment reuse them.
     */
    private NotificationManager notifManager;
    NotificationChannel mChannel;
    /**
     * Its drawing is what gets saved, so the file shows whatever this layout contains at the
     * moment of the click.
     */
    private LinearLayout linearLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp =  new Shared();
        currentChild = sp.getCurrentChiled(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_child_att_qr_lay, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity()!=null){
            // The casts below require the host activity to be MainActivity; the QR screen hides
            // the bottom navigation, the child selector and the notification icon, and shows a
            // centered title instead.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity)getActivity()).lockDrawer();
            ((MainActivity)getActivity()).bnve.setVisibility(View.GONE);
            ((MainActivity)getActivity()).childImage.setVisibility(View.GONE);
            ((MainActivity)getActivity()).center_title1.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity)getActivity()).imgNoti.setVisibility(View.GONE);
            ((MainActivity)getActivity()).center_title1.setText("Attendance QR");
        }
        // Must run before the next lines, because they and goToGenerate use the fields it binds.
        initView(view);
        qrHintTxt.setText("Scan this QR to mark the check-in/out of "+currentChild.getFirstname());
        childSchoolName.setText(currentChild.getSchoolname());
        goToGenerate();
        qrDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity()!=null){
                    // Below Android 10 the file goes to the shared Downloads folder, which needs
                    // WRITE_EXTERNAL_STORAGE. That is a runtime permission from 6.0 on, requested
                    // here with code 101, and is granted at install below 6.0. From Android 10 on,
                    // MediaStore is used and no permission is requested.
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ((MainActivity) getActivity()).requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101, new PermissionListener() {

                                @Override
                                public void onGranted(int what) {
                                    // The progress dialog is shown before saving; loadView
                                    // dismisses it on both the success and the failure paths.
                                    MyProgressDialog.show(getActivity(), R.string.wait_message);
                                    loadView();
                                }

                                @Override
                                public void onDenied(List<String> permissions) {

                                }
                            });
                        }else {
                            MyProgressDialog.show(getActivity(), R.string.wait_message);
                            loadView();

                        }

                    }else {
                        MyProgressDialog.show(getActivity(), R.string.wait_message);
                        loadView();

                    }

                }

            }
        });

    }

    /**
     * Captures linearLayout as a bitmap and saves it as a JPEG named "<first name>'s QR Code
     * <timestamp>.jpg" under Download/Finnish/FinnishQRCodes. It toasts and notifies on success,
     * and dismisses the progress dialog on every path. Any Throwable is caught, so a failure only
     * shows "Failed to save QR Code".
     */
    public void loadView(){
        try {
            // The drawing cache is turned on only long enough to copy it into a bitmap.
            linearLayout.setDrawingCacheEnabled(true);
            Bitmap bmp = Bitmap.createBitmap(linearLayout.getDrawingCache());
            linearLayout.setDrawingCacheEnabled(false);
            OutputStream fOut = null;
            Calendar cal = Calendar.getInstance();
            System.out.println("Current time => " + cal.getTime());
            // Dots instead of colons keep the time valid in a file name; 14:05:09 becomes
            // "14.05.09".
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US);
            String formatted = format1.format(cal.getTime());
            String fileName = currentChild.getFirstname();
            // Replaces each of \ / : * ? " < > | with an underscore so the name stays a single
            // path segment; a first name "A/B" becomes "A_B".
            fileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = getActivity().getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName+ "'s QR Code " + formatted + ".jpg");
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                // With the constants this resolves to Download/Finnish/FinnishQRCodes, the same
                // folder the legacy branch builds by hand.
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS +  File.separator + AppConstants.FILE_DIRECTORY + File.separator + AppConstants.FILE_NAME_PREFIX + "QRCodes");
                // MediaStore creates the Downloads entry and returns its content Uri, which is
                // then opened for writing and later handed to the notification.
                Uri imageUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                try {
                    fOut = resolver.openOutputStream(imageUri);
                    // Quality 100 is the highest JPEG quality.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                    AppController.getInstance().setToast("QR Code downloaded to Download/"+AppConstants.FILE_DIRECTORY);
                    sendNotification(imageUri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    MyProgressDialog.dismiss();
                    AppController.getInstance().setToast("Failed to save QR Code");
                    return;
                } finally {
                    if (fOut != null) fOut.close();
                }

            }else {
                // Before Android 10 the same Finnish/FinnishQRCodes folders are created directly
                // under the public Downloads directory; mkdirs is harmless when they already
                // exist.
                File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File folder = new File(root.getAbsolutePath(), AppConstants.FILE_DIRECTORY);
                folder.mkdirs();
                File subFolder = new File(folder.getAbsolutePath(), AppConstants.FILE_NAME_PREFIX+"QRCodes");
                if (!subFolder.exists()) {
                    subFolder.mkdirs();
                }
                File imageFile = new File(subFolder.getAbsolutePath(), fileName+ "'s QR Code " + formatted + ".jpg");
                try {
                    fOut = new FileOutputStream(imageFile);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                    // Asks the media scanner to index the new file so gallery and file apps list
                    // it.
                    scanFile(imageFile.getAbsolutePath());
                    // A FileProvider content Uri lets the viewer opened from the notification be
                    // granted read access; the authority string has to match a provider that the
                    // app declares.
                    Uri uri = FileProvider.getUriForFile(getActivity(), "com.lorrelix.finnish.fileprovider", imageFile);
                    AppController.getInstance().setToast("QR Code downloaded to Download/"+AppConstants.FILE_DIRECTORY);
                    sendNotification(uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    MyProgressDialog.dismiss();
                    AppController.getInstance().setToast("Failed to save QR Code");
                    return;
                } finally {
                    if (fOut != null) fOut.close();
                }
            }
            // Reached only after one of the two write branches succeeded.
            MyProgressDialog.dismiss();
            AppController.getInstance().setToast(currentChild.getFirstname()+"'s QR Code downloaded toFinnishQRCodes");
        }catch (Throwable e){
            e.printStackTrace();
            MyProgressDialog.dismiss();
            AppController.getInstance().setToast("Failed to save QR Code");
        }
    }

    /**
     * Requests indexing of a single path with no MIME type hint; the completion callback does
     * nothing.
     */
    private void scanFile(String path) {
        MediaScannerConnection.scanFile(getContext().getApplicationContext(),
                new String[] { path }, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    private void goToGenerate() {
        // The QR payload is the school id and the child id joined by a comma, e.g. school "S1" and
        // child "C9" encode "S1,C9".
        Bitmap bitmap= QrCodeGenerator.encodeAsBitmap(currentChild.getSchoolid()+","+currentChild.get_id());
        qrImage.setImageBitmap(bitmap);
    }




    private void initView(View view) {
        qrHintTxt=view.findViewById(R.id.tx_qr_hint);
        childSchoolName=view.findViewById(R.id.tx_school_name);
        qrDownload=view.findViewById(R.id.qr_download);
        qrImage=view.findViewById(R.id.qr_image);
        linearLayout=view.findViewById(R.id.linear_lay);
    }

    /**
     * Builds a view intent for the saved image and posts it as a "Download Successful"
     * notification. On Android 8.0 and later it first ensures channel "0" exists and posts one
     * notification with a time-based id. On every version it then posts another notification with
     * the fixed id 123, which a later download replaces.
     */
    public void sendNotification(Uri uri) {
        int notifyID = 123;
        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent;
        Intent intent=  new Intent(Intent.ACTION_VIEW);
        // Both branches set the same data and type; from 6.0 on the grant flags let the opened
        // viewer read the content Uri.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            intent.setDataAndType(uri,"image");//uri From fileprovider to receiving app
        }else {
            intent.setDataAndType(uri,"image");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // The current time cast to int serves as the request code, so each download gets its own
        // PendingIntent instead of updating an earlier one; from Android 12 on, a mutability flag
        // such as FLAG_IMMUTABLE is mandatory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(AppController.getInstance(),(int) System.currentTimeMillis(), intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(AppController.getInstance(),(int) System.currentTimeMillis(), intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        }else {
            contentIntent = PendingIntent.getActivity(AppController.getInstance(),(int) System.currentTimeMillis(), intent,PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notifManager == null) {
                notifManager = (NotificationManager) AppController.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // Create the NotificationChannel
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The channel is created at most once per fragment instance; later calls reuse
            // mChannel.
            if (mChannel == null) {
                mChannel = new NotificationChannel("0", "Download Successful", importance);
                mChannel.enableVibration(true);
                notifManager.createNotificationChannel(mChannel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(AppController.getInstance(),"0");
            builder.setContentTitle("Download Successful")                            // required
                    .setSmallIcon(R.drawable.ic_file_download_black_24dp)   // required
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_file_download_black_24dp))
                    .setContentIntent(contentIntent)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            Notification notification = builder.build();
            // A time-based id makes each download a separate notification rather than replacing
            // the previous one.
            notifManager.notify((int)System.currentTimeMillis(), notification);
        }
        // This builder has no channel id; it is used on all versions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(AppController.getInstance());
        builder.setSmallIcon(R.drawable.ic_file_download_black_24dp);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_file_download_black_24dp));
        builder.setContentTitle("Download Successful");
        NotificationManager manager = (NotificationManager) AppController.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notifyID, builder.build());
    }
}
