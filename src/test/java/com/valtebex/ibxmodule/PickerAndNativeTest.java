/*
 * Covers the image pick round trip on IBXMainActivity and the pair of values returned by
 * ibx_initPo and ibx_actionCk. The picker opens ImageSelectorActivity for a result, and only a
 * result carrying a select_result path list makes the page load imagePicked with Base64 text.
 */
package com.valtebex.ibxmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.donkingliang.imageselector.ImageSelectorActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PickerAndNativeTest extends SdkTestCase {

    @Test
    public void imagePickBringsThePickedImageToThePage() throws Exception {
        IBXMainActivity activity = launch();
        String before = lastUrl(activity);
        bridge(activity).ibx_ImagePick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());

        // An OK result with no select_result list leaves the page's last address unchanged.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, lastUrl(activity));

        File image = new File(app().getCacheDir(), "picked.png");
        // Copies an image from the project's drawables into the cache so the picked path points to
        // a real image file.
        Files.copy(Paths.get("src/main/res/drawable/ibx_loading.png"), image.toPath());
        bridge(activity).ibx_ImagePick();
        pick = shadowOf(activity).getNextStartedActivityForResult();
        Intent result = new Intent().putStringArrayListExtra("select_result",
                new ArrayList<>(Collections.singletonList(image.getPath())));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        // The picked image reaches the page as a single Base64 argument to imagePicked.
        assertTrue(lastUrl(activity).matches("javascript:imagePicked\\('[A-Za-z0-9+/=]+'\\)"));
    }

    @Test
    public void nativeLibraryAnswersForTheTargetId() throws Exception {
        MyJavascript page = bridge(launch());
        String po = page.ibx_initPo();
        String ck = page.ibx_actionCk();
        assertTrue(po.startsWith("po:") && ck.startsWith("ck:"));
        // Both values share the part after their three-character prefix.
        assertEquals(po.substring(3), ck.substring(3));

        // Changing the target id changes the ibx_initPo value returned by the same bridge.
        IBXSdk.getInstance().init(app(), KEY, "target-2", "device-1", "secret");
        assertNotEquals(po, page.ibx_initPo());
    }
}
