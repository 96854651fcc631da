/*
 * Exercises UserVoice.Execute for start, stop, cancel and play, with Robolectric shadows for the
 * microphone and the media player and a MockWebServer that takes the upload. Each outcome reaches
 * Lua as one global call whose string is "op,success,detail", with 2 for stop, 3 for cancel and 4
 * for play. record() must run before stop or cancel, so that a raw PCM file exists. The server is
 * shut down after every test.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class UserVoiceTest extends LuaTestBase {
    /**
     * Matches the text the bridge stub logs for
     * callLuaGlobalFunctionWithString("OnUserVoiceResult", ...), so luaGot(RESULT) gives the
     * string that global received.
     */
    private static final String RESULT = "global OnUserVoiceResult";
    private final MockWebServer server = new MockWebServer();
    private final UserVoice voice = new UserVoice();

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    /** Records a second of a 440 Hz tone from the microphone, as Lua starts it. */
    private void record() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int sample = 0;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // After 8000 samples each read blocks half a second and then returns 0, so the
                // recorder keeps running with nothing new until stop.
                if (sample == 8000) // then waits, as a microphone does for the next sound
                    LockSupport.parkNanos(500_000_000);
                int count = Math.min(size, 8000 - sample);
                for (int i = 0; i < count; i++, sample++)
                    data[offset + i] = (short) (8000 * Math.sin(sample * 2 * Math.PI * 440 / 8000));
                return count;
            }
        });
        assertTrue(voice.Execute(5, UserVoice.VOICE_OP_START, "record"));
        File raw = new File(Environment.getExternalStorageDirectory(), "uid.mp3.raw");
        // Waits until at least 8192 of the 16000 raw bytes (8000 samples of 2 bytes) are on disk.
        // After 500 rounds of 10 ms it stops waiting without failing.
        for (int i = 0; raw.length() < 8192 && i < 500; i++)
            Thread.sleep(10);
    }

    @Test
    public void stopUploadsAnMp3AndLuaGetsTheReply() throws Exception {
        server.enqueue(new MockResponse().setBody("saved 5.mp3"));
        record();
        assertTrue(voice.Execute(5, UserVoice.VOICE_OP_STOP, server.url("/voice/").toString()));
        assertEquals("2,true,saved 5.mp3", luaGot(RESULT));

        RecordedRequest upload = server.takeRequest();
        // The URL passed with stop is only the base. upload.php and the query are added to it,
        // with userid coming from the uid 5.
        assertEquals("/voice/upload.php?userid=5&channel=1001&ver=169", upload.getPath());
        byte[] body = upload.getBody().readByteArray();
        // the whole second: about 10 kB, where the half that the writer had flushed gives 6.5 kB
        assertTrue(body.length > 9000);
        boolean frameSync = false;
        // Looks for an MP3 frame sync: a 0xFF byte followed by a byte whose top three bits are
        // set.
        for (int i = 0; i + 1 < body.length && !frameSync; i++)
            frameSync = (body[i] & 0xFF) == 0xFF && (body[i + 1] & 0xE0) == 0xE0;
        assertTrue(frameSync);
        // ISO-8859-1 maps each byte to one char, so the binary body survives while the multipart
        // header is searched.
        assertTrue(new String(body, "ISO-8859-1").contains("filename=\"5.mp3\""));
    }

    @Test
    public void failedUploadGivesFail() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        record();
        voice.Execute(5, UserVoice.VOICE_OP_STOP, server.url("/").toString());
        // A 500 reply reports failure with the detail "fail".
        assertEquals("2,false,fail", luaGot(RESULT));
    }

    @Test
    public void cancelDropsTheRecording() throws Exception {
        record();
        assertTrue(voice.Execute(5, UserVoice.VOICE_OP_CANCEL, ""));
        assertEquals("3,true,取消录音", luaGot(RESULT));
        // Cancelling also removes the raw recording from external storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "uid.mp3.raw").exists());
    }

    @Test
    public void startWithoutParamIsRefused() {
        assertFalse(voice.Execute(5, UserVoice.VOICE_OP_START, ""));
        // The toast is posted to the main looper, so it is run before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playReportsTheEndOrTheError() throws Exception {
        // as on a device, a call in the wrong state throws
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/v/1.mp3"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertTrue(voice.Execute(9, UserVoice.VOICE_OP_PLAY, "http://localhost/v/1.mp3"));
        // a second clip while the first still plays
        assertTrue(voice.Execute(8, UserVoice.VOICE_OP_PLAY, "http://localhost/v/1.mp3"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of looper time let the clips run to their end, and the id in the reply is
        // the second clip's, 8.
        assertEquals("4,true,8", luaGot(RESULT));

        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/v/2.mp3"), new IOException("gone"));
        voice.Execute(9, UserVoice.VOICE_OP_PLAY, "http://localhost/v/2.mp3");
        // Checked without idling the looper, so a data source that throws is reported within
        // Execute itself.
        assertEquals("4,false,9", luaGot(RESULT));
    }
}
