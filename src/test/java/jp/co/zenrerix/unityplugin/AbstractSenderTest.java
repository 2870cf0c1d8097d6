/*
 * Checks AbstractSender's two share entry points on a launched activity: a text share started for
 * a result, and the toast shown when the image file is missing. Both poll with idleUntil instead
 * of a single idle(), because each result appears only after the sender's work reaches the main
 * looper.
 */
package jp.co.zenrerix.unityplugin;

import static com.obriren.android.virgo.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obriren.android.virgo.TestSupport;

import jp.co.zenrerix.unityplugin.postsns.AbstractSender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AbstractSenderTest {
    private ShadowActivity activity;

    @Before
    public void launch() {
        activity = shadowOf(TestSupport.launch());
    }

    @Test
    public void execShareSendsTextForResult() throws Exception {
        new AbstractSender().execShare("I scored 100", "https://example.com/virgo");

        idleUntil(() -> activity.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        // Request code 100, ACTION_SEND of text/plain, and a text made of the message and the link
        // joined by a single newline.
        assertEquals(100, started.requestCode);
        assertEquals(Intent.ACTION_SEND, started.intent.getAction());
        assertEquals("text/plain", started.intent.getType());
        assertEquals("I scored 100\nhttps://example.com/virgo", started.intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void missingImageFileToastsFailure() throws Exception {
        new AbstractSender().execShareWithImage("I scored 100", "Virgo", "/no/such/screenshot.png");

        idleUntil(() -> ShadowToast.getLatestToast() != null);
        // The path names no file, so the failure toast is the only result expected.
        assertEquals("截图保存失败", ShadowToast.getTextOfLatestToast());
    }
}
