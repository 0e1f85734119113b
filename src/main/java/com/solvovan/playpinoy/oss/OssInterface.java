/*
 * Static entry points for the Unity side to start OSS uploads. InitOSS must run first to store the
 * activity, since the image picker and the OSS client's context both come from it. InitALiOSS then
 * builds a single OssService, and later calls to it are ignored. Until that service exists, upload
 * and cancel calls do nothing. An image upload happens in two steps: ShowImageSyste records the
 * object name and opens the picker, and UploadImage later sends the chosen file under that name.
 */
package com.solvovan.playpinoy.oss;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.solvovan.playpinoy.CustomUnityPlayerActivity;
import com.solvovan.playpinoy.interactive.InteractiveConst;

import java.io.File;

public class OssInterface {

    public static int ShowImageSyste(String imgName)
    {
        Image_name = imgName;
       return instance.pickFromGallery();
    }

    public static void CancelUploadImg()
    {
        if(mService == null)return ;
        mService.ShowOSSState(InteractiveConst.oss_state_cancel,0,"cancel");
    }

    public static void InitALiOSS(String ossServerUrl,String endpoint,String bucket)
    {
        if (mService == null) {
            mService = initOSS(ossServerUrl, endpoint, bucket);
        }
    }

    public static void UploadImage(File file)
    {
        if(mService == null)return;
        mService.asyncPutImage(Image_name,file,InteractiveConst.oss_msg_type);
    }

    public static int UploadVoice(String fileName,String path)
    {
        // Returns 0 when no service exists or the file is missing, and 1 once the upload is
        // queued. The result does not say whether the upload later succeeds.
        if(mService == null)return 0;
        File file = new File(path);
        if (!file.exists()) {
            Log.w("UploadVoice","not file");
            return 0;
        }
        mService.asyncPutImage(fileName,file,InteractiveConst.oss_voice_type);
        return 1;
    }

    private static OssService mService;
    private static String Image_name = "";

    public static void InitOSS(CustomUnityPlayerActivity act){
        instance = act;
    }

    private static CustomUnityPlayerActivity instance;

    /**
     * 初始化OSS
     */
    private static OssService initOSS(String ossServerUrl, String endpoint, String bucket) {
        OSSCredentialProvider credentialProvider =
                new OSSAuthCredentialsProvider(ossServerUrl);

        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);

        OSS oss = new OSSClient(instance.getApplicationContext(), endpoint, credentialProvider, conf);
        return new OssService(oss, bucket);
    }
}
