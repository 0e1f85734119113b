/*
 * The start, standing in for the Unity engine's side: it launches CustomUnityPlayerActivity under
 * Robolectric as Unity launches it, then plays a file of calls as the game's C# scripts make them
 * (the format is in README.md), printing each result, each UnitySendMessage, each activity
 * started and each toast. It also runs the OSS server stand-in on the port -Doss.port gives.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;
import com.facebook.messenger.MessengerUtils;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.solvovan.playpinoy.CustomUnityPlayerActivity;
import com.solvovan.playpinoy.common.CommonConst;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import ossstandin.OssServer;

@RunWith(RobolectricTestRunner.class)
public class UnityStart {
    /**
     * Class prefixes that find tries in order, the empty one last so that a fully qualified name
     * in a call line loads as written. A simple name such as AndroidBridge resolves in the first
     * package that has a class of that name, so a class there hides one of the same name in a
     * later package.
     */
    private static final String[] PACKAGES = {"com.solvovan.playpinoy.", "com.solvovan.playpinoy.utils.",
            "com.solvovan.playpinoy.pay.", "com.solvovan.playpinoy.oss.", ""};
    /**
     * Matches a whole line in one of two forms. "x = new Type(args)" fills group 1 (the variable)
     * and group 2 (the type). "Target.method(args)" fills group 3 (a variable or class name) and
     * group 4 (the method). Group 5 is the raw text between the first parenthesis after the name
     * and the closing one at the end. With "a.b.c(1)", group 3 is "a.b" and group 4 is "c",
     * because the greedy name gives back only the last dotted part.
     */
    private static final Pattern CALL = Pattern.compile("(?:(\\w+)\\s*=\\s*new\\s+([\\w.]+)|([\\w.]+)\\.(\\w+))\\s*\\((.*)\\)");
    /**
     * Each find reads one argument up to the next comma or the end, with surrounding spaces
     * trimmed. The argument is either a double-quoted string, whose backslash escapes may hide
     * quotes, or the shortest run of text with no comma. For "a, b", 3 it reads "a, b" (quotes
     * kept) and then 3.
     */
    private static final Pattern ARG = Pattern.compile("\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,]+?)\\s*(?:,|$)");
    /**
     * How many toasts have already been printed, kept across calls, so that settle prints a toast
     * only when the shown count rises past it.
     */
    private static int toasts;
    /**
     * The gallery and sign-in screen started and not yet answered, the latest
     * last, each with the intent it was started with, for the answer that plays it back.
     */
    private static final Map<Integer, Intent> waiting = new LinkedHashMap<>();
    /** The last activity whose finishing was printed. */
    private static Activity finished;

    /**
     * Passes the calls file path to the test through the "calls" system property, because
     * JUnitCore builds the test instance itself and main cannot hand it the path directly.
     */
    public static void main(String[] args) {
        System.setProperty("calls", args[0]);
        // Running through JUnitCore brings in the RobolectricTestRunner named on the class, which
        // sets up the Android environment that every call in play needs.
        Result result = new JUnitCore().run(UnityStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The process exits with 0 only when play passed; traces of any failures are printed
        // before exiting.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Launches the activity as Unity does, after the host's part: the install-time grant of
     * INTERNET and the Facebook SDK's initialising provider that the manifest declares.
     */
    public static CustomUnityPlayerActivity launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // The device's media player plays every clip it is given, for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The provider is registered under the package name plus ".FacebookInitProvider", and this
        // happens before the activity is built, so the SDK has been initialised by the time the
        // activity is created.
        Robolectric.setupContentProvider(FacebookInitProvider.class, app.getPackageName() + ".FacebookInitProvider");
        // setup() drives the activity through create, start and resume, so the activity returned
        // is already resumed.
        return Robolectric.buildActivity(CustomUnityPlayerActivity.class, intent).setup().get();
    }

    public static Intent launcherIntent() {
        // Bound to the activity class explicitly, so Robolectric does not need to resolve the
        // intent.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), CustomUnityPlayerActivity.class);
    }

    /**
     * The intent with which Messenger's reply button launches the app: ACTION_PICK in its thread
     * category, the thread token in the app link extras.
     */
    public static Intent messengerReplyIntent(String threadToken) {
        Bundle thread = new Bundle();
        thread.putString(MessengerUtils.EXTRA_THREAD_TOKEN_KEY, threadToken);
        Bundle appLink = new Bundle();
        appLink.putBundle("extras", thread);
        // For example, messengerReplyIntent("T1") carries al_applink_data, which holds "extras",
        // which holds the thread token key set to T1. That is two bundles deep.
        return new Intent(Intent.ACTION_PICK).addCategory(MessengerUtils.ORCA_THREAD_CATEGORY_20150314)
                .putExtra("al_applink_data", appLink).setClass(RuntimeEnvironment.getApplication(), CustomUnityPlayerActivity.class);
    }

    /**
     * The user answers the last permission dialog: Allow grants all it asked for, Deny none. The
     * answer comes back to the activity as the system dialog's result does.
     */
    public static void answerPermissionDialog(Activity activity, boolean allow) {
        // Only the latest request is answered. An earlier request that was left open cannot be
        // reached from here.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            System.out.println("no permission was asked for");
            return;
        }
        // A new int array starts as all zeros, and PERMISSION_GRANTED is 0, so on Allow each entry
        // already reads as granted.
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            // Granting the permissions in the application as well makes later checkSelfPermission
            // calls agree with the answer that was delivered.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            // On Deny every entry becomes -1 and nothing is granted.
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // This intent is built the same way as the one the activity's permission request started,
        // so receiveResult can match the answer to that request.
        Intent dialog = activity.getPackageManager().buildRequestPermissionsIntent(request.requestedPermissions);
        // The result code is RESULT_OK for both Allow and Deny. The choice is carried in the names
        // and results extras, which Activity reads before calling onRequestPermissionsResult.
        answer(activity, dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The device's GPS gets a fix. */
    public static void simulateFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The location manager's shadow stores this as the last known GPS location and hands it to
        // any listeners registered for that provider.
        shadowOf(manager).simulateLocation(location);
    }

    /** Hands a screen's result back to the activity that started it, as Android does. */
    public static void answer(Activity activity, Intent request, int resultCode, Intent data) {
        // receiveResult looks up the request code with which this intent was started from the
        // activity, then calls onActivityResult with that code. The request must therefore have
        // been started by this activity.
        shadowOf(activity).receiveResult(request, resultCode, data);
    }

    /** The crop screen that UCrop started runs, and its result goes back to the activity. */
    public static void runCropScreen(Activity activity, Intent request) {
        // The crop screen is built from the very intent UCrop started, so it reads its input and
        // output from that intent.
        Activity screen = Robolectric.buildActivity(UCropActivity.class, request).setup().get();
        System.out.println("crop screen finished with result " + shadowOf(screen).getResultCode());
        // The result is read right after setup, so only a result the screen set while starting up
        // is passed back.
        answer(activity, request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void play() throws Exception {
        // Objects are stored in "oss-objects" under the working directory.
        OssServer oss = new OssServer(new File("oss-objects"));
        // The port comes from -Doss.port and defaults to 18080 when that is unset.
        oss.start(Integer.getInteger("oss.port", 18080));
        System.out.println("OSS stand-in at " + oss.endpoint() + ", token URL " + oss.tokenUrl() + ", objects in oss-objects/");
        // The activity is launched before the calls file is read, so the first call line already
        // finds a resumed activity.
        CustomUnityPlayerActivity activity = launch(launcherIntent());
        // Holds the variables created by "x = new ..." lines, which later "x.method(...)" lines
        // look up. The map lives for the whole run and survives messenger-reply relaunches.
        Map<String, Object> objects = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            // Blank lines and lines starting with "#" are skipped without being echoed.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                if (line.startsWith("messenger-reply")) {
                    // The line must be "messenger-reply TOKEN". The activity variable is replaced,
                    // so later lines and settle act on the new activity. With no token, the index
                    // is out of range and the error is printed like any other.
                    activity = launch(messengerReplyIntent(line.split("\\s+")[1]));
                } else {
                    play(activity, objects, line);
                }
            } catch (InvocationTargetException e) {
                System.out.println("! " + e.getCause());
            } catch (Exception e) {
                // Parse and lookup errors are printed and the run goes on to the next line. Only
                // errors outside this try make the test fail.
                System.out.println("! " + e);
            }
            // settle runs after every line, including one that failed, so any work that line
            // started finishes and prints before the next line begins.
            settle(activity);
        }
        oss.stop();
    }

    /**
     * Keyword lines (grant, deny, pick, signin, cancel, location) are checked first; any other
     * line must be a call.
     */
    private static void play(Activity activity, Map<String, Object> objects, String line) throws Exception {
        String[] words = line.split("\\s+");
        if (words[0].equals("grant") || words[0].equals("deny")) {
            answerPermissionDialog(activity, words[0].equals("grant"));
            return;
        }
        if (words[0].equals("pick") || words[0].equals("signin") || words[0].equals("cancel")) {
            // pick and signin name their screen by request code. cancel takes the last key in
            // waiting, which the LinkedHashMap order makes the most recently started screen; with
            // nothing waiting it gets null.
            Integer screen = words[0].equals("pick") ? Integer.valueOf(CommonConst.REQUEST_PICK_IMAGE)
                    : words[0].equals("signin") ? Integer.valueOf(CommonConst.RC_SIGN_IN)
                    : waiting.keySet().stream().reduce((earlier, later) -> later).orElse(null);
            // Removing the entry means each screen is answered once. A second answer, or a null
            // screen, finds nothing and prints the message below.
            Intent request = waiting.remove(screen);
            if (request == null) {
                System.out.println("no such screen is waiting for an answer");
                return;
            }
            Intent data = null;
            if (words[0].equals("pick")) {
                data = new Intent().setData(Uri.fromFile(new File(line.substring(5).trim())));
            } else if (words[0].equals("signin")) {
                // With a limit of 5, everything after the third value stays in values[4], so the
                // last value may contain spaces. Fewer than four values throws an index error.
                // values[1] is passed twice, as the first and the ninth argument.
                String[] values = line.split("\\s+", 5);
                data = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(values[1], values[2], values[3],
                        values[4], null, null, null, 0L, values[1], new HashSet<>()));
            } else if (screen == CommonConst.RC_SIGN_IN) {
                data = new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
            }
            answer(activity, request, words[0].equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
            return;
        }
        if (words[0].equals("location")) {
            // The line reads "location LAT LON", in decimal degrees.
            simulateFix(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            return;
        }
        Matcher call = CALL.matcher(line);
        if (!call.matches()) {
            throw new IllegalArgumentException("not a call: " + line);
        }
        List<String> args = new ArrayList<>();
        Matcher arg = ARG.matcher(call.group(5));
        // For f() group 5 is blank and no argument is read. For f("a", 2) the arguments are
        // "\"a\"" and "2"; convert strips the quotes later.
        while (!call.group(5).isBlank() && arg.find() && !arg.group(1).isEmpty()) {
            args.add(arg.group(1));
        }
        if (call.group(1) != null) {
            Class<?> type = find(call.group(2));
            // The first public constructor with the right number of parameters is used.
            // getConstructors returns them in no particular order, so overloads with the same
            // count are not told apart.
            for (Constructor<?> constructor : type.getConstructors()) {
                if (constructor.getParameterCount() == args.size()) {
                    // The new object is stored under the given name, replacing any earlier object
                    // of that name.
                    objects.put(call.group(1), constructor.newInstance(convert(constructor, args)));
                    return;
                }
            }
            throw new NoSuchMethodException("new " + call.group(2) + " with " + args.size() + " arguments");
        }
        // A variable is looked up first, so a variable named like a class hides that class.
        Object target = objects.get(call.group(3));
        Class<?> type = target != null ? target.getClass() : find(call.group(3));
        // getMethods lists only public methods, inherited ones included. The name and the argument
        // count must match, and without an object only a static method qualifies.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(call.group(4)) && method.getParameterCount() == args.size()
                    && (target != null || Modifier.isStatic(method.getModifiers()))) {
                Object result = method.invoke(target, convert(method, args));
                // A void method prints nothing, while a null result prints "= null".
                if (method.getReturnType() != void.class) {
                    System.out.println("= " + result);
                }
                return;
            }
        }
        throw new NoSuchMethodException(line);
    }

    private static Class<?> find(String name) throws ClassNotFoundException {
        for (String prefix : PACKAGES) {
            try {
                // Class.forName also initialises the class the first time it loads it.
                return Class.forName(prefix + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(name);
    }

    private static Object[] convert(Executable executable, List<String> args) {
        Class<?>[] types = executable.getParameterTypes();
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            String text = args.get(i);
            boolean quoted = text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"");
            if (quoted) {
                // The outer quotes are dropped and each backslash pair becomes its second
                // character. For example, "say \"hi\"" becomes say "hi".
                text = text.substring(1, text.length() - 1).replaceAll("\\\\(.)", "$1");
            }
            Class<?> type = types[i];
            // Only an unquoted null becomes null; a quoted "null" stays the four-letter text.
            if (!quoted && text.equals("null")) {
                values[i] = null;
            } else if (type == int.class) {
                // A malformed number throws NumberFormatException, which the loop in play prints.
                values[i] = Integer.parseInt(text);
            } else if (type == long.class) {
                values[i] = Long.parseLong(text);
            } else if (type == float.class) {
                values[i] = Float.parseFloat(text);
            } else if (type == double.class) {
                values[i] = Double.parseDouble(text);
            } else if (type == boolean.class) {
                // Any text other than "true", in any case, gives false.
                values[i] = Boolean.parseBoolean(text);
            } else {
                // All other parameter types get the text as a String, so only parameters of type
                // String, or a wider type such as Object, can take it.
                values[i] = text;
            }
        }
        return values;
    }

    /**
     * Lets the main looper and the work a call started finish: runs what is due on the main
     * looper until no message has come for a second and a half (at most 20 seconds), printing
     * each activity started, the activity's finishing with its result, and each toast shown.
     */
    private static void settle(Activity activity) throws InterruptedException {
        // Messages already sent are counted here, so only new ones restart the quiet timer.
        int seen = UnityPlayer.messages.size();
        long now = System.currentTimeMillis();
        long quietSince = now;
        long deadline = now + 20_000;
        while (true) {
            // Advances the main looper's clock by 50 ms and runs everything that falls due in that
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ShadowActivity.IntentForResult started;
            // Drains every start recorded since the last pass. A plain startActivity has request
            // code -1 and so prints no "for result".
            while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                // The stream extra is shown for share intents, which carry the shared file here.
                Uri stream = started.intent.getParcelableExtra(Intent.EXTRA_STREAM);
                System.out.println("started " + started.intent + (stream != null ? " with " + stream : "")
                        + (started.requestCode >= 0 ? " for result " + started.requestCode : ""));
                if (started.requestCode == CommonConst.REQUEST_PICK_IMAGE || started.requestCode == CommonConst.RC_SIGN_IN) {
                    // Removing the entry before putting it back moves a repeated request code to
                    // the end, so cancel always takes the most recently started screen.
                    waiting.remove(started.requestCode);
                    waiting.put(started.requestCode, started.intent);
                }
                if (started.intent.getComponent() != null && started.intent.getComponent().getClassName().equals(UCropActivity.class.getName())) {
                    // The crop screen is run at once, so its result reaches the activity within
                    // this same settle.
                    runCropScreen(activity, started.intent);
                }
            }
            // Remembering the activity prints its finishing once, rather than on every 50 ms pass.
            if (activity.isFinishing() && finished != activity) {
                finished = activity;
                Intent data = shadowOf(activity).getResultIntent();
                System.out.println("activity finished with result " + shadowOf(activity).getResultCode()
                        + (data == null ? "" : ", data " + data.getData() + ", extras " + data.getExtras()));
            }
            // Only the latest text is printed, so two toasts shown within one pass produce a
            // single line.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
            }
            now = System.currentTimeMillis();
            // Only messages to Unity count as activity; starts and toasts do not extend the wait.
            if (UnityPlayer.messages.size() != seen) {
                seen = UnityPlayer.messages.size();
                quietSince = now;
            }
            // For example, a call that sends no message returns after about 1.5 s, while one that
            // sends a message every second runs until the 20 s deadline.
            if (now - quietSince >= 1500 || now > deadline) {
                return;
            }
            // The real sleep gives other threads time to run between looper passes.
            Thread.sleep(50);
        }
    }
}
