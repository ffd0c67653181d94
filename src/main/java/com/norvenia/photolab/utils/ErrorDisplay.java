/*
 * Turns a Throwable into a user-facing message and icon and shows them in a custom toast that
 * stays long and sits centered. getErrorMessage picks a localized string by testing exception
 * types in a fixed order, most specific first. showErrorToast logs the throwable, inflates
 * error_toast, and fills its message view from getErrorMessage and getErrorIcon.
 */
package com.norvenia.photolab.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norvenia.ghongay.R;
import com.norvenia.photo.opeapi.exceptions.NoFace;
import com.norvenia.photo.opeapi.exceptions.OpeApiException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("unused")
public class ErrorDisplay {

    public static String getErrorMessage(Resources resources, Throwable throwable) {
        String result;
        // The three specific checks must stay ahead of the final else, or those exceptions would
        // get the generic error_io text.
        if(throwable instanceof IOException) {
            if ((throwable instanceof ExternalStorageAbsent)) {
                result = resources.getString(R.string.error_io_absent_external);
            } else if(throwable instanceof BitmapUtils.CouldNotOpenImageException) {
                result = resources.getString(R.string.error_io_could_not_open_photo);
            } else if(throwable instanceof BitmapUtils.InvalidImageException) {
                result = resources.getString(R.string.error_no_image);
            } else {
                String msg = throwable.getMessage();
                result = resources.getString(R.string.error_io,
                        TextUtils.isEmpty(msg) ? "0" : msg);
            }
        } else if(throwable instanceof ActivityNotFoundException) {
            result = resources.getString(R.string.error_activity_not_found,
                    throwable.getMessage());
        } else if(throwable instanceof NoFace) {
            result = resources.getString(R.string.error_opeapi_no_face,
                    throwable.getMessage());
        } else if(throwable instanceof OpeApiException) {
            // The API exception's own message is shown as is, without a resource string.
            result = throwable.getMessage();
        } else if (throwable instanceof OutOfMemoryError) {
            result = resources.getString(R.string.error_out_of_memory);
        } else if(throwable instanceof XmlPullParserException) {
            // XML parse failures are reported as a lost connection.
            result = resources.getString(R.string.no_connection);
        } else {
            result = resources.getString(R.string.error_unknown, throwable.getMessage());
        }

        return result;
    }

    public static void showErrorToast(Context context, String logTag, Throwable throwable) {
        // Logged at error level with the full stack trace before anything is shown.
        Log.e(logTag, "error", throwable);

        Resources resources = context.getResources();
        Toast toast = new Toast(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the toast owns the view.
        View toastLayout = inflater.inflate(R.layout.error_toast, null, false);
        TextView messageView = (TextView)toastLayout.findViewById(android.R.id.message);
        messageView.setText(getErrorMessage(resources, throwable));
        // The icon is placed to the left of the text.
        messageView.setCompoundDrawablesWithIntrinsicBounds(
                getErrorIcon(resources, throwable), null, null, null);
        toast.setView(toastLayout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private static Drawable getErrorIcon(Resources resources, Throwable throwable) {
        // Order matters here. ExternalStorageAbsent and NoFace are tested before the IOException
        // case. Other IOExceptions, except InvalidImageException, get the internet icon, and
        // everything else gets the generic icon.
        return (throwable instanceof ExternalStorageAbsent) ?
                resources.getDrawable(R.drawable.error_icon) :
                (throwable instanceof NoFace) ?
                        resources.getDrawable(R.drawable.error_face) :
                        ((throwable instanceof IOException) &&
                                !(throwable instanceof BitmapUtils.InvalidImageException)) ?
                                resources.getDrawable(R.drawable.error_internet) :
                                resources.getDrawable(R.drawable.error_icon);
    }
}
