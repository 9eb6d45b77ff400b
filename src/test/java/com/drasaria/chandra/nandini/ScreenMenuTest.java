package com.drasaria.chandra.nandini;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** A job test that opens a row's menu, reads dialogs, and rotates or restarts the screen. */
@Config(shadows = ManagedDialogsShadow.class)
public abstract class ScreenMenuTest extends ScreenTest {
    protected ScreenMenuTest(String screen) {
        super(screen);
    }

    /** Long-presses the row at that position: the entries of the menu it opens. */
    protected ListView rowMenu(int position) {
        recycler().scrollToPosition(position);
        host.settle();
        assertTrue(recycler().findViewHolderForAdapterPosition(position).itemView.performLongClick());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** The titles of the row's menu entries (the menu is closed again). */
    protected List<String> rowMenuEntries(int position) {
        ListView entries = rowMenu(position);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(entries.getAdapter().getItem(i).toString());
        }
        ShadowDialog.getLatestDialog().cancel();
        return titles;
    }

    /** Long-presses the row at that position and picks the entry with that title from its menu. */
    protected void chooseFromRowMenu(int position, String entry) {
        ListView entries = rowMenu(position);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entry.equals(entries.getAdapter().getItem(i).toString())) {
                entries.performItemClick(entries.getChildAt(i), i, entries.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no \"" + entry + "\" in the row menu on " + screen);
    }

    /** The dialog on screen now, or null. */
    protected static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected static String dialogText(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Rotates the screen: the activity is recreated with its saved state. */
    protected void rotate() {
        final Activity[] created = new Activity[1];
        Application.ActivityLifecycleCallbacks callbacks = new Callbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle state) {
                created[0] = a;
            }
        };
        host.app.registerActivityLifecycleCallbacks(callbacks);
        activity.recreate();
        host.settle();
        host.app.unregisterActivityLifecycleCallbacks(callbacks);
        assertNotNull("recreated", created[0]);
        activity = (AppCompatActivity) created[0];
    }

    /** Closes the screen as the user leaving it does, then launches it again. */
    protected void restart() throws Exception {
        ActivityController<?> controller = ReflectionHelpers.getField(org.robolectric.Shadows.shadowOf(activity), "controller");
        controller.pause().stop().destroy();
        host.settle();
        activity = host.launch(Screens.screenClass(screen));
        assertTrue(host.await(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() > 0, 20000));
    }

    private abstract static class Callbacks implements Application.ActivityLifecycleCallbacks {
        public void onActivityStarted(Activity a) {}
        public void onActivityResumed(Activity a) {}
        public void onActivityPaused(Activity a) {}
        public void onActivityStopped(Activity a) {}
        public void onActivitySaveInstanceState(Activity a, Bundle state) {}
        public void onActivityDestroyed(Activity a) {}
    }
}
