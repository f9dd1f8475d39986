/*
 * Takes the JPEG bytes delivered by the camera callback and passes them to a background task. That
 * task writes a timestamped file under the public Pictures directory, tags its EXIF orientation
 * and asks the media scanner to index it. It then decodes a downsampled, rotated thumbnail and
 * posts a big-picture notification that opens the file. A progress dialog is shown on the UI
 * thread before the work starts and dismissed after it ends. The thumbnail field connects the
 * notification step with the final cleanup.
 */
package com.pelritec.reliable.flashlight2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

//saves a taken picture and shows a notification with a preview of it
public class PictureSaver
        implements Camera.PictureCallback {
    /**
     * Used for the dialog, media-scanner broadcast, display density and notification service.
     */
    private final Context context;
    private ProgressDialog progressDialog;
    /**
     * Set in the background step and recycled after the notification is posted; cleanUp checks it
     * again.
     */
    private Bitmap thumbnail;

    public PictureSaver(Context context) {

        this.context = context;
        // The dialog is only created here; onPreExecute shows it.
        progressDialog = new ProgressDialog(context);
    }

    //calculate how much to less size the image
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Returns a power of two; for example, a 4000x3000 image with a 512x256 request starts at
        // halves 2000 and 1500, doubles to 2, then 4, and stops because 500 is not above 512,
        // giving 4 and a 1000x750 decode.
        int inSampleSize = 1;

        // An image already within both bounds keeps a sample size of 1, meaning no downsampling.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // The loop stops as soon as either halved dimension would drop to its requested size,
            // so both decoded dimensions stay at or above the request.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    //rotate a Bitmap
    public static Bitmap rotateBitmap(Bitmap source, int angle) {

        int w = source.getWidth();
        int h = source.getHeight();
        Matrix matrix = new Matrix();

        matrix.postRotate(angle);

        // Filtering smooths the rotated pixels; the result is a new bitmap, so the caller still
        // owns the source and recycles it, and a 90-degree turn swaps width and height.
        return Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
    }

    //ask the media scanner to pick up the file so it is shown to the user
    private void notifyMediaScanner(File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        SaveImageTask saveImageTask = new SaveImageTask();
        // The bytes are passed through a field because the task is executed with an empty Void
        // array.
        saveImageTask.data = data;
        saveImageTask.execute(new Void[0]);
    }

    private class SaveImageTask
            extends AsyncTask {

        public byte[] data = null;

        protected Void saveImage(Void... params) {
            // The timestamp has one-second precision, so two pictures in the same second get the
            // same name and the later one replaces the earlier.
            SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            Date now = new Date();
            String timeStamp = timeStampFormat.format(now);

            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "ReliableFlashlight" + File.separator + timeStamp + ".jpg";
            File file = new File(path);
            // mkdirs on the full path also creates a directory named after the file; the delete
            // below removes it, or an older file, so the stream can create a regular file.
            file.mkdirs();

            if (file.exists()) {
                file.delete();
            }

            try {
                FileOutputStream fos = new FileOutputStream(file);
                // finally closes the stream even when the write fails, and the IOException then
                // reaches the catch below.
                try {
                    fos.write(data); //save the file to the disk
                } finally {
                    fos.close();
                }
                ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
                // The orientation tag is always set to 90 degrees after the file is closed,
                // matching the 90-degree turn applied to the thumbnail.
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
                exifInterface.saveAttributes();

                notifyMediaScanner(file);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels, and
                // calculateInSampleSize needs both.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);

                // The requested size is scaled by half the density; for example, density 3 gives
                // 768 by 384.
                final float density = context.getResources().getDisplayMetrics().density;

                //set the size to decrease the image preview
                options.inSampleSize = calculateInSampleSize(options, (int) ((256 * 2) * (density / 2)), (int) ((128 * 2) * (density / 2)));
                // This must be reset before the second decode, or that decode would again return
                // only bounds and no bitmap.
                options.inJustDecodeBounds = false;

                //decrease the sample size on the image
                Bitmap sourceBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                thumbnail = rotateBitmap(sourceBitmap, 90);
                // rotateBitmap returned a new bitmap, so the full decoded source is freed right
                // away.
                sourceBitmap.recycle();

                // This posts the notification from the background thread.
                showPictureNotification(file);
            } catch (IOException e) {
                // Any IOException ends the save without a notification, but onPostExecute still
                // dismisses the dialog.
                Log.d("Info", "File not found: " + e.getMessage());
            }

            return null;
        }

        private void showPictureNotification(File file) {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(android.R.drawable.ic_menu_gallery);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(Uri.fromFile(file), "image/*");
            // The pending intent opens the saved file with an image viewer when the notification
            // is tapped.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 12, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            builder.setTicker("Picture taken");
            builder.setContentTitle("New picture from flashlight");
            builder.setContentText("View in full screen mode");
            builder.setAutoCancel(true);

            NotificationCompat.BigPictureStyle notifStyle = new NotificationCompat.BigPictureStyle(builder);
            notifStyle.bigLargeIcon(thumbnail);
            notifStyle.bigPicture(thumbnail);
            notifStyle.setBigContentTitle("Picture taken");
            notifStyle.setSummaryText("Click on the image for full screen preview");
            NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification id 12 is reused, so each new picture replaces the previous picture
            // notification.
            notifyManager.notify(12, notifStyle.build());

            thumbnail.recycle();
        }

        /**
         * Runs on the UI thread after the background work, whether or not saving succeeded.
         */
        protected void cleanUp(Void v) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (thumbnail != null) {
                thumbnail.recycle();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because onPictureTaken executes the task with a Void array.
            return saveImage((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            cleanUp((Void) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Saving, Please wait");
            // Non-cancelable, so the user cannot dismiss the dialog while the file is being
            // written.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
