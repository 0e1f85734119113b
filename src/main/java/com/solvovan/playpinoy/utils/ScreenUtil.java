/*
 * Reports where a display cutout sits so a Unity game can keep its content clear of it. init
 * stores the activity in a static field and, on API 28 and up, switches the window to short-edge
 * cutout mode; the query methods read that field, so init must run first. GetSafeAreaInfo is the
 * main entry: on API 28+ it reads the four safe insets from the content view's DisplayCutout, and
 * otherwise it picks a size lookup by upper-cased manufacturer. It then packs device fields, a
 * notch flag from HasNotchInPhone and the insets into a JSON string. Platform calls go through
 * reflection, and in those helpers a thrown exception is printed and the false or zero default is
 * returned.
 */
package com.solvovan.playpinoy.utils;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenUtil {

    /**
     * Compared with Build.MANUFACTURER after upper-casing, so each constant must stay upper case
     * to ever match.
     */
    public static final String FLAG_HUAWEI = "HUAWEI";
    public static final String FLAG_XIAOMI = "XIAOMI";
    public static final String FLAG_OPPO = "OPPO";
    public static final String FLAG_VIVO = "VIVO";

    /**
     * Set by init and read by the query methods; calling HasNotchInPhone or GetSafeAreaInfo before
     * init makes getApplicationContext throw a NullPointerException.
     */
    private static UnityPlayerActivity u3dActivity;

    /**
     * Must be called with the running activity before any query; the cutout mode is applied only
     * on API 28+ with a non-null activity.
     */
    public static void init(UnityPlayerActivity activity)
    {
        u3dActivity = activity;
        //如果是安卓9.0及以上版本，需要手动调用"允许使用刘海区域"接口
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && u3dActivity != null) {
            SetFullModeOverAndroid9();
        }
    }


    /**
     * 安卓9.0及以上版本，允许使用刘海区域
     */
    private static void SetFullModeOverAndroid9() {
        try {
            // Fields are looked up by name, so a missing field lands in the catch and the window
            // keeps its previous cutout mode.
            Class clazz = Class.forName("android.view.WindowManager$LayoutParams");
            // getInt on a static field ignores its object argument and reads the constant's value.
            int layoutInDisplayCutoutMode = clazz.getField("LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES").getInt(clazz);
            WindowManager.LayoutParams layoutParams = u3dActivity.getWindow().getAttributes();
            Field layoutInDisplayCutoutModeField = clazz.getField("layoutInDisplayCutoutMode");
            layoutInDisplayCutoutModeField.setInt(layoutParams, layoutInDisplayCutoutMode);
            // setAttributes pushes the changed params to the window so the new cutout mode is
            // applied.
            u3dActivity.getWindow().setAttributes(layoutParams);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 判断手机是否有刘海
     * @return
     */
    public static boolean HasNotchInPhone() {
        // Stays false for any manufacturer not matched below.
        boolean result = false;
        Context context = u3dActivity.getApplicationContext();
        // Upper-casing makes the comparison with the upper-case FLAG constants case-insensitive;
        // the root locale keeps an "i" an "I" whatever the device's language.
        String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.ROOT);
        // On API 28+ the platform cutout decides alone; the manufacturer checks run only on older
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && u3dActivity != null) {
            result = IfHasNotchOverAndroid9(u3dActivity);
        } else {
            // Each listed manufacturer has its own probe, and any other manufacturer yields false.
            if (manufacturer.equals(FLAG_XIAOMI)) {
                result = IfNotchInMIUI();
            } else if (manufacturer.equals(FLAG_HUAWEI)) {
                result = IfNotchInHuawei(context);
            } else if (manufacturer.equals(FLAG_OPPO)) {
                result = IfNotchInOppo(context);
            } else if (manufacturer.equals(FLAG_VIVO)) {
                result = IfNotchInVivo(context);
            }
        }
        return result;
    }


    /**
     * 安卓9.0及以上版本判断刘海区域
     * @param activity
     * @return
     */
    public static boolean IfHasNotchOverAndroid9(UnityPlayerActivity activity)
    {
        boolean result = false;
        // Insets are read from the content view; when no insets are available the result stays
        // false.
        View decorView = activity.findViewById(android.R.id.content);
        try {
            Class<?> viewClz = Class.forName("android.view.View");
            Method getRootWindowInsets = viewClz.getMethod("getRootWindowInsets");
            Object windowInsets = null;
            if (getRootWindowInsets != null) {
                windowInsets = getRootWindowInsets.invoke(decorView);
            }

            Class<?> windowInsetsClz = Class.forName("android.view.WindowInsets");
            Method getDisplayCutout = windowInsetsClz.getDeclaredMethod("getDisplayCutout");
            Object displayCutoutObject = null;
            if (getDisplayCutout != null && windowInsets != null) {
                displayCutoutObject = getDisplayCutout.invoke(windowInsets);
            }

            // A null cutout means the display reports none, so the result stays false.
            if (displayCutoutObject != null) {
                Class<?> displayCutoutClazz = Class.forName("android.view.DisplayCutout");
                Method getBoundingRects = displayCutoutClazz.getDeclaredMethod("getBoundingRects");
                if (getBoundingRects != null) {
                    List<Rect> boundingRects = (List<Rect>)getBoundingRects.invoke(displayCutoutObject);
                    // Any bounding rectangle counts as a notch; for example, a single top cutout
                    // rectangle gives true.
                    if (boundingRects.size() > 0) {
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }




    /**
     * 判断华为机型是否有刘海
     * @param context
     * @return
     */
    public static boolean IfNotchInHuawei(Context context)
    {
        boolean result = false;
        try {
            ClassLoader cl = context.getClassLoader();
            // The class is loaded through the app's class loader; where it does not exist
            // loadClass throws and the result stays false.
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method hasNotchInScreen = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            if (hasNotchInScreen != null) {
                // The method is static, so the invoke target is ignored; the Boolean result is
                // unboxed.
                result = (boolean) hasNotchInScreen.invoke(HwNotchSizeUtil);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 判断小米机型是否有刘海
     * @return
     */
    public static boolean IfNotchInMIUI()
    {
        // Always false, so HasNotchInPhone reports no notch for this manufacturer before API 28.
        return false;
    }


    /**
     * 判断OPPO机型是否有刘海
     * @param context
     * @return
     */
    public static boolean IfNotchInOppo(Context context)
    {
        // hasSystemFeature returns false for an unknown feature name, so no exception handling is
        // needed here.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }


    /**
     * 判断VIVO机型是否有刘海
     * @param context
     * @return
     */
    public static boolean IfNotchInVivo(Context context)
    {
        boolean result = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method isFeatureMethod = FtFeature.getMethod("isFeatureSupport", int.class);
            if (isFeatureMethod != null) {
                // The flag argument is passed as is; a missing class or method is caught and
                // yields false.
                result = (boolean) isFeatureMethod.invoke(FtFeature, 0x00000020);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }



    /**
     * 获取手机安全区域信息
     * @return
     */
    public static String GetSafeAreaInfo()
    {
        Context context = u3dActivity.getApplicationContext();
        JSONObject result = new JSONObject();
        try {
            String platform = "ANDROID";
            String osVersion = Build.VERSION.RELEASE;
            String brand = Build.BRAND;
            String model = Build.MODEL;
            // Upper-cased with the root locale to match the FLAG constants, as in HasNotchInPhone.
            String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.ROOT);
            // All-zero default, kept for unmatched manufacturers and failed lookups.
            Rect safeEdgeInfo = new Rect(0, 0, 0, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && u3dActivity != null) {
                safeEdgeInfo = GetSafeInfoOverAndroid9(u3dActivity);
            } else {
                PointF notchSize = new PointF(0, 0);
                if (manufacturer.equals(FLAG_XIAOMI)) {
                    notchSize = GetNotchSizeInMIUI(context);
                } else if (manufacturer.equals(FLAG_HUAWEI)) {
                    notchSize = GetNotchSizeInHuawei(context);
                } else if (manufacturer.equals(FLAG_OPPO)) {
                    notchSize = GetNotchSizeByStatusBar(context);
                } else if (manufacturer.equals(FLAG_VIVO)) {
                    notchSize = GetNotchSizeByStatusBar(context);
                }
                // Before API 28 only left and right are filled, both from the notch height y; top
                // and bottom stay 0. For example, a status bar height of 72 px gives left = right
                // = 72 and top = bottom = 0.
                safeEdgeInfo.left = (int)notchSize.y;
                safeEdgeInfo.right = (int)notchSize.y;
            }
            int top = safeEdgeInfo.top;
            int bottom = safeEdgeInfo.bottom;
            int left = safeEdgeInfo.left;
            int right = safeEdgeInfo.right;
            // Computed separately from the insets, so hasNotch and the inset values need not
            // agree.
            boolean hasNotch = HasNotchInPhone();
            boolean hasHomeBar = false;// 安卓中没有底部白条区域
            // Example output:
            // {"platform":"ANDROID",...,"hasNotch":true,"hasHomeBar":false,"top":0,"bottom":0,"left":72,"right":72}.
            result.put("platform", platform);
            result.put("version", osVersion);
            result.put("brand", brand);
            result.put("model", model);
            result.put("manufacturer", manufacturer);
            result.put("hasNotch", hasNotch);
            result.put("hasHomeBar", hasHomeBar);
            result.put("top", top);
            result.put("bottom", bottom);
            result.put("left", left);
            result.put("right", right);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * 安卓9.0及以上版本，获取安全区域信息
     * @param activity
     * @return
     */
    public static Rect GetSafeInfoOverAndroid9(UnityPlayerActivity activity)
    {
        // Zero default, returned when the insets, the cutout or a getter is missing.
        Rect rectF = new Rect(0, 0, 0, 0);
        View decorView = activity.findViewById(android.R.id.content);
        try {
            Class<?> viewClz = Class.forName("android.view.View");
            Method getRootWindowInsets = viewClz.getMethod("getRootWindowInsets");
            Object windowInsets = null;
            if (getRootWindowInsets != null) {
                windowInsets = getRootWindowInsets.invoke(decorView);
            }

            Class<?> windowInsetsClz = Class.forName("android.view.WindowInsets");
            Method getDisplayCutout = windowInsetsClz.getDeclaredMethod("getDisplayCutout");
            Object displayCutoutObject = null;
            if (getDisplayCutout != null && windowInsets != null) {
                displayCutoutObject = getDisplayCutout.invoke(windowInsets);
            }

            if (displayCutoutObject != null) {
                Class<?> displayCutoutClazz = Class.forName("android.view.DisplayCutout");
                // All four getters are looked up before any is called, so one missing method
                // leaves every side at 0.
                Method getSafeTopInsets = displayCutoutClazz.getDeclaredMethod("getSafeInsetTop");
                Method getSafeBottomInsets = displayCutoutClazz.getDeclaredMethod("getSafeInsetBottom");
                Method getSafeLeftInsets = displayCutoutClazz.getDeclaredMethod("getSafeInsetLeft");
                Method getSafeRightInsets = displayCutoutClazz.getDeclaredMethod("getSafeInsetRight");
                if (getSafeTopInsets != null) {
                    // The cast unboxes the Integer result; each inset is in pixels.
                    rectF.top = (int)getSafeTopInsets.invoke(displayCutoutObject);
                }
                if (getSafeBottomInsets != null) {
                    rectF.bottom = (int)getSafeBottomInsets.invoke(displayCutoutObject);
                }
                if (getSafeLeftInsets != null) {
                    rectF.left = (int)getSafeLeftInsets.invoke(displayCutoutObject);
                }
                if (getSafeRightInsets != null) {
                    rectF.right = (int)getSafeRightInsets.invoke(displayCutoutObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rectF;
    }


    /**
     * 获取小米刘海的宽高
     * @param context
     */
    public static PointF GetNotchSizeInMIUI(Context context)
    {
        PointF rectF = new PointF();
        // getIdentifier returns 0 when the dimen is not defined, so each axis stays 0 unless the
        // system resource exists.
        int resourceId = context.getResources().getIdentifier("notch_width", "dimen", "android");
        if (resourceId > 0) {
            rectF.x = context.getResources().getDimensionPixelSize(resourceId);
        }

        resourceId = context.getResources().getIdentifier("notch_height", "dimen", "android");
        if (resourceId > 0) {
            // y holds the height, which GetSafeAreaInfo uses for both side insets.
            rectF.y = context.getResources().getDimensionPixelSize(resourceId);
        }
        return rectF;
    }



    /**
     * 获取华为刘海的宽高
     * @param context
     * @return
     */
    public static PointF GetNotchSizeInHuawei(Context context)
    {
        PointF rectF = new PointF();
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method GetNotchSize = HwNotchSizeUtil.getMethod("getNotchSize");
            // Entry 0 becomes x and entry 1 becomes y; a shorter array throws into the catch and
            // leaves (0, 0).
            int[] notchSize = (int[]) GetNotchSize.invoke(HwNotchSizeUtil);
            rectF = new PointF(notchSize[0], notchSize[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rectF;
    }


    /**
     * 通过手机下拉状态栏，获取刘海的高度
     * @param context
     * @return
     */
    public static PointF GetNotchSizeByStatusBar(Context context)
    {
        PointF pointF = new PointF();

        // The status bar height is used as the notch height, and x stays 0 because only a height
        // is known.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        pointF.y = statusBarHeight;
        return pointF;
    }
}
