package com.nordador.mybetaapp;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.nordador.mgc.MGCCon;
import com.nordador.mgc.MGCDLFrameWork;
import com.nordador.mgc.device.BLEDetection;
import com.nordador.mybetaapp.fcm.InstanceIdTokenRegistrar;
import com.nordador.mybetaapp.server.dao.impl.BetaServerDao;
import com.nordador.mybetaapp.utils.LocalizedStrings;
import com.nordador.mybetaapp.utils.task.BaseTask;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import autoinjector.Autoinjector;
import host.AndroidHost;
import host.PageWebView;
import host.Phone;
import host.RealSleepSystemClock;
import host.SystemDownloads;
import server.BetaConnectServer;

/**
 * Runs the app as its users start it, on the phone of stubs/host, against the server replacement.
 * What a user sees is collected in screen, what the server got in requests. A test that starts the
 * device service has a class of its own: the service's scan loop lives as long as the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealSleepSystemClock.class, SystemDownloads.class, PageWebView.class})
public abstract class AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final List<String> screen = new CopyOnWriteArrayList<>();
    protected final List<String> requests = new CopyOnWriteArrayList<>();
    protected final Phone phone = new Phone(screen::add);
    protected BetaConnectServer server;

    @Before
    public void setUpPhone() {
        AndroidHost.setUp(app);
        AndroidHost.setNetwork(app, true);
    }

    protected void startServer() throws Exception {
        server = new BetaConnectServer(0, requests::add);
        setting("SERVER", server.serverSetting());
    }

    /** Points the app at a port of this machine where nothing listens. */
    protected void noServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        setting("SERVER", BetaConnectServer.serverSetting(port));
    }

    /**
     * An autoinjector nearby, paired by an earlier run, and the device service the app starts;
     * prepare may set the autoinjector up before it comes near.
     */
    protected Autoinjector pairedAutoinjector(int logLength, long clockOffset, Consumer<Autoinjector> prepare) throws Exception {
        startServer();
        Autoinjector autoinjector = new Autoinjector("BC1000123", logLength, clockOffset, screen::add);
        prepare.accept(autoinjector);
        autoinjector.placeNearby(app);
        AndroidHost.pairedBefore(app, server, autoinjector);
        AndroidHost.startDeviceService(app);
        return autoinjector;
    }

    /** Lets the app run until the server holds events of the autoinjector, at most 40 s. */
    protected void synced(int events) {
        synced(events, "BC1000123");
    }

    protected void synced(int events, String serialNumber) {
        assertTrue(screen.toString(), phone.runUntil(() -> server.events(serialNumber).size() == events, 40_000));
    }

    /** The user granted the location permission before. */
    protected void shadowPermissionGranted() {
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    protected void setting(String key, String value) {
        app.getSharedPreferences("LBPrefsFile", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    protected void launch() {
        phone.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashScreen.class.getName()));
    }

    /** Starts the app against the server replacement and lets it run until the web app shows. */
    protected void openWebApp() throws Exception {
        startServer();
        launch();
        see("SCREEN WebViewActivity");
    }

    /** Lets the app run until a line that starts with prefix was seen, at most 15 s. */
    protected void see(String prefix) {
        assertTrue("not seen: " + prefix + " in " + screen, phone.runUntil(() -> seen(prefix), 15_000));
    }

    /** As see, for a line that comes from now on. */
    protected void seeNext(String prefix) {
        seeAfter(screen.size(), prefix);
    }

    /** As see, for a line that came after the first from lines. */
    protected void seeAfter(int from, String prefix) {
        assertTrue("not seen: " + prefix + " in " + screen.subList(from, screen.size()), phone.runUntil(
                () -> screen.subList(from, screen.size()).stream().anyMatch(line -> line.startsWith(prefix)), 15_000));
    }

    protected boolean seen(String prefix) {
        return screen.stream().anyMatch(line -> line.startsWith(prefix));
    }

    protected boolean requested(String prefix) {
        return requests.stream().anyMatch(line -> line.startsWith(prefix));
    }

    /**
     * The app's process-wide singletons outlive Robolectric's application: the app's tasks end
     * first, then the next test starts anew.
     */
    @After
    public void resetProcess() {
        FutureTask<Void> tasksDone = new FutureTask<>(() -> { }, null);
        ReflectionHelpers.<Executor>getStaticField(BaseTask.class, "EXECUTOR").execute(tasksDone);
        phone.runUntil(tasksDone::isDone, 30_000);
        if (server != null) server.stop();
        ReflectionHelpers.setStaticField(BetaServerDao.class, "instance", null);
        ReflectionHelpers.setStaticField(MGCCon.class, "mgcCon", null);
        ReflectionHelpers.setStaticField(BLEDetection.class, "instance", null);
        ReflectionHelpers.setStaticField(MGCDLFrameWork.class, "framework", null);
        ReflectionHelpers.setStaticField(SplashScreen.class, "TASK_STARTED", false);
        ReflectionHelpers.setStaticField(SplashScreen.class, "INITIALIZATION_PASSED", false);
        ReflectionHelpers.setStaticField(LocalizedStrings.class, "STRINGS", new HashMap<String, String>());
        ReflectionHelpers.setStaticField(LocalizedStrings.class, "IS_RTL", false);
        ReflectionHelpers.setField(InstanceIdTokenRegistrar.getInstance(), "firebaseToken", null);
        ReflectionHelpers.setField(InstanceIdTokenRegistrar.getInstance(), "sessionToken", null);
        com.google.firebase.FirebaseApp.clearInstancesForTest();
    }
}
