/*
 * Reads the launcher activities from the manifest, then drives each one under Robolectric. Before
 * any activity is built, the content server is started, every media source is given a fixed
 * duration, and AudioService bindings are routed to one shared instance. Each activity is then set
 * up and the jobs it started are run until none remain. Its list rows are printed and its window
 * is drawn to a PNG, and the server is stopped in a finally block even when a screen fails.
 */
package com.tordenor.garrysandhusong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The start: opens each MAIN/LAUNCHER screen of the manifest the way the launcher does, under
 * Robolectric (the host) with the content-server stand-in running, prints its title and list rows
 * and writes a screenshot to target/<screen>.png. Run it with the README's Start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Started first so requests the screens make while loading reach the served files.
        ContentServer server = ContentServer.start();
        try {
            // The host's part: Robolectric's MediaPlayer decodes nothing, so every source gets a
            // 30 s duration, and the bound AudioService is a real one.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
            Application app = RuntimeEnvironment.getApplication();
            AudioService service = Robolectric.buildService(AudioService.class).create().get();
            // Every bindService for AudioService now receives this one service's binder, so all
            // screens share its state.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, AudioService.class), service.onBind(null));

            for (String name : launcherActivities(new File("src/main/AndroidManifest.xml"))) {
                Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
                // setup runs create, start and resume and makes the window visible, so the views
                // are laid out before they are read.
                Activity activity = Robolectric.buildActivity(type).setup().get();
                // Lists filled by background jobs are populated only after this step, which is why
                // rows are read afterwards.
                runStartedJobs(app);
                System.out.println(type.getSimpleName() + ": " + activity.getTitle());
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
                // The null check covers screens without a recycler; only rows attached as child
                // views are printed, not every adapter item.
                for (int i = 0; list != null && i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    System.out.println("  " + text(row, android.R.id.text1) + " - " + text(row, android.R.id.text2));
                }
                File png = new File("target", type.getSimpleName() + ".png");
                screenshot(activity, png);
                System.out.println("  screenshot: " + png);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * The host's part: runs the main looper and each job a screen gave an IntentService (its
     * playlist manager loads or expands the list), until none is left.
     */
    private static void runStartedJobs(Application app) throws Exception {
        // Idling first delivers messages posted during setup, which may themselves start services.
        shadowOf(Looper.getMainLooper()).idle();
        // Each pass takes one started intent, so services started by a job are handled on later
        // passes; intents for non-IntentService classes are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(i.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), i).create().handleIntent().destroy();
            }
            // Idling after each job delivers what it posted to the main thread, which may start
            // further jobs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the class names of activities having a filter with both MAIN and LAUNCHER, in
     * manifest order.
     */
    private static List<String> launcherActivities(File manifest) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest).getDocumentElement();
        String pkg = root.getAttribute("package");
        List<String> names = new ArrayList<>();
        NodeList activities = root.getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            NodeList filters = activity.getElementsByTagName("intent-filter");
            for (int j = 0; j < filters.getLength(); j++) {
                Element filter = (Element) filters.item(j);
                if (has(filter, "action", "android.intent.action.MAIN") && has(filter, "category", "android.intent.category.LAUNCHER")) {
                    String name = activity.getAttribute("android:name");
                    // A leading dot is relative to the package, e.g. .Main in package com.x
                    // becomes com.x.Main; the break keeps an activity with several matching
                    // filters from being listed twice.
                    names.add(name.startsWith(".") ? pkg + name : name);
                    break;
                }
            }
        }
        return names;
    }

    /**
     * The attribute is looked up by its literal prefixed name, because a default
     * DocumentBuilderFactory is not namespace-aware.
     */
    private static boolean has(Element filter, String tag, String value) {
        NodeList nodes = filter.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (value.equals(((Element) nodes.item(i)).getAttribute("android:name"))) {
                return true;
            }
        }
        return false;
    }

    private static CharSequence text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // A row lacking the view prints an empty string instead of failing.
        return view != null ? view.getText() : "";
    }

    private static void screenshot(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode set on the class makes this draw real pixels into the bitmap.
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
