/*
 * Checks what the web app can ask of the native side and how the app reacts to the server and the
 * network. betaconnect links and console JSON from the server's page set the locale and session
 * token. tel, mailto and browser links open system screens. Calls and console messages from a page
 * on another host are ignored. A server minimum above the app's version asks for an update. Losing
 * the network shows a toast and, on return to the app, a dialog; once the network is back, calls
 * reach the server without either.
 */
package com.nordador.mybetaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nordador.mybetaapp.server.service.impl.BetaServerService;
import com.nordador.mybetaapp.utils.LocalizedStrings;

import org.junit.Test;

import host.AndroidHost;

/** The web app's calls, the client version check and the network observer. */
public class WebAppTest extends AppTest {

    @Test
    public void updateUserSessionStoresLocaleAndTokenAndReloadsStrings() throws Exception {
        openWebApp();
        phone.open("betaconnect:updateUserSession?locale=ar_SA&session_token=session-1");
        // The Arabic cancel text appearing within 10 s shows the strings were reloaded for ar_SA.
        assertTrue(phone.runUntil(() -> "إلغاء".equals(LocalizedStrings.getLocalizedString("cancelButtonText", null)), 10_000));
        // The locale is kept in the SERVER JSON of LBPrefsFile, and the login flag SUCCESS is set
        // to yes.
        String stored = app.getSharedPreferences("LBPrefsFile", Context.MODE_PRIVATE).getString("SERVER", "");
        assertTrue(stored, stored.contains("\"locale\":\"ar_SA\""));
        assertEquals("yes", app.getSharedPreferences("LBPrefsFile", Context.MODE_PRIVATE).getString("SUCCESS", null));
        assertEquals("session-1", BetaServerService.getInstance().getSessionToken());
    }

    @Test
    public void telMailtoAndBrowserLinksOpenTheSystemApps() throws Exception {
        openWebApp();
        phone.open("tel:+4100000000");
        // tel goes through a chooser for DIAL, while mailto opens SENDTO directly.
        see("SYSTEM SCREEN chooser for android.intent.action.DIAL tel:+4100000000");
        phone.back();
        phone.open("mailto:support@localhost");
        see("SYSTEM SCREEN android.intent.action.SENDTO mailto:support@localhost");
        phone.back();
        phone.open("betaconnect:browser?url=https%3A%2F%2Flocalhost%2Fhelp");
        see("SYSTEM SCREEN android.intent.action.VIEW https://localhost/help");
    }

    @Test
    public void callsAndConsoleFromPagesOutsideTheServerAreIgnored() throws Exception {
        openWebApp();
        // Console JSON from the server's page sets the session token like a login answer.
        phone.console("{\"success\":true,\"session_token\":\"session-2\",\"devices\":[]}");
        assertEquals("session-2", BetaServerService.getInstance().getSessionToken());

        // After this, the page is on another host, so the link and console message that follow
        // must leave the token at session-2; 500 ms gives them time to act.
        phone.open("https://elsewhere.localhost/");
        see("WEBVIEW https://elsewhere.localhost/");
        phone.open("betaconnect:updateUserSession?locale=ar_SA&session_token=session-3");
        phone.console("{\"success\":true,\"session_token\":\"session-4\",\"devices\":[]}");
        phone.run(500);
        assertEquals("session-2", BetaServerService.getInstance().getSessionToken());
    }

    @Test
    public void versionBelowServerMinimumAsksForUpdate() throws Exception {
        startServer();
        // A minimum above the app's version makes the version check ask for an update.
        server.minimumClientVersion = "01.32.00";
        launch();
        see("DIALOG 'Update required': A new version of myBETAapp is available. Please update the app. [OK]");
        assertTrue(requested("POST /betaconnect/check-client-version"));
    }

    @Test
    public void currentVersionAsksForNothingAndLostNetworkShowsUnreachableUntilItComesBack() throws Exception {
        openWebApp();
        // A second lets the version check finish; with no dialog after it, the current version was
        // accepted.
        phone.run(1000);
        assertTrue(requested("POST /betaconnect/check-client-version"));
        assertFalse(seen("DIALOG"));

        AndroidHost.setNetwork(app, false);
        see("TOAST You must be connected to the Internet to use this app.");
        // Leaving for the dialer and coming back makes the app check the network again, and this
        // time it shows a dialog.
        phone.open("tel:+4100000000");
        phone.back();
        see("DIALOG 'Server unreachable': You must be connected to the Internet to use this app. [OK]");

        // After the network returns, the session call must trigger the locale request with no
        // toast or dialog in the lines after this point.
        int online = screen.size();
        AndroidHost.setNetwork(app, true);
        phone.open("betaconnect:updateUserSession?locale=ar_SA&session_token=session-5");
        assertTrue(phone.runUntil(() -> requested("POST /betaconnect/locale-mobile-copy {\"locale\":\"ar_SA\"}"), 10_000));
        assertFalse(screen.subList(online, screen.size()).toString(),
                screen.subList(online, screen.size()).stream().anyMatch(line -> line.startsWith("TOAST") || line.startsWith("DIALOG")));
    }
}
