/*
 * Drives the app under Robolectric the way a phone and its user would, for the launcher and the
 * tests. The constructor resets the PlacesBase singleton, sends AsyncTask work through a
 * one-thread executor, starts a StubServer, points the server setting at it, grants location and
 * registers an activity for geo VIEW intents. Most user actions work on the top screen and then
 * call settle. settle runs the main looper, waits for the executor to drain, opens the screens the
 * app started and feeds a location fix to any GPS listener. mScreens is the back stack, and
 * screen, find and visibleViews read the windows of the showing dialogs and then the top screen.
 */
package com.example.allockye.weather.launcher;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.allockye.weather.R;
import com.example.allockye.weather.Settings;
import com.example.allockye.weather.activities.MainActivity;
import com.example.allockye.weather.database.PlacesBase;
import com.example.allockye.weather.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone under Robolectric, for the launcher and the tests: the network, the location
 * permission and fix, a maps app, the servers' stand-in; and a person's taps and typing, reading
 * back what the screen shows. Nothing of the app is faked here.
 */
public class Device {
    /**
     * The constructor registers a maps activity under this package for geo VIEW intents. It is not
     * the app's own package, so openStartedScreens puts such intents into sent instead of opening
     * them.
     */
    public static final String MAPS_PACKAGE = "com.google.android.apps.maps";

    /** AsyncTask's background thread, watched so that a step waits for the app's work. */
    private static final ThreadPoolExecutor BACKGROUND = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Handed to every StubServer that setOnline creates.
     */
    private final Path mFeedbackFile;
    /**
     * Null while offline. The server is recreated each time the device comes back online.
     */
    private StubServer mServer;
    /**
     * Keeps the port the first server reported, so later servers reuse it and the saved server URL
     * stays valid.
     */
    private int mPort;
    /** Where the device is: London, unless changed before the fix is asked for. */
    public double latitude = 51.5074;
    public double longitude = -0.1278;
    /** What the app sent to other apps, such as the share chooser or the map. */
    public final List<Intent> sent = new ArrayList<>();

    /**
     * Back stack of screens, bottom first; the last entry is what top() returns. Each entry is
     * built with setup(), so it is created, started and resumed.
     */
    private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<>();
    /**
     * Number of toasts already counted at the last toast() call, so each toast is reported once.
     */
    private int mToastsSeen;

    public Device(Path feedbackFile) throws IOException {
        // A new app process: the database of the last one, kept by its singleton, is gone
        try {
            // Reflection reaches the field by name, so renaming it in PlacesBase makes every
            // Device fail here with IllegalStateException.
            Field instance = PlacesBase.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        // Must happen before any AsyncTask runs, so that settle can track the app's background
        // work through BACKGROUND's active count and queue.
        ShadowPausedAsyncTask.overrideExecutor(BACKGROUND);
        mFeedbackFile = feedbackFile;
        setOnline(true);
        mPort = mServer.port();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Settings.Params.SERVER, "http://localhost:" + mPort).commit();
        // Granted up front, so the app gets its fix without a permission request; denyLocation
        // takes both back.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // With GPS enabled, a GPS listener that the app registers receives the fix that settle
        // simulates.
        shadowLocationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Without an activity that answers geo VIEW intents, the app would find no handler for a
        // map intent.
        ComponentName maps = new ComponentName(MAPS_PACKAGE, MAPS_PACKAGE + ".MapsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
    }

    /**
     * Destroys every screen, top first, then takes the network away and stops the server.
     */
    public void close() {
        closeScreens();
        setOnline(false);
    }

    private void closeScreens() {
        while (!mScreens.isEmpty()) {
            // Removing from the end pauses, stops and destroys the screens in back-stack order.
            mScreens.remove(mScreens.size() - 1).pause().stop().destroy();
        }
    }

    /** Offline, no server answers, as on a phone without a network. */
    public void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is a connected Wi-Fi network when online and null when offline, so
        // the app's connectivity check sees no network.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
        try {
            // Only a change of state starts or stops the server, so repeating the same value only
            // resets the network info.
            if (online && mServer == null) {
                mServer = new StubServer(mPort, mFeedbackFile);
            } else if (!online && mServer != null) {
                mServer.stop();
                mServer = null;
            }
        } catch (IOException ex) {
            // An IOException from starting or stopping the server becomes an
            // IllegalStateException.
            throw new IllegalStateException(ex);
        }
    }

