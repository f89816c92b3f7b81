/*
 * Static helpers for mission submissions: they map mission types to icons and descriptions, load
 * submission thumbnails, name timestamped photo and video files, copy, rename and delete files,
 * save media to the gallery, share submissions, and fit video into a TextureView.
 * getOutputMediaFile supplies the destination for gallery copies, gallery saves and both media
 * share paths, choosing either the public Pictures/Goosechase directory or the app's external
 * files directory. Sharing builds one ACTION_SEND intent per submission type. When media must be
 * attached, it first waits for an image load or a download, then wraps the intent in a chooser,
 * which modifyFacebookAndTwitterIntents adjusts before the activity starts it.
 */
package com.selvono.goosechase.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.model.MediaSubmission;
import com.selvono.goosechase.model.Submission;
import com.selvono.goosechase.model.VideoComposition;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MissionUtil {

    private static final String TAG = "MissionUtil";

    private static final int MEDIA_TYPE_VIDEO = 0;
    /**
     * Chunk size for copyStreams; each read fills at most this many bytes.
     */
    private static final int BASE_BUFFER_SIZE = 4096;
    private static final int TWO_MINUTES = 120000;
    /**
     * Path segment placed between the host and the share key or short URL, in both the chooser
     * text link and the Facebook replacement link.
     */
    private static final String URL_PATH_P = "/p/";

    /**
     * Type 4 gives the GPS description and 3 the text-answer description; every other value,
     * including unknown or negative types, falls to the picture/video default.
     */
    public static String getMissionContentDescription(int missionType, Context context) {
        String description;

        switch (missionType) {
            default:
                description = context.getString(R.string.contentDescriptionMissionPicVid);
                break;
            case 4:
                description = context.getString(R.string.contentDescriptionMissionGPS);
                break;
            case 3:
                description = context.getString(R.string.contentDescriptionMissionTxt);
                break;
        }

        return description;
    }

    /**
     * Types 0 and 1 always count as custom thumbnails, even with no media submission, and then
     * nothing is loaded and the listener is not called. Photos load the media itself, and videos
     * load the separate thumbnail path. Other types get the static mission icon and an immediate
     * onLoadingComplete with nulls, so callers waiting on the listener still proceed. A null
     * submission sets nothing.
     */
    public static void setThumbnailForSubmission(ImageView thumbnail, Submission submission, ImageLoadingListener listener) {
        // Set whenever the submission type is 0 or 1, so the fallback icon below is applied only
        // to other types.
        boolean showingCustomThumb = false;
        if (submission != null && (submission.getType() == 0 || submission.getType() == 1)) {
            if (submission.getMediaSubmission() != null) {
                if (submission.getType() == 0) {
                    ImageLoader.getInstance().displayImage(submission.getMediaSubmission().getMediaPath(), thumbnail, listener);
                } else {
                    ImageLoader.getInstance().displayImage(submission.getMediaSubmission().getMediaThumbPath(), thumbnail, listener);
                }
            }
            showingCustomThumb = true;
        }

        if (!showingCustomThumb && submission != null) {
            thumbnail.setImageResource(MissionUtil.getMissionIcon(submission.getMission().getType()));
            // The listener is dereferenced here, so callers must pass a non-null one whenever the
            // submission type is neither 0 nor 1. The icon comes from the mission's type, not the
            // submission's.
            listener.onLoadingComplete(null, null, null);
        }
    }

    /**
     * Equality of two authority strings that tolerates null: two nulls match, a single null does
     * not, otherwise String.equals decides.
     */
    private static boolean isSameProvider(String authority, String otherAuthority) {
        if (authority == null) {
            return otherAuthority == null;
        }
        return authority.equals(otherAuthority);
    }

    public static void deleteFile(String path) {
        File f = new File(Uri.parse(path).getPath());
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Copies into a new timestamped file in the public Pictures/Goosechase directory in a single
     * transferTo call. Throws IOException when that file cannot be made.
     */
    public static void copyFileToGallery(File file, int type) throws IOException {
        // The source is opened before any gallery name is made, so a missing source throws
        // FileNotFoundException first.
        FileInputStream srcInStream = new FileInputStream(file);
        File destFile = MissionUtil.getOutputMediaFile(type, true);
        if (destFile == null) {
            // Closes the already-open source before throwing, so this early exit leaves no stream
            // open.
            srcInStream.close();
            throw new IOException("No gallery file can be made");
        }
        FileOutputStream destOutStream = new FileOutputStream(destFile);
        FileChannel fromChannel = srcInStream.getChannel();
        FileChannel toChannel = destOutStream.getChannel();
        fromChannel.transferTo(0, fromChannel.size(), toChannel);
        srcInStream.close();
        destOutStream.close();
    }

    /**
     * Reads until read returns -1 and then closes both streams through the null-tolerant close
     * helpers, so callers must not use either stream afterwards. The running total is an int, so
     * it counts correctly only up to Integer.MAX_VALUE bytes.
     */
    public static void copyStreams(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BASE_BUFFER_SIZE];
        int count;
        int total = 0;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            total += count;
        }

        // Records the byte count as context for the next reported exception; reads of 4096, 4096
        // and 1808 bytes record "copyStreams total: 10000".
        Analytics.getInstance().addContextForNextException("copyStreams total: " + total);

        // close all the streams
        MissionUtil.close(in);
        MissionUtil.close(out);
    }

    /**
     * Flush and close each sit in their own try, so a failed flush still lets close run. A null
     * stream does nothing, and every IOException is swallowed.
     */
    public static void close(OutputStream out) {
        if (out != null) {
            try {
                out.flush();
            } catch (IOException ignored) {
            }
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Renames only when the source exists. The result of renameTo is dropped, so a failed rename
     * goes unreported to the caller.
     */
    public static void renameFile(File fromName, File toName) {
        if (fromName.exists()) {
            fromName.renameTo(toName);
        }
    }

    /**
     * Create a File for saving an image or video
     */
    public static File getOutputMediaFile(int type, boolean visibleToUser) {
        // Passes flipped as false, so the name never carries the _FLIPPED_VIDEO suffix.
        return getOutputMediaFile(type, visibleToUser, false);
    }

    /**
     * @param flipped - if this output video file is flipped from the source video recording
     */
    public static File getOutputMediaFile(int type, boolean visibleToUser, boolean flipped) {

        if (Environment.getExternalStorageState() == null) {
            return null;
        }

        File mediaStorageDir;

        // The public branch can return null when the directory cannot be made or is not writable.
        // The private branch uses the app-specific directory and runs neither check.
        if (visibleToUser) {

            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).getAbsolutePath(), "Goosechase");
            // This location works best if you want the created images to be shared
            // between applications and persist after your app has been uninstalled.

            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    Log.d("MEDIA FILE", "failed to create directory");
                    return null;
                }
            }

            if (!mediaStorageDir.canWrite()) {
                System.out.print("CAN'T WRITE");
                return null;
            }

        } else {
            // Directory comes from the application singleton, so this works without an activity
            // context.
            mediaStorageDir = GooseChaseApplication.getInstance().getExternalFilesDir(null);
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());

        File mediaFile;
        // Type 0 gets an IMG_ prefix and .jpg, every other type VID_ and .mp4. A photo requested
        // at 14:05:09.123 becomes IMG_<yyyyMMdd>_140509123.jpg, or
        // IMG_<yyyyMMdd>_140509123_FLIPPED_VIDEO.jpg when flipped. Names have millisecond
        // resolution, so two calls in the same millisecond get the same name.
        if (type == 0) {
            mediaFile = new File(mediaStorageDir.getPath(), "IMG_" + timeStamp + (flipped ? "_FLIPPED_VIDEO" : "") + ".jpg");
        } else {
            mediaFile = new File(mediaStorageDir.getPath(), "VID_" + timeStamp + (flipped ? "_FLIPPED_VIDEO" : "") + ".mp4");
        }

        // Only the directory may have been created; the file itself does not exist yet and is made
        // by whoever writes to it.
        return mediaFile;
    }

    /**
     * Does nothing for a null submission or when no gallery file can be made. The OS downloader
     * shows a completion notification and has the file media-scanned. The ThinDownloadManager path
     * instead broadcasts a scan request on success, so the file shows up in the gallery.
     */
    public static void saveMediaSubmissionToGallery(final MediaSubmission mediaSubmission, boolean useOSFileDownloader) {

        if (mediaSubmission == null) {
            return;
        }

        final Context context = GooseChaseApplication.getInstance();

        // Type 0 selects the photo title and a .jpg destination; any other type selects the video
        // title and .mp4.
        final int type = mediaSubmission.getSubmission().getType();

        String mediaTypeTitle = context.getString(
                (type == 0)
                        ? R.string.mediaTypeTitlePhoto
                        : R.string.mediaTypeTitleVideo);

        // The destination name is fixed when the save is requested, not when the download
        // finishes.
        File file = getOutputMediaFile(type, true);
        if (file == null) {
            return;
        }

        if (useOSFileDownloader) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mediaSubmission.getMediaPath()));

            request.setTitle(file.getName());
            request.allowScanningByMediaScanner();
            request.setDestinationUri(Uri.fromFile(file));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue returns at once, so the toast reports only that saving has started, not that
            // it succeeded.
            downloadManager.enqueue(request);

            Toast.makeText(
                    context,
                    context.getString(R.string.toastSavingMediaTypeGallery, mediaTypeTitle),
                    Toast.LENGTH_SHORT).show();
        } else {

            // A fresh manager is created per save, and both terminal callbacks release it once the
            // single request ends. Progress is ignored.
            final ThinDownloadManager downloadManager = new ThinDownloadManager();

            Uri downloadUri = Uri.parse(mediaSubmission.getMediaPath());
            Uri destinationUri = Uri.fromFile(file);
            DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                    .setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.LOW)
                    .setStatusListener(new DownloadStatusListenerV1() {
                        @Override
                        public void onDownloadComplete(DownloadRequest downloadRequest) {
                            downloadManager.release();
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            mediaScanIntent.setData(downloadRequest.getDestinationURI());
                            context.sendBroadcast(mediaScanIntent);
                        }

                        @Override
                        public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                            downloadManager.release();
                        }

                        @Override
                        public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
                        }
                    });

            downloadManager.add(downloadRequest);
        }
    }

    /**
     * The message is built from the mission name, the game name and the link. Types 4 and 3 share
     * text at once. Type 0 loads the photo and type 1 downloads the video into private storage
     * first, showing a progress dialog until either finishes. Any other type builds the link and
     * intent but starts nothing.
     */
    public static void shareSubmission(Activity activity, Submission submission) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        // Uses the share key when non-null, otherwise the short URL; a key "abc" yields
        // "short-links.example/p/abc".
        String shareUrl = "short-links.example" + URL_PATH_P + (submission.getShareKey() != null ? submission.getShareKey() : submission.getShortUrl());

        switch (submission.getType()) {
            case 4: {
                // Text-only types set their MIME type here, while the media cases set it later
                // with setDataAndType once the file exists.
                shareIntent.setType("text/plain");
                String shareString = activity.getString(R.string.sharingEmailMessage,
                        activity.getString(R.string.mediaTypeParagraphGPSLocation),
                        submission.getMission().getName(),
                        submission.getMission().getGame().getName(),
                        shareUrl);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                        activity.getString(R.string.sharingEmailSubject,
                                activity.getString(R.string.mediaTypeTitleGPSLocation)));
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                Intent finalIntent = Intent.createChooser(shareIntent,
                        activity.getString(R.string.shareLocation));
                // Runs before startActivity, so the replacement extras are already on the chooser
                // and the share is tracked even if the user cancels.
                modifyFacebookAndTwitterIntents(finalIntent, submission, shareString);
                activity.startActivity(finalIntent);
                break;
            }
            case 0: {
                String shareString = activity.getString(R.string.sharingEmailMessage, activity.getString(R.string.mediaTypeParagraphPhoto),
                        submission.getMission().getName(),
                        submission.getMission().getGame().getName(),
                        shareUrl);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                        activity.getString(R.string.sharingEmailSubject,
                                activity.getString(R.string.mediaTypeTitlePhoto)));
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                // Every loader outcome dismisses this dialog: failure, cancel, success, or a write
                // error.
                final ProgressDialog progress = new ProgressDialog(activity);
                progress.setMessage(activity.getString(R.string.progressSharing));
                progress.show();
                ImageLoader.getInstance().loadImage(submission.getMediaSubmission().getMediaPath(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        progress.dismiss();
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap loadedImage) {

                        File pictureFile;

                        try {
                            // Writes into private app storage, so other apps can reach the image
                            // only through the FileProvider URI built below.
                            pictureFile = getOutputMediaFile(0, false);

                            FileOutputStream fos = new FileOutputStream(pictureFile);
                            loadedImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                            fos.close();
                            Uri photoURI = Uri.fromFile(pictureFile);

                            progress.dismiss();

                            // The authority is the package name plus ".provider", for example
                            // "com.example.app.provider". getUriForFile needs a FileProvider with
                            // that authority whose paths cover the file, or it throws
                            // IllegalArgumentException.
                            Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", pictureFile);
                            shareIntent.setDataAndType(uri, "image/*");
                            // Grants the receiving app read access to the content URI; without it
                            // the target app cannot open the attachment.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            Intent finalShareIntent = Intent.createChooser(shareIntent,
                                    activity.getString(R.string.sharePhoto));
                            modifyFacebookAndTwitterIntents(finalShareIntent, submission, shareString);
                            activity.startActivity(finalShareIntent);
                        } catch (IOException e) {
                            // On a write failure the dialog closes and a toast replaces the
                            // chooser, so the user sees that nothing was shared.
                            Log.d(TAG, "IOException while trying to write file for sharing: " + e.getMessage());
                            progress.dismiss();
                            Toast.makeText(activity, R.string.toastShareSubmissionFailed, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        progress.dismiss();
                    }
                });
                break;
            }
            case 1: {
                String shareString = activity.getString(R.string.sharingEmailMessage, activity.getString(R.string.mediaTypeParagraphVideo),
                        submission.getMission().getName(),
                        submission.getMission().getGame().getName(),
                        shareUrl);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                        activity.getString(R.string.sharingEmailSubject,
                                activity.getString(R.string.mediaTypeTitleVideo)));
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);

                // One manager per share request, released in both terminal callbacks so its
                // dispatcher does not outlive the request.
                final ThinDownloadManager downloadManager = new ThinDownloadManager();

                Uri downloadUri = Uri.parse(submission.getMediaSubmission().getMediaPath());
                // Named in private app storage before the dialog shows, so it is later exposed
                // through the same FileProvider authority as photos.
                final File videoFile = getOutputMediaFile(1, false);
                Uri destinationUri = Uri.fromFile(videoFile);

                final ProgressDialog progress = new ProgressDialog(activity);
                progress.setMessage(activity.getString(R.string.progressSharing));
                progress.show();

                DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                        .setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.NORMAL)
                        .setStatusListener(new DownloadStatusListenerV1() {
                            @Override
                            public void onDownloadComplete(DownloadRequest downloadRequest) {
                                downloadManager.release();

                                // Dismissed before the chooser opens, so the dialog does not stay
                                // on screen behind it.
                                progress.dismiss();

                                Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", videoFile);
                                shareIntent.setDataAndType(uri, "video/*");
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                Intent finalShareIntent = Intent.createChooser(shareIntent,
                                        activity.getString(R.string.shareVideo));
                                modifyFacebookAndTwitterIntents(finalShareIntent, submission, shareString);
                                activity.startActivity(finalShareIntent);
                            }

                            @Override
                            public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                                downloadManager.release();
                                progress.dismiss();
                                // Failure dismisses the dialog and shows a toast; the partly
                                // written destination file is left in place.
                                Toast.makeText(activity, activity.getString(R.string.toastShareSubmissionFailed), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
                            }
                        });

                downloadManager.add(downloadRequest);

                break;
            }
            case 3: {
                // Same text-only flow as type 4, differing only in the answer wording and the
                // chooser title.
                shareIntent.setType("text/plain");
                String shareString = activity.getString(R.string.sharingEmailMessage,
                        activity.getString(R.string.mediaTypeParagraphAnswer),
                        submission.getMission().getName(),
                        submission.getMission().getGame().getName(),
                        shareUrl);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                        activity.getString(R.string.sharingEmailSubject,
                                activity.getString(R.string.mediaTypeTitleAnswer)));
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                Intent finalIntent = Intent
                        .createChooser(shareIntent,
                                activity.getString(R.string.shareAnswer));
                modifyFacebookAndTwitterIntents(finalIntent, submission, shareString);
                activity.startActivity(finalIntent);
                break;
            }
        }
    }

    /**
     * On API 21 and up, adds EXTRA_REPLACEMENT_EXTRAS to the chooser so chosen apps receive their
     * own extras. The com.facebook.katana package gets only the web link as text. The
     * com.twitter.android package gets the share message plus a hashtag, but only when the game's
     * hashtag is non-empty. Below API 21 the chooser keeps its extras unchanged. In every case the
     * share event is tracked.
     */
    private static void modifyFacebookAndTwitterIntents(Intent finalIntent, Submission submission, String shareDescriptionStringForFacebookAndTwitter) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Bundle replacementExtras = new Bundle();
            finalIntent.putExtra(Intent.EXTRA_REPLACEMENT_EXTRAS, replacementExtras);

            Bundle facebookBundle = new Bundle();
            replacementExtras.putBundle("com.facebook.katana", facebookBundle);
            facebookBundle.putString(Intent.EXTRA_TEXT, "https://www.web-app.example" + URL_PATH_P + (submission.getShareKey() != null ? submission.getShareKey() : submission.getShortUrl()));

            // getHashtag must return non-null here. With message "M" and hashtag "hunt", Twitter
            // receives "M #hunt".
            if (submission.getMission().getGame().getHashtag().length() > 0) {
                String shareDescriptionWithHashtagForTwitter = shareDescriptionStringForFacebookAndTwitter + " #" + submission.getMission().getGame().getHashtag();
                Bundle twitterBundle = new Bundle();
                replacementExtras.putBundle("com.twitter.android", twitterBundle);
                twitterBundle.putString(Intent.EXTRA_TEXT, shareDescriptionWithHashtagForTwitter);
            }
        }

        Analytics.getInstance().trackUserDidShareSubmission(submission);
    }

    /**
     * Scales the video to cover the whole view, then shifts and rotates it. With no composition
     * the overflow is split evenly. A 1920x1080 video in a 1000x1000 view has aspect 0.5625; 1000
     * > 562, so the size becomes 1777x1000, translateX is (1000-1777)/2 = -388 and translateY is
     * 0. With a crop the size is enlarged so the crop's shorter side fills the view, and the
     * crop's top-left corner is moved to the view origin.
     */
    public static void updateTextureMatrix(TextureView textureView, int videoWidth, int videoHeight, int rotation, VideoComposition videoComposition) {
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();

        float centerX = viewWidth / 2.0f;
        float centerY = viewHeight / 2.0f;

        int scaledWidth, scaledHeight;
        int translateX, translateY;
        double aspectRatio = (double) videoHeight / videoWidth;

        if (videoComposition != null) {
            // adjust for video cropping
            Rect crop = videoComposition.getCropRect();

            // Ratio of the video's shorter side to the crop's shorter side. A 1080x1080 crop of a
            // 1920x1080 video gives 1, and a 540x540 crop gives 2, which doubles the scaled size.
            float originalScaleFactor = Math.min(videoWidth, videoHeight) / (float) Math.min(crop.width(), crop.height());

            if (viewHeight > (int) (viewWidth * aspectRatio)) {
                // limited by narrow width; restrict height
                scaledWidth = (int) (viewHeight / aspectRatio * originalScaleFactor);
                scaledHeight = (int) (originalScaleFactor * viewHeight);
            } else {
                // limited by short height; restrict width
                scaledWidth = (int) (originalScaleFactor * viewWidth);
                scaledHeight = (int) (originalScaleFactor * viewWidth * aspectRatio);
            }

            int xCrop = crop.left;
            int yCrop = crop.top;

            // Converts the crop offset into scaled pixels. A crop left of 420 on a 1920-wide video
            // scaled to 1777 gives -(420/1920*1777) = -388.
            translateX = -(int) ((xCrop / (float) videoWidth) * scaledWidth);
            translateY = -(int) ((yCrop / (float) videoHeight) * scaledHeight);
        } else {
            // no cropping, center the video
            if (viewHeight > (int) (viewWidth * aspectRatio)) {
                // limited by narrow width; restrict height
                scaledWidth = (int) (viewHeight / aspectRatio);
                scaledHeight = viewHeight;
            } else {
                // limited by short height; restrict width
                scaledWidth = viewWidth;
                scaledHeight = (int) (viewWidth * aspectRatio);
            }

            translateX = (viewWidth - scaledWidth) / 2;
            translateY = (viewHeight - scaledHeight) / 2;
        }

        // The matrix scales the view's own content, so the factors are relative to the view size.
        // For 1777x1000 in 1000x1000 they are 1.777 and 1.0.
        float xscale = scaledWidth / (float) viewWidth;
        float yscale = scaledHeight / (float) viewHeight;

        Matrix txform = new Matrix();
        textureView.getTransform(txform);
        // setScale resets the matrix to a pure scale about the origin. The translation follows,
        // then the rotation about the view centre, and that order keeps the rotation pivot at the
        // centre of the view.
        txform.setScale(xscale, yscale);
        txform.postTranslate(translateX, translateY);
        txform.postRotate(rotation, centerX, centerY);
        textureView.setTransform(txform);
    }

    /**
     * Uses the same type mapping as getMissionContentDescription: 4 gives the GPS icon, 3 the text
     * icon, and any other value the picture/video icon.
     */
    public static int getMissionIcon(int missionType) {
        int iconResource;

        switch (missionType) {
            default:
                iconResource = R.drawable.ic_mission_picvid;
                break;
            case 4:
                iconResource = R.drawable.ic_mission_gps;
                break;
            case 3:
                iconResource = R.drawable.ic_mission_text;
                break;
        }

        return iconResource;
    }
}
