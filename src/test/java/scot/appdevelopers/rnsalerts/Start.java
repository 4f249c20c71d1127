/*
 * Launches MainActivity under Robolectric with a local UpdaterServer that pointAppHere routes the
 * app's requests to, then prints the action bar title, the first two tab titles and the feed URL
 * last loaded.
 */
package scot.appdevelopers.rnsalerts;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import updater.UpdaterServer;

/**
 * Starts the app in its host, Robolectric as a phone on SDK 35, with the updater server stand-in,
 * and prints what the first screen shows. Not a test: run it with -Dtest=Start (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        UpdaterServer server = new UpdaterServer("YOUR_SEC_CODE");
        UpdaterServer.pointAppHere(server.port());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling first runs what start-up posted to the main thread, so the printout shows the
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        Menu tabs = ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        // getItem(0) and getItem(1) throw if the navigation menu has fewer than two tabs.
        System.out.println("Tabs: " + tabs.getItem(0).getTitle() + ", " + tabs.getItem(1).getTitle());
        System.out.println("Feed: " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        server.stop();
    }
}
