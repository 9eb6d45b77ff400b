/*
 * Builds the parameter list for ScreenTest. Each launcher activity that Host reports becomes one
 * run named by its simple class name; the list is filtered by the screens system property when it
 * is set, and a class that cannot be loaded is skipped.
 */
package com.drasaria.chandra.nandini;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The screens the job tests run over: the manifest's launcher entries, or those named by -Dscreens. */
final class Screens {
    static Collection<Object[]> all() throws Exception {
        // An empty property means no filter. Otherwise a name is kept when it appears anywhere in
        // the property as a substring; for example, a value of "Foo,Bar" keeps Foo and Bar.
        String only = System.getProperty("screens", "");
        List<Object[]> screens = new ArrayList<Object[]>();
        for (String name : Host.launcherActivities()) {
            // A screen whose files are not in the build yet is left out.
            if ((only.isEmpty() || only.contains(name.substring(name.lastIndexOf('.') + 1))) && exists(name)) {
                screens.add(new Object[] {name.substring(name.lastIndexOf('.') + 1)});
            }
        }
        return screens;
    }

    private static boolean exists(String name) {
        try {
            // Passing false skips static initialisation; only the class's presence is checked.
            Class.forName(name, false, Screens.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends AndromoActivity> screenClass(String name) throws ClassNotFoundException {
        // Reverses the simple-name mapping by prefixing the app package.
        return (Class<? extends AndromoActivity>) Class.forName("com.drasaria.chandra.nandini." + name);
    }
}
