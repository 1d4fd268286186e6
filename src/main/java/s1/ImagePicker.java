package s1;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.InputStream;

import r1.PrinterService;

/**
 * Takes a photo or picks an image from the gallery, and reads the picked image back.
 */
public class ImagePicker {

    // printerService is not used by the chooser
    public static void start(Activity activity, PrinterService printerService, int requestCode) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        Intent chooser = Intent.createChooser(pick, "Select Image");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        activity.startActivityForResult(chooser, requestCode);
    }

    // the picked image (the result's data Uri) or the captured one (its "data" extra); null on cancel
    public static Bitmap getBitmapFromResult(Activity activity, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        if (data.getData() != null) {
            try (InputStream in = activity.getContentResolver().openInputStream(data.getData())) {
                return BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        Bundle extras = data.getExtras();
        return extras == null ? null : (Bitmap) extras.get("data");
    }
}
