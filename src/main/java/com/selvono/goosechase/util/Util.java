/*
 * Static helpers for an Android app: alert dialogs and toasts, string parsing and trimming,
 * loading, downsampling, cropping, rotating and blurring bitmaps, styled spannable text with links
 * and badges, and exception reporting. The class keeps no instance state; its only field is a
 * shared time formatter. Image helpers send caught failures through logCaughtException, which
 * collects the stack frames whose class names contain the app's package name and passes them to
 * Analytics before logging. The recommended-games and review prompts read and write
 * PersistenceController flags, so each dialog appears at most once while those stored flags
 * persist.
 */
package com.selvono.goosechase.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.persistence.PersistenceController;
import com.selvono.goosechase.widgets.ProximaNovaTextView;
import com.selvono.goosechase.widgets.RoundedBackgroundSpan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Pattern;

import pub.devrel.easypermissions.EasyPermissions;

public class Util {

    /**
     * SimpleDateFormat holds mutable parse state, so this single shared instance needs outside
     * coordination if several threads format with it at the same time.
     */
    public static SimpleDateFormat debug_time_formatter = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * Run by the callback overload of showAlertDialog after its OK button has dismissed the
     * dialog.
     */
    public interface AlertCallback {
        void onAlertDismissed();
    }

    /**
     * Uses a literal "OK" label, unlike the other overloads, which take the platform's localized
     * ok string; the button only closes the dialog.
     */
    public static void showAlertDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public static void showAlertDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The callback fires only from the positive button, after dismiss; cancelling with back or an
     * outside tap closes the dialog without calling it. A null callback throws when OK is tapped.
     */
    public static void showAlertDialog(Context context, String title, String message, final AlertCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.onAlertDismissed();
            }
        });
        builder.show();
    }

    /**
     * The caller's listener sits on the positive button labelled cancel_button_text; the negative
     * button, labelled cancel_message, has no listener and just closes the dialog.
     */
    public static void showCancelDialog(Context context, String title, String message, String cancel_button_text, String cancel_message, DialogInterface.OnClickListener onPositiveButtonClicked) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(cancel_button_text, onPositiveButtonClicked);
        builder.setNegativeButton(cancel_message, null);
        builder.show();
    }

    public static void showNetworkFailureDialog(Context context) {
        showAlertDialog(context,
                context.getResources().getString(R.string.alertTitleSorry),
                context.getResources().getString(R.string.connectivityIssue));
    }

    public static void showNetworkFailureToast(Context context) {
        Toast.makeText(context, context.getResources().getString(R.string.connectivityIssueShort), Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds first name, a space and the last name's first letter, e.g. "Alex" and "Smith" give
     * "Alex S". An empty last_name throws StringIndexOutOfBoundsException, and a null one throws
     * NullPointerException.
     */
    public static String parseName(String first_name, String last_name) {
        return first_name + " " + last_name.charAt(0);
    }

    /**
     * Parses the text after the last slash, e.g. "a/b/42" gives 42. String.split drops trailing
     * empty pieces, so "a/b/42/" also gives 42; a non-numeric last piece gives 0. A string made
     * only of slashes leaves no pieces and throws ArrayIndexOutOfBoundsException.
     */
    public static int getId(String url) {
        String segments[] = url.split("/");
        int length = segments.length;
        String id = segments[length - 1];
        int result;
        try {
            result = Integer.parseInt(id);
        }
        catch (NumberFormatException e){
            result = 0;
        }
        return result;
    }

    /**
     * True for null and for strings holding only whitespace such as spaces, tabs and newlines.
     */
    public static boolean isEmpty(String field) {
        return field == null || field.replaceAll("\\s+", "").length() == 0;
    }

    /**
     * Maps null, "" and the four-letter text "null" to "", so callers can chain string methods
     * without a null check.
     */
    public static String safeParseString(String value) {
        if (value == null || value.length() == 0 || value.equals("null")) {
            return "";
        }
        return value;
    }

    /**
     * Only "true", in any letter case, gives true; null, "1" or "yes" give false.
     */
    public static boolean safeParseBoolean(String value) {
        return safeParseString(value).equalsIgnoreCase("true");
    }

    /**
     * Connects and decodes on the calling thread, so it blocks until the download ends. An
     * IOException yields null, and so does undecodable data, since BitmapFactory returns null for
     * it.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Two decode passes: the first, bounds-only, reads the dimensions without allocating pixels,
     * and the second decodes at the power-of-two scale found in between.
     */
    public static Bitmap decodeImageUriWithMaxSize(final ContentResolver cr, final Uri uri, int max_size) {
        try {
            int scale = 1;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            InputStream input = cr.openInputStream(uri);
            BitmapFactory.decodeStream(input, null, options);
            int img_width = options.outWidth;
            int img_height = options.outHeight;

            // Halves while either half still exceeds max_size. Example: 4000x3000 with max_size
            // 1000 halves once to 2000x1500, then stops since 1000 and 750 are not above 1000,
            // giving scale 2. Each side can therefore end up as large as twice max_size.
            while (img_width / 2 > max_size || img_height / 2 > max_size) {
                img_width /= 2;
                img_height /= 2;
                scale *= 2;
            }

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = scale;
            // The first stream has been read by the bounds pass, so a fresh one is opened for the
            // real decode.
            input = cr.openInputStream(uri);
            return BitmapFactory.decodeStream(input, null, decodeOptions);
        } catch (Exception ex) {
            logCaughtException(ex);
        }

        return null;
    }

    /**
     * Reads the file at the URI's path, not through a ContentResolver, so only URIs whose path
     * names a real file work; only FileNotFoundException is caught.
     */
    public static Bitmap decodeImageUriWithMinSize(final Uri uri, int min_size) {
        try {
            InputStream input;
            File file = new File(uri.getPath());
            int scale = 1;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            input = new FileInputStream(file);
            BitmapFactory.decodeStream(input, null, options);
            int img_width = options.outWidth;
            int img_height = options.outHeight;

            // Halves only while both halves stay above min_size, so the image keeps more than
            // min_size on each side whenever it started that large. Example: 4000x3000 with
            // min_size 500 goes to 2000x1500, then 1000x750, and stops because 500 is not above
            // 500, giving scale 4.
            while (img_width / 2 > min_size && img_height / 2 > min_size) {
                img_width /= 2;
                img_height /= 2;
                scale *= 2;
            }

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = scale;
            input = new FileInputStream(file);
            return BitmapFactory.decodeStream(input, null, decodeOptions);
        } catch (FileNotFoundException ex) {
            logCaughtException(ex);
        }

        return null;
    }

    public static Bitmap cropAndResize(Bitmap bitmap, int desiredWidth, int desiredHeight, int rotationMatrix) {
        Bitmap rotatedBitmap;

        try {
            // extractThumbnail centre-crops and scales to the requested size, and
            // OPTIONS_RECYCLE_INPUT recycles the bitmap that was passed in, so callers must not
            // use it afterwards.
            final Bitmap sizedBitmap = ThumbnailUtils.extractThumbnail(bitmap, desiredWidth, desiredHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            final Matrix matrix = new Matrix();

            // Create matrix to rotate image as needed
            if (rotationMatrix == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.preRotate(90);
            } else if (rotationMatrix == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.preRotate(180);
            } else if (rotationMatrix == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.preRotate(270);
            }

            // Rotate based on matrix. An identity matrix can give back sizedBitmap itself, which
            // is then kept.
            rotatedBitmap = Bitmap.createBitmap(sizedBitmap, 0, 0, desiredWidth, desiredHeight, matrix, true);
            if (rotatedBitmap != sizedBitmap) sizedBitmap.recycle();
        } catch (Exception ex) {
            rotatedBitmap = null;
            logCaughtException(ex);
        }

        return rotatedBitmap;
    }

    /**
     * True when the text has any character other than ASCII letters, digits, dot, underscore or
     * hyphen. The anchors make find test the whole string, so "" gives false and "a b" gives true;
     * null throws.
     */
    public static Boolean hasSpecialChars(String text) {
        return !Pattern.compile("^[a-zA-Z0-9._-]*$", Pattern.CASE_INSENSITIVE).matcher(text).find();
    }

    public static void logCaughtException(Exception ex) {
        logCaughtException(ex, null);
    }

    /**
     * Each frame whose class name contains "goosechase" adds one line trimmed from "goosechase."
     * on, e.g. "goosechase.util.Util.getId:136". A caller's details map is changed in place, and
     * any existing "Exception" or "Location" entries are overwritten.
     */
    public static void logCaughtException(Exception ex, HashMap<String, String> details) {
        String className;
        String methodName;
        String line;

        String location = "";
        for (StackTraceElement element : ex.getStackTrace()) {
            className = element.getClassName();
            if (className.contains("goosechase")) {
                line = String.valueOf(element.getLineNumber());
                methodName = element.getMethodName();

                location += className.substring(className.indexOf("goosechase.")) + "." + methodName + ":" + line + "\n";
            }
        }

        if (details == null) {
            details = new HashMap<>();
        }
        details.put("Exception", ex.toString());
        details.put("Location", location);

        Analytics.getInstance().logException(details);
        Log.d("Util", details.toString());
    }

    public static String trimString(String str, int max_length, boolean break_at_whitespace)
    {
        String trimmed_string = str;

        // Null and blank input come back unchanged.
        if (trimmed_string != null)
        {
            if (!trimmed_string.trim().isEmpty())
            {
                StringBuffer text = new StringBuffer(trimmed_string);
                // Three characters are kept back for the "..." suffix. Text longer than end_index
                // is cut even when it is shorter than max_length.
                int end_index = max_length-3;
                if ( text.length() > end_index )
                {
                    int trim_index = -1;
                    if ( break_at_whitespace )
                    {
                        // Looks for the first space at or after end_index, so a word-boundary cut
                        // can run past max_length.
                        trim_index = text.indexOf(" ", end_index);
                    }
                    // Fall back to a hard cut when no whitespace follows the cut point
                    if ( break_at_whitespace && trim_index >= 0 )
                    {
                        // Example: "hello wonderful world" with max_length 10 finds the space at
                        // index 15 and gives "hello wonderful...", whereas the hard cut at index 7
                        // gives "hello w...".
                        trimmed_string = text.insert(trim_index, "...").substring(0, trim_index + 3);
                    } else {
                        trimmed_string = text.insert(end_index, "...").substring(0, end_index + 3);
                    }
                }
            }
        }

        return trimmed_string;
    }

    /**
     * Output starts as a copy of the input, and the blurred pixels are copied back into it. The
     * ScriptIntrinsicBlur radius must lie above 0 and at most 25, and the U8_4 element expects
     * four-byte pixels such as ARGB_8888.
     */
    public static Bitmap blur(Context context, Bitmap image, float blurRadius) {
        Bitmap outputBitmap = Bitmap.createBitmap(image);
        final RenderScript renderScript = RenderScript.create(context);
        Allocation tmpIn = Allocation.createFromBitmap(renderScript, image);
        Allocation tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap);

        //Intrinsic Gausian blur filter
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        theIntrinsic.setRadius(blurRadius);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        return outputBitmap;
    }

    /**
     * Scales to exactly 180x180 whatever the aspect ratio, then blurs at the maximum radius of 25.
     * Shrinking first makes the blur cheaper and wider relative to the picture; null input returns
     * null.
     */
    public static Bitmap blur(Context context, Bitmap image) {
        if (image == null) {
            return null;
        }

        int width = image.getWidth();
        int height = image.getHeight();

        float blurReduction = 180;

        final Matrix matrix = new Matrix();
        // Example: 1080x720 scales by 180/1080 and 180/720, about 0.167 and 0.25, which both land
        // on 180 pixels.
        matrix.postScale(blurReduction / width, blurReduction / height);

        // With filtering off the downscale uses nearest-neighbour sampling; the blur smooths the
        // resulting jagged edges.
        Bitmap resizedImage = Bitmap.createBitmap(image, 0, 0, width, height, matrix, false);

        return blur(context, resizedImage, 25.0F);
    }

    public static void promptForRecommendedGames(final Activity activity, final Fragment fragment){
        boolean can_use_location = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
        boolean has_been_prompted = PersistenceController.getInstance().isEnabled(PersistenceController.HAS_PROMPTED_FOR_GAME_RECOMMENDATIONS, false);
        // Devices without a location feature are never prompted, and the flag stops a second
        // prompt.
        if (!can_use_location || has_been_prompted){ return; }
        final String message = activity.getString(R.string.permissionRationalExperiencesLocation);
        // The flag is stored before the dialog shows, so declining or dismissing still counts as
        // having been prompted.
        PersistenceController.getInstance().setEnabled(PersistenceController.HAS_PROMPTED_FOR_GAME_RECOMMENDATIONS, true);
        new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.acceptPermission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                        // Requested through the fragment, so the result arrives in that fragment's
                        // permission callback under request code 6, which that handler has to
                        // match.
                        EasyPermissions.requestPermissions(fragment,
                                message,
                                6,
                                permissions);
                    }
                })
                .setNegativeButton(R.string.declinePermission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Requires both the system camera feature and at least one camera reported by the camera API.
     */
    public static boolean hasAtLeastOneCamera(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                && Camera.getNumberOfCameras() > 0;
    }

    /**
     * A new Random on each call; nextDouble is in [0, 1), so the result lies in [min, max).
     * Example: min 2, max 5 and a draw of 0.5 give 3.5.
     */
    public static double getRandomNumber(double min, double max) {
        final Random rand = new Random();
        return min + (max - min) * rand.nextDouble();
    }

    /**
     * Multiplies by the screen density over the 160 dpi baseline, e.g. 16 dp at 480 dpi gives 48
     * px. It reads the system resources, not a particular Context.
     */
    public static float convertDpToPixel(float dp){
        return dp * ((float) Resources.getSystem().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static Bitmap convertImageUriToSquareBitmap(Context context, Uri targetUri, boolean fromFile){
        Bitmap bitmap = null;

        if (fromFile){
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // inSampleSize 8 decodes at one eighth of each dimension, so a 4000x3000 photo loads
            // as 500x375 before cropping.
            bmOptions.inSampleSize = 8;     // Makes the file smaller for upload
            bitmap = BitmapFactory.decodeFile(targetUri.getPath(), bmOptions);
        } else {
            Log.d("ImageURI", targetUri.getLastPathSegment());

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inSampleSize = 8;

            try {
                bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(targetUri), null, bmOptions);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // A failed decode shows the error alert and returns null.
        if (bitmap == null){
            showAlertDialog(context, context.getResources().getString(R.string.alertMessageErrorGrabbingPhoto));
            return bitmap;
        }

        // EXIF is read from the URI's path in both branches; if that path cannot be opened as a
        // file, the orientation stays normal and the photo is not rotated.
        int bitmap_rotation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface ei = new ExifInterface(targetUri.getPath());
            bitmap_rotation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e){ }

        try {
            // Cropped to a 200x200 square; cropAndResize recycles the decoded bitmap, so only its
            // return value is kept.
            bitmap = cropAndResize(bitmap, 200, 200, bitmap_rotation);
        } catch (Exception ex){
            Util.logCaughtException(ex);
            showAlertDialog(context, context.getResources().getString(R.string.alertMessageErrorGrabbingPhoto));
            bitmap = null;
        }

        return bitmap;
    }

    public static void makeClickableLinkInString(final Context context, TextView view, int textAppearanceId, String part1, String clickString, String part2, ClickableSpan clickableSpan)
    {
        String myText = part1 + clickString + part2;

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(myText);
        // Searching from part1.length() skips any copy of clickString inside part1, so the span
        // always lands on the inserted text.
        int start = myText.indexOf(clickString, part1.length());
        spannableStringBuilder.setSpan(clickableSpan, start, start + clickString.length(), 0);
        spannableStringBuilder.setSpan(new TextAppearanceSpan(context, textAppearanceId), start, start + clickString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
    }

    public static void addNewBadgeToEndOfString(Context context, ProximaNovaTextView view, String part1, float radius) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        if (part1 != null) {
            // A null part1 leaves only the badge word in the text.
            sb.append(part1 + " ");
        }

        sb.append("NEW");
        int backgroundColor = ContextCompat.getColor(context, R.color.orange_500);
        int textColor = ContextCompat.getColor(context, R.color.white);
        RoundedBackgroundSpan span = new RoundedBackgroundSpan(backgroundColor, textColor, radius);
        // The badge covers just the three characters of "NEW" appended last.
        int badgeStart = sb.length() - 3;
        int badgeEnd = sb.length();

        sb.setSpan(span, badgeStart, badgeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The TypefaceSpan constructor that takes a Typeface exists only from API 28, so older
        // devices keep the view's own font on the badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface typeface = view.selectTypeface(context, Typeface.NORMAL, context.getResources().getString(R.string.font_weight_medium));
            sb.setSpan(new TypefaceSpan(typeface), badgeStart, badgeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        view.setText(sb, TextView.BufferType.SPANNABLE);
    }

    public static void addNewBadgeToStartOfString(Context context, TextView view, String missionText, float radius) {

        // Create spannable for style
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // The formatted resource text must be at least three characters long, since the badge
        // spans below cover the fixed range 0 to 3.
        sb.append(context.getString(R.string.newMission, missionText));

        // Create spannable for background color
        int backgroundColor = ContextCompat.getColor(context, R.color.lime_green);
        int textColor = ContextCompat.getColor(context, R.color.core_black);
        RoundedBackgroundSpan span = new RoundedBackgroundSpan(backgroundColor, textColor, radius);

        // Add background color
        sb.setSpan(span, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Change font if possible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface typeface = ResourcesCompat.getFont(context, R.font.soleil_semibold);
            sb.setSpan(new TypefaceSpan(typeface), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Add stylied string to text view
        view.setText(sb, TextView.BufferType.SPANNABLE);
    }

    public static String getMimeType(File localPath) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(localPath.toString());
        String mimeType = null;

        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension.toLowerCase());
        }

        if (mimeType == null) {
            mimeType = "*/*";
        }

        return mimeType;
    }

    public static void handleAppReviewDisplayPopup(final Context context, final Game game, final boolean afterGameEnd, boolean afterBonusClick) {
        if (game == null || context == null) {
            return;
        }

        // SHOULD_DISPLAY is stored and never cleared here, so a game that qualifies once makes any
        // later call show the prompt.
        if (game.qualifiesForReviewPrompt(afterGameEnd, afterBonusClick)) {
            PersistenceController.getInstance().setEnabled(PersistenceController.APP_REVIEW_POPUP_SHOULD_DISPLAY, true);
        }

        if (PersistenceController.getInstance().isEnabled(PersistenceController.APP_REVIEW_POPUP_SHOULD_DISPLAY) &&
                !PersistenceController.getInstance().isEnabled(PersistenceController.APP_REVIEW_POPUP_HAS_BEEN_DISPLAYED)) {
            // Marked as displayed before showing, so the prompt appears at most once, whichever
            // button is pressed or if it is dismissed.
            PersistenceController.getInstance().setEnabled(PersistenceController.APP_REVIEW_POPUP_HAS_BEEN_DISPLAYED, true);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.alertTitleRateApp);
            builder.setMessage(R.string.alertMessageRateApp);

            final String reviewAfter;

            // Only the analytics label depends on afterGameEnd; every other caller, including the
            // bonus case, gets the bonus label.
            if (afterGameEnd) {
                reviewAfter = "Tab Switching - Game End";
            } else {
                reviewAfter = "Clicked into Bonus Received";
            }

            // Rate Now records the agreement and then opens the rating link with ACTION_VIEW.
            builder.setPositiveButton(R.string.alertButtonRateNow, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Analytics.getInstance().trackUserDidAgreeReviewPrompt(game, reviewAfter);
                    Uri uri = Uri.parse(context.getString(R.string.ratingLink));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
            });

            builder.setNegativeButton(R.string.alertButtonNoThanks, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    Analytics.getInstance().trackUserDidCancelReviewPrompt(game, reviewAfter);
                }
            });

            builder.show();
        }
    }

    /**
     * Logs the redirect, then opens the rating link; with no app able to handle ACTION_VIEW for
     * it, startActivity throws ActivityNotFoundException.
     */
    public static void redirectToAppStoreForReview(Context context, final String source, final String gameId) {
        Analytics.getInstance().trackRedirectToAppStoreReview(gameId, source);
        Uri uri = Uri.parse(context.getString(R.string.ratingLink));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }
}
