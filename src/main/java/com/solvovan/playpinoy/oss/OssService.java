/*
 * Uploads a local file to an OSS bucket and reports each stage to the C# side as JSON through
 * InteractiveManager. asyncPutImage queues one put request and sends a start state at once. The
 * SDK's progress and completion callbacks then send progress, success or failure states, tagged
 * with the caller's message type. Every state goes out as the type plus a code from
 * InteractiveConst, with a body holding a progress value and a text message.
 */
package com.solvovan.playpinoy.oss;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.solvovan.playpinoy.interactive.InteractiveConst;
import com.solvovan.playpinoy.interactive.InteractiveManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 上传服务
 */

public class OssService {
    public OSS mOss;

    private String mBucket;
    private String mCallbackAddress;
    /**
     * The type of the last upload; each upload's own callbacks report under the type it was given,
     * and a cancel from OssInterface reports under this one.
     */
    private String oss_msg_type = InteractiveConst.oss_msg_type;

    public OssService(OSS oss, String bucket) {
        this.mOss = oss;
        this.mBucket = bucket;
    }

    /**
     * objectKey is the object name in the bucket. An empty key logs a warning and returns without
     * sending any state to C#, and a null key throws a NullPointerException from equals.
     */
    public void asyncPutImage(String objectKey, File uploadFile,final String msg_type) {
        // This is set before the empty-key check, so even a rejected call changes the type that a
        // later cancel reports under.
        oss_msg_type = msg_type;
        // Captured for the upload cost logged in onSuccess.
        final long upload_start = System.currentTimeMillis();
        OSSLog.logDebug("oss upload start");
        if (objectKey.equals("")) {
            Log.w("asyncPutImage", "ObjectNull");
            return;
        }

        Log.d("asyncPutImage", uploadFile.getPath());
        OSSLog.logDebug("create PutObjectRequest ");

        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(mBucket, objectKey, uploadFile.getPath());

        // Asks the SDK to verify the upload with a CRC-64 checksum.
        put.setCRC64(OSSRequest.CRC64Config.YES);

        if (mCallbackAddress != null) {
            // 传入对应的上传回调参数
            put.setCallbackParam(new HashMap<String, String>() {
                {
                    put("callbackUrl", mCallbackAddress);
                    put("callbackBody",
                            "filename=${object}");
                }
            });
        }

        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);

                // The multiply comes before the long division so small fractions are not lost. For
                // example, 512 of 2048 bytes gives 100 × 512 / 2048 = 25.
                int progess = (int) (100 * currentSize / totalSize);
                ShowOSSState(msg_type,InteractiveConst.oss_state_progress,progess,"progress: " + progess + "%");
            }
        });

        OSSLog.logDebug("do asyncPutObject ");
        // Sent before queuing the upload, so that no callback from the SDK's threads reaches C#
        // ahead of it.
        ShowOSSState(msg_type,InteractiveConst.oss_state_start,0,"start");
        mOss.asyncPutObject(put,
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        Log.d("PutObjectResult", "UploadSuccess");

                        Log.d("ETag", result.getETag());
                        Log.d("RequestId", result.getRequestId());

                        long upload_end = System.currentTimeMillis();
                        // Converts milliseconds to seconds, e.g. 2500 ms gives 2.5.
                        float cost = (upload_end - upload_start)/1000f;
                        OSSLog.logDebug("upload cost: "+cost);

                        // Progress is fixed at 100, and the message joins the fields with no
                        // separators between them.
                        ShowOSSState(msg_type,InteractiveConst.oss_state_successful,100,"Bucket: " + mBucket
                                + "Object: " + request.getObjectKey()
                                + "ETag: " + result.getETag()
                                + "RequestId: " + result.getRequestId()
                                + "Callback: " + result.getServerCallbackReturnBody());
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientExcepion,
                                          ServiceException serviceException) {
                        // When both exceptions are present, the service exception text replaces
                        // the client one. With neither present, only the object suffix is sent.
                        String info = "";
                        // 请求异常
                        if (clientExcepion != null) {
                            // 本地异常，如网络异常等
                            clientExcepion.printStackTrace();
                            info = clientExcepion.toString();
                        }
                        if (serviceException != null) {
                            // 服务异常
                            Log.e("ErrorCode", serviceException.getErrorCode());
                            Log.e("RequestId", serviceException.getRequestId());
                            Log.e("HostId", serviceException.getHostId());
                            Log.e("RawMessage", serviceException.getRawMessage());
                            info = serviceException.toString();
                        }
                        info += "|Object:"+request.getObjectKey();
                        ShowOSSState(msg_type,InteractiveConst.oss_state_fail,0,info);
                    }
                });
    }

    //发送oss调用回调
    public void ShowOSSState(int state, int progess, String msg){
        ShowOSSState(oss_msg_type, state, progess, msg);
    }

    public void ShowOSSState(String msg_type, int state, int progess, String msg){
        try {
            JSONObject jsonobj = new JSONObject();
            // Any reader of this JSON must use this exact key name.
            jsonobj.put("projress", progess);
            jsonobj.put("msg", msg);
            //最终发送
            InteractiveManager.GetInstance().JavaCallCsharp(msg_type, String.valueOf(state), jsonobj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
