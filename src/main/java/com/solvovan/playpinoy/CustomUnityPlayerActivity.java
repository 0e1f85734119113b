/*
 * Hosts the Unity player and publishes itself in the static instance field, which the bridge and
 * this class's static methods rely on, so they fail before onCreate has run. It drives two flows
 * that finish in onActivityResult. The first picks a gallery image, crops it with UCrop to the
 * size set by setUcropSize, then compresses the result and uploads it through OssInterface. The
 * second is Google sign-in, whose account or error is sent to C# as JSON through
 * InteractiveManager. A grant of the gallery read permission restarts the picker, and clipboard
 * and photo-saving helpers are static pass-throughs for Unity.
 */
package com.solvovan.playpinoy;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.nanchen.compresshelper.CompressHelper;
import com.tencent.bugly.crashreport.CrashReport;
import com.solvovan.playpinoy.common.CommonConst;
import com.solvovan.playpinoy.interactive.InteractiveConst;
import com.solvovan.playpinoy.interactive.InteractiveManager;
import com.solvovan.playpinoy.oss.OssInterface;
import com.solvovan.playpinoy.utils.ClipboardUtil;
import com.solvovan.playpinoy.utils.DeviceUtil;
import com.solvovan.playpinoy.utils.ScreenUtil;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.util.FileUtils;

import java.io.File;

import org.json.JSONObject;

public class CustomUnityPlayerActivity extends MessagingUnityPlayerActivity {

    /**
     * Assigned in onCreate and never cleared; every static entry point in this class and in the
     * bridge dereferences it.
     */
    public static CustomUnityPlayerActivity instance;

    /**
     * Base name of the only file the cropper writes in the cache directory, so each crop
     * overwrites the previous one.
     */
    private static final String CROPPED_IMAGE_NAME = "TempCropImage";
    private static final String TAG = "CustomUnityPlayer";

    /**
     * Crop target size in pixels, 100 by 100 until Unity calls setUcropSize. startCrop uses it for
     * the aspect ratio and as the maximum output size.
     */
    private static float ucrop_width = 100;
    private static float ucrop_heigth = 100;

