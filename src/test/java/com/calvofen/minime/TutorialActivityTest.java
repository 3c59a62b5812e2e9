/*
 * Starts TutorialActivity and EditAvatarActivity with AppTestCase's start and click helpers: one
 * test steps the two-page pager forward and back and checks that the share button, not reaching
 * the last page, finishes the tutorial; the other checks that the editor's hint shows on a first
 * edit and stays hidden when the editor starts again.
 */
package com.calvofen.minime;

import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The first-use tutorial and the editor's first-edit hint. */
public class TutorialActivityTest extends AppTestCase {

    @Test
    public void nextAndBackMoveThePagesAndShareFinishes() {
        TutorialActivity tutorial = start(TutorialActivity.class);
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        click(tutorial, R.id.next_button);
        assertEquals(1, pager.getCurrentItem());
        click(tutorial, R.id.back_button);
        assertEquals(0, pager.getCurrentItem());
        click(tutorial, R.id.next_button);
        assertFalse(tutorial.isFinishing());
        click(tutorial, R.id.button_tutorial_share);
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void editorHintShowsOnceAndCancelHidesIt() {
        seedBundledItems();
        EditAvatarActivity editor = start(EditAvatarActivity.class);
        View hint = editor.findViewById(R.id.tutorial_layout);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // The first-edit flag is already false while the hint is still visible.
        assertFalse(app.getFirstTimeEditFlag());
        click(editor, R.id.cancel_button);
        assertEquals(View.GONE, hint.getVisibility());

        assertEquals(View.GONE, start(EditAvatarActivity.class).findViewById(R.id.tutorial_layout).getVisibility());
    }
}
