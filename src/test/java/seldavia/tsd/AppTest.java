package seldavia.tsd;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import server.AuthorityServer;
import server.DocumentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (the manifest's launcher entry), with the sign-in and document service stand-ins
 * of stubs/ on free ports of 127.0.0.1, the latter on a copy of stubs/data/documents.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected Application app;
    protected com.sun.net.httpserver.HttpServer authority;
    protected DocumentServer documents;
    protected Path documentsData;
    protected ActivityController<? extends Activity> started;

    @Before
    public void startServices() throws Exception {
        app = RuntimeEnvironment.getApplication();
        authority = AuthorityServer.start(0, Path.of("stubs/data/users.tsv"));
        documentsData = temp.newFolder("documents-data").toPath();
        try (Stream<Path> files = Files.walk(Path.of("stubs/data/documents"))) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = documentsData.resolve(Path.of("stubs/data/documents").relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to);
            }
        }
        documents = DocumentServer.start(0, documentsData);
    }

    @After
    public void stopServices() throws Exception {
        authority.stop(0);
        documents.stop();
    }

    protected String authorityUrl() {
        return "http://127.0.0.1:" + authority.getAddress().getPort();
    }

    protected String documentsUrl() {
        return "http://127.0.0.1:" + documents.getPort();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The launcher activity, started from the manifest's MAIN/LAUNCHER entry. */
    protected Activity launch() throws Exception {
        return StartApp.launch(app);
    }

    /** Starts the activity that the app last asked Android to start. */
    protected <T extends Activity> T follow(Class<T> expected) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue("expected " + expected.getSimpleName() + " to be started, got " + next,
                next != null && next.getComponent().getClassName().equals(expected.getName()));
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        started = controller;
        return controller.get();
    }

    /** The last started activity made anew from its saved state, as a rotation of the device does. */
    protected FragmentActivity rotate() {
        FragmentActivity rotated = (FragmentActivity) started.recreate().get();
        idle();
        return rotated;
    }

    /** A signed-in session (user 7 of the stand-ins) on host sklad-1: the launcher then goes straight home. */
    protected FragmentActivity home() throws Exception {
        prefs().edit()
                .putString("access_token", "token").putString("userId", "7").putString("username", "kladovshik")
                .putString("tsdDocumentApi", documentsUrl()).putString("hostName", "sklad-1").commit();
        launch();
        return follow(seldavia.tsd.activities.home.HomeActivity.class);
    }

    protected NavController nav(Activity home) {
        return Navigation.findNavController(home, R.id.nav_host_fragment);
    }

    protected Fragment current(FragmentActivity home) {
        idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Copies a document of the stand-in's data into the app's documents folder. */
    protected File download(String hostGroupFile, String as) throws Exception {
        File target = documentFile(as);
        target.getParentFile().mkdirs();
        Files.copy(documentsData.resolve(hostGroupFile), target.toPath());
        return target;
    }

    protected File documentFile(String name) {
        return new File(app.getExternalFilesDir(null), "documents/" + name);
    }

    /** Downloads a document of the stand-in's data and opens it in the given screen, as the documents list does. */
    protected FragmentActivity openDocument(String hostGroupFile, int destination) throws Exception {
        String fileName = Path.of(hostGroupFile).getFileName().toString();
        download(hostGroupFile, fileName);
        FragmentActivity home = home();
        Bundle args = new Bundle();
        args.putString("fileName", fileName);
        nav(home).navigate(destination, args);
        idle();
        return home;
    }

    /** Opens a screen at once, without running the main looper (so that what requests post waits). */
    protected void open(FragmentActivity home, int destination, Bundle args) {
        nav(home).navigate(destination, args);
        runTransactions(home);
    }

    /** Leaves the current screen at once, before the main looper runs what its requests post. */
    protected void leave(FragmentActivity home) {
        nav(home).popBackStack();
        runTransactions(home);
    }

    private void runTransactions(FragmentActivity home) {
        home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().executePendingTransactions();
    }

    /** A row of a laid-out list. */
    protected View row(Activity home, int listId, int position) {
        return ((RecyclerView) laidOut(home, listId)).getChildAt(position);
    }

    /** Lays a list out so that its rows exist as views. */
    protected <T extends View> T laidOut(Activity home, int id) {
        T list = home.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The camera scanner's answer to the request that a scan button made. */
    protected void cameraAnswers(Activity home, String contents) {
        Intent capture = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", capture.getComponent().getClassName());
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background requests finish on their own threads). */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }
}
