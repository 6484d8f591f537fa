/*
 * Checks the device-facing bridge calls: printing, the camera torch, text to speech and the
 * cookie-carrying HTTP fetch. Torch and speech state are read back from Robolectric shadows. The
 * fetch goes to a real local HTTP server; the test polls until the page callback URL appears, then
 * collects the stored response by its command id.
 */
package com.bravimex.apps.apeappscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.speech.tts.TextToSpeech;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.nio.charset.StandardCharsets;

public class DeviceTest extends AppTestBase {

    @Test
    public void printReachesThePrintManager() throws Exception {
        start();
        call("printCalled");
        // here the job stops: the host has no print service
        assertTrue(ShadowLog.getLogsForTag("PrintManager").get(0).msg.contains("print not available"));
    }

    @Test
    public void flashlightOnOffToggle() throws Exception {
        // The flash feature must be declared before start. The camera with a flash unit is added
        // afterwards, but before the first flash query.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        start();
        CameraManager cameras = activity.getSystemService(CameraManager.class);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", flash);
        assertEquals(true, call("isFlashSupported"));
        call("setFlash", true);
        assertEquals(true, call("isFlashOn"));
        // Torch state is checked on camera id 0, the only camera registered.
        assertEquals(true, shadowOf(cameras).getTorchMode("0"));
        call("toggleFlash");
        assertEquals(false, call("isFlashOn"));
        assertEquals(false, shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void noCameraMeansNoFlash() throws Exception {
        start();
        // With no camera registered, asking for the torch leaves it off rather than throwing.
        call("setFlash", true);
        assertEquals(false, call("isFlashOn"));
        assertEquals(false, call("isFlashSupported"));
    }

    @Test
    public void speakThenCallBackAndStop() throws Exception {
        start();
        call("doTTS", "it's done");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        idle();
        assertEquals("it's done", shadowOf(tts).getLastSpokenText());
        // The apostrophe is escaped for the JavaScript string, so it's done becomes 'it\'s done'.
        assertEquals("javascript:onAndroidTTSDone('it\\'s done');", lastUrl());
        call("stopTTS");
        assertTrue(shadowOf(tts).isStopped());
    }

    /**
     * Starts a fetch with cookie sid=42 and user agent ApeTest/1. It then waits up to 500 rounds
     * of 10 ms, about five seconds, for externalFetchCallback with this command, idling each round
     * so the posted callback runs. The result is read whether or not the wait succeeded.
     */
    private String fetch(String uri, String body, String command, String headers) throws Exception {
        call("cookiedFetch", uri, "sid=42", body, command, "ApeTest/1", headers);
        for (int i = 0; i < 500 && !("javascript:externalFetchCallback('" + command + "');").equals(lastUrl()); i++) {
            Thread.sleep(10);
            idle();
        }
        return (String) call("getFinalCookiedResponse", command);
    }

    @Test
    public void cookiedFetchGetPostAndErrors() throws Exception {
        StringBuilder seen = new StringBuilder();
        HttpServer server = serve(exchange -> {
            String sent = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Logs the method, Cookie, User-Agent, X-Key and body of each request; a missing
            // header is appended as the text null.
            seen.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestHeaders().getFirst("Cookie"))
                    .append(' ').append(exchange.getRequestHeaders().getFirst("User-Agent")).append(' ')
                    .append(exchange.getRequestHeaders().getFirst("X-Key")).append(' ').append(sent).append('|');
            byte[] out = ("got " + sent).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Answer", "yes");
            // Only the /missing path answers 404; every other path echoes the body back after "got
            // ".
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        start();
        JSONObject got = new JSONObject(fetch(url(server, "/a"), null, "get1", "X-Key: k1::::Bad"));
        assertEquals(200, got.getInt("code"));
        assertEquals("got ", new String(Base64.decode(got.getString("body"), Base64.DEFAULT)));
        assertEquals("yes", got.getJSONObject("headers").getString("x-answer"));
        // A response can be collected once; asking again for the same command gives null.
        assertNull(call("getFinalCookiedResponse", "get1"));
        JSONObject posted = new JSONObject(fetch(url(server, "/a"), "q=1\r\nr=2\n", "post1", null));
        assertEquals("got q=1\r\nr=2\n", new String(Base64.decode(posted.getString("body"), Base64.DEFAULT)));
        // The headers string yields X-Key k1 on the GET only, and the POST body arrives with its
        // CR and LF bytes unchanged.
        assertEquals("GET sid=42 ApeTest/1 k1 |POST sid=42 ApeTest/1 null q=1\r\nr=2\n|", seen.toString());
        JSONObject missing = new JSONObject(fetch(url(server, "/missing"), null, "m1", null));
        assertEquals(404, missing.getInt("code"));
        // On a 404 the test expects an empty body, even though the server sent bytes.
        assertEquals("", missing.getString("body"));
        server.stop(0);
        // With the server stopped the response is null, yet the page callback still fires, so the
        // page is not left waiting.
        assertNull(fetch(url(server, "/a"), null, "down1", null));
        assertEquals("javascript:externalFetchCallback('down1');", lastUrl());
    }
}
