/*
 * Wraps the Android UI calls the program repeats: short and long toasts, a yes/no alert, posting
 * notifications through the application's NotificationManager, and formatting of times, byte
 * counts and file-type icons for list rows. showNotification reads ObmeRixApplication.INSTANCE, so
 * it needs the application to be created first. FILE_TYPE_ICONS follows the numbering of the
 * GlobalVariables FILE_TYPE constants.
 */
package com.obmerix.android.util;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.Toast;

import com.obmerix.android.R;
import com.obmerix.android.activities.ObmeRixApplication;

import java.text.DateFormat;
import java.util.Date;

/**
 * Toasts, the yes/no dialog, notifications and the texts and icons the lists show.
 */
public final class UIUtils {

    /**
     * Indexed by the file type byte in the order of the GlobalVariables FILE_TYPE constants, 0
     * audio to 5 applications; reordering it changes every row's icon.
     */
    private static final int[] FILE_TYPE_ICONS = { R.drawable.type_audio, R.drawable.type_pictures, R.drawable.type_videos,
            R.drawable.type_documents, R.drawable.type_ringtones, R.drawable.type_applications };

    private UIUtils() {
    }

    public static void showShortMessage(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing without a context (no screen showing).
     */
    public static void showLongMessage(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static void showYesNoDialog(Context context, int messageId, int titleId, DialogInterface.OnClickListener yesListener) {
        // The no button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(context).setTitle(titleId).setMessage(messageId).setPositiveButton(android.R.string.yes, yesListener)
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Posts a notification that opens the intent and goes when touched, on its channel (made on
     * Android 8 and later).
     */
    public static void showNotification(int id, String channelId, String channelName, String title, String text, PendingIntent intent) {
        Context context = ObmeRixApplication.INSTANCE;
        NotificationManager manager = ObmeRixApplication.INSTANCE.getNotificationManager();
        Notification.Builder builder;
        // Channels exist from Android 8 (API 26); creating one whose id is already registered
        // updates it rather than adding a second, so calling this on every notification is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        // Posting with an id that is already shown replaces that notification instead of adding
        // another.
        manager.notify(id, builder.setSmallIcon(R.drawable.icon).setContentTitle(title).setContentText(text).setContentIntent(intent)
                .setAutoCancel(true).build());
    }

    public static String formatDate(Date date) {
        // Gives only the time of day, in the locale's short style; the date part is dropped.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    /**
     * For example 1536 gives "1.5 KB".
     */
    public static String getBytesInHuman(long bytes) {
        String[] units = { "B", "KB", "MB", "GB", "TB" };
        double size = bytes;
        int unit = 0;
        // Divides by 1024 until under 1024 or at TB: 1536 stops at 1.5 KB, and 3221225472 stops at
        // 3.0 GB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Whole bytes print without decimals, for example 512 B; String.format uses the default
        // locale, so the decimal mark may be a comma.
        return unit == 0 ? bytes + " B" : String.format("%.1f %s", size, units[unit]);
    }

    /**
     * The icon of a file type (0 audio ... 5 applications); documents' for an unknown type.
     */
    public static int getFileTypeIcon(byte fileType) {
        // A negative or too-large type falls back to the documents icon.
        return fileType >= 0 && fileType < FILE_TYPE_ICONS.length ? FILE_TYPE_ICONS[fileType] : R.drawable.type_documents;
    }
}
