/*
 * Checks IBXSdk's settings and requests: what init keeps or refuses, the OAID settings and how
 * they are saved, the log switch, when start opens IBXMainActivity, and which address each request
 * hands to its listener. Requests go through send, which turns the listener's success or failure
 * callback into a CompletableFuture, and through request, which waits up to twenty seconds for
 * that future. A request that never calls back leaves the future incomplete, which the last test
 * checks.
 */
package com.valtebex.ibxmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class IBXSdkTest extends SdkTestCase {

    /**
     * What one request hands on: the address, or "failed:" and the failure.
     */
    private static String request(Consumer<IBXListener> call) throws Exception {
        return send(call).get(20, TimeUnit.SECONDS);
    }

    /**
     * The future completes with the first callback; a listener that is never called leaves it
     * pending for good, and request would then time out.
     */
    private static CompletableFuture<String> send(Consumer<IBXListener> call) {
        CompletableFuture<String> answer = new CompletableFuture<>();
        call.accept(new IBXListener() {
            @Override
            public void success(String url) {
                answer.complete(url);
            }

            @Override
            public void failed(Object obj) {
                answer.complete("failed:" + obj);
            }
        });
        return answer;
    }

    @Test
    public void initKeepsValuesAndRefusesNullApplicationOrLongTarget() {
        IBXSdk sdk = IBXSdk.getInstance();
        // The five-argument order is key, target, device, secret; the device info is also written
        // to the ibx_sp_device1 preferences under deviceInfo.
        sdk.init(app(), "k1", "t1", "d1", "s1");
        assertEquals("k1", IBXSdk.mAppKey);
        assertEquals("t1", IBXSdk.getUserId());
        assertEquals("s1", IBXSdk.mAppSecret);
        assertEquals("d1", app().getSharedPreferences("ibx_sp_device1", Context.MODE_PRIVATE).getString("deviceInfo", null));

        // A null application and a 65-character target are both refused, leaving the key from the
        // last accepted call.
        sdk.init(null, "k2", "s2", "t2");
        sdk.init(app(), "k3", "s3", new String(new char[65]).replace('\0', 'x'));
        assertEquals("k1", IBXSdk.mAppKey);

        // The four-argument order is key, secret, target, and this form clears the device info.
        sdk.init(app(), "k4", "s4", "t4");
        assertEquals("k4", IBXSdk.mAppKey);
        assertEquals("s4", IBXSdk.mAppSecret);
        assertNull(IBXSdk.mDeviceInfo);
    }

    @Test
    public void oaidSettingsAreKeptAndSaved() {
        // Clears the stored application so the cert name is set before any init; the name is kept
        // anyway.
        ReflectionHelpers.setStaticField(IBXSdk.class, "app", null);
        IBXSdk.getInstance().setOAIDCertFileName("before-init.pem");
        assertEquals("before-init.pem", IBXSdk.getOAIDCertName());

        IBXSdk.getInstance().initApplication(app());
        // Once an application is present, the cert name and the version are also saved to
        // preferences.
        IBXSdk.getInstance().setOAIDInfo("cert.pem", "msaoaidsec", 2);
        assertEquals("msaoaidsec", IBXSdk.getOAIDLibName());
        assertEquals(2, IBXSdk.getOAIDVersion());
        assertEquals("cert.pem", app().getSharedPreferences("ibx_sp_device1", Context.MODE_PRIVATE).getString("OAID_CERT_FILE_NAME", null));
        assertEquals(2, app().getSharedPreferences("ibx_sp_device1", Context.MODE_PRIVATE).getInt("OAID_VERSION", 0));
    }

    @Test
    public void logWritesOnlyWhenShown() {
        LogUtil.info("hidden");
        IBXSdk.getInstance().showLog(true);
        // The arguments "shown", null and 1 come out as "shown 1 ": the null adds nothing and the
        // text ends in a space. Only this call is logged, at ERROR level under ibx_sdk_log.
        LogUtil.info("shown", null, 1);
        assertEquals(1, ShadowLog.getLogsForTag("ibx_sdk_log").size());
        assertEquals("shown 1 ", ShadowLog.getLogsForTag("ibx_sdk_log").get(0).msg);
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("ibx_sdk_log").get(0).type);
    }

    @Test
    public void startNeedsKeySecretAndTarget() {
        Activity host = Robolectric.setupActivity(Activity.class);
        // First an empty secret, then an empty target: neither start opens anything.
        IBXSdk.getInstance().init(app(), KEY, "", "target-1");
        IBXSdk.getInstance().start(host);
        IBXSdk.getInstance().init(app(), KEY, "secret", "");
        IBXSdk.getInstance().start(host);
        assertNull(shadowOf(host).getNextStartedActivity());

        IBXSdk.getInstance().init(app(), KEY, "secret", "target-1");
        IBXSdk.getInstance().start(host);
        assertEquals(IBXMainActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void requestHandsOnTheAddressWithTheSdkParameters() throws Exception {
        IBXSdk sdk = IBXSdk.getInstance();
        String page = "https://api.service.example/h5/index.html?app_key=demo_key&target_id=target-1";
        assertEquals(page + "&ibxsdk=android", request(sdk::requestIBXUrl));

        sdk.setH5Route(false);
        sdk.setIsTabType(true);
        // post, with the H5 route off and the tab type on, adds v=2.2.11 and is_tab=1 after the
        // ibxsdk parameter.
        assertEquals(page + "&ibxsdk=android&v=2.2.11&is_tab=1", request(sdk::post));
    }

    @Test
    public void highCostRequestUsesItsEndpoint() throws Exception {
        IBXSdk.getInstance().setHighCostState(true);
        assertTrue(IBXSdk.getInstance().isHighCost());
        assertEquals("https://api.service.example/h5/high.html?app_key=demo_key&target_id=target-1&ibxsdk=android",
                request(IBXSdk.getInstance()::requestIBXHighUrl));
    }

    @Test
    public void debugSendsTheNextRequestToTheTestServer() throws Exception {
        IBXSdk sdk = IBXSdk.getInstance();
        sdk.setDebug(true);
        // Debug mode sends only the next request to the http test host; the request after it goes
        // back to the live https host.
        assertTrue(request(sdk::requestIBXUrl).startsWith("http://test.service.example/h5/index.html?"));
        assertTrue(request(sdk::requestIBXUrl).startsWith("https://api.service.example/"));
        // After this call, the high-cost request goes to the https test host.
        sdk.youCannotUseThisMethod();
        assertTrue(request(sdk::requestIBXHighUrl).startsWith("https://test.service.example/h5/high.html?"));
    }

    @Test
    public void serverRefusalAndMissingSetup() throws Exception {
        IBXSdk sdk = IBXSdk.getInstance();
        sdk.init(app(), "unknown_key", "target-1", "device-1", "secret");
        // The server replacement answers unknown_key with a refusal, which is handed on as
        // failed:403.
        assertEquals("failed:403", request(sdk::requestIBXUrl));

        sdk.init(app(), KEY, "target-1", "", "secret");
        CompletableFuture<String> answer = send(sdk::requestIBXUrl);
        // An empty device info gives no callback: after an empty task on the SDK's executor has
        // finished, the answer is still pending.
        sdk.getExecutors().submit(() -> { }).get();
        assertFalse(answer.isDone());
    }
}