    public void denyLocation() {
        // This changes only the permission state, so call it before launch to make the app take
        // its denied path.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Grants the location permissions the app asked for, and tells the app. */
    public void grantLocation() {
        // Reads the permissions and the request code of the top screen's last request.
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        int[] results = new int[request.requestedPermissions.length];
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Lets the app act on the grant; settle then delivers a fix to any listener the app
        // registers.
        settle();
    }

    /** A new launch of the app, closing any screen still open. */
    public MainActivity launch() {
        closeScreens();
        // setup() drives the new screen through create, start and resume and makes it visible.
        mScreens.add(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
        return (MainActivity) top();
    }

    /** The screen on top, or null before the launch. */
    public Activity top() {
        // get() returns the Activity that the controller drives.
        return mScreens.isEmpty() ? null : mScreens.get(mScreens.size() - 1).get();
    }

    /**
     * Lets the app finish its work: the main thread, the background tasks, the screens it opens,
     * and the location fix it asks for.
     */
    public void settle() {
        // Runs two rounds because one round can start more work. A fix delivered or a screen
        // opened at the end of the first round is handled in the second.
        for (int round = 0; round < 2; round++) {
            // Waits at most 20 seconds of real time for background work. After that the round goes
            // on even if tasks are still running.
            long end = System.currentTimeMillis() + 20000;
            do {
                // Running 20 ms of looper time on each pass lets posted results such as
                // onPostExecute run while background work continues.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                // This short real sleep gives the background thread time to run.
                sleep();
            } while ((BACKGROUND.getActiveCount() > 0 || !BACKGROUND.getQueue().isEmpty())
                    && System.currentTimeMillis() < end);
            // One more pass after the executor drains, for the results that its last tasks posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            openStartedScreens();
            // A fix is simulated only while a GPS listener is registered. It uses latitude and
            // longitude as they are at that moment and carries the current time.
            if (!shadowLocationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(latitude);
                fix.setLongitude(longitude);
                fix.setTime(System.currentTimeMillis());
                shadowLocationManager().simulateLocation(fix);
            }
        }
    }

    private void openStartedScreens() {
        Intent intent;
        // Drains every started intent, in the order the app started them.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            // Intents for the app's own classes become screens on the stack. Intents with no
            // component or with another package, such as a chooser or a geo intent, go into sent.
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                // The covered screen is paused and stopped, as Android does, so that back can
                // later restart it.
                mScreens.get(mScreens.size() - 1).pause().stop();
                try {
                    Class<? extends Activity> screen =
                            Class.forName(component.getClassName()).asSubclass(Activity.class);
                    mScreens.add(Robolectric.buildActivity(screen, intent).setup());
                } catch (ClassNotFoundException ex) {
                    throw new IllegalStateException(ex);
                }
            } else {
                sent.add(intent);
            }
        }
    }

    /** The Back key: closes the dialog on top, else the screen on top. */
    public void back() {
        // A showing dialog takes the Back key first; cancel runs its cancel listener.
        Dialog dialog = topDialog();
        if (dialog != null) {
            dialog.cancel();
        } else {
            // Needs at least two screens, because the one below is restarted and resumed after the
            // top one is destroyed.
            mScreens.remove(mScreens.size() - 1).pause().stop().destroy();
            mScreens.get(mScreens.size() - 1).restart().start().resume();
        }
        settle();
    }

    /** Lets time pass on the device, such as for a Snackbar to go. */
    public void await(Duration duration) {
        // idleFor moves the looper clock forward by the duration and runs the delayed messages
        // that fall due. settle then handles the work they started.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    /** Types the text into the search box of the toolbar, as a person does. */
    public void search(String text) {
        // Expanding the action view first, as a tap on the search icon does, opens the SearchView.
        // setQuery with submit set to false only changes the text, so the query is typed, not
        // submitted.
        MenuItem item = menu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
        settle();
    }

    /** Closes the search box, which clears it. */
    public void closeSearch() {
        // Collapsing the action view closes the SearchView.
        menu().findItem(R.id.action_search).collapseActionView();
        settle();
    }

    /** Picks the item of that title from the toolbar's menu. */
    public void menu(String title) {
        // Matches the whole title, case-sensitively, and performs the first match as a tap. A
        // title that matches no item throws.
        Menu menu = menu();
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals is used because a menu title is a CharSequence, which need not be a
            // String.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("No menu item " + title);
    }

    private Menu menu() {
        // Needs a Toolbar with the id toolbar on the top screen.
        return ((Toolbar) top().findViewById(R.id.toolbar)).getMenu();
    }

    /** Pulls the list down, as a person does to refresh it. */
    public void pullToRefresh() {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) top().findViewById(R.id.swipe_refresh_layout);
        try {
            // A real swipe needs touch events. Instead, the listener that the layout keeps in its
            // mListener field is read by reflection and called directly.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            // The spinner is shown before the listener runs, as it is during a real swipe.
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        settle();
    }

    /** Taps the view that shows this text. */
    public void click(String text) {
        // Starts from the first visible view whose text contains the given text.
        View view = find(text);
        ViewParent parent = view.getParent();
        // Climbs to the nearest clickable view, itself included, but stops at a row whose parent
        // is an AdapterView.
        while (!view.isClickable() && !(parent instanceof AdapterView)) {
            view = (View) parent;
            parent = view.getParent();
        }
        // A list row is tapped through performItemClick with its position and id, because list
        // rows receive taps through the list's item listener, not through their own.
        if (parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        settle();
    }

    /** Presses and holds the view that shows this text. */
    public void hold(String text) {
        // Climbs to the nearest long-clickable view, itself included.
        View view = find(text);
        while (!view.isLongClickable()) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        settle();
    }

    /** Types into the field with this hint. */
    public void type(String hint, String text) {
        // Fields are matched by their whole hint. The text is set directly and nothing is settled,
        // so the app's reaction runs during the next step.
        for (View view : visibleViews()) {
            if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) {
                ((EditText) view).setText(text);
                return;
            }
        }
        throw new IllegalArgumentException("No field " + hint);
    }

    /**
     * Searches the dialogs first, then the screen, in tree order. Returns the first TextView,
     * EditTexts included, whose text contains the given text; e.g. "Lon" matches "London". If
     * nothing matches, the exception message lists the whole screen.
     */
    public View find(String text) {
        for (View view : visibleViews()) {
            if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
                return view;
            }
        }
        throw new IllegalArgumentException("Nothing on the screen shows " + text + "\n" + screen());
    }

