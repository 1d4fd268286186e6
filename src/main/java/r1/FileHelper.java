package r1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.bravimex.webapp.core.WebAppActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * File and folder choices that go through the system: pickers, sharing, the storage model.
 */
public class FileHelper {
    private static final int REQUEST_MOVE_WORKSPACE = 9412;
    private static final int REQUEST_IMPORT = 9413;

    public static boolean canHandleIntent(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean usesLegacyStorage(Context context) {
        return Build.VERSION.SDK_INT < 29 || Environment.isExternalStorageLegacy();
    }

    // the system picker lists the files of those formats (extensions without the dot); the chosen one comes back as the result's data
    public static void showImportDialog(Activity activity, String color, List<String> formats) {
        ArrayList<String> types = new ArrayList<>();
        for (String format : formats) {
            String type = MimeTypes.getMimeType("." + format);
            if (type.contentEquals("*/*")) {
                types.clear();
                break;
            }
            types.add(type);
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        if (!types.isEmpty()) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
        }
        activity.startActivityForResult(intent, REQUEST_IMPORT);
    }

    // copies the file to Downloads under the given name and offers the copy to other apps
    public static void exportFile(Activity activity, String filename, String color, String mimeType, File file, String authority) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        File out = new File(dir, filename);
        try (InputStream in = new FileInputStream(file); OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
        }
        Uri uri = FileProvider.getUriForFile(activity, authority, out);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType != null ? mimeType : MimeTypes.getMimeType(filename));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "Export File"));
    }

    public static void showMoveWorkspaceDialog(WebAppActivity activity, String color) {
        pickWorkspaceFolder(activity, "Move Workspace", activity.getWorkspaceInfo());
    }

    public static void showWorkspaceMover(WebAppActivity activity, String storeId, String appName, String title, String workspaceInfo) {
        pickWorkspaceFolder(activity, title, workspaceInfo);
    }

    // a list of the folders the app can write to, the current one marked; the chosen folder comes back to the
    // activity's result path as the result's data (a file Uri), dismissing the list as a cancelled result
    private static void pickWorkspaceFolder(WebAppActivity activity, String title, String workspaceInfo) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(activity.getFilesDir().getPath());
        for (File dir : activity.getExternalFilesDirs(null)) {
            if (dir != null) {
                paths.add(dir.getPath());
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(paths.toArray(new String[0]), paths.indexOf(workspaceInfo), (dialog, which) -> {
                    dialog.dismiss();
                    activity.onActivityResult(REQUEST_MOVE_WORKSPACE, Activity.RESULT_OK,
                            new Intent().setData(Uri.fromFile(new File(paths.get(which)))));
                })
                .setOnCancelListener(dialog -> activity.onActivityResult(REQUEST_MOVE_WORKSPACE, Activity.RESULT_CANCELED, null))
                .show();
    }
}
