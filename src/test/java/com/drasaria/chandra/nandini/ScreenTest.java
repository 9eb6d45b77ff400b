/*
 * Base class for parameterised Robolectric tests that run once per screen name from Screens.all().
 * Before each test, the content server starts and startApp launches the screen's activity through
 * Host, then waits for its playlist adapter to fill. After each test, the server stops. Subclasses
 * share the host and activity fields and may swap activity after a recreation; every view helper
 * looks views up on whatever activity is current. Helpers that scroll or click call host.settle()
 * afterwards, so the UI has caught up before assertions read it.
 */
package com.drasaria.chandra.nandini;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;

/** A job test run over every screen: the screen is started from the launcher with the stand-in server up. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class ScreenTest {
    /**
     * Simple class name of the screen's activity; tests also use it as the asset folder and
     * resource-name prefix.
     */
    protected final String screen;
    protected Host host;
    protected AppCompatActivity activity;

    protected ScreenTest(String screen) {
        this.screen = screen;
    }

    /**
     * The name "{0}" labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() throws Exception {
        return Screens.all();
    }

    @Before
    public void start() throws Exception {
        Host.startContentServer();
        startApp();
    }

    /** Starts the app: the system's part, then the screen from the launcher. */
    protected void startApp() throws Exception {
        host = new Host();
        activity = host.launch(Screens.screenClass(screen));
        // Waits until the adapter exists and has at least one row, giving up after 20000. The
        // result is not asserted here.
        host.await(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() > 0, 20000);
    }

    /** The controller Robolectric drives the screen's lifecycle with (kept on the activity's shadow). */
    protected ActivityController<?> controller() {
        return ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    /** Closes the app: the screen is destroyed and the services stop. */
    protected void closeApp() {
        // The screen is taken down first, then each service's onDestroy is called by hand, and
        // pending work is settled last.
        controller().pause().stop().destroy();
        host.service(AudioService.class).onDestroy();
        host.service(AudioCacheService.class).onDestroy();
        host.settle();
    }

    @After
    public void stopServer() {
        Host.stopContentServer();
    }

    protected RecyclerView recycler() {
        // Every lookup goes through the current activity, so it stays correct after rotate() or
        // restart() replaces it.
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        view(id).performClick();
        host.settle();
    }

    /** Taps the row of the track at that position. */
    protected void tapRow(int position) {
        recycler().scrollToPosition(position);
        host.settle();
        // The row must be laid out after the scroll; a null holder would throw here.
        recycler().findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle();
    }

    /** The position of the first row of that kind (asset, file, stream). */
    protected int rowOf(AudioItem.MediaType type) {
        PlaylistAdapter adapter = (PlaylistAdapter) recycler().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Returns the lowest position whose item has that type.
            if (((AudioItem) adapter.getItem(i)).type == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " row on " + screen);
    }

    /** The row's second line: its state, if any, then the track's description. */
    protected String rowText(int position) {
        recycler().scrollToPosition(position);
        host.settle();
        return ((TextView) recycler().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_description)).getText().toString();
    }

    protected AudioItem item(int position) {
        return (AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(position);
    }

    /** The last broadcast the app sent whose action ends so. */
    protected Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            // Matching by suffix lets callers pass the action without its package prefix. A later
            // match replaces an earlier one, so the newest wins.
            if (sent.getAction().endsWith(action)) {
                last = sent;
            }
        }
        return last;
    }

    protected AudioService audioService() {
        return host.service(AudioService.class);
    }

    protected String string(String name, Object... args) {
        Context context = activity;
        // Resolves the string by resource name at run time and formats it with args. An unknown
        // name gives identifier 0, and getString then throws.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()), args);
    }
}
