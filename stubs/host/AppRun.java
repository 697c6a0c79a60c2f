package host;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.nordador.mybetaapp.SplashScreen;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import autoinjector.Autoinjector;
import server.BetaConnectServer;

/**
 * EXAMPLE, not a test: the README's start. It starts the app as its users do, SplashScreen from the
 * launcher or StartFromHyperLinkActivity for a betaconnect: link, under Robolectric with the stand-ins
 * of stubs/, keeps it running for run.seconds and prints what a user would see, the requests the
 * server replacement got, and each action it takes for the user or the web page. Run it with:
 *
 *   mvn -q test -Dtest=AppRun -Drun.seconds=20 -Drun.actions='ACTION;ACTION;...'
 *
 * Actions, in order: open:URL (the page opens a betaconnect:, tel:, mailto: or https: URL),
 * console:JSON (the page writes to its console), press:TEXT (press a dialog button), wait:SECONDS,
 * back (leave a system screen or press Back), permission:grant|refuse (answer the system's prompt),
 * bluetooth:on|off, location:on|off, network:on|off (the phone's settings), download:URL (the page
 * starts a download), download-done, download-fail (the DownloadManager ends the download queued last,
 * once), push-token:TOKEN (a new push token), push:TAG:BODY (a push message), tap:TAG (the user taps
 * the notification with that tag), inject:SERIAL (an injection on that autoinjector), away:SERIAL (it
 * leaves the phone's reach), near:SERIAL (it comes back within reach).
 * -Drun.link=URL starts the app as a browser does for that link, instead of the launcher;
 * -Drun.autoinjectors=SERIAL:LOG_LENGTH[:CLOCK_OFFSET_S],... puts autoinjectors nearby;
 * -Drun.paired=SERIAL has one of them paired by an earlier run; -Drun.server=off starts no server,
 * -Drun.network=off no network; -Drun.minClientVersion=V sets the server's minimum client version
 * (01.31.00).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealSleepSystemClock.class, SystemDownloads.class, PageWebView.class})
public class AppRun {

    private static void print(String line) {
        System.out.println("[run] " + line);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 1000 * Long.getLong("run.seconds", 10);

        BetaConnectServer server = null;
        String serverSetting;
        if ("off".equals(System.getProperty("run.server"))) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            serverSetting = BetaConnectServer.serverSetting(port);
            print("no server: nothing listens on localhost:" + port);
        } else {
            server = new BetaConnectServer(0, line -> print("SERVER got " + line));
            server.minimumClientVersion = System.getProperty("run.minClientVersion", server.minimumClientVersion);
            serverSetting = server.serverSetting();
            print("server replacement on https://localhost:" + server.getPort() + "/");
        }
        app.getSharedPreferences("LBPrefsFile", Context.MODE_PRIVATE).edit().putString("SERVER", serverSetting).commit();
        AndroidHost.setUp(app);
        AndroidHost.setNetwork(app, !"off".equals(System.getProperty("run.network")));

        List<Autoinjector> autoinjectors = new ArrayList<>();
        for (String spec : System.getProperty("run.autoinjectors", "").split(",")) {
            if (spec.trim().isEmpty()) continue;
            String[] parts = spec.trim().split(":");
            Autoinjector autoinjector = new Autoinjector(parts[0], Integer.parseInt(parts[1]),
                    parts.length > 2 ? Long.parseLong(parts[2]) : 0, AppRun::print);
            autoinjector.placeNearby(app);
            autoinjectors.add(autoinjector);
        }
        String paired = System.getProperty("run.paired");
        for (Autoinjector autoinjector : autoinjectors) {
            if (autoinjector.serialNumber.equals(paired) && server != null) {
                AndroidHost.pairedBefore(app, server, autoinjector);
                print("paired before: " + paired);
            }
        }
        AndroidHost.startDeviceService(app);

        Phone phone = new Phone(AppRun::print);
        String link = System.getProperty("run.link");
        if (link == null) {
            phone.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, SplashScreen.class.getName()));
        } else {
            // The browser's VIEW intent, sent to the activity that the manifest declares for it.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
            ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
            if (handler == null) print("no activity opens " + link);
            else phone.launch(view.setClassName(handler.activityInfo.packageName, handler.activityInfo.name));
        }
        phone.run(3000);

        for (String action : System.getProperty("run.actions", "").split(";")) {
            action = action.trim();
            if (action.isEmpty()) continue;
            String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
            String argument = action.substring(Math.min(action.length(), verb.length() + 1));
            print("ACTION " + action);
            switch (verb) {
                case "open": phone.open(argument); break;
                case "console": phone.console(argument); break;
                case "press": if (!phone.press(argument)) print("no button '" + argument + "' on screen"); break;
                case "wait": phone.run(1000 * Long.parseLong(argument)); break;
                case "back": phone.back(); break;
                case "permission":
                    if (!phone.answerPermission("grant".equals(argument))) print("no permission prompt on screen");
                    break;
                case "download":
                    phone.download(argument, "attachment; filename=\"injections.pdf\"", "application/pdf");
                    break;
                case "download-done":
                case "download-fail":
                    Intent complete = AndroidHost.finishDownload(app, verb.equals("download-done"));
                    if (complete == null) print("no download queued");
                    else phone.deliver(complete);
                    break;
                case "tap": if (!phone.tap(argument)) print("no notification with tag " + argument); break;
                case "push-token": AndroidHost.newPushToken(app, argument); break;
                case "push": AndroidHost.pushMessage(app, argument.contains(":") ? argument.substring(0, argument.indexOf(':')) : null,
                        argument.substring(argument.indexOf(':') + 1)); break;
                case "bluetooth": AndroidHost.setBluetooth(app, "on".equals(argument)); break;
                case "location": AndroidHost.setLocation(app, "on".equals(argument)); break;
                case "network": AndroidHost.setNetwork(app, "on".equals(argument)); break;
                case "inject":
                case "away":
                case "near":
                    for (Autoinjector autoinjector : autoinjectors) {
                        if (!autoinjector.serialNumber.equals(argument)) continue;
                        if (verb.equals("inject")) autoinjector.inject(0x15);
                        else if (verb.equals("away")) autoinjector.goAway();
                        else autoinjector.comeNear();
                    }
                    break;
                default: print("unknown action " + action);
            }
            phone.run(1000);
        }
        phone.run(Math.max(0, end - System.currentTimeMillis()));
        print("END, on screen: " + (phone.top() == null ? "nothing" : phone.top().getClass().getSimpleName()));
        if (server != null) server.stop();
    }
}