    /**
     * Built on the first SignInGoogle call and reused after that. GoogleLogOut sets it back to
     * null, so the next sign-in builds a new client with the web client id given at that time.
     */
    private static GoogleSignInClient mGoogleSignInClient = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // instance is set before the utilities are initialized, since several of them take it as
        // their context.
        instance = this;
        ScreenUtil.init(this);
        ClipboardUtil.init(instance);
        DeviceUtil.init(instance);
        OssInterface.InitOSS(instance);

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        final String model = Build.MODEL;
        // An empty or missing Build.MODEL is reported to the crash service as "isunknow".
        final String deviceModel = TextUtils.isEmpty(model) ? "isunknow" : model;
        CrashReport.setDeviceModel(getApplicationContext(), deviceModel);


    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On a grant of the gallery read permission that pickFromGallery asked for, the picker is
        // reopened at once. All other codes go to InteractiveManager.
        if (requestCode == CommonConst.REQUEST_PERMISSION_READ_ACCESS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickFromGallery();
            }
        } else {
            // Permission results with any other code, such as the bridge's Messenger request code,
            // are left to InteractiveManager.
            InteractiveManager.GetInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public static void CleanClipboard() {
        // These clipboard helpers forward to ClipboardUtil, which onCreate initializes with this
        // activity.
        ClipboardUtil.CleanText();
    }

    public static void SetClipboardText(String text) {
        ClipboardUtil.SetText(text);
    }

    public static String GetClipboardText() {
        return ClipboardUtil.GetText();
    }

    /**
     * Returns 1 after saving to the gallery, 2 if a rationale should be shown, and 0 if permission
     * was just requested or the file is not a readable image. For 0 and 2 nothing is saved, and
     * after a permission request the caller must retry.
     */
    public static int SavePhoto(String path, String photoname) {

        // Saving goes ahead on API 33 and later, below API 21, or when write access is already
        // held; the empty branch means nothing has to be done before saving.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ActivityCompat.checkSelfPermission(instance, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

        } else {
            //没有写文件的权限，去申请读写文件的权限，系统会弹出权限许可对话框
            final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

            // Both branches request the permission. The return value only tells Unity whether the
            // platform advises showing a rationale first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(instance, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(instance, permissions, CommonConst.REQUEST_PERMISSION_WRITE_ACCESS);

                return 2;
            } else {
                ActivityCompat.requestPermissions(instance, permissions, CommonConst.REQUEST_PERMISSION_WRITE_ACCESS);
                return 0;
            }
        }

        // decodeFile returns null for a missing file or one that is not an image, and that case
        // returns 0.
        Bitmap outImage = BitmapFactory.decodeFile(path);
        if (outImage == null)
            return 0;
        MediaStore.Images.Media.insertImage(instance.getContentResolver(), outImage, null, null);

        // insertImage has already copied the pixels into the gallery, so the bitmap is recycled to
        // free its memory at once.
        outImage.recycle();

        return 1;
    }

    //选择图库 次流程
    public int pickFromGallery() {

        // Returns 1 once a picker has started, and 0 or 2 after requesting permission, with the
        // same meaning as in SavePhoto. From API 33 READ_MEDIA_IMAGES replaces
        // READ_EXTERNAL_STORAGE. A grant arrives in onRequestPermissionsResult, which calls this
        // method again.
        String perm = Manifest.permission.READ_EXTERNAL_STORAGE;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            perm =  Manifest.permission.READ_MEDIA_IMAGES;
        }

        if (ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {

            //没有读图片的权限，去申请权限，系统会弹出权限许可对话框
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                ActivityCompat.requestPermissions(this, new String[]{perm}, CommonConst.REQUEST_PERMISSION_READ_ACCESS);


                return 2;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{perm}, CommonConst.REQUEST_PERMISSION_READ_ACCESS);
                return 0;
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final Intent imageIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*");
                String[] mimeTypes = {"image/jpeg", "image/png"};

                imageIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                instance.startActivityForResult(imageIntent, CommonConst.REQUEST_PICK_IMAGE);
            } else {
                final Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                startActivityForResult(pickIntent, CommonConst.REQUEST_PICK_IMAGE);
            }

            return 1;
        }

    }

    //监听Google登录和图片裁剪回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Both the pick result and the crop result arrive here: the pick leads to startCrop, and
        // the crop leads to upload.
        super.onActivityResult(requestCode, resultCode, result);

        // UCrop starts its own activity with REQUEST_CROP; a cancel here also cancels the pending
        // OSS upload.
        if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == RESULT_OK && result != null) {
                handleCropResult(result);
            } else if (resultCode == RESULT_CANCELED) {
                OssInterface.CancelUploadImg();
                //取消上传
            } else if (resultCode == UCrop.RESULT_ERROR) {
                handleCropError(result);
            }
        } else if (requestCode == CommonConst.REQUEST_PICK_IMAGE) {

            if (resultCode == RESULT_OK && result != null) {
                // The picked URI goes straight to startCrop, so the next result comes back under
                // UCrop.REQUEST_CROP; a null URI ends the flow and no upload is cancelled.
                final Uri resultUri = result.getData();
                if (resultUri != null) {
                    startCrop(resultUri);
                }
            } else if (resultCode == RESULT_CANCELED) {
                OssInterface.CancelUploadImg();
                //取消上传
            } else if (resultCode == UCrop.RESULT_ERROR) {
                handleCropError(result);
            }
        } else if (requestCode == CommonConst.RC_SIGN_IN) {
            // The sign-in request started in SignInGoogle.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result);
            handleSignInResult(task);
        }

    }

    /**
     * Sends a success with idToken, personEmail, personId and personName, or a failure with
     * statuscode and errormsg, both under the google_signin type. A null account sends nothing.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in fails or is cancelled, and the outer
            // catch reports that to C# as a failure.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            if(account != null){
                String personName = account.getDisplayName();
                String personEmail = account.getEmail();
                String personId = account.getId();
                String person_idToken = account.getIdToken();

                try {
                    JSONObject json_account = new JSONObject();
                    json_account.put("idToken", person_idToken);
                    json_account.put("personEmail", personEmail);
                    json_account.put("personId", personId);
                    json_account.put("personName", personName);


                    InteractiveManager.GetInstance().JavaCallCsharp(InteractiveConst.google_signin_type, String.valueOf(InteractiveConst.google_signin_success), json_account.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            try {
                JSONObject json_account = new JSONObject();
                json_account.put("statuscode", e.getStatusCode());
                json_account.put("errormsg", e.getMessage());

                InteractiveManager.GetInstance().JavaCallCsharp(InteractiveConst.google_signin_type, String.valueOf(InteractiveConst.google_signin_fail), json_account.toString());

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Only logs the cropper's error; nothing is sent to Unity from here.
     */
    private static void handleCropError(Intent result) {
        final Throwable cropError = UCrop.getError(result);
        if (cropError != null) {
            Log.e(TAG, "handleCropError: ", cropError);
        }
    }

    /**
     * Resolves the crop output URI to a file path and checks that the file exists. It then
     * compresses the file with CompressHelper and uploads the compressed copy, not the cropped
     * original.
     */
    private void handleCropResult(Intent result) {

        final Uri resultUri = UCrop.getOutput(result);
        if (resultUri != null) {
            //文件路径

            String filePath = FileUtils.getPath(instance, resultUri);
            Log.d("handleCropResult", filePath);
            File file = new File(filePath);
            if (!file.exists()) {
                //文件不存在
                Log.w("handleCropResult", "FileNotExist");
                return;
            }

            //上传头像
            OssInterface.UploadImage(CompressHelper.getDefault(this).compressToFile(file));
        }


    }


    /**
     * The ratio keeps the longer side at 1. With width 200 and height 100 it is 1 : 0.5; with
     * width 100 and height 300 it is about 0.333 : 1; equal sides give 1 : 1.
     */
    private void startCrop(Uri uri) {
        // 设置头像的名字
        String destinationFileName = CROPPED_IMAGE_NAME;
        // 后缀
        destinationFileName += ".jpg";

        UCrop uCrop = UCrop.of(uri, Uri.fromFile(new File(instance.getCacheDir(), destinationFileName)));

        if (ucrop_width == ucrop_heigth) {
            uCrop = uCrop.withAspectRatio(1, 1);
        } else if (ucrop_width > ucrop_heigth) {
            uCrop = uCrop.withAspectRatio(1, ucrop_heigth / ucrop_width);
        } else {
            uCrop = uCrop.withAspectRatio(ucrop_width / ucrop_heigth, 1);
        }

        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        // The float sizes are cut to int here, so a width of 150.7 allows at most 150 pixels.
        options.withMaxResultSize((int) ucrop_width, (int) ucrop_heigth);
        // Hiding the bottom controls and turning off free-style cropping keeps the user at the
        // fixed ratio set above.
        options.setHideBottomControls(true);
        options.setFreeStyleCropEnabled(false);

        uCrop.withOptions(options);
        // The cropper runs as its own activity and returns its result to onActivityResult under
        // UCrop.REQUEST_CROP.
        uCrop.start(this);
    }

    /**
     * Values are stored as given, with no check. ShowImageSyste in the bridge calls this before
     * each upload flow so that startCrop sees the new size.
     */
    public static void setUcropSize(float inScaleX, float inScaleY) {
        ucrop_width = inScaleX;
        ucrop_heigth = inScaleY;
    }

    /**
     * WebClientId only takes effect when the client is first built; later calls reuse that client
     * and ignore a different id until GoogleLogOut clears it. The result arrives in
     * onActivityResult under RC_SIGN_IN.
     */
    public static void SignInGoogle(String WebClientId) {

        if(mGoogleSignInClient == null){
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(WebClientId)
                    .requestEmail()
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(instance, gso);
        }

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();

        instance.startActivityForResult(signInIntent, CommonConst.RC_SIGN_IN);
    }

    public static void GoogleLogOut() {
        if(mGoogleSignInClient == null)
            return;

        // signOut runs asynchronously, and the client reference is dropped at once without waiting
        // for it to finish.
        mGoogleSignInClient.signOut();

        mGoogleSignInClient = null;
    }
}
