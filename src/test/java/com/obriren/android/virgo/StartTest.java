/*
 * Checks that starting through the manifest's launch intent creates UnityPlayerActivity, which
 * then holds itself in UnityPlayerActivity.my, is UnityPlayer.currentActivity and has a
 * UnityPlayer as content child 0.
 */
package com.obriren.android.virgo;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsUnityPlayerActivity() {
        UnityPlayerActivity activity = TestSupport.launch();

        assertSame(activity, UnityPlayerActivity.my);
        assertSame(activity, UnityPlayer.currentActivity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
    }
}
