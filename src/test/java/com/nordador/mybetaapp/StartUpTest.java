/*
 * Runs the app's start-up in several situations and checks each by the screen log, the server's
 * request log and the loaded strings: no server, a local server, a stored login, an unserved
 * system locale, and a link. The first test also checks the setup done before any activity exists:
 * the app context, the sync notification channel, an answer from the native library and the start
 * of DeviceCommunicationService. The locale tests check where the strings come from. With no
 * stored locale, the system locale is posted to the server. A stored locale is used without asking
 * the server. An unserved system locale takes the server's fallback, and a missing fallback is
 * error A005.
 */
package com.nordador.mybetaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.nordador.mgc.device.cpp.MGC;
import com.nordador.mybetaapp.background.service.DeviceCommunicationService;
import com.nordador.mybetaapp.utils.LocalizedStrings;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The start-up, from the launcher or a link. */
public class StartUpTest extends AppTest {

    @Test
    public void startWithoutServerShowsErrorCodeAndOkFinishesSplash() throws Exception {
        // With nothing to answer, the start ends in the generic error with code A004.
        noServer();
        // The application's start: context, channels, the native library and the service.
        assertNotNull(ApplicationState.getAppContext());
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(Constants.NotificationChannelSpec.AUTOINJECTOR_SYNC.id));
        assertEquals(0, MGC.MGCAPI_GetMGCVersion(new int[1], new int[1], new int[1]));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DeviceCommunicationService.class.getName(), service.getComponent().getClassName());

        launch();
        see("DIALOG 'Error': Unexpected error.");
        // see waits only for the dialog's start; this checks the full text with its code and OK
        // button, and prints the whole log if it fails.
        assertTrue(screen.toString(), seen("DIALOG 'Error': Unexpected error. Please retry again in a few minutes. If the problem persists, please contact your local support personnel. (error code: A004) [OK]"));
        assertFalse(phone.top() == null);
        phone.press("OK");
        // The 100 ms run lets pressing OK finish the screen before the check that none is left on
        // top.
        phone.run(100);
        assertTrue(phone.top() == null);
    }

    @Test
    public void startLoadsStringsOfSystemLocaleThenOpensWebAppWithHeaders() throws Exception {
        startServer();
        long start = System.currentTimeMillis();
        launch();
        see("WEBVIEW https://localhost:" + server.getPort() + "/ {");
        // The web view opens no sooner than 2000 ms after launch.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        // The web view's load carries the X-App-Hardware header.
        assertTrue(screen.toString(), seen("WEBVIEW https://localhost:" + server.getPort() + "/ {X-App-Hardware="));
        // Robolectric's default locale, en_US, is the locale asked for.
        assertTrue(requested("POST /betaconnect/locale-mobile-copy {\"locale\":\"en_US\"}"));
        assertEquals("Update required", LocalizedStrings.getLocalizedString("newClientNeededTitle", null));
        assertFalse(LocalizedStrings.getLocalizedStrings(new java.util.HashMap<>()).isRtl());
    }

    @Test
    public void storedLocaleAfterLoginIsUsedWithoutAskingTheServer() throws Exception {
        startServer();
        setting("SUCCESS", "yes");
        // Each closing brace of the stored setting gets a locale field in front of it. For
        // example, {"a":1} becomes {"a":1,"locale":"ar_SA"}.
        setting("SERVER", server.serverSetting().replace("}", ",\"locale\":\"ar_SA\"}"));
        launch();
        see("SCREEN WebViewActivity");
        assertFalse(requested("GET /betaconnect/locales"));
        // Arabic strings were loaded from the stored locale, and they are right-to-left.
        assertEquals("خطأ", LocalizedStrings.getLocalizedString("errorTitle", null));
        assertTrue(LocalizedStrings.getLocalizedStrings(new java.util.HashMap<>()).isRtl());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void unservedSystemLocaleTakesFallbackAndMissingFallbackIsAnError() throws Exception {
        startServer();
        server.fallbackLocale = "ar_SA";
        launch();
        see("SCREEN WebViewActivity");
        assertTrue(requested("POST /betaconnect/locale-mobile-copy {\"locale\":\"ar_SA\"}"));

        // A fresh process and an empty log keep the first run's lines from satisfying the second
        // run's checks.
        resetProcess();
        screen.clear();
        startServer();
        server.fallbackLocale = null;
        launch();
        see("DIALOG 'Error': Unexpected error.");
        assertTrue(screen.toString(), seen("DIALOG 'Error': Unexpected error. Please retry again in a few minutes. If the problem persists, please contact your local support personnel. (error code: A005) [OK]"));
    }

    @Test
    public void linkRelaysToSplashScreen() throws Exception {
        startServer();
        // The link targets StartFromHyperLinkActivity directly; it must hand on to SplashScreen
        // and then reach the web view.
        phone.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("betaconnect:open")).setClassName(app, StartFromHyperLinkActivity.class.getName()));
        see("START SplashScreen");
        see("SCREEN WebViewActivity");
    }
}
