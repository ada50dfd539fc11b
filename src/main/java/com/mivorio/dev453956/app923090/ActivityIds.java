/*
 * Maps screens to ids and titles through one string array of class names: getId finds a class
 * name's position, and getName turns a position back into the activity's label. Both reread the
 * array on every call.
 */
package com.mivorio.dev453956.app923090;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Ids of the screens the home screen lists: a screen's id is its position in
 * R.array.activity_000_classes, -1 for a screen not listed there.
 */
public final class ActivityIds {

    private ActivityIds() {
    }

    /** Id of the calling screen. */
    public static int getId(Context activity) {
        return getId(activity, activity.getClass().getName());
    }

    /** Id of the screen with this fully qualified class name. */
    public static int getId(Context context, String className) {
        // indexOf gives -1 when the name is absent, and the match is exact, so the name must be
        // fully qualified as it is in the array.
        return Arrays.asList(getClassNames(context)).indexOf(className);
    }

    /** Title of the screen with this id: its activity label; "" for an unknown id. */
    public static String getName(Context context, int id) {
        String[] classNames = getClassNames(context);
        if (id < 0 || id >= classNames.length) {
            return "";
        }
        String className = classNames[id];
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getActivityInfo(new ComponentName(context, className), 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // An activity the package manager cannot find falls back to its simple name:
            // "a.b.Player" gives "Player". A name without dots is returned whole, because
            // lastIndexOf gives -1 and the substring starts at 0.
            return className.substring(className.lastIndexOf('.') + 1);
        }
    }

    private static String[] getClassNames(Context context) {
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }
}
