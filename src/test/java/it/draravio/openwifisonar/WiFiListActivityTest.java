/*
 * Robolectric tests that drive WiFiListActivity through its lifecycle and check what the user
 * would see. start builds and resumes the activity and keeps its controller, which stop destroys
 * after every test. Every test sets controller, either through start or directly. scan feeds fake
 * results into the shadow of the static WiFiListActivity.wifi_manager, broadcasts
 * SCAN_RESULTS_AVAILABLE_ACTION and idles the main looper, so the activity's receiver has run
 * before the assertions. The dialog helpers tap rows or buttons and then read back the latest
 * AlertDialog.
 */
package it.draravio.openwifisonar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WiFiListActivityTest {

	private ActivityController<WiFiListActivity> controller;

	/** Starts the app as the launcher does, with the host's media info for the ping. */
	private WiFiListActivity start() {
		// Registers the ping sound's resource URI with the shadow media player, giving it a 100 ms
		// duration and no preparation delay, so the player the activity creates can play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
				"android.resource://it.draravio.openwifisonar/" + R.raw.tin),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		// setup() runs create, start, resume and makes the activity visible, so the receiver and
		// list exist when this returns.
		controller = Robolectric.buildActivity(WiFiListActivity.class).setup();
		return controller.get();
	}

	@After
	public void stop() {
		controller.destroy();
	}

	/**
	 * Only SSID, capabilities and level are set. The tests depend only on these fields: an empty
	 * or bare "[ESS]" capabilities string counts as open, and a WPA2 one counts as closed.
	 */
	private static ScanResult network(String ssid, String capabilities, int level) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.capabilities = capabilities;
		result.level = level;
		return result;
	}

	private static void scan(WiFiListActivity activity, ScanResult... results) {
		// Idling is needed because the broadcast is delivered on the main looper. Without it the
		// list would still show the previous scan.
		shadowOf(WiFiListActivity.wifi_manager).setScanResults(Arrays.asList(results));
		activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static WiFiListActivity scanned(WiFiListActivity activity) {
		// Three networks, one of each kind: Home is closed at -50, Cafe is open with no
		// capabilities at -70, and Bar is open with only [ESS] at -40.
		scan(activity, network("Home", "[WPA2-PSK][ESS]", -50), network("Cafe", "", -70), network("Bar", "[ESS]", -40));
		return activity;
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Clicks the list row at the given adapter position and returns whichever dialog that click
	 * opened.
	 */
	private static AlertDialog tapRow(WiFiListActivity activity, int position) {
		shadowOf(activity.getListView()).performItemClick(position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idles the looper so that work posted by the button's click handler, such as toasts or
	 * dismissal, finishes before the caller asserts.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startEnablesWifiAndRegistersTheReceiver() {
		WiFiListActivity activity = start();

		assertTrue(WiFiListActivity.wifi_manager.isWifiEnabled());
		assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(
				new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
		assertEquals(activity.getString(R.string.wifi_enabled), ShadowToast.getTextOfLatestToast());
		assertEquals(0, activity.getListAdapter().getCount());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void startWithoutWifiSaysSoAndExits() {
		controller = Robolectric.buildActivity(WiFiListActivity.class);
		// The Wi-Fi service is removed before setup, so the activity starts without a WifiManager.
		// terminate is then called directly to check the exit path.
		Shadow.<ShadowContextImpl>extract(controller.get().getBaseContext()).removeSystemService(Context.WIFI_SERVICE);
		controller.setup();

		assertEquals(controller.get().getString(R.string.wifi_not_enabled), ShadowToast.getTextOfLatestToast());
		controller.get().terminate();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void scanListsOpenNetworksFirstInGreenWithTheirSignal() {
		WiFiListActivity activity = scanned(start());
		ListView list = activity.getListView();

		// Expected order: the open networks Cafe and Bar keep their scan order ahead of the closed
		// Home. The progress values map Cafe at -70 to 60 and Bar at -40 to 100.
		String[] ssids = {"Cafe", "Bar", "Home"};
		String[] states = {"open", "open", "closed"};
		int[] progress = {60, 100};
		for (int i = 0; i < ssids.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView ssid = row.findViewById(android.R.id.text1);
			TextView state = row.findViewById(android.R.id.text2);
			VerticalProgressBar bar = row.findViewById(R.id.vProgressBar);
			assertEquals(ssids[i], ssid.getText().toString());
			assertEquals(states[i], state.getText().toString());
			if (i < 2) {
				assertEquals(Color.GREEN, ssid.getCurrentTextColor());
				assertEquals(Color.GREEN, state.getCurrentTextColor());
				assertEquals(progress[i], bar.getProgress());
			} else {
				assertNotEquals(Color.GREEN, ssid.getCurrentTextColor());
				assertEquals(View.GONE, bar.getVisibility());
			}
		}

		// A recycled row takes on the look of the network that it now shows.
		ListAdapter adapter = list.getAdapter();
		// Takes the closed row's text colour from a freshly inflated view. It is then compared
		// against a green open row that has been reused for position 2, which checks that the
		// adapter resets both colours. Reusing that closed view for position 0 must make the
		// hidden bar visible again.
		int closedColor = ((TextView) adapter.getView(2, null, list).findViewById(android.R.id.text1)).getCurrentTextColor();
		View closed = adapter.getView(2, adapter.getView(0, null, list), list);
		assertEquals(closedColor, ((TextView) closed.findViewById(android.R.id.text1)).getCurrentTextColor());
		assertEquals(closedColor, ((TextView) closed.findViewById(android.R.id.text2)).getCurrentTextColor());
		assertEquals(View.VISIBLE, adapter.getView(0, closed, list).findViewById(R.id.vProgressBar).getVisibility());
	}

	@Test
	public void sonarPingsAsOftenAsTheBestOpenNetworkIsStrong() {
		WiFiListActivity activity = start();
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// The create listener collects every shadow player. It shows that a closed-only scan
		// creates none and that a scan with open networks creates exactly one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		scan(activity, network("Home", "[WPA2-PSK]", -30));
		assertTrue(players.isEmpty());

		scan(activity, network("Far", "", -85), network("Near", "", -65));
		assertEquals(1, players.size());
		int plays = 0;
		// Each step advances the fake clock by 100 ms. The test expects the player to reach END on
		// the fourth step, with Near at -65 as the strongest open network. The cap of 10 stops the
		// loop if END never comes.
		while (players.get(0).getState() != ShadowMediaPlayer.State.END && plays < 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			plays++;
		}
		assertEquals(4, plays);
	}

	@Test
	public void openNetworkOffersToConnect() {
		WiFiListActivity activity = scanned(start());

		AlertDialog dialog = tapRow(activity, 0);
		assertEquals("Connect to Cafe?", message(dialog));
		// Pressing Cancel must dismiss the dialog without adding any configured network.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertTrue(WiFiListActivity.wifi_manager.getConfiguredNetworks().isEmpty());

		press(tapRow(activity, 0), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Connecting to Cafe", ShadowToast.getTextOfLatestToast());
		List<WifiConfiguration> configured = WiFiListActivity.wifi_manager.getConfiguredNetworks();
		assertEquals(1, configured.size());
		// WifiConfiguration wants the SSID wrapped in double quotes. KeyMgmt.NONE marks the
		// network as open, and it must also be enabled.
		assertEquals("\"Cafe\"", configured.get(0).SSID);
		assertTrue(configured.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertTrue(shadowOf(WiFiListActivity.wifi_manager).isNetworkEnabled(configured.get(0).networkId));
	}

	@Test
	public void closedNetworkIsOnlyReported() {
		WiFiListActivity activity = scanned(start());

		// Position 2 is Home, the only closed network in the scanned() list.
		AlertDialog dialog = tapRow(activity, 2);
		assertEquals("Network Home is closed", message(dialog));
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertTrue(WiFiListActivity.wifi_manager.getConfiguredNetworks().isEmpty());
	}

	@Test
	public void optionsMenuShowsHelp() {
		WiFiListActivity activity = start();

		activity.openOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.help_txt), message(dialog));
	}

	@Test
	public void backAsksBeforeExiting() {
		WiFiListActivity activity = start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		// The first press sends down and up. The activity must not finish, but it must ask. The
		// second round sends only the down event, and confirming must finish the activity and
		// unregister the scan receiver.
		activity.dispatchKeyEvent(back);
		activity.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
		assertFalse(activity.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit Open WiFi Sonar?", message(dialog));
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(back);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(
				new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
	}

	@Test
	public void timersRescanAndClearAStaleList() throws InterruptedException {
		// The refresh interval is static, so it is lowered to 100 ms here and restored in finally
		// so that other tests keep the usual value.
		long refresh = WiFiListActivity.refreshMillisecond;
		WiFiListActivity.refreshMillisecond = 100;
		try {
			WiFiListActivity activity = start();
			shadowOf(WiFiListActivity.wifi_manager).setScanResults(Arrays.asList(network("Cafe", "", -70)));
			// Sleeps in real time rather than on the looper's fake clock, so the shortened timer
			// can fire. Idling then runs whatever it posted to the main thread.
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, activity.getListAdapter().getCount());

			shadowOf(WiFiListActivity.wifi_manager).setScanResults(new ArrayList<ScanResult>());
			// After 700 ms with empty scan results, the stale one-row list must have been cleared
			// to zero rows.
			Thread.sleep(700);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, activity.getListAdapter().getCount());
		} finally {
			WiFiListActivity.refreshMillisecond = refresh;
		}
	}
}
