package com.quavaren.wallaby;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.quavaren.wallaby.data.FeedItem;

import java.io.File;

/**
 * Knows the podcast episodes that have been downloaded to the app's podcast folder, each file named
 * after the last path segment of its media link.
 */
public class DownloadManager {
    public static class Download {
        public final String fileName;
        public final String filePath;

        Download(File file) {
            fileName = file.getName();
            filePath = file.getPath();
        }
    }

    private static DownloadManager instance;
    private final Context context;

    private DownloadManager(Context context) {
        this.context = context;
    }

    public static synchronized DownloadManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Holds only the application context, not an activity. A different application context
        // replaces the instance.
        if (instance == null || instance.context != application) {
            instance = new DownloadManager(application);
        }
        return instance;
    }

    /**
     * @return the item's download, or null when its file is not in the podcast folder
     */
    public Download getDownload(FeedItem item) {
        // The file name is the link's last path segment, without the query. ".../ep/42.mp3?x=1"
        // gives "42.mp3", so links ending alike share one file.
        String name = Uri.parse(item.getMediaLink()).getLastPathSegment();
        // Null when external storage is unavailable.
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        if (name == null || folder == null) {
            return null;
        }
        File file = new File(folder, name);
        // Only an existing regular file counts; a folder of that name does not.
        return file.isFile() ? new Download(file) : null;
    }
}
