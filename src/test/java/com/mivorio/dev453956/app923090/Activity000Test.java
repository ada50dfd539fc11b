/*
 * Robolectric test of the home screen. The list must have one row per entry of
 * activity_000_classes, in order, each labelled with that class's title string, and tapping a row
 * must start that class.
 */
package com.mivorio.dev453956.app923090;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

    @Test
    public void listsScreensByTitleAndOpensTheTappedOne() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        String[] classNames = home.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = (ListView) home.findViewById(R.id.activity_000_list);

        assertEquals(classNames.length, list.getAdapter().getCount());
        for (int i = 0; i < classNames.length; i++) {
            // "pkg.Screen" gives "Screen", whose title is the string resource
            // "Screen_activity_title"; getIdentifier returns 0 when no such string exists, and
            // getString then throws.
            String simpleName = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            int titleRes = home.getResources().getIdentifier(
                    simpleName + "_activity_title", "string", home.getPackageName());
            assertEquals(home.getString(titleRes), list.getAdapter().getItem(i));
        }

        int last = classNames.length - 1;
        // Clicks the last row; getNextStartedActivity returns the intent that the click sent.
        shadowOf(list).performItemClick(last);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(classNames[last], started.getComponent().getClassName());
    }
}
