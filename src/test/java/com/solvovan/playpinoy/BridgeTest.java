/*
 * Checks the bridge methods that the game's scripts call, each test against an activity freshly
 * launched in @Before through UnityStart.launch. Results are read from return values, from the
 * messages UnityPlayer records for Unity, or from the intents the activity started, which
 * Robolectric's shadows keep. Several tests change device state through shadows (installed
 * packages, permissions, the notification setting, which activities resolve) and then call again
 * to see the answer change.
 */
package com.solvovan.playpinoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.solvovan.playpinoy.pay.MainGooglePay;
import com.solvovan.playpinoy.utils.AndroidAssetUtil;
import com.solvovan.playpinoy.utils.ClipboardUtil;
import com.solvovan.playpinoy.utils.ScreenUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityStart;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, callback object, device id, clipboard, safe area, asset text, voice playback, microphone
 * permission, saving photos, installed apps, native shares, pages and settings, with the activity
 * started as the start starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private CustomUnityPlayerActivity activity;

    @Before
    public void launch() {
        // messages is static and would otherwise carry over, so it is cleared before each test to
        // keep get(0) pointing at this test's first message.
        UnityPlayer.messages.clear();
        activity = UnityStart.launch(UnityStart.launcherIntent());
    }

    private Intent nextStarted() {
        // Each call returns and removes the oldest start not yet read, so successive calls step
        // through the starts in order.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startPublishesTheActivityAndInitialisesTheUtils() {
        assertSame(activity, CustomUnityPlayerActivity.instance);
        // The device id is 32 lowercase hex digits and is the same on every call.
        assertTrue(AndroidBridge.GetAndroidDeviceId().matches("[0-9a-f]{32}"));
        assertEquals(AndroidBridge.GetAndroidDeviceId(), AndroidBridge.GetAndroidDeviceId());
        assertEquals(0, AndroidBridge.ShowImageSyste("avatar/x.jpg", 100, 100));
    }

    @Test
    public void callbackObjectReceivesLaterMessages() {
        AndroidBridge.SetCallbackGameObject("Lobby");
        new MainGooglePay().RequstProduct("not json");
        // The looper is idled so that any work the call posted runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Each entry reads object|method|text. The object set just before is the one that receives
        // the failure.
        assertEquals("Lobby|ProductRequestFail|deal json error", UnityPlayer.messages.get(0));
    }

    @Test
    public void clipboardSetsReadsAndCleans() throws Exception {
        CustomUnityPlayerActivity.SetClipboardText("room 42");
        assertEquals("room 42", CustomUnityPlayerActivity.GetClipboardText());
        CustomUnityPlayerActivity.CleanClipboard();
        assertEquals("", CustomUnityPlayerActivity.GetClipboardText());

        // before init every clipboard call does nothing
        Field manager = ClipboardUtil.class.getDeclaredField("clipboardMgr");
        manager.setAccessible(true);
        // The field is static, so set takes null as the instance; this puts the utility back into
        // its state from before init.
        manager.set(null, null);
        CustomUnityPlayerActivity.SetClipboardText("room 43");
        assertEquals("", CustomUnityPlayerActivity.GetClipboardText());
    }

    @Test
    public void safeAreaIsReportedAsJson() throws Exception {
        // Robolectric's default display has no cutout, so the JSON reports no notch and zero
        // insets.
        JSONObject info = new JSONObject(ScreenUtil.GetSafeAreaInfo());
        assertEquals("ANDROID", info.getString("platform"));
        assertFalse(info.getBoolean("hasNotch"));
        assertEquals(0, info.getInt("top") + info.getInt("bottom") + info.getInt("left") + info.getInt("right"));
        assertFalse(ScreenUtil.HasNotchInPhone());
    }

    @Test
    public void assetTextIsReadLineByLine() {
        // Each line is returned with a trailing newline, and a missing asset gives the empty
        // string.
        assertEquals("first line\nsecond line\n", AndroidAssetUtil.ReadTextLines("example.txt"));
        assertEquals("", AndroidAssetUtil.ReadTextLines("missing.txt"));
    }

    @Test
    public void voicePlaybackTellsUnityWhenItEnds() {
        // The clip need not exist, because launch makes the media player play any source for one
        // second.
        AndroidBridge.PlayVoiceByPath(new File(activity.getFilesDir(), "clip.amr").getPath());
        assertTrue(UnityPlayer.messages.isEmpty());
        // Two seconds of looper time is longer than the one-second clip, so its completion runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("UIRoot|OnPlayerVoiceConplete|", UnityPlayer.messages.get(0));
    }

    @Test
    public void microphonePermissionIsAskedGrantedOrToBeExplained() {
        // The answers are 0 when the permission is neither granted nor due a rationale, 2 when a
        // rationale should be shown, and 1 when it is granted. The rationale flag is still set at
        // the last check, so a grant takes precedence over it.
        assertEquals(0, AndroidBridge.CheckMicroPermission());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        assertEquals(2, AndroidBridge.CheckMicroPermission());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(1, AndroidBridge.CheckMicroPermission());
    }

    @Test
    public void photoIsSavedToTheGallery() throws Exception {
        File photo = new File(activity.getFilesDir(), "photo.png");
        // A real 8×8 PNG is written so that the save has an image it can decode. The missing file
        // below makes SavePhoto return 0.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(1, CustomUnityPlayerActivity.SavePhoto(photo.getPath(), "photo"));
        assertEquals(0, CustomUnityPlayerActivity.SavePhoto(new File(activity.getFilesDir(), "none.png").getPath(), "none"));
    }

    @Test
    public void installedAppIsFound() {
        assertFalse(AndroidBridge.IsInstallApp("com.whatsapp"));
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        // The shadow package manager now lists the package, so the same query turns true.
        shadowOf(activity.getPackageManager()).installPackage(info);
        assertTrue(AndroidBridge.IsInstallApp("com.whatsapp"));
    }

    @Test
    public void nativeSharesSendTextOrAProviderImage() throws Exception {
        // The share reports true even though WhatsApp is not installed, because Robolectric does
        // not check that started activities exist until checkActivities is turned on.
        assertTrue(AndroidBridge.NativeWhatsAppShareText("join me"));
        Intent text = nextStarted();
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("com.whatsapp", text.getPackage());
        assertEquals("join me", text.getStringExtra(Intent.EXTRA_TEXT));

        // a screenshot where Unity's persistentDataPath points
        File image = new File(activity.getExternalFilesDir(null), "share.png");
        assertTrue(image.createNewFile());
        assertTrue(AndroidBridge.NativeEmptyShareImage(image.getPath()));
        Intent send = nextStarted();
        assertEquals(null, send.getPackage());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The image leaves the app as a content URI under that provider authority, not as a file
        // path.
        assertEquals("com.solvovan.playpinoy.ucrop.provider", stream.getAuthority());
    }

    @Test
    public void shareWithNoTakerReturnsFalse() {
        // With activity checking on, a start that nothing resolves fails, and the share then
        // returns false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(AndroidBridge.NativeTelegramShareText("join me", "org.telegram.messenger"));
    }

    @Test
    public void pagesOpenInTheAppElseOnTheWeb() {
        AndroidBridge.OpenFacebookGroup("77");
        assertEquals("fb://group/77", nextStarted().getDataString());
        AndroidBridge.OpenMessengerChat("friend");
        Intent chat = nextStarted();
        assertEquals("com.facebook.orca", chat.getPackage());
        assertEquals("https://m.me/friend", chat.getDataString());

        // With checking on, only the web address below is made resolvable, so the public page
        // opens at that address.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/pinoy"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        AndroidBridge.OpenFacebookPublicPage("12", "pinoy");
        assertEquals("https://www.facebook.com/pinoy", nextStarted().getDataString());
    }

    @Test
    public void settingsScreensOpenForThisApp() {
        AndroidBridge.OpenSettings();
        Intent details = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.solvovan.playpinoy", details.getDataString());
        AndroidBridge.OpenNotificationSettings();
        Intent notifications = nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals("com.solvovan.playpinoy", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Notifications start out enabled on Robolectric's device, so the first check is true and
        // turns false once the shadow disables them.
        assertTrue(AndroidBridge.CheckNotifySetting());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(AndroidBridge.CheckNotifySetting());
    }
}
