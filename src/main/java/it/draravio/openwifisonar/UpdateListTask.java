/*
 * Timer task that asks the activity's shared static WifiManager to start a Wi-Fi scan each time it
 * fires.
 */
package it.draravio.openwifisonar;

import java.util.TimerTask;

public class UpdateListTask extends TimerTask{

	WiFiListActivity wiFiListActivity;
	
	public UpdateListTask(WiFiListActivity wiFiListActivity){
		this.wiFiListActivity = wiFiListActivity;
	}
	
	public void run() {
		WiFiListActivity.wifi_manager.startScan();
	}

}
