package com.nordador.mybetaapp;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.nordador.mybetaapp.log.Logger;
import com.nordador.mybetaapp.utils.LocalizedStrings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Receive intent on download complete.
 * The download has been completed.
 * To get more information about the download, the application can query DownloadManager with the ID found in {@link DownloadManager#EXTRA_DOWNLOAD_ID}.
 */
public class DownloadStatusReceiver extends BroadcastReceiver {
    private static final String TAG = DownloadStatusReceiver.class.getName();

    /**
     * Only downloads passed to submitDownload are handled. The ids stay in the set after they
     * complete.
     */
    private final HashSet<Long> downloadIds = new HashSet<>();

    private static final String KEY_DOWNLOAD_ERROR_TITLE = "downloadErrorTitle";
    private static final String KEY_DOWNLOAD_ERROR_MESSAGE = "downloadErrorMessage";
    private static final String KEY_DOWNLOAD_ERROR_OK = "okButtonText";

    private static final Map<String, String> DOWNLOAD_ERROR_DEFAULT_LOCALIZATION = new HashMap<String, String>() {{
        put(KEY_DOWNLOAD_ERROR_TITLE, "Error");
        put(KEY_DOWNLOAD_ERROR_MESSAGE, "Injection report download failed, please try again.");
        put(KEY_DOWNLOAD_ERROR_OK, "OK");
    }};

    /**
     * Submit {@link DownloadManager} download ID to be handled on {@link DownloadManager#ACTION_DOWNLOAD_COMPLETE} event.
     *
     * @param downloadId {@link DownloadManager} download ID.
     */
    public void submitDownload(long downloadId) {
        downloadIds.add(downloadId);
    }

    /**
     * This will be called by the system when the download is completed.
     *
     * @param context The Context in which the receiver is running.
     * @param intent  The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults to 0 when the extra is missing, and is then handled only if 0 was submitted.
        final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

        // Both checks are needed: intents with other actions and downloads this receiver did not
        // submit are ignored.
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())
                && downloadIds.contains(downloadId)) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);

                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                Cursor cursor = downloadManager.query(query);
                // Filtering by one id gives at most one row. An empty cursor, for example after
                // the download was removed, leads to no action.
                if (cursor.moveToFirst()) {
                    int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // On success the file is offered to other apps through a share chooser titled
                    // with the download's title.
                    if (DownloadManager.STATUS_SUCCESSFUL == downloadStatus) {
                        // Find the downloaded file using COLUMN_LOCAL_URI
                        String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        Uri downloadedFile = Uri.parse(uriString);

                        // Media Type
                        String mediaType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                        String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, downloadedFile);
                        shareIntent.setType(mediaType);

                        Intent shareIntentChooser = Intent.createChooser(shareIntent, title);

                        // Verify that the intent will resolve to an activity
                        if (shareIntentChooser.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(shareIntentChooser, null);
                        } else {
                            Logger.d(TAG, "No Intent available to handle action");
                        }
                    }

                    // Other statuses, such as pending, running or paused, show nothing.
                    if (DownloadManager.STATUS_FAILED == downloadStatus) {
                        final LocalizedStrings.Info localizedStrings =
                                LocalizedStrings.getLocalizedStrings(DOWNLOAD_ERROR_DEFAULT_LOCALIZATION);
                        AlertActivity.show(
                                context,
                                localizedStrings.get(KEY_DOWNLOAD_ERROR_TITLE),
                                localizedStrings.get(KEY_DOWNLOAD_ERROR_MESSAGE),
                                localizedStrings.get(KEY_DOWNLOAD_ERROR_OK));
                    }
                }
            // Closed on every path that ran the query, whether or not a row was found.
            cursor.close();
        }
    }
}
