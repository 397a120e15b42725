/*
 * Tests the promotion dialog that MascotPusher shows for pushed custom data, and what each button
 * type does. push hands JSON to MascotPusher with message id 7 and waits for the latest shown
 * dialog; show and click build a PromotionDialog directly around a single PromotionButton. A
 * StandInServer, started and used as proxy before each test, serves the picture from its push
 * folder and records the posted /push/click reports that waitFor polls for.
 */
package com.allerex.quicktouch.abroad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.bean.MascotPusher;
import com.allerex.quicktouch.abroad.bean.PromotionButton;
import com.calbevex.easytouch.EasyTouchService;
import com.calbevex.easytouch.ui350.ClientMainActivity;
import com.calbevex.easytouch.ui350.SearchWebViewActivity;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import backend.StandInServer;

/** A pushed promotion: its dialog with picture and buttons, and what each button does. */
@RunWith(RobolectricTestRunner.class)
public class PromotionDialogTest {
    /**
     * Two buttons for the pushed JSON: type 0 "Later" and type 2 "Open" with a URL; the closing
     * brace ends the whole object, so this text must come last.
     */
    private static final String TWO_BUTTONS = "\"buttons\":[{\"text\":\"Later\",\"type\":0},"
            + "{\"text\":\"Open\",\"type\":2,\"url\":\"http://example.org/sale\"}]}";
    private StandInServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        File root = Files.createTempDirectory("promo").toFile();
        new File(root, "push").mkdirs();
        // Only promo.png exists, so gone.png in missingPictureStillGivesTheButtons names a file
        // the server does not have.
        Files.copy(Paths.get("src/main/res/drawable/ic_history_search.png"), new File(root, "push/promo.png").toPath());
        server = new StandInServer(root);
        server.start();
        server.useAsProxy();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
        StandInServer.clearProxy();
    }

    @Test
    public void pushedPromotionShowsPictureAndButtons() throws Exception {
        PromotionDialog dialog = push("{\"title\":\"Summer sale\",\"text\":\"Two themes free\","
                + "\"image\":\"http://service.example:8899/push/promo.png\"," + TWO_BUTTONS);
        // The picture is saved as mascot_ plus the message id in the files folder, here
        // mascot_7.png, and that path is stored under pngPath.
        assertEquals(new File(app.getFilesDir(), "mascot_7.png").getAbsolutePath(), PreferenceHelper.getString("pngPath", ""));
        assertEquals(1, ((LinearLayout) dialog.findViewById(R.id.imagelayout)).getChildCount());
        LinearLayout buttons = dialog.findViewById(R.id.buttonlayout);
        // Index 1 is the type 2 "Open" button; its click closes the dialog, opens the URL and
        // broadcasts ACTION_CLOSE_TOUCH.
        assertEquals("Open", ((Button) buttons.getChildAt(1)).getText().toString());
        buttons.getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("http://example.org/sale", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(EasyTouchService.ACTION_CLOSE_TOUCH, shadowOf(app).getBroadcastIntents().get(0).getAction());

        dialog = push("{\"title\":\"Summer sale\"," + TWO_BUTTONS);
        // Without an image the image layout stays empty; index 0 is "Later", type 0, which only
        // closes.
        assertEquals(0, ((LinearLayout) dialog.findViewById(R.id.imagelayout)).getChildCount());
        ((LinearLayout) dialog.findViewById(R.id.buttonlayout)).getChildAt(0).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Both clicks are reported, tag=btn_open first and tag=btn_close second.
        waitFor(() -> server.posted("/push/click").size() == 2);
        assertTrue(server.posted("/push/click").get(0).endsWith("tag=btn_open"));
        assertTrue(server.posted("/push/click").get(1).endsWith("tag=btn_close"));
    }

    @Test
    public void missingPictureStillGivesTheButtons() throws Exception {
        PromotionDialog dialog = push("{\"title\":\"Sale\",\"image\":\"http://service.example:8899/push/gone.png\"," + TWO_BUTTONS);
        // A failed download stores an empty pngPath, yet both buttons are still shown.
        assertEquals("", PreferenceHelper.getString("pngPath", null));
        assertEquals(2, ((LinearLayout) dialog.findViewById(R.id.buttonlayout)).getChildCount());
        ((LinearLayout) dialog.findViewById(R.id.buttonlayout)).getChildAt(0).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void eachButtonAction() throws Exception {
        // Type 1 with an absent package opens fallbackUrl, type 3 the market page of the package,
        // type 4 the named class, type 5 with "main" ClientMainActivity; type 9 starts nothing but
        // still closes.
        assertEquals("http://example.org/get", click(button(1, "com.example.absent", "")).getDataString());
        assertEquals("market://details?id=com.example.game", click(button(3, "com.example.game", "")).getDataString());
        assertEquals(SearchWebViewActivity.class.getName(),
                click(button(4, app.getPackageName(), SearchWebViewActivity.class.getName())).getComponent().getClassName());
        assertEquals(ClientMainActivity.class.getName(), click(button(5, "main", "")).getComponent().getClassName());
        assertNull(click(button(9, "", "")));

        // The broadcast count before the staying dialog, to show its click sends nothing.
        int sent = shadowOf(app).getBroadcastIntents().size();
        PromotionDialog stays = show(button(1, "", ""));   // nothing to open: stays up, nothing sent
        ((LinearLayout) stays.findViewById(R.id.buttonlayout)).getChildAt(0).performClick();
        assertTrue(stays.isShowing());
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
        // Five is types 1, 3, 4 and 5 through click plus the type 1 button that stayed up; type 9
        // adds none.
        waitFor(() -> server.posted("/push/click").size() == 5);   // each button but the unknown one reports its click
    }

    private PromotionDialog push(String customData) throws Exception {
        // Reset so getLatestDialog can only answer the dialog this push shows, not one from an
        // earlier push in the same test.
        ShadowDialog.reset();
        new MascotPusher().push(app, customData, "7");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        PromotionDialog dialog = (PromotionDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static PromotionButton button(int type, String packageName, String className) {
        PromotionButton button = new PromotionButton();
        button.text = "Go";
        button.actionType = type;
        button.packageName = packageName;
        button.className = className;
        // Every test button carries the same fallback URL, which the type 1 case with an absent
        // package opens.
        button.fallbackUrl = "http://example.org/get";
        return button;
    }

    private PromotionDialog show(PromotionButton button) {
        MascotPusher promotion = new MascotPusher();
        promotion.title = "Sale";
        promotion.buttons.add(button);
        PromotionDialog dialog = new PromotionDialog(app, promotion);
        dialog.show();
        return dialog;
    }

    /** Taps the promotion's only button; it closes the dialog. Answers the activity started, if any. */
    private Intent click(PromotionButton button) {
        PromotionDialog dialog = show(button);
        ((LinearLayout) dialog.findViewById(R.id.buttonlayout)).getChildAt(0).performClick();
        assertFalse(dialog.isShowing());
        // Null when the button started no activity, as for type 9.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Up to 500 checks 20 ms apart, idling the main looper each time so posted callbacks can run.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
