package it.draravio.openwifisonar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WiFiScanReceiver extends BroadcastReceiver {
	
	public static final String _SSID = "SSID"; 
	public static final String _STATE = "STATE";
	public static final String _LEVEL = "LEVEL";
	public static final String _CAPABILITIES = "CAPABILITIES";
	public static final String _COLOR = "COLOR";
	// Capabilities that match this carry a security flag and mark a closed network.
	private static final String SECURED = ".*(WEP|WPA|RSN|WAPI|OSEN).*";
	
	Long lastUpdate;
	
	WiFiListActivity wiFiListActivity; 
		
	public WiFiScanReceiver(WiFiListActivity wiFiListActivity) { 
 			super(); 
 			// Stamping here keeps the clear timer from emptying the list before the first scan
 			// result arrives.
 			WiFiListActivity.lastUpdate = System.currentTimeMillis();
 			this.wiFiListActivity = wiFiListActivity; 
 		} 
 	
	public void onReceive(Context c, Intent intent) { 
		
		List< ScanResult > results = WiFiListActivity.wifi_manager.getScanResults();
		
		ScanResult bestSignal = null;
 		
 		ArrayList<HashMap<String, String>> wifiMaps = new ArrayList<HashMap<String, String>>();
 		ArrayList<HashMap<String, String>> wifiOPEN = new ArrayList<HashMap<String, String>>();
 		ArrayList<HashMap<String, String>> wifiCLOSE = new ArrayList<HashMap<String, String>>();

		for (ScanResult result : results) 
 		{
			String color = null;
 			
 			String state = WiFiListActivity.getActivity().getString(R.string.closed);
 			// Capabilities with no security flag (WEP, WPA, RSN, WAPI, OSEN), such as "" or "[ESS]",
 			// mark an open network; only open networks get a color, which the activity treats as the
 			// open marker.
 			if(result.capabilities==null||!result.capabilities.matches(SECURED)){
 				state = WiFiListActivity.getActivity().getString(R.string.open);
 				color = String.valueOf(Color.GREEN);
 			}
 			
 			HashMap<String, String> network = new HashMap<String, String>();
 			
 			network.put(_SSID,   result.SSID);
			network.put(_STATE,  					state    			);
 			network.put(_LEVEL,	Integer.toString(result.level)	);
	    	network.put(_CAPABILITIES,result.capabilities			);
	    	network.put(_COLOR, color												);

	    	Log.i("ROB",result.SSID+"|"+result.level+"|"+result.capabilities+"|"+result.BSSID);
	    	
	    	// aggiunta alla lista a seconda della codifica
	    	if(result.capabilities!=null&&result.capabilities.matches(SECURED)){
	    		wifiCLOSE.add(network);
	    	}else{
	    		wifiOPEN.add(network);
	    		
		        // Only open networks compete for bestSignal, so the sonar reflects the strongest
		        // open network.
		        if (bestSignal == null || WifiManager.compareSignalLevel(bestSignal.level, result.level) < 0){
		        	bestSignal = result; 
	        }
	    	}
 		}

		// Open networks come first in the list, followed by closed ones.
		wifiMaps.addAll(0, wifiOPEN);
		wifiMaps.addAll(wifiMaps.size(), wifiCLOSE);
 		
		wiFiListActivity.setWifimaps(wifiMaps);
 		wiFiListActivity.refreshList();
 		
 		// the stronger the best open network, the more pings
 		if(bestSignal!=null){
 			// The ping count goes from 1 to 6, one more for each 10 dB step above -90; for example
 			// -65 dBm gives 4.
 			int num =1;
 			if (bestSignal.level>-90) num++;
 			if (bestSignal.level>-80) num++;
 			if (bestSignal.level>-70) num++;
 			if (bestSignal.level>-60) num++;
 			if (bestSignal.level>-50) num++;
 			
 			wiFiListActivity.playSonar(num);
 		}
		
 		
	}

	
	
}
