/*
 * Stateless static helpers. The dp and screen helpers read the context's DisplayMetrics, and the
 * date helpers build Calendars in the default time zone. The permission checks either return true
 * or start an asynchronous request under a fixed request code, and the bitmap helpers turn an EXIF
 * orientation into a Matrix transform.
 */
package fr.valvitia.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.util.TypedValue;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Date;

/**
 * Small shared helpers: units, dates, permissions and bitmaps.
 */
public class SFUtils {

    /**
     * The request codes the activity's onRequestPermissionsResult receives, so it can tell the
     * camera request from the storage request.
     */
    public static final int REQUEST_PERMISSION_VIDEO = 124;
    public static final int REQUEST_PERMISSION_WRITE = 125;

    public static int getValueInDP(Context context, int dp)
    {
        // Multiplies by the screen density and truncates: 30 dp is 60 px at density 2.0, and 20 dp
        // at density 2.625 gives 52.5, stored as 52.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The text of R.string.<name>, or the generic error when no such string exists or the name is a number.
     */
    public static String getStringResourceByName(String name, Context context)
    {
        int id = 0;
        try
        {
            Integer.parseInt(name); // getIdentifier takes a number as the id itself, which no string has
        }
        catch (NumberFormatException e)
        {
            // getIdentifier returns 0 for an unknown name, which the fallback below handles.
            id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        }
        if (id == 0)
        {
            id = context.getResources().getIdentifier("Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement", "string", context.getPackageName());
        }
        return context.getString(id);
    }

    /**
     * month is 0-based, as DatePicker gives it.
     */
    public static Date getDate(int year, int month, int day)
    {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field first, so the result is local midnight with no leftover time:
        // getDate(y, 0, 15) gives 15 January of year y at 00:00:00.000.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    /**
     * Keeps today's date and replaces only the time: getDate(18, 30) is today at 18:30:00.000.
     */
    public static Date getDate(int hourOfDay, int minute)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Completed years from first to last; 0 when first is null.
     */
    public static int getDiffYears(Date first, Date last)
    {
        if (first == null)
        {
            return 0;
        }
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(last);
        // The year difference is lowered by one when the anniversary has not yet come: born on 20
        // May and measured on 19 May 24 years later, the months match and 20 > 19, so 24 - 1 = 23.
        int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH)
                || (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DAY_OF_MONTH) > b.get(Calendar.DAY_OF_MONTH)))
        {
            diff--;
        }
        return diff;
    }

    public static double getHoursBetween(Date start, Date end)
    {
        // Milliseconds divided by 3,600,000: 90 minutes gives 1.5, and end before start gives a
        // negative value.
        return (end.getTime() - start.getTime()) / 3600000.0;
    }

    public static boolean isSameDay(Date a, Date b)
    {
        if (a == null || b == null)
        {
            return false;
        }
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        // Compares year and day of year in the default time zone, so two instants only minutes
        // apart across midnight count as different days.
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * True when the camera may be used; otherwise asks for it with request code 124.
     */
    public static boolean checkPermissionVideo(Activity activity)
    {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        // The request is asynchronous; the caller gets false now and must try again after the
        // activity receives the result for code 124.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_VIDEO);
        return false;
    }

    /**
     * Storage writes need a permission only before Android 10.
     */
    public static boolean checkPermissionWrite(Activity activity)
    {
        // From Android 10 (Q) the check short-circuits and the permission is never looked at.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE);
        return false;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation)
    {
        if (bitmap == null)
        {
            return null;
        }
        Matrix matrix = new Matrix();
        // Each case maps an EXIF orientation to a transform; postScale(-1, 1) mirrors after the
        // rotation, so TRANSPOSE is a 90 degree turn followed by a horizontal mirror.
        switch (orientation)
        {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                // Normal, undefined or unknown orientations return the same bitmap object, so
                // callers cannot assume they received a new bitmap.
                return bitmap;
        }
        // Builds a new filtered bitmap; the source bitmap is left as it is.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height)
    {
        // Scales to exactly width by height, so the aspect ratio is not kept.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
