/*
 * Robolectric tests of the attendance QR screen, opened from MainActivity's bottom bar after Start
 * stores the sample sign-in. They check that opening it hides the home views and locks the drawer.
 * They also check that its texts and QR image come from the stored child. Finally, they check that
 * the download button writes a JPEG of the card view into Downloads, then shows toasts and a
 * notification and closes the wait dialog. Two failure tests make the write fail when the stream
 * opens or when it flushes, and expect the failure toast.
 */
package com.lorrelix.kriyo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.Start;
import com.lorrelix.kriyo.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ChildQRCodeFragmentTest {
    /**
     * Set anew before each test, so each one starts on a freshly opened QR screen.
     */
    private MainActivity activity;

    @Before
    public void openAttendanceQr() throws Exception {
        activity = Start.<MainActivity>launch().get();
        // setSelectedItemId runs the bar's listener as a tap would; idling the main looper then
        // commits the fragment transaction.
        activity.bnve.setSelectedItemId(R.id.nav_qr);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's stand-in MediaStore refuses the type "image/jpg", which Android's takes;
        // the download tests serve the Downloads entry's stream themselves.
        ShadowContentResolver.registerProviderInternal("media", null);
    }

    @Test
    public void showsTheCurrentChildsQrCode() throws Exception {
        assertEquals("Attendance QR", activity.center_title1.getText().toString());
        // Each home view the screen hides. childImage is on this list, while the feedback test
        // expects it to stay visible.
        for (View hidden : new View[]{activity.bnve, activity.childSelLay, activity.childImage, activity.imgNoti}) {
            assertEquals(View.GONE, hidden.getVisibility());
        }
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        assertEquals("Scan this QR to mark the check-in/out of Aino", ((TextView) activity.findViewById(R.id.tx_qr_hint)).getText().toString());
        assertEquals("Sunny Preschool", ((TextView) activity.findViewById(R.id.tx_school_name)).getText().toString());

        // Reads back the shown bitmap's pixels and decodes them with ZXing's reader, so the check
        // is on the encoded text, not on image bytes.
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels);
        // The expected text is the stored child's schoolid, a comma, then its _id.
        assertEquals("s1,c9", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    @Test
    public void downloadSavesTheCardToDownloadsAndNotifies() throws Exception {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The screen's insert is expected to return this URI, and the notification check below
        // relies on that; the stream registered here receives the bytes written there.
        Uri saved = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        resolver.registerOutputStream(saved, jpeg);

        activity.findViewById(R.id.qr_download).performClick();

        // The first insert carries the file name and folder. The name is the child's first name, a
        // date, a time with dots between hours, minutes and seconds, and .jpg.
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        // The actual name is the failure message, so a mismatch shows what was written.
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME),
                values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("Aino's QR Code \\d{4}-\\d\\d-\\d\\d \\d\\d\\.\\d\\d\\.\\d\\d\\.jpg"));
        assertEquals("Download/Finnish/FinnishQRCodes", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Decodes the written JPEG to confirm it holds the whole card view, at the same width and
        // height as linear_lay.
        BufferedImage card = ImageIO.read(new ByteArrayInputStream(jpeg.toByteArray()));
        View captured = activity.findViewById(R.id.linear_lay);
        assertEquals(captured.getWidth(), card.getWidth());
        assertEquals(captured.getHeight(), card.getHeight());
        // showedToast matches any earlier toast, while getTextOfLatestToast reads only the last,
        // so two toasts are expected in this order.
        assertTrue(ShadowToast.showedToast("QR Code downloaded to Download/Finnish"));
        assertEquals("Aino's QR Code downloaded toFinnishQRCodes", ShadowToast.getTextOfLatestToast());
        // The first posted notification must open the saved URI when tapped.
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Download Successful", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(saved, shadowOf(notification.contentIntent).getSavedIntent().getData());
        assertWaitDialogClosed();
    }

    @Test
    public void downloadThatCannotOpenItsFileSaysSo() {
        // Nothing serves the MediaStore entry here, so opening its stream fails.
        activity.findViewById(R.id.qr_download).performClick();

        // Both failure cases share this text, and the wait dialog must close in each.
        assertEquals("Failed to save QR Code", ShadowToast.getTextOfLatestToast());
        assertWaitDialogClosed();
    }

    @Test
    public void downloadThatFailsToWriteSaysSo() {
        // Flushing throws, so here the failure comes after the stream has opened, unlike in the
        // previous test.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), new ByteArrayOutputStream() {
            @Override public void flush() throws IOException { throw new IOException(); }
        });
        activity.findViewById(R.id.qr_download).performClick();

        assertEquals("Failed to save QR Code", ShadowToast.getTextOfLatestToast());
        assertWaitDialogClosed();
    }

    /**
     * The latest dialog is expected to be the wait dialog, recognised by its wait_message text,
     * and no longer showing whether saving worked or failed.
     */
    private void assertWaitDialogClosed() {
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.wait_message), shadowOf(dialog).getMessage().toString());
        assertFalse(dialog.isShowing());
    }
}
