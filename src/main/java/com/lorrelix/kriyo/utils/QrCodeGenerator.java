/*
 * Draws text as a square QR code by copying each cell of ZXing's bit matrix into an ARGB pixel
 * array.
 */
package com.lorrelix.kriyo.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QrCodeGenerator {
    private static final int SIZE = 500;

    /** Draws the QR code of text, black on white, SIZE pixels square. */
    public static Bitmap encodeAsBitmap(String text) {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        } catch (WriterException e) {
            // An encoding failure, for example text too long for any QR version, surfaces as an
            // unchecked exception.
            throw new IllegalArgumentException(e);
        }
        int[] pixels = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // The pixels are stored row by row, so (x, y) sits at y*SIZE+x; for example, (3,
                // 2) lands at 1003. Note that matrix.get takes x first.
                pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
    }
}
