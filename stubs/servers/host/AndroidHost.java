// Stand-in for the part of Android that runs the app's screens, with Robolectric as the host: it starts
// the manifest's launcher, then plays the activity manager (starts each activity the app asks for,
// hands results back, takes finished screens away, resumes the one below), fires due alarms and keeps
// the main looper going in step with real time. Each screen that comes to the front is printed (class
// and title) and saved as a PNG.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

public class AndroidHost {

    private static final long STEP_MS = 20;

    /** One screen on the back stack, with who started it and for which request. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Activity caller;
        final int requestCode;
        boolean resumed = true;

        Entry(ActivityController<? extends Activity> controller, Intent intent, Activity caller, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<>();
    private final File screens;
    private Activity reported;
    private Activity unpictured;
    private int shots;

    public AndroidHost(File screens) {
        this.screens = screens;
        ShadowAlarmManager.setAutoSchedule(true);
        bindableServices();
    }

    /** Lets the app bind the services its manifest declares, as Android would create them on a bind. */
    @SuppressWarnings("unchecked")
    private void bindableServices() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
            if (info.services == null) return;
            for (ServiceInfo declared : info.services) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(declared.name, true, app.getClassLoader());
                ComponentName component = new ComponentName(app, declared.name);
                Service service = Robolectric.buildService(type).create().get();
                IBinder binder = service.onBind(new Intent().setComponent(component));
                shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the launcher activity of the manifest, as Android does on a tap on the app's icon. */
    public Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launcher, null, -1);
        dispatch();
        return front();
    }

    /** The screen under the given one on the back stack. */
    public Activity below(Activity activity) {
        for (int i = stack.size() - 1; i > 0; i--) {
            if (stack.get(i).controller.get() == activity) return stack.get(i - 1).controller.get();
        }
        return null;
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the main looper for the given real time. */
    public void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) step();
    }

    /** Runs the main looper until the condition holds; false when the time ran out first. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            step();
        }
        return condition.getAsBoolean();
    }

    private void step() throws InterruptedException {
        Thread.sleep(STEP_MS / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        dispatch();
        if (unpictured != null && unpictured == front()) picture(unpictured);
    }

    private void dispatch() {
        // The started-activity list is one for the whole app; any activity's shadow reads it with the
        // request codes.
        while (front() != null) {
            ShadowActivity.IntentForResult next = shadowOf(front()).getNextStartedActivityForResult();
            if (next == null) break;
            start(next.intent, front(), next.requestCode);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            Activity activity = entry.controller.get();
            if (!activity.isFinishing() && !activity.isDestroyed()) continue;
            stack.remove(i);
            if (!activity.isDestroyed()) {
                if (entry.resumed) entry.controller.pause();
                entry.controller.stop().destroy();
            }
            if (entry.requestCode >= 0 && entry.caller != null && !entry.caller.isDestroyed()) {
                ShadowActivity finished = shadowOf(activity);
                shadowOf(entry.caller).receiveResult(entry.intent, finished.getResultCode(), parceled(finished.getResultIntent()));
            }
        }
        if (!stack.isEmpty()) {
            Entry top = stack.get(stack.size() - 1);
            if (!top.resumed) {
                top.controller.restart().start().resume().visible();
                top.resumed = true;
            }
        }
        Activity front = front();
        if (front != null && front != reported) {
            reported = front;
            report(front);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, Activity caller, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) component = intent.resolveActivity(app.getPackageManager());
        if (component == null) {
            System.out.println("[host] no activity for " + intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(component.getClassName(), true, app.getClassLoader());
        } catch (ClassNotFoundException e) {
            System.out.println("[host] not in this build: " + component.getClassName());
            return;
        }
        int flags = intent.getFlags();
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            boolean clearTask = (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
            boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && hasInstance(type, i);
            if (clearTask || clearTop) entry.controller.get().finish();
        }
        if (!stack.isEmpty()) {
            Entry top = stack.get(stack.size() - 1);
            if (top.resumed) {
                top.controller.pause().stop();
                top.resumed = false;
            }
        }
        Intent copy = parceled(intent).setComponent(component);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, copy);
        stack.add(new Entry(controller, intent, caller, requestCode));
        controller.setup();
        if (!controller.get().isFinishing()) {
            reported = controller.get();
            report(reported);
        }
    }

    /** An intent as the receiving side gets it across processes: its extras written out and read back (copies, not the sender's objects). */
    private static Intent parceled(Intent intent) {
        if (intent == null) return null;
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private boolean hasInstance(Class<? extends Activity> type, int below) {
        for (int i = 0; i <= below; i++) {
            if (stack.get(i).controller.get().getClass() == type) return true;
        }
        return false;
    }

    private void report(Activity activity) {
        String title = findTitle(activity.getWindow().getDecorView());
        if (title == null) title = String.valueOf(activity.getTitle());
        System.out.println("[screen] " + activity.getClass().getName() + " \"" + title + "\"");
        unpictured = activity;
    }

    /** Saves the screen once it has been laid out. */
    private void picture(Activity activity) {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
        unpictured = null;
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            screens.mkdirs();
            File file = new File(screens, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception | LinkageError e) {
            System.out.println("[host] no picture of " + activity.getClass().getSimpleName() + ": " + e);
        }
    }

    /** The text of the first shown TextView whose id names a title. */
    private static String findTitle(View view) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && view.getId() != View.NO_ID) {
            String name;
            try {
                name = view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                name = "";
            }
            CharSequence text = ((TextView) view).getText();
            if (name.toLowerCase().contains("title") && text != null && text.length() > 0) return text.toString();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String title = findTitle(group.getChildAt(i));
                if (title != null) return title;
            }
        }
        return null;
    }
}
