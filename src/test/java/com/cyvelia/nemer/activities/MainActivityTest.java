/*
 * Robolectric checks that each of the main screen's three buttons starts the expected activity,
 * and that the headache screen loads a layout whose title view shows the headache string. Each
 * test builds its activity through the create, start and resume lifecycle with setupActivity.
 */
package com.cyvelia.nemer.activities;

import com.cyvelia.nemer.R;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachButtonOpensItsScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        // The two arrays are paired by index: the button at position i must start the screen at
        // position i, so changing one array without the other breaks the test.
        int[] buttons = {R.id.btn_chat, R.id.btn_rate, R.id.btn_headache};
        Class<?>[] screens = {ChatRoomActivity.class, AddRateActivity.class, HeadacheProblemActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns from the shadow's queue, so
            // each pass sees only the start caused by its own click; a click that starts nothing
            // gives null and fails here.
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theHeadacheScreenShowsItsLayout() {
        HeadacheProblemActivity activity = Robolectric.setupActivity(HeadacheProblemActivity.class);
        assertEquals(activity.getString(R.string.headache), ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }
}
