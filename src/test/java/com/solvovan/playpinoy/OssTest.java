/*
 * Tests avatar and voice uploads through AndroidBridge against a local OssServer that writes each
 * object to a file under a temporary directory, at bucket/key. Before each test, launch clears
 * UnityPlayer.messages, starts a new activity, resets the server's refusal flag and calls
 * InitALiOSS again. The server and its directory are kept in static fields across tests. Uploads
 * report their end through messages after the call returns, so tests poll with awaitMessage rather
 * than reading the list at once. The avatar path runs through a permission request, the picker,
 * the crop screen and then the upload.
 */
package com.solvovan.playpinoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityStart;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ossstandin.OssServer;

/** Avatar and voice uploads to the OSS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OssTest {
    /** One server for the whole run: OssInterface keeps the service of its first InitALiOSS. */
    private static OssServer server;
    /**
     * Root the server stores into; an upload of key voice/9.amr to game-bucket lands at
     * stored/game-bucket/voice/9.amr.
     */
    private static File stored;

    private CustomUnityPlayerActivity activity;

    @Before
    public void launch() throws Exception {
        UnityPlayer.messages.clear();
        activity = UnityStart.launch(UnityStart.launcherIntent());
        // Static fields outlive each test, so only the first test creates the directory and starts
        // the server; later tests reuse both.
        if (server == null) {
            stored = Files.createTempDirectory("oss").toFile();
            server = new OssServer(stored);
            server.start(0);
        }
        // refusedUploadSendsFailure leaves the server refusing, so every test switches refusal off
        // again first.
        server.refuseUploads(false);
        AndroidBridge.InitALiOSS(server.endpoint(), "game-bucket", server.tokenUrl());
    }

    /** Waits for the message with this type and code that ends an upload. */
    private static String awaitMessage(String type, String code) throws InterruptedException {
        // Type and code must appear side by side in this order, e.g.
        // "msg_type":"oss_voice","msg_code":"200".
        String wanted = "\"msg_type\":\"" + type + "\",\"msg_code\":\"" + code + "\"";
        // 200 tries 50 ms apart give about ten seconds before failing with every message seen.
        for (int i = 0; i < 200; i++) {
            // The list is locked while scanned, since the upload may still be adding messages
            // during the loop.
            synchronized (UnityPlayer.messages) {
                for (String message : UnityPlayer.messages) {
                    if (message.contains(wanted)) {
                        return message;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + wanted + " in " + UnityPlayer.messages);
    }

    /** A voice clip in the app's files: the bare AMR header. */
    private String voice() throws Exception {
        File voice = new File(activity.getFilesDir(), "v.amr");
        // Six bytes; voiceUploadReturnsOneAndReportsUntilStored checks the stored object holds
        // exactly these.
        Files.write(voice.toPath(), "#!AMR\n".getBytes());
        return voice.getPath();
    }

    private ShadowActivity.IntentForResult nextStarted() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Plays the avatar flow up to the crop screen: permission granted, a 300 x 300 image picked. */
    private ShadowActivity.IntentForResult pickAvatar(String key, float width, float height) throws Exception {
        File picked = new File(activity.getFilesDir(), "picked.png");
        Bitmap source = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        source.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // ShowImageSyste answers 0 and first asks for a permission (10001); only the grant starts
        // the picker (10003), whose answer with the picked file's Uri starts the crop screen (69).
        assertEquals(0, AndroidBridge.ShowImageSyste(key, width, height));
        assertEquals(10001, nextStarted().requestCode);
        UnityStart.answerPermissionDialog(activity, true);
        ShadowActivity.IntentForResult picker = nextStarted();
        assertEquals(10003, picker.requestCode);
        UnityStart.answer(activity, picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = nextStarted();
        assertEquals(69, crop.requestCode);
        return crop;
    }

    @Test
    public void avatarIsPickedCroppedCompressedAndUploaded() throws Exception {
        // Asked for 200 x 100, the 300 x 300 pick is uploaded at exactly 200 x 100; the first
        // message sent carries 201, before the 200 that ends the upload.
        UnityStart.runCropScreen(activity, pickAvatar("avatar/7.jpg", 200, 100).intent);
        awaitMessage("oss_msg", "200");
        Bitmap uploaded = BitmapFactory.decodeFile(new File(stored, "game-bucket/avatar/7.jpg").getPath());
        assertEquals(200, uploaded.getWidth());
        assertEquals(100, uploaded.getHeight());
        assertTrue(UnityPlayer.messages.get(0).contains("\"msg_code\":\"201\""));
    }

    @Test
    public void avatarAndVoiceUploadingTogetherKeepTheirTypes() throws Exception {
        UnityStart.runCropScreen(activity, pickAvatar("avatar/both.jpg", 100, 100).intent);
        AndroidBridge.UploadVoice("voice/both.amr", voice());
        // Both uploads run at once; each 200 message must name its own key, so neither upload's
        // report is lost or sent under the other's type.
        assertTrue(awaitMessage("oss_msg", "200").contains("both.jpg"));
        assertTrue(awaitMessage("oss_voice", "200").contains("both.amr"));
    }

    @Test
    public void interruptedGalleryPermissionOpensNothing() {
        assertEquals(0, AndroidBridge.ShowImageSyste("avatar/none.jpg", 100, 100));
        assertEquals(10001, nextStarted().requestCode);
        // Empty arrays, as when the dialog is interrupted, must not start the picker.
        activity.onRequestPermissionsResult(10001, new String[0], new int[0]);
        assertEquals(null, nextStarted());
    }

    @Test
    public void initSendsUploadsToTheBucketWithTheTokenServersCredentials() throws Exception {
        AndroidBridge.UploadVoice("voice/init.amr", voice());
        awaitMessage("oss_voice", "200");
        assertTrue(new File(stored, "game-bucket/voice/init.amr").exists());
    }

    @Test
    public void voiceUploadReturnsOneAndReportsUntilStored() throws Exception {
        assertEquals(1, AndroidBridge.UploadVoice("voice/9.amr", voice()));
        awaitMessage("oss_voice", "200");
        assertEquals("#!AMR\n", new String(Files.readAllBytes(new File(stored, "game-bucket/voice/9.amr").toPath())));
    }

    @Test
    public void cancelledCropSendsCancel() throws Exception {
        UnityStart.answer(activity, pickAvatar("avatar/8.jpg", 100, 100).intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, UnityPlayer.messages.size());
        // it goes out under the type of the service's last upload
        assertTrue(UnityPlayer.messages.get(0).contains("\"msg_code\":\"203\""));
    }

    @Test
    public void refusedUploadSendsFailure() throws Exception {
        server.refuseUploads(true);
        assertEquals(1, AndroidBridge.UploadVoice("voice/refused.amr", voice()));
        // A refused upload ends with 202, and the message carries the server's AccessDenied.
        assertTrue(awaitMessage("oss_voice", "202").contains("AccessDenied"));
    }

    @Test
    public void voiceOfAMissingFileIsNotUploaded() {
        // A missing file makes UploadVoice answer 0 and send nothing, against 1 for an existing
        // file.
        assertEquals(0, AndroidBridge.UploadVoice("voice/none.amr", new File(activity.getFilesDir(), "none.amr").getPath()));
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}