    /** The latest toast shown since the last call, or null. */
    public String toast() {
        // Counting toasts instead of clearing them reports each toast once. If several toasts
        // appeared since the last call, only the latest is returned.
        int count = shadowOf(app).getShownToasts().size();
        String text = count > mToastsSeen ? ShadowToast.getTextOfLatestToast() : null;
        mToastsSeen = count;
        return text;
    }

    /**
     * What the screen shows, a line a view, top window first: texts, and the weather icons by
     * name; the texts of a list row are joined on one line with " | ".
     */
    public String screen() {
        StringBuilder screen = new StringBuilder();
        // Reads the dialogs newest first, then the screen, as windows() orders them.
        for (View root : windows()) {
            describe(root, screen);
        }
        return screen.toString();
    }

    private void describe(View view, StringBuilder screen) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A direct child of a list is a row. The texts of its visible views, in tree order, become
        // one line, e.g. texts London and Cloudy give "London | Cloudy". A row with no text still
        // adds an empty line.
        if (view.getParent() instanceof RecyclerView || view.getParent() instanceof AdapterView) {
            List<View> views = new ArrayList<>();
            addVisible(view, views);
            List<String> texts = new ArrayList<>();
            for (View part : views) {
                String text = describe(part);
                if (text != null) {
                    texts.add(text);
                }
            }
            screen.append(String.join(" | ", texts)).append('\n');
            return;
        }
        // Any other view prints its own line, then its children in order.
        String text = describe(view);
        if (text != null) {
            screen.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }

    private String describe(View view) {
        // EditText is checked first because it is also a TextView. It prints its hint and its text
        // even when the text is empty, e.g. "[City: Paris]".
        if (view instanceof EditText) {
            return "[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]";
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            // An empty text gives no line.
            return text.isEmpty() ? null : text;
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // Only images set from a resource whose entry name starts with weather_ are named.
            // Other images, and drawables not made from a resource (id not above 0), give nothing.
            int resource = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            if (resource > 0 && app.getResources().getResourceEntryName(resource).startsWith("weather_")) {
                return "(" + app.getResources().getResourceEntryName(resource) + ")";
            }
        }
        return null;
    }

    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        // Dialogs that were shown and later dismissed are left out.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                windows.add(dialog.getWindow().getDecorView());
            }
        }
        // Reversing puts the newest dialog first, and the top screen is added last.
        Collections.reverse(windows);
        // Needs a launched screen, because top() is null before the first launch.
        windows.add(top().getWindow().getDecorView());
        return windows;
    }

    private Dialog topDialog() {
        // Searches newest first and returns the newest dialog still showing, or null if none is
        // showing.
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        Collections.reverse(dialogs);
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    private List<View> visibleViews() {
        List<View> views = new ArrayList<>();
        for (View root : windows()) {
            addVisible(root, views);
        }
        return views;
    }

    private static void addVisible(View view, List<View> views) {
        // Walks the tree in pre-order, each view before its children. A view that is not VISIBLE
        // hides its whole subtree.
        if (view.getVisibility() == View.VISIBLE) {
            views.add(view);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    addVisible(((ViewGroup) view).getChildAt(i), views);
                }
            }
        }
    }

    /** Draws the screen, with its dialogs over it, into a PNG file. */
    public void screenshot(String file) throws IOException {
        // Needs a laid-out screen, because createBitmap rejects a width or height of 0.
        View screen = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = topDialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // Only the top dialog is drawn, centred over the screen. E.g. a 600×400 dialog on a
            // 1080×1920 screen is drawn at (240, 760).
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f,
                    (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private ShadowLocationManager shadowLocationManager() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag for the caller instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
