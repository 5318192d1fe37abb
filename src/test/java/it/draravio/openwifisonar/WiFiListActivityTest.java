package it.draravio.openwifisonar;

import static org.junit.Assert.*;

import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WiFiListActivityTest {

	@Test
	public void startEnablesWifiAndRegistersTheReceiver() {
		WiFiListActivity activity = Robolectric.buildActivity(WiFiListActivity.class).setup().get();

		assertTrue(WiFiListActivity.wifi_manager.isWifiEnabled());
		assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(
				new android.content.Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
		assertEquals(activity.getString(R.string.wifi_enabled), ShadowToast.getTextOfLatestToast());
		assertEquals(0, activity.getListAdapter().getCount());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
