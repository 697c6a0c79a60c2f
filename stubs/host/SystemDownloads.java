package host;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * STAND-IN for the query side of the phone's DownloadManager: Robolectric's own answers no media type,
 * which the app reads when a download completes. Given to Robolectric by @Config(shadows).
 */
@Implements(DownloadManager.class)
public class SystemDownloads extends ShadowDownloadManager {

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_TITLE});
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        for (long id : ids == null ? new long[0] : ids) {
            DownloadManager.Request request = getRequest(id);
            if (request == null) continue;
            ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
            cursor.addRow(new Object[]{id, shadow.getStatus(), shadow.getDestination() == null ? null : shadow.getDestination().toString(),
                    shadow.getMimeType(), shadow.getTitle()});
        }
        return cursor;
    }
}
