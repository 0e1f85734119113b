/*
 * Tests Facebook and Messenger shares and Google sign-in through AndroidBridge and
 * CustomUnityPlayerActivity. Each test clears UnityPlayer.messages and launches a new activity. A
 * share is judged by the activity it starts, read from the shadow activity: FacebookActivity for
 * the Facebook dialog, an ACTION_SEND to Messenger, or Messenger's store page. When the activity
 * was launched by a Messenger reply, a share instead finishes it with a result. Sign-in results go
 * back through UnityStart.answer and come out as google_login messages whose msg_data is itself a
 * JSON string.
 */
package com.solvovan.playpinoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;

import com.facebook.messenger.MessengerUtils;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityStart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Facebook and Messenger shares and Google sign-in on the real SDKs. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    private CustomUnityPlayerActivity activity;

    @Before
    public void launch() {
        UnityPlayer.messages.clear();
        activity = UnityStart.launch(UnityStart.launcherIntent());
    }

    private ShadowActivity.IntentForResult nextStarted() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** A PNG of size x size pixels: noise, which PNG cannot shrink, above a white bottom fifth. */
    private String image(int size) throws Exception {
        File file = new File(activity.getFilesDir(), "share" + size + ".png");
        // The Random is seeded with the size, so each size always gives the same pixels.
        int[] pixels = new int[size * size];
        Random random = new Random(size);
        for (int i = 0; i < pixels.length; i++) {
            // The first four fifths of the pixels are random with alpha forced opaque; the rest
            // are white. At size 800 that is 512000 noise pixels, about 2 MB raw, which is why the
            // PNG passes the 1 MiB check below.
            pixels[i] = i < pixels.length * 4 / 5 ? random.nextInt() | 0xFF000000 : 0xFFFFFFFF;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void facebookShareOpensTheSdkDialog() throws Exception {
        AndroidBridge.SDKFacebookShareLink("https://example.com/table/5");
        ShadowActivity.IntentForResult link = nextStarted();
        // The link share starts FacebookActivity, and the image share starts a screen with the
        // same request code.
        assertEquals(64207, link.requestCode);
        assertEquals("com.facebook.FacebookActivity", link.intent.getComponent().getClassName());
        AndroidBridge.SDKFacebookShareImage(image(16));
        assertEquals(64207, nextStarted().requestCode);
    }

    @Test
    public void messengerShareLinkGoesToMessenger() {
        AndroidBridge.NativeMessengerShareLink("https://example.com/table/5");
        // Without Messenger installed, the link share only shows a toast and starts nothing.
        assertEquals("no messenger app", ShadowToast.getTextOfLatestToast());
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = MessengerUtils.PACKAGE_NAME;
        // A package named MessengerUtils.PACKAGE_NAME is enough for the second share to reach
        // Messenger.
        shadowOf(activity.getPackageManager()).installPackage(messenger);
        AndroidBridge.NativeMessengerShareLink("https://example.com/table/5");
        Intent send = nextStarted().intent;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.facebook.orca", send.getPackage());
        assertEquals("https://example.com/table/5", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void messengerImageShareAsksForImagesThenSharesOrFinishesThePick() throws Exception {
        String image = image(16);
        AndroidBridge.SDKMessengerShareImage(image);
        // The first share only asks for READ_MEDIA_IMAGES.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // This discards the started permission request, so the checks below see only what the
        // shares start.
        nextStarted();
        UnityStart.answerPermissionDialog(activity, true);
        AndroidBridge.SDKMessengerShareImage(image);
        // without Messenger, MessengerUtils sends the user to its store page
        assertTrue(nextStarted().intent.getDataString().startsWith("market://details?id=com.facebook.orca"));
        // a missing file shares nothing; one over a megabyte is read whole
        AndroidBridge.SDKMessengerShareImage(new File(activity.getFilesDir(), "none.png").getPath());
        // A missing file starts no screen.
        assertEquals(null, nextStarted());
        String large = image(800);
        assertTrue(new File(large).length() > (1 << 20));
        ByteArrayOutputStream shared = new ByteArrayOutputStream();
        // the gallery numbers its rows from 1 in each test
        long row = shadowOf(activity.getContentResolver()).getInsertStatements().size() + 1;
        // The stream is bound to the row the share is expected to insert, so the bytes written to
        // the gallery are captured here.
        shadowOf(activity.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row), shared);
        AndroidBridge.SDKMessengerShareImage(large);
        assertTrue(nextStarted().intent.getDataString().startsWith("market://"));
        Bitmap sharedImage = BitmapFactory.decodeByteArray(shared.toByteArray(), 0, shared.size());
        // Pixel (799, 799) lies in the white bottom fifth, so its red must be 0xFF. OR with 0x0F
        // accepts any value from 0xF0 up, and a truncated copy would fail this check.
        assertEquals(0xFF, Color.red(sharedImage.getPixel(799, 799)) | 0x0F);

        // Relaunches as a reply from Messenger carrying thread token thread-9; a share then
        // finishes the activity and returns its result instead of opening Messenger.
        activity = UnityStart.launch(UnityStart.messengerReplyIntent("thread-9"));
        AndroidBridge.SetCallbackGameObject("Main Camera");
        AndroidBridge.SDKMessengerShareImage(image);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent reply = shadowOf(activity).getResultIntent();
        assertEquals("thread-9", reply.getStringExtra(MessengerUtils.EXTRA_THREAD_TOKEN_KEY));
        // The reply carries the thread token and a content Uri for the image.
        assertEquals("content", reply.getData().getScheme());
    }

    /** The server client id that the started sign-in screen was asked for. */
    private static String clientIdOf(Intent signIn) {
        // The sign-in intent keeps its SignInConfiguration inside a nested bundle, both under
        // "config".
        SignInConfiguration config = signIn.getBundleExtra("config").getParcelable("config");
        return config.zba().getServerClientId();
    }

    @Test
    public void googleSignInSendsTheAccountAndLogOutForgetsTheClient() throws Exception {
        CustomUnityPlayerActivity.SignInGoogle("client-1");
        ShadowActivity.IntentForResult signIn = nextStarted();
        assertEquals(10005, signIn.requestCode);
        assertEquals("client-1", clientIdOf(signIn.intent));
        // The first four arguments come back below as personId, idToken, personEmail and
        // personName.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("id-1", "token-1", "p@example.com", "Juan", null, null, null, 0L, "x", new HashSet<>());
        UnityStart.answer(activity, signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        String message = UnityPlayer.messages.get(0);
        assertTrue(message.contains("\"msg_type\":\"google_login\",\"msg_code\":\"200\""));
        // The message's JSON starts at its first '{'; msg_data is a JSON string inside it, so it
        // is parsed a second time.
        JSONObject data = new JSONObject(new JSONObject(message.substring(message.indexOf('{'))).getString("msg_data"));
        assertEquals("token-1", data.getString("idToken"));
        assertEquals("p@example.com", data.getString("personEmail"));
        assertEquals("id-1", data.getString("personId"));
        assertEquals("Juan", data.getString("personName"));

        CustomUnityPlayerActivity.GoogleLogOut();
        // After GoogleLogOut the next sign-in asks for the new client id, so the client built for
        // client-1 is no longer used.
        CustomUnityPlayerActivity.SignInGoogle("client-2");
        assertEquals("client-2", clientIdOf(nextStarted().intent));
        CustomUnityPlayerActivity.GoogleLogOut();
    }

    @Test
    public void cancelledSignInSendsTheFailure() throws Exception {
        CustomUnityPlayerActivity.SignInGoogle("client-1");
        UnityStart.answer(activity, nextStarted().intent, Activity.RESULT_CANCELED, null);
        String message = UnityPlayer.messages.get(0);
        // A cancelled sign-in sends code 201, and its msg_data carries a positive statuscode.
        assertTrue(message.contains("\"msg_type\":\"google_login\",\"msg_code\":\"201\""));
        JSONObject data = new JSONObject(new JSONObject(message.substring(message.indexOf('{'))).getString("msg_data"));
        assertTrue(data.getInt("statuscode") > 0);
        CustomUnityPlayerActivity.GoogleLogOut();
    }
}
