/*
 * Robolectric tests for JniHelper.download_apk and get_obb_files against a MockWebServer. An apk
 * download waits for the install-unknown-apps grant, then saves into Download and opens the
 * installer. An obb download resumes with a Range request from the bytes already on disk, or
 * starts over when the server sends the whole file. Progress reaches Lua as three colon-joined
 * fields, "100.0:6:6" once a 6-byte file is complete.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import PelnoFen.JniHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class DownloadTest extends LuaTestBase {
    /**
     * Created per test instance; stopServer shuts it down after each test.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * The public Download folder used by both the downloads and the obb check.
     */
    private final File download = new File(Environment.getExternalStorageDirectory(), "Download");

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void apkDownloadsAfterTheInstallGrantAndOpensTheInstaller() throws Exception {
        download.mkdirs();
        server.enqueue(new MockResponse().setBody("APKDATA"));
        // Without the grant the download must wait: the settings screen opens and no request
        // reaches the server.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        JniHelper.download_apk(server.url("/files/game.apk").toString(), "apk", "7", 81);

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(0, server.getRequestCount());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Coming back from settings with the grant now set is what lets the stored download go on
        // through MyAppActivity.onActivityResult.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

        assertEquals("100.0:7:7", luaGot(81));
        assertEquals("APKDATA", read(new File(download, "game.apk")));
        Intent installer = null;
        // The installer is started from another thread, so this polls up to 500 times, 10 ms
        // apart.
        for (int i = 0; installer == null && i < 500; i++, Thread.sleep(10))
            installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("com.zalbelio.launcher.az.FileProvider", installer.getData().getAuthority());
    }

    @Test
    public void obbDownloadResumesFromTheBytesOnDisk() throws Exception {
        download.mkdirs();
        // 3 bytes of the 6-byte file are already on disk.
        Files.write(new File(download, "main.3.com.x.obb").toPath(), "abc".getBytes());
        // Two answers in order: the whole 6-byte file for the first request, then a 206 with the
        // missing 3 bytes for the ranged one.
        server.enqueue(new MockResponse().setBody("abcdef"));
        server.enqueue(new MockResponse().setResponseCode(206).setBody("def"));
        JniHelper.download_apk(server.url("/obb/main.3.com.x.obb").toString(), "obb", "6", 82);

        assertEquals("100.0:6:6", luaGot(82));
        assertEquals("abcdef", read(new File(download, "main.3.com.x.obb")));
        server.takeRequest();
        // The range starts after the 3 bytes on disk.
        assertEquals("bytes=3-", server.takeRequest().getHeader("Range"));
    }

    @Test
    public void obbDownloadStartsOverWhenTheServerSendsTheWholeFile() throws Exception {
        download.mkdirs();
        Files.write(new File(download, "main.3.com.x.obb").toPath(), "abc".getBytes());
        server.enqueue(new MockResponse().setBody("abcdef"));
        // A plain 200 to the ranged request sends the whole file, which must replace the partial
        // file rather than be appended: "abcdef", not "abcabcdef".
        server.enqueue(new MockResponse().setBody("abcdef"));
        JniHelper.download_apk(server.url("/obb/main.3.com.x.obb").toString(), "obb", "6", 83);

        assertEquals("100.0:6:6", luaGot(83));
        assertEquals("abcdef", read(new File(download, "main.3.com.x.obb")));
    }

    @Test
    public void obbFileIsCheckedInPlaceOrMovedFromDownload() throws Exception {
        // the volume that holds the app's obb folder
        ShadowEnvironment.addExternalDir("storage");
        // -1 marks "not moved", so the test can see the move set it to 1.
        JniHelper.get_obb_status_moved = -1;
        download.mkdirs();
        File downloaded = new File(download, "main.3.com.x.obb");
        Files.write(downloaded.toPath(), "abc".getBytes());
        // 3 bytes falls short of the 6 expected, so the file is not moved and 1 comes back with no
        // Lua call.
        assertEquals(1, JniHelper.get_obb_files("6", 3, 0, "com.x", 91));

        Files.write(downloaded.toPath(), "abcdef".getBytes());
        // At full size the file moves into the obb folder, Lua callback 92 gets "1" and the copy
        // in Download is gone.
        assertEquals(0, JniHelper.get_obb_files("6", 3, 0, "com.x", 92));
        assertEquals("1", luaGot(92));
        assertEquals(1, JniHelper.get_obb_status_moved);
        assertFalse(downloaded.exists());
        assertEquals("abcdef", read(new File(activity.getObbDir(), "main.3.com.x.obb")));

        JniHelper.get_obb_status_moved = -1;
        // Already in place: returns 0, callback 93 gets nothing, and the short-file call with
        // callback 91 never got anything either.
        assertEquals(0, JniHelper.get_obb_files("6", 3, 0, "com.x", 93));
        assertTrue(luaCalls(93).isEmpty() && luaCalls(91).isEmpty());
    }
}
