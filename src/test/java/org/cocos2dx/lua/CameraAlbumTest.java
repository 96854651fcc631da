/*
 * Robolectric tests for getting an image. The camera path asks for camera and storage permission,
 * takes a shot into a FileProvider uri, then crops; the album path picks an image, then crops it.
 * Each test plays the crop app by writing known bytes to the crop's output, then checks that Lua
 * got the target path and that the file holds those bytes. The last test saves a PNG into a folder
 * on external storage and checks the broadcast that follows.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import PelnoFen.JniHelper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

public class CameraAlbumTest extends LuaTestBase {
    /**
     * The exact permissions, in this order, that the camera request must ask for.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Arbitrary bytes, compared byte for byte with the file at the target path.
     */
    private static final byte[] CROPPED = {1, 2, 3, 4};

    private void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Plays the crop app: writes its output file and answers with the given result. */
    private void crop(int resultCode) throws Exception {
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // Writes through the output uri's path, so the crop intent must carry a file-path uri as
        // EXTRA_OUTPUT.
        Files.write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), CROPPED);
        shadowOf(activity).receiveResult(crop, resultCode, null);
    }

    @Test
    public void cameraShotIsCroppedToTheGivenPath() throws Exception {
        File path = new File(activity.getFilesDir(), "head.jpg");
        JniHelper.camera_screen_shot(path.getPath(), 61);
        assertArrayEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity).getNextStartedActivityForResult(); // the permission dialog
        // Answers with request code 100; a denial must show this toast and start nothing further.
        activity.onRequestPermissionsResult(100, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("您拒绝打开相机权限,将无法使用相机功能!", ShadowToast.getTextOfLatestToast());

        // Grants storage in the shadow application before the second answer, so later permission
        // checks see it as granted.
        grantStorage();
        activity.onRequestPermissionsResult(100, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent shot = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The shot's output uri must come from the app's FileProvider authority.
        assertEquals("com.zalbelio.launcher.az.FileProvider",
                ((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null);

        crop(Activity.RESULT_OK);
        // Lua callback 61 gets the target path only after the crop result arrives.
        assertEquals(path.getPath(), luaGot(61));
        assertArrayEquals(CROPPED, Files.readAllBytes(path.toPath()));
    }

    @Test
    public void albumPickIsCroppedToTheGivenPath() throws Exception {
        grantStorage();
        File path = new File(activity.getFilesDir(), "album.jpg");
        JniHelper.open_album(path.getPath(), 62);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A cancelled pick must start no crop; peek checks this without consuming anything.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // The crop intent must carry the picked uri as its data.
        assertEquals(picked, shadowOf(activity).peekNextStartedActivityForResult().intent.getData());
        crop(Activity.RESULT_OK);
        assertEquals(path.getPath(), luaGot(62));
        assertArrayEquals(CROPPED, Files.readAllBytes(path.toPath()));
    }

    @Test
    public void imageIsSavedToTheSystemAlbum() throws Exception {
        // Makes decoding fail for data that is not a real image, so a missing source gives false.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertFalse(JniHelper.saveImageToSystemAlbum(new File(activity.getFilesDir(), "none.png").getPath(), "az", 71));
        File image = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(JniHelper.saveImageToSystemAlbum(image.getPath(), "az", 71));
        // Exactly one file must land in the "az" folder on external storage.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "az").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png") && saved[0].length() > 0);
        // The first broadcast must carry the saved file's uri.
        assertEquals(Uri.fromFile(saved[0]), shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getData());
    }
}
