package com.bellenor.facepass.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import com.bellenor.facepass.activity.FacePageActivity;
import com.bellenor.facepass.activity.MainActivity;
import com.bellenor.facepass.common.Constants;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command's host: stands for the cashier terminal (a second display, a camera, the
 * keypad, Android starting the activities and services the app asks for) and for the person at
 * it (granting the permission screens MainActivity opens). Runs under Robolectric; starts the
 * POS back-end stand-in and the MQTT broker on free local ports and points Constants at them,
 * boots MainActivity (MyApplication is booted by Robolectric from the manifest), then reads
 * commands from standard input, one a line, and prints what the screens show. It passes no
 * licence check: the face SDK refuses its licence as it does everywhere here.
 * Not a test: run it with ./start (main below runs it through JUnitCore). Robolectric tests drive
 * the app through the same parts: boot, key, settle, top, texts and close.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    static final String HELP = "commands: key <NAME>... | frame <rgb-image> [<nir-image>] | enrol <id> <name> <phone> <balance> <image>"
            + " | sync | wait <ms> | show | quit";
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
    private final Map<String, String> shown = new HashMap<>();
    private Application app;
    private Object permissionRequest;
    private Toast toast;
    private String sn;
    private File shots;
    private int shot, startId;

    public static void main(String[] args) {
        org.junit.runner.Result r = new JUnitCore().run(Launcher.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        shots = Files.createTempDirectory("facepass-screens").toFile();
        boot(System.getProperty("second.display", "w1024dp-h600dp-land-mdpi"));
        print(false);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) input.put(l);
            } catch (Exception ignored) { }
            input.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        say(HELP);
        while (true) {
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) { settle(50); continue; }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                command(line.split("\\s+"));
            } catch (Exception e) {
                say("error: " + e);
            }
        }
        System.out.flush(); // like a terminal switched off: nothing is torn down
    }

    /**
     * Starts the POS back end and the broker, sets the device up (with a second display of these
     * qualifiers, none when null) and boots MainActivity, answering what it asks for.
     */
    public void boot(String secondDisplay) throws Exception {
        app = RuntimeEnvironment.getApplication();
        Constants.INSTANCE.setAPI_SERVER(PosServer.start());
        Constants.INSTANCE.setMQTT_SERVER(Broker.start());
        sn = System.getProperty("device.sn", PosServer.deviceSn());
        ShadowBuild.setSerial(sn);
        ShadowEnvironment.addExternalDir("sdcard");
        if (secondDisplay != null) ShadowDisplayManager.addDisplay(secondDisplay);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
        try {
            WorkManager.getInstance(app);
        } catch (IllegalStateException e) {
            WorkManager.initialize(app, new Configuration.Builder().build());
        }
        say("POS back end " + Constants.INSTANCE.getAPI_SERVER() + ", MQTT broker " + Constants.INSTANCE.getMQTT_SERVER()
                + ", device SN " + sn);
        launch(Robolectric.buildActivity(MainActivity.class));
        settle(1500);
    }

    /** Switches the terminal off: destroys the activities (newest first) and the services. */
    public void close() {
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        while (!stack.isEmpty()) stack.remove(stack.size() - 1).destroy();
        services.values().forEach(ServiceController::destroy);
        services.clear();
    }

    /** Keypad keys (KEYCODE_ names, prefix optional) to the top activity, down then up. */
    public void key(String... names) throws Exception {
        for (int k = 0; k < names.length; k++) {
            int code = KeyEvent.keyCodeFromString(names[k].startsWith("KEYCODE_") ? names[k] : "KEYCODE_" + names[k].toUpperCase());
            if (code == KeyEvent.KEYCODE_UNKNOWN) { say("unknown key " + names[k]); return; }
            View window = top().getWindow().getDecorView();
            long now = SystemClock.uptimeMillis();
            window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
            window.dispatchKeyEvent(new KeyEvent(now, now + 80, KeyEvent.ACTION_UP, code, 0));
            settle(k == names.length - 1 ? 400 : 150);
        }
    }

    private void command(String[] a) throws Exception {
        switch (a[0]) {
            case "key":
                key(Arrays.copyOfRange(a, 1, a.length));
                break;
            case "frame": {
                if (!(top() instanceof FacePageActivity)) { say("no face page is open"); return; }
                if (a.length > 2 && !deliver("nirCamera", new File(a[2]))) say("no NIR camera open (liveness type is not RGB+NIR)");
                if (deliver("rgbCamera", new File(a[1]))) settle(400); else say("no RGB camera open");
                break;
            }
            case "enrol": {
                byte[] feature = Frames.read(new File(a[5])).feature();
                if (feature == null) { say("no face found in " + a[5]); return; }
                PosServer.enrol(a[1], a[2], a[3], Double.parseDouble(a[4]), feature);
                say("enrolled " + a[1] + " " + a[2] + " at the POS back end (balance " + a[4] + ")");
                break;
            }
            case "sync":
                PosServer.pushSync(sn);
                say("pushed sync_face to " + PosServer.topic(sn));
                settle(1000);
                break;
            case "wait":
                settle(Long.parseLong(a[1]));
                break;
            case "show":
                print(true);
                return;
            default:
                say(HELP);
                return;
        }
        print(false);
    }

    /** Hands a frame to the open face page's camera preview callback, scaled to its preview size. */
    private boolean deliver(String field, File image) throws Exception {
        Camera camera = null;
        for (Class<?> c = top().getClass(); c != null && camera == null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(field)) { f.setAccessible(true); camera = (Camera) f.get(top()); }
        if (camera == null) return false;
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(Frames.read(image, size.width, size.height).nv21);
        return true;
    }

    /** Lets time pass: real time for the network threads, the same on the looper clock. */
    public void settle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            device();
        }
    }

    /** Does what Android and the person do for the app's requests until none is left. */
    private void device() throws Exception {
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                String name = i.getComponent() == null ? String.valueOf(i) : i.getComponent().getClassName();
                ServiceController<? extends Service> s = services.get(name);
                if (s == null) {
                    services.put(name, s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
                    say("started service " + name.substring(name.lastIndexOf('.') + 1));
                }
                s.withIntent(i).startCommand(0, ++startId);
            }
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                busy = true;
                startActivity(i);
            }
            ShadowActivity.PermissionsRequest p = stack.isEmpty() ? null : shadowOf(top()).getLastRequestedPermission();
            if (p != null && p != permissionRequest) {
                permissionRequest = p;
                busy = true;
                shadowOf(app).grantPermissions(p.requestedPermissions);
                // The new array is zero-filled, and 0 is PackageManager.PERMISSION_GRANTED, so
                // every requested permission is reported as granted. On Android, by contrast, the
                // person can refuse any of them.
                int[] granted = new int[p.requestedPermissions.length];
                say("person allows " + String.join(", ", p.requestedPermissions).replace("android.permission.", ""));
                top().onRequestPermissionsResult(p.requestCode, p.requestedPermissions, granted);
            }
            if (stack.size() > 1 && top().isFinishing()) {
                busy = true;
                ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
                done.pause();
                stack.get(stack.size() - 1).restart().resume();
                done.stop().destroy();
                say("closed " + done.get().getClass().getSimpleName());
            }
        }
    }

    private void startActivity(Intent i) throws Exception {
        String action = String.valueOf(i.getAction());
        if (action.equals("android.content.pm.action.REQUEST_PERMISSIONS")) {
            return; // the permission dialog: answered from the activity's permission request
        } else if (action.equals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
            ShadowSettings.setCanDrawOverlays(true);
            answer(i, "display over other apps");
        } else if (action.equals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)) {
            shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
            shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class))
                    .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            answer(i, "all files access");
        } else if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) {
            launch(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i));
        } else {
            say("device has no screen for " + i);
        }
    }

    /** The person grants on a settings screen and comes back. */
    private void answer(Intent request, String what) {
        say("person allows " + what);
        shadowOf(top()).receiveResult(request, Activity.RESULT_OK, null);
    }

    private void launch(ActivityController<? extends Activity> c) {
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) below.pause();
        stack.add(c);
        c.setup();
        if (below != null) below.stop();
        say("opened " + c.get().getClass().getSimpleName());
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** One line per screen (the changed ones, or all with PNGs when full). */
    private void print(boolean full) throws Exception {
        for (String c; (c = PosServer.calls.poll()) != null; ) System.out.println("  pos: " + c);
        Map<String, List<View>> screens = screens();
        for (String screen : screens.keySet()) {
            boolean window = screen.equals("main") || screen.equals("second");
            String line = line(screen, screens.get(screen), full);
            if (full || !line.equals(shown.get(screen)) && (window || !line.isEmpty()))
                System.out.println("  " + screen + ": " + (line.isEmpty() ? "(nothing)" : line));
            shown.put(screen, line);
            if (full) for (View v : screens.get(screen)) png(v, screen);
        }
        Toast t = ShadowToast.getLatestToast();
        if (t != null && (full || t != toast)) System.out.println("  toast: " + toast(t));
        toast = t;
    }

    /** What the screens show now, as printed: main, second, dialog, toast (with the latest toast's text). */
    public Map<String, String> texts() throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        screens().forEach((screen, views) -> out.put(screen, line(screen, views, false)));
        Toast t = ShadowToast.getLatestToast();
        if (t != null) out.put("toast", out.get("toast") + " | " + toast(t));
        return out;
    }

    /** The shown windows' root views per screen. */
    private static Map<String, List<View>> screens() throws Exception {
        Map<String, List<View>> screens = new LinkedHashMap<>();
        for (String screen : new String[]{"main", "second", "dialog", "toast"}) screens.put(screen, new ArrayList<>());
        for (View v : roots()) {
            if (!v.isShown()) continue;
            int type = v.getLayoutParams() instanceof WindowManager.LayoutParams ? ((WindowManager.LayoutParams) v.getLayoutParams()).type : 0;
            String screen = v.getDisplay() != null && v.getDisplay().getDisplayId() != 0 ? "second"
                    : type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? "main"
                    : type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY || type == WindowManager.LayoutParams.TYPE_TOAST ? "toast" : "dialog";
            screens.get(screen).add(v);
        }
        return screens;
    }

    /** A screen's texts: of its newest window on main and second (all when full), of all its windows otherwise. */
    private static String line(String screen, List<View> views, boolean full) {
        boolean window = screen.equals("main") || screen.equals("second");
        List<String> texts = new ArrayList<>();
        for (View v : full || !window ? views : views.subList(Math.max(0, views.size() - 1), views.size())) texts(v, texts, full);
        return String.join(" | ", texts);
    }

    private static String toast(Toast t) {
        List<String> texts = new ArrayList<>();
        if (t.getView() != null) texts(t.getView(), texts, true);
        return texts.isEmpty() ? ShadowToast.getTextOfLatestToast() : String.join(" | ", texts);
    }

    private static void texts(View v, List<String> out, boolean full) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().toString().trim().replaceAll("\\s+", " ");
            if (t instanceof EditText) {
                if (t.getTransformationMethod() instanceof PasswordTransformationMethod) s = s.replaceAll(".", "•");
                int c = t.getCurrentTextColor();
                s = "[" + s + "]" + ((c >> 16 & 255) > 200 && (c >> 8 & 255) < 120 ? "(red)" : "") + (t.hasFocus() ? "*" : "");
            }
            if (!s.isEmpty()) out.add(full || s.length() <= 32 ? s : s.substring(0, 31) + "…");
        }
        int at = out.size();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out, full);
        if ("1".equals(v.getTag()) && out.size() > at) out.set(at, "▸" + out.get(at)); // the app marks the selected item with tag "1"
    }

    private void png(View v, String screen) throws Exception {
        if (v.getWidth() <= 0 || v.getHeight() <= 0) return;
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File f = new File(shots, String.format("%03d-%s.png", ++shot, screen));
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("  png: " + f);
    }

    /** The windows' root views, in the order they were added (WindowManagerGlobal keeps them). */
    @SuppressWarnings("unchecked")
    private static List<View> roots() throws Exception {
        Class<?> g = Class.forName("android.view.WindowManagerGlobal");
        Object global = g.getMethod("getInstance").invoke(null);
        Field views = g.getDeclaredField("mViews");
        views.setAccessible(true);
        return new ArrayList<>((List<View>) views.get(global));
    }

    private static void say(String s) {
        System.out.println("  * " + s);
    }
}
