/*
 * Checks that a DetachingRecyclerView, once removed from an activity's content view, no longer
 * holds the adapter it was given.
 */
package com.mivorio.dev887273.app1064086;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void dropsItsAdapterWhenItLeavesTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(list);
        // The adapter is built with null arguments and one row layout; only whether it stays set
        // matters here.
        list.setAdapter(new AudioListAdapter(activity, null, null, null, R.layout.audio_list_row_audio618518));
        assertNotNull(list.getAdapter());

        content.removeView(list);
        assertNull(list.getAdapter());
    }
}
