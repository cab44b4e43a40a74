/*
 * Robolectric tests of the page's install path. The bridge starts DownFileService, which fetches
 * from a local file server, reports progress to the page through javascript:setProgress and opens
 * the installer. They also check that a downloaded file is reused, failure reporting, the toasts
 * for an empty address or no network, and Utils.delete's clean-up.
 */
package com.valtebex.ibxmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.core.content.FileProvider;

import com.arialyy.aria.core.Aria;
import com.stub.server.ServiceServer;
import com.valtebex.ibxmodule.service.DownFileService;
import com.valtebex.ibxmodule.utils.IBXAppUtils;
import com.valtebex.ibxmodule.utils.Utils;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class DownloadTest extends SdkTestCase {
    /**
     * A 64 KB body of zeros served as the APK; the saved file's length is checked against it.
     */
    private static final byte[] APK = new byte[64 * 1024];
    /**
     * Counts requests for /app.apk, to prove that the second install makes none.
     */
    private final AtomicInteger downloads = new AtomicInteger();
    private ServerSocket files;
    private IntentServiceController<DownFileService> service;

    @Before
    public void serveFiles() throws Exception {
        // Port 0 lets the system pick a free loopback port; url() reads it back.
        files = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new ServiceServer() {
            @Override
            protected Answer answer(String method, String path, Map<String, String> params, String base) {
                // Any other path answers 404, which is how /missing.apk fails.
                if (!path.equals("/app.apk")) {
                    return new Answer(404, new byte[0]);
                }
                downloads.incrementAndGet();
                return new Answer(200, APK);
            }
        }.listen(files, "http");
        // Registers stats for the external files folder, so a StatFs reading on it shows 1000 free
        // blocks rather than none.
        ShadowStatFs.registerStats(app().getExternalFilesDir(null), 1000, 1000, 1000);
        // FileProvider keeps the roots of an earlier test's files folder across tests.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void closeFiles() throws Exception {
        stop();
        files.close();
    }

    private void stop() {
        if (service != null) {
            // Only the last service built is held, so only that one is unregistered from Aria.
            Aria.download(service.get()).unRegister();
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + files.getLocalPort() + path;
    }

    /**
     * Runs the download service on what the page asked for.
     */
    private void runService() {
        // Robolectric records a started service without running it, so the intent the bridge sent
        // is taken and handled here.
        Intent intent = shadowOf(app()).getNextStartedService();
        service = Robolectric.buildIntentService(DownFileService.class, intent).create().handleIntent();
    }

    @Test
    public void installDownloadsReusesAndReportsFailure() throws Exception {
        IBXMainActivity activity = launch();
        MyJavascript page = bridge(activity);
        // Names the package that the setProgress calls report against.
        page.ibx_CheckInstall("com.game");
        page.ibx_InstallAPP(url("/app.apk"));
        runService();
        // A progress of 100 for com.game marks the finished download.
        await(() -> lastUrl(activity).equals("javascript:setProgress('com.game',100)"));
        // The saved file is named by the MD5 of its address, under getAppPath.
        File file = new File(IBXAppUtils.getAppPath(app()), MD5Util.md5(url("/app.apk")));
        assertEquals(APK.length, file.length());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A content scheme shows that the installer got a FileProvider URI rather than a file:
        // URI.
        assertEquals("content", install.getData().getScheme());

        // Installing the same address again must open the installer again without a new request to
        // the server.
        int requests = downloads.get();
        page.ibx_InstallAPP(url("/app.apk"));
        runService();
        await(() -> shadowOf(activity).getNextStartedActivity() != null);
        assertEquals(requests, downloads.get());

        page.ibx_InstallAPP(url("/missing.apk"));
        runService();
        // A 404 reports -1 to the page. The count of one toast shows that the two earlier installs
        // showed none.
        await(() -> lastUrl(activity).equals("javascript:setProgress('com.game',-1)"));
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void mainPageReportsItsDownloadAfterAPushedPageCloses() throws Exception {
        IBXMainActivity activity = launch();
        // The main page must still get its progress and start the installer after a pushed page's
        // activity has been destroyed.
        push(activity).destroy();
        MyJavascript page = bridge(activity);
        page.ibx_CheckInstall("com.game");
        page.ibx_InstallAPP(url("/app.apk"));
        runService();
        await(() -> lastUrl(activity).equals("javascript:setProgress('com.game',100)")
                && shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void emptyAddressOrNoNetworkShowsAToastAndStartsNothing() throws Exception {
        MyJavascript page = bridge(launch());
        page.ibx_InstallAPP("");
        await(() -> "下载地址出错".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the active network takes the no-network path.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        page.ibx_InstallAPP(url("/app.apk"));
        await(() -> "请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        // Neither the empty address nor the missing network may start the download service.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void deleteRemovesDownloadsOfInstalledAppsOnly() throws Exception {
        File apk = new File(IBXAppUtils.getAppPath(app()), "own.apk");
        apk.getParentFile().mkdirs();
        // The copied archive carries this app's package name, which is installed, so delete
        // removes it.
        Files.copy(Paths.get("target/resources.ap_"), apk.toPath());
        Utils.delete(app());
        assertFalse(apk.exists());

        Files.copy(Paths.get("target/resources.ap_"), apk.toPath());
        // Once that package is uninstalled, the same file stays.
        shadowOf(app().getPackageManager()).deletePackage(app().getPackageName());
        Utils.delete(app());
        assertTrue(apk.exists());
    }
}
