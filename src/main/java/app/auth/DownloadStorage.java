/*
 * Picks where a downloaded MPEG-TS file is written. If a folder tree URI is saved under "tree" in
 * the "rutube_downloads" preferences and the SDK is 21 or newer, it creates a document there
 * through the Storage Access Framework; otherwise it writes into a Trubach folder inside the
 * public Movies directory. getTreeUri is the shared switch, deciding also whether
 * needsStoragePermission asks for storage access and what getFolderName shows. The open stream in
 * the returned StorageTarget belongs to the caller.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class DownloadStorage {
    /**
     * Any failure, checked IOExceptions included, is rethrown unchanged by sneakyThrow, so callers
     * see the original exception although none is declared.
     */
    public static final StorageTarget createOutputFile(Context context, String name) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(name, "name");
            Uri uri = getTreeUri(context);
            if (uri != null && Build.VERSION.SDK_INT >= 21) {
                // createDocument needs the document URI of the tree's root as parent, not the tree
                // URI itself.
                Uri parentDocumentUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
                Uri target = DocumentsContract.createDocument(context.getContentResolver(), parentDocumentUri, "video/mp2t", name);
                if (target == null) {
                    throw new IOException("Не удалось создать файл в выбранной папке");
                }
                OutputStream outputStream = context.getContentResolver().openOutputStream(target);
                if (outputStream == null) {
                    throw new IOException("Не удалось открыть файл для записи");
                }
                return new StorageTarget(outputStream, target, name);
            }
            // Fallback path, taken also below SDK 21 even when a tree is saved.
            File folder = defaultFolder();
            // mkdirs runs only if the folder is absent, and also creates missing parents.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Не удалось создать папку " + folder.getAbsolutePath());
            }
            File file = new File(folder, name);
            // Creates the file, or truncates an existing one of the same name.
            FileOutputStream outputStream = new FileOutputStream(file);
            Uri fromFile = Uri.fromFile(file);
            Intrinsics.checkNotNullExpressionValue(fromFile, "fromFile(file)");
            String absolutePath = file.getAbsolutePath();
            Intrinsics.checkNotNullExpressionValue(absolutePath, "file.absolutePath");
            // Here path is the full absolute path, while the tree branch stores only the name.
            return new StorageTarget(outputStream, fromFile, absolutePath);
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw only satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    public static final java.io.File defaultFolder() {
        return new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Trubach");
    }

    public static final java.lang.String getFolderName(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Uri uri = getTreeUri(context);
        if (uri == null) {
            String absolutePath = defaultFolder().getAbsolutePath();
            Intrinsics.checkNotNullExpressionValue(absolutePath, "defaultFolder().absolutePath");
            return absolutePath;
        }
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment == null) {
            lastPathSegment = "";
        }
        // Shows the text after the last colon of the document id, the whole segment if it has no
        // colon, or empty text if there is no segment; for example "primary:Download" gives
        // "Download".
        return StringsKt.substringAfterLast(lastPathSegment, ':', lastPathSegment);
    }

    public static final boolean needsStoragePermission(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A picked tree folder is written through the Storage Access Framework, which needs no
        // storage permission.
        if (getTreeUri(context) != null) {
            return false;
        }
        // Runtime permissions start at API 23, so older devices return false; 0 is
        // PackageManager.PERMISSION_GRANTED.
        return Build.VERSION.SDK_INT >= 23
               && context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0;
    }

    public static final void requestStoragePermission(Activity activity, int requestCode) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Does nothing below API 23; the answer reaches the activity's onRequestPermissionsResult
        // with requestCode.
        if (Build.VERSION.SDK_INT >= 23) activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
    }

    public static final Uri getTreeUri(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Going through the application context gives the same preferences file from any Context;
        // mode 0 is private.
        String string = context.getApplicationContext().getSharedPreferences("rutube_downloads", 0).getString("tree", null);
        // A missing or empty value means no folder was picked.
        return string == null || string.length() == 0 ? null : Uri.parse(string);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the erased type T is unchecked, so a checked Throwable escapes without a
        // throws clause.
        throw (T) thrown;
    }

    /**
     * path is the file name for a tree folder and the absolute path for the Movies fallback.
     */
    public static final class StorageTarget {
        public final OutputStream stream;
        public final String path;

        public StorageTarget(OutputStream stream, Uri uri, String path) {
            Intrinsics.checkNotNullParameter(stream, "stream");
            Intrinsics.checkNotNullParameter(uri, "uri");
            Intrinsics.checkNotNullParameter(path, "where");
            this.stream = stream;
            this.path = path;
        }
    }
}
