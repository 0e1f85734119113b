/*
 * Static methods that the Unity side calls to reach Android features: location, device checks,
 * permissions, settings screens, sharing, links and voice playback. Nearly every method works
 * through CustomUnityPlayerActivity.instance, so the activity's onCreate must run before any call.
 * Sharing goes one of three ways: the Facebook share dialog, the Messenger SDK, or
 * NativeShareByPackage, which builds one ACTION_SEND intent for a chosen package. Only two pieces
 * of state last between calls. One is the lazily created MediaPlayer, and the other is the
 * Messenger picking flag that SetCallbackGameObject sets from the launch intent. Results go back
 * to Unity as return values, except that the end of a voice clip sends a UnitySendMessage.
 */
package com.solvovan.playpinoy;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.solvovan.playpinoy.common.CommonConst;
import com.solvovan.playpinoy.interactive.InteractiveManager;
import com.solvovan.playpinoy.oss.OssInterface;
import com.solvovan.playpinoy.utils.DeviceUtil;
import com.solvovan.playpinoy.utils.EmulatorCheckUtil;
import com.solvovan.playpinoy.utils.LocationUtil;
import com.solvovan.playpinoy.utils.VirtualApkCheckUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AndroidBridge {

    /**
     * Created on the first PlayVoiceByPath call and reused for every later clip, so all voice
     * playback shares one player and one completion listener.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Thread parameters that the Messenger SDK reads from an ACTION_PICK launch intent in
     * InitMessengerInfo.
     */
    private static MessengerThreadParams mThreadParams;
    /**
     * Set to true once InitMessengerInfo sees an ACTION_PICK launch intent, and never set back to
     * false in this class. While it is true, SDKMessengerShareImage finishes the pick flow instead
     * of starting a new share.
     */
    private static boolean mPicking;
    //当播放完毕后发送消息给Unity层
    static MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The receiver is a GameObject named "UIRoot" with a method named
            // OnPlayerVoiceConplete, and both names must match the Unity side exactly, spelling
            // included.
            UnityPlayer.UnitySendMessage("UIRoot", "OnPlayerVoiceConplete", "");
        }
    };

    /**
     * Besides registering the callback object, this reads the launch intent, so the Messenger
     * picking state is only known after Unity has made this call.
     */
    public static void SetCallbackGameObject(String objName) {

        InteractiveManager.GetInstance().SetCallbackGameObject(objName);
        InitMessengerInfo();
    }

    /**
     * Returns false and starts nothing when LocationUtil reports that the permission is missing;
     * returns true once location updates have been asked to start.
     */
    public static boolean StartLocation() {
        if (LocationUtil.GetInstance().CheckPermission()) {
            LocationUtil.GetInstance().StartLocation();
        } else
            return false;

        return true;
    }

    public static void StopLocation() {
        LocationUtil.GetInstance().StopLocation();
    }


    public static String GetLocation() {
        return LocationUtil.GetInstance().GetLocation();
    }

    public static String GetAndroidDeviceId() {
        return DeviceUtil.getAndroidDeviceId();
    }

    /**
     * Stores the requested crop size on the activity before the image flow starts, because
     * startCrop later reads those values for both the aspect ratio and the maximum output size;
     * the int comes straight from OssInterface.
     */
    public static int ShowImageSyste(String key, float scale_x, float scale_y) {
        CustomUnityPlayerActivity.instance.setUcropSize(scale_x, scale_y);
        return OssInterface.ShowImageSyste(key);
    }

    public static void InitALiOSS(String endpoint, String bucket_name, String token_url) {

        //从Unity端初始化
        OssInterface.InitALiOSS(token_url, endpoint, bucket_name);
    }

    /**
     * Looks the package up through the package manager. NameNotFoundException is the normal
     * outcome when the app is absent; it prints a stack trace and yields false.
     */
    public static synchronized boolean IsInstallApp(String packagename) {
        try {
            PackageInfo packageInfo = CustomUnityPlayerActivity.instance.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null)
                return true;
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when the file does not exist or cannot be decoded as an image. Any other
     * exception is printed, and whatever bitmap was decoded by then is returned.
     */
    private static Bitmap GetBitmapFromPath(String path) {

        if (!(new File(path).exists())) {
            return null;
        }

        Bitmap bitmap = null;
        // The whole file reaches the decoder, and the stream is closed on every path.
        try (FileInputStream fstream = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(fstream);

            if (bitmap == null)
                return null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }


    //Facebook 直接分享内容  让用户选择分享
    public static void SDKFacebookShareLink(String url) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .build();
        ShareDialog dialog = new ShareDialog(CustomUnityPlayerActivity.instance);
        // AUTOMATIC lets the Facebook SDK pick which dialog form to show on this device.
        dialog.show(content, ShareDialog.Mode.AUTOMATIC);
    }

    //Facebook 直接分享图片  让用户选择分享
    public static void SDKFacebookShareImage(String path) {
        // The file is decoded into memory and shared as a bitmap, not passed as a file URI.
        Bitmap bitmap = GetBitmapFromPath(path);
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(bitmap)
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        ShareDialog dialog = new ShareDialog(CustomUnityPlayerActivity.instance);
        dialog.show(content, ShareDialog.Mode.AUTOMATIC);
    }

    public static void NativeMessengerShareLink(String url) {
        // The Messenger package is checked first, and a toast replaces the share when it is
        // missing; a failure to start the activity also ends in a toast, so no exception reaches
        // Unity.
        if (!IsInstallApp("com.facebook.orca"))
        {
            Toast.makeText(CustomUnityPlayerActivity.instance, "no messenger app", Toast.LENGTH_LONG).show();
            return;
        }
        Intent shareInt = new Intent();
        shareInt.setAction(Intent.ACTION_SEND);
        shareInt.putExtra(Intent.EXTRA_TEXT,url);
        shareInt.setType("text/plain");
        shareInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Naming the package sends the text straight to Messenger instead of offering other apps.
        shareInt.setPackage("com.facebook.orca");
        try {
            CustomUnityPlayerActivity.instance.startActivity(shareInt);
        } catch (Exception e) {
            Toast.makeText(CustomUnityPlayerActivity.instance, "The Messenger app has not been started",Toast.LENGTH_LONG).show();
        }
    }

    public static void SDKMessengerShareImage(String path) {
        // From API 33 the READ_MEDIA_IMAGES permission is checked; below that, write access to
        // external storage. When the permission is missing, it is requested with code 1 and the
        // method returns without sharing, so Unity has to call again after the grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            if (CustomUnityPlayerActivity.instance.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {

                CustomUnityPlayerActivity.instance.requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 1);

                return;
            }
        } else {
            if (CustomUnityPlayerActivity.instance.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                CustomUnityPlayerActivity.instance.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                return;
            }

        }
        Bitmap image = GetBitmapFromPath(path);
        // A missing or undecodable file shares nothing.
        if (image == null)
            return;
        // insertImage copies the bitmap into the shared gallery and returns a content URI string,
        // which is what the Messenger params need; every call adds a new gallery entry.
        Uri imageUri = Uri.parse(MediaStore.Images.Media.insertImage(CustomUnityPlayerActivity.instance.getContentResolver(), image, null, null));

        ShareToMessengerParams shareToMessengerParams =
                ShareToMessengerParams.newBuilder(imageUri, "image/png")
                        .setMetaData("{ \"image\" : \"share\" }")
                        .build();
        // In pick mode the image goes back to the Messenger thread that launched the app;
        // otherwise a new share starts with request code 999.
        if (mPicking) {
            MessengerUtils.finishShareToMessenger(CustomUnityPlayerActivity.instance, shareToMessengerParams);
        } else {
            MessengerUtils.shareToMessenger(
                    CustomUnityPlayerActivity.instance,
                    999,
                    shareToMessengerParams);
        }
    }

    private static void InitMessengerInfo() {
        Intent intent = CustomUnityPlayerActivity.instance.getIntent();
        // Only an ACTION_PICK launch changes state; any other launch leaves the picking flag as it
        // was.
        if (Intent.ACTION_PICK.equals(intent.getAction())) {
            mThreadParams = MessengerUtils.getMessengerThreadParamsForIntent(intent);
            mPicking = true;
        }
    }

    public static void OpenSettings() {
        // The "package" URI opens this app's own details page in system settings.
        Uri packageURI = Uri.fromParts("package", CustomUnityPlayerActivity.instance.getPackageName(), null);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(packageURI);
        CustomUnityPlayerActivity.instance.startActivity(intent);
    }

    public static boolean CheckNotifySetting() {

        // Reports the app-wide notification switch only; the state of individual channels is not
        // checked.
        return NotificationManagerCompat.from(CustomUnityPlayerActivity.instance).areNotificationsEnabled();
    }

    public static void OpenNotificationSettings() {
        // The package and uid are sent under the Settings constants and also under the plain
        // "app_package" and "app_uid" keys, for settings screens that read those names. If no
        // activity accepts the intent, the app details page opens instead.
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, CustomUnityPlayerActivity.instance.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, CustomUnityPlayerActivity.instance.getApplicationInfo().uid);
            intent.putExtra("app_package", CustomUnityPlayerActivity.instance.getPackageName());
            intent.putExtra("app_uid", CustomUnityPlayerActivity.instance.getApplicationInfo().uid);
            CustomUnityPlayerActivity.instance.startActivity(intent);
        } catch (Exception e) {
            OpenSettings();
        }
    }

    /******************************************************************
     * 多开检测
     ******************************************************************/
    public static boolean CheckMultiApp() {
        // Delegates to VirtualApkCheckUtil with a fixed socket name and returns its result
        // unchanged.
        return VirtualApkCheckUtil.getSingleInstance().checkByCreateLocalServerSocket("tongitspinoy", null);
    }

    public static String CheckAndroidEmulator() {
        // Returns the text that readSysProperty builds from the activity context, unchanged.
        return EmulatorCheckUtil.getSingleInstance().readSysProperty(CustomUnityPlayerActivity.instance);
    }

    /**
     * Nothing is requested here. It returns 1 when RECORD_AUDIO is granted, and 2 when it is
     * denied and the platform advises showing a rationale. It returns 0 for any other denial,
     * which covers both a first-time ask and a permanent refusal.
     */
    public static int CheckMicroPermission() {
        if (ActivityCompat.checkSelfPermission(CustomUnityPlayerActivity.instance,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(CustomUnityPlayerActivity.instance, Manifest.permission.RECORD_AUDIO)) {
                return 2;
            }

            return 0;
        } else {
            return 1;
        }

    }

    public static int UploadVoice(String key, String path) {
        return OssInterface.UploadVoice(key, path);
    }


    public static void OpenFacebookPublicPage(String pageID, String pageName) {
        try {
            CustomUnityPlayerActivity.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageID)));
        } catch (Exception e) {
            CustomUnityPlayerActivity.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/"+pageName)));
        }
    }

    public static void OpenFacebookGroup(String groupID) {
        try {
            // Same pattern as the page link: the app scheme first, then the web groups URL with
            // the same id.
            CustomUnityPlayerActivity.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://group/" + groupID)));
        } catch (Exception e) {
            CustomUnityPlayerActivity.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/groups/"+groupID)));
        }
    }

    public static void OpenMessengerChat(String name) {
        // The m.me link is aimed at the Messenger package. If that package cannot take it, the
        // messenger.com chat URL opens in any app that handles web links.
        try {
            Intent intent= new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setPackage("com.facebook.orca");
            intent.setData(Uri.parse("https://m.me/" + name));
            CustomUnityPlayerActivity.instance.startActivity(intent);
        } catch (Exception e) {
            CustomUnityPlayerActivity.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.messenger.com/t/"+name)));
        }
    }

    public static boolean NativeWhatsAppShareImage(String path) {
        // Each of these wrappers fixes the share type and target package, and returns
        // NativeShareByPackage's result; the Telegram pair takes the package name from the caller
        // instead.
        return NativeShareByPackage(CommonConst.SHARE_TYPE_IMAGE, "com.whatsapp",path);
    }

    public static boolean NativeWhatsAppShareText(String text) {

        return NativeShareByPackage(CommonConst.SHARE_TYPE_TEXT, "com.whatsapp",text);
    }

    public static boolean NativeTelegramShareImage(String path, String target) {
        return NativeShareByPackage(CommonConst.SHARE_TYPE_IMAGE, target,path);
    }

    public static boolean NativeTelegramShareText(String text, String target) {
        return NativeShareByPackage(CommonConst.SHARE_TYPE_TEXT, target,text);
    }

    public static boolean NativeSmsShareText(String text) {

        // On KitKat and later the default SMS app becomes the target. When there is none, or on
        // older versions, the name stays empty, which NativeShareByPackage treats as no target, so
        // any app may take the text.
        String defaultApplication = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            defaultApplication = Telephony.Sms.getDefaultSmsPackage(CustomUnityPlayerActivity.instance);
            if (defaultApplication == null) {
                defaultApplication = "";
            }
        }

        return NativeShareByPackage(CommonConst.SHARE_TYPE_TEXT, defaultApplication,text);
    }

    public static boolean NativeSmsShareImage(String path) {

        // Same target choice as NativeSmsShareText, but the file at path is sent as an image.
        String defaultApplication = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            defaultApplication = Telephony.Sms.getDefaultSmsPackage(CustomUnityPlayerActivity.instance);
            if (defaultApplication == null) {
                defaultApplication = "";
            }
        }
        return NativeShareByPackage(CommonConst.SHARE_TYPE_IMAGE, defaultApplication,path);
    }

    public static boolean NativeInstagramShareImage(String path) {
        return NativeShareByPackage(CommonConst.SHARE_TYPE_IMAGE, "com.instagram.android",path);
    }

    public static boolean NativeInstagramShareText(String text) {
        return NativeShareByPackage(CommonConst.SHARE_TYPE_TEXT, "com.instagram.android",text);
    }

    public static boolean NativeTwitterShareImage(String path) {
        return NativeShareByPackage(CommonConst.SHARE_TYPE_IMAGE, "com.twitter.android",path);
    }

    public static boolean NativeTwitterShareText(String text) {
        return NativeShareByPackage(CommonConst.SHARE_TYPE_TEXT, "com.twitter.android",text);
    }


    public static boolean NativeSnapchatShareImage(String path) {
        return NativeShareByPackage(CommonConst.SHARE_TYPE_IMAGE, "com.snapchat.android",path);
    }

    public static boolean NativeSnapchatShareText(String text) {
        return NativeShareByPackage(CommonConst.SHARE_TYPE_TEXT, "com.snapchat.android",text);
    }

    public static boolean NativeEmptyShareImage(String path) {
        // A null package leaves the receiving app open, so the system lets the user choose among
        // every app that accepts the share.
        return NativeShareByPackage(CommonConst.SHARE_TYPE_IMAGE, null,path);
    }

    public static boolean NativeEmptyShareText(String text) {
        return NativeShareByPackage(CommonConst.SHARE_TYPE_TEXT, null,text);
    }



    /**
     * SHARE_TYPE_TEXT sends the text in path as EXTRA_TEXT, and SHARE_TYPE_IMAGE sends the file at
     * path as an image stream. Any other value sends an ACTION_SEND with no payload. A null or empty packageName
     * leaves the target open. Returns false only when no activity can take the intent.
     */
    public static boolean NativeShareByPackage(int actionType, String packageName, String path) {

        Intent shareToIntent = new Intent();
        shareToIntent.setAction(Intent.ACTION_SEND);
        shareToIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (packageName != null && !packageName.isEmpty()) {
            shareToIntent.setPackage(packageName);
        }

        if (actionType == CommonConst.SHARE_TYPE_TEXT) {
            shareToIntent.putExtra(Intent.EXTRA_TEXT, path);
            shareToIntent.setType("text/plain");
        } else if (actionType == CommonConst.SHARE_TYPE_IMAGE) {
            // The authority must match a FileProvider declared for the app. getUriForFile throws
            // IllegalArgumentException for a file outside that provider's configured paths, and
            // nothing here catches it.
            File file = new File(path);
            Uri contentUri = FileProvider.getUriForFile(
                    CustomUnityPlayerActivity.instance,
                    "com.solvovan.playpinoy.ucrop.provider",
                    file);
            shareToIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareToIntent.setType("image/*");
        }

        try {
            // When neither the named package nor any other app accepts the intent, startActivity
            // throws; the catch turns that into false.
            CustomUnityPlayerActivity.instance.startActivity(shareToIntent);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public static void PlayVoiceByPath(String path) {

        // The player and its completion listener are set up once and kept for every later clip.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(onCompletionListener);
        }
        try {
            // reset returns the player to its idle state, which setDataSource needs before a
            // second clip can play on the same instance.
            mediaPlayer.reset();//把各项参数恢复到初始状态
            mediaPlayer.setDataSource(path);
            // prepare is synchronous and blocks the calling thread until the file is ready. An
            // IOException from a bad path is printed, nothing plays, and Unity gets no completion
            // message.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
