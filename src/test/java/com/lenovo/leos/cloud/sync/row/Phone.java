package com.lenovo.leos.cloud.sync.row;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.common.activity.MainActivity2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays the user and the system around the app under Robolectric. */
public final class Phone {

    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main thread, where the app's background work posts its results, until done holds. */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main thread's clock run on, as the app's delayed steps need. */
    public static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    public static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(app(), screen));
    }

    /** Opens the screen; the user grants what it asks for. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T opened = Robolectric.buildActivity(screen, intent).setup().get();
        grantPermissions(opened);
        return opened;
    }

    /** Taps the app's icon: the launcher activity of the manifest, with the launcher's intent. */
    @SuppressWarnings("unchecked")
    public static Activity launch() throws ClassNotFoundException {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return open((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Grants what the screen asked for, if it asked, as the user would in the system's dialog. */
    public static void grantPermissions(Activity screen) {
        Intent request = shadowOf(screen).peekNextStartedActivity();
        if (request == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction())) {
            return;
        }
        shadowOf(screen).getNextStartedActivity();
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(app()).grantPermissions(names);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, answer);
    }

    /** The screen the app asked for last, or null. */
    public static Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Opens the screen the app asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openStarted(Class<T> screen) {
        until(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = started();
        if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + screen.getSimpleName() + ", got " + intent);
        }
        return open(screen, intent);
    }

    /** The intent another app sends for action, checked to reach screen through the manifest. */
    public static Intent fromAnotherApp(String action, Class<?> screen) {
        Intent intent = new Intent("com.lenovo.leos.cloud.sync.row.action." + action)
                .setPackage(app().getPackageName());
        String reached = app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        if (!screen.getName().equals(reached)) {
            throw new AssertionError("expected " + screen.getName() + ", reached " + reached);
        }
        return intent;
    }

    /** Opens the main screen's box page and taps its item (of R.array.box_item_titles) once shown. */
    public static void tapBoxItem(int item) {
        MainActivity2 main = open(MainActivity2.class);
        click(main, R.id.navigationBox);
        GridView box = (GridView) main.findViewById(R.id.box);
        String title = main.getResources().getStringArray(R.array.box_item_titles)[item];
        until(() -> texts(box).contains(title));
        find(box, title).performClick();
    }

    /** The user agrees to the app's request to change the default SMS app. */
    public static void agreeToSmsAppChange() {
        Intent ask = started();
        if (ask == null || !Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT.equals(ask.getAction())) {
            throw new AssertionError("expected a request to change the default SMS app, got " + ask);
        }
        String role = ask.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(role);
    }

    public static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        if (!view.performClick()) {
            throw new AssertionError("nothing listens to " + view);
        }
    }

    /** The child of list that shows text. */
    public static View find(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no " + text + " in " + texts(list));
    }

    /** Every text of the view tree that is not hidden, in order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts, false);
        return texts;
    }

    /** The texts of the view tree that stand on the screen, in order. */
    public static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts, true);
        return texts;
    }

    private static void collect(View view, List<String> texts, boolean onScreen) {
        if (view.getVisibility() != View.VISIBLE || onScreen && !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts, onScreen);
            }
        }
    }
}
