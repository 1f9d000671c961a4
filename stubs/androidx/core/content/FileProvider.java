// Stand-in for androidx.core's FileProvider: the one member the app calls, getUriForFile, builds the
// content URI that shares a file of the app under the provider's authority.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * Builds content URIs for app files; serves no files itself.
 */
public class FileProvider extends ContentProvider {

    /** content://authority/<root>/<path below it>, the root being the app folder the file lies in. */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve " + file, e);
        }
        // Fixed roots, where the real class reads them from its paths XML.
        String[][] roots = {
                {"files", context.getFilesDir().getPath()},
                {"cache", context.getCacheDir().getPath()},
                {"external_files", String.valueOf(context.getExternalFilesDir(null))},
                {"root", ""}};
        for (String[] root : roots) {
            String dir;
            try {
                dir = root[1].isEmpty() ? "" : new File(root[1]).getCanonicalPath();
            } catch (IOException e) {
                continue;
            }
            if (path.startsWith(dir + "/")) {
                return new Uri.Builder().scheme("content").authority(authority)
                        .appendPath(root[0]).appendEncodedPath(Uri.encode(path.substring(dir.length() + 1), "/"))
                        .build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Real FileProvider answers these with file name, size, MIME type and deletion; here they
     * return nothing.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
