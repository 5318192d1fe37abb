/*
 * Shows nearby Wi-Fi networks, open ones first in green with a signal bar, and offers to connect
 * when an open row is tapped. onCreate builds the dialogs, then startLoop turns Wi-Fi on,
 * registers a WiFiScanReceiver for scan results and starts two timers: UpdateListTask requests a
 * scan every refreshMillisecond, and a clear timer empties the list after twice that period
 * without a refresh. The receiver swaps the list through setWifimaps, calls refreshList and plays
 * the sonar. The static wifi_manager, lastUpdate and thisActivity are shared with the task and
 * receiver; terminate stops everything and finishes.
 */
package it.draravio.openwifisonar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.media.MediaPlayer;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WiFiListActivity extends ListActivity 
{	
	/**
	 * Created only in startLoop when a WifiManager was obtained, so it may stay null until
	 * terminate.
	 */
	private Timer updateTimer; 
	private Timer clearTimer;
	/**
	 * Null until startLoop runs; UpdateListTask and WiFiScanReceiver read it directly.
	 */
	public static WifiManager wifi_manager = null;
	/**
	 * Scan period in ms; the clear period is twice this, 10000 ms at the 5000 default.
	 */
	public static long refreshMillisecond = 5000;
	/**
	 * Time in ms of the last list rebuild, set by refreshList and startLoop; the clear timer
	 * compares the clock against it.
	 */
	public static Long lastUpdate = null;
    private MediaPlayer mp;

	
	private AlertDialog.Builder infoDialog;
	private AlertDialog.Builder exitDialog;
	private AlertDialog.Builder connectDialog;
	private AlertDialog.Builder closedDialog;
	/**
	 * Set on each row click before a dialog is shown; the connect dialog's OK button connects to
	 * whatever it holds then.
	 */
	protected String selectedSSID;

	/**
	 * Set in onCreate and returned by getActivity, which the scan receiver uses to read string
	 * resources.
	 */
	private static WiFiListActivity thisActivity = null;
	/**
	 * Plays still owed by playSonar, counted down by its completion listener.
	 */
	protected int tottimes;

	public BroadcastReceiver receiver;
	
	/**
	 * Each entry maps the WiFiScanReceiver keys to strings; a COLOR value is present only for open
	 * networks.
	 */
	private ArrayList<HashMap<String, String>> wifiMaps = new ArrayList<HashMap<String, String>>();

	
	
	/********	Activity Override	***************************************************************/
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		thisActivity = this;
		setContentView(R.layout.wifilist);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
				// The click index addresses the current wifiMaps field; it lines up with the shown
				// rows because each list swap is followed by refreshList, as clearList and the
				// receiver do.
				selectedSSID = wifiMaps.get(index).get(WiFiScanReceiver._SSID);
				
				String colorStr = wifiMaps.get(index).get(WiFiScanReceiver._COLOR);
				
		  		// only open networks carry a color
		  		if(colorStr!=null){
		  			connectToSSIDDialog(selectedSSID);
		  		}else{
		  			closedSSIDDialog(selectedSSID);
		  		}
		   }
		});
		
		// Paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
		
		//********* PUBBLICITA' *************************
		AdView adView = (AdView) findViewById(R.id.adView2);

	    // Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		 
	    adView.loadAd(adRequest);

		// Must run before startLoop and before any click, back press or menu, since those show
		// these builders.
		initDialogs();
		startLoop();
	}
	
	
	@Override
	protected void onDestroy() {
		// Stops the timers and receiver; its finish call is harmless while already being
		// destroyed.
		terminate();
		super.onDestroy();
	}
	    
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) { 
		 //gestione dei tasti 
		 if (keyCode == KeyEvent.KEYCODE_BACK) { 
			 //freccia indietro premuta
			 track("ui","push_back");
			 exitDialog.show();
			 // Back is consumed here, so only the exit dialog can finish the activity.
			 return true;
		 } 
		 return super.onKeyDown(keyCode, event); 
	 }
	 
	 /**
	  * Reached both from the exit dialog and from onDestroy, so after an exit it runs twice.
	  */
	 public void terminate() {

		// Both timers are created only when the WifiManager was obtained, so without it there is
		// nothing to cancel.
		if(clearTimer!=null) clearTimer.cancel();
		if(updateTimer!=null) updateTimer.cancel();
		if(wifi_manager!=null){
			try{
				// On the second call the receiver is already unregistered and Android throws
				// IllegalArgumentException, which the empty catch absorbs.
				unregisterReceiver(receiver);
			}catch(Exception e){}
		}
		
		finish();
	}
	    
	public void onStop() {
		super.onStop();
		
		EasyTracker.getInstance(this).activityStop(this);

	}
	
	
	
	/********	WIFI LOOP	*******************************************************************/
	public synchronized ArrayList<HashMap<String, String>> getWifimaps() {
		return wifiMaps;
	}


	public synchronized void setWifimaps(ArrayList<HashMap<String, String>> wifimaps) {
		this.wifiMaps = wifimaps;
	}

	/**
	 * Setting lastUpdate here makes the clear timer count from the last rebuild, including the one
	 * clearList itself triggers.
	 */
	public void refreshList() {
		
		lastUpdate = System.currentTimeMillis();
		
		// A new adapter is built on each refresh over the current wifiMaps reference, so replacing
		// the list through setWifimaps or clearList takes effect only after this runs again.
		// A plain TextView's colors are what closed rows take back, as a recycled row may be green.
		final ColorStateList plain = new TextView(this).getTextColors();
		// Binds the SSID to text1 and the open or closed label to text2 of each row.
		SimpleAdapter adapter = new SimpleAdapter(this, wifiMaps, R.layout.row, new String[] {WiFiScanReceiver._SSID, WiFiScanReceiver._STATE}, new int[] {android.R.id.text1, android.R.id.text2})
		{	
	
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				
				String colorStr = wifiMaps.get(position).get(WiFiScanReceiver._COLOR);
				
				VerticalProgressBar vProg = (VerticalProgressBar)view.findViewById(R.id.vProgressBar);
				
				if(colorStr!=null){
					// The value is String.valueOf(Color.GREEN), so parsing gives back the same
					// ARGB int, a negative one included.
					int color = Integer.parseInt(colorStr);
					
					TextView text1 = (TextView) view.findViewById(android.R.id.text1);
					text1.setTextColor(color);
					TextView text2 = (TextView) view.findViewById(android.R.id.text2);
					text2.setTextColor(color);
		
					// LEVEL holds the scan result's dBm as a string; -70 gives quality 60.
					int dbm = Integer.parseInt(wifiMaps.get(position).get(WiFiScanReceiver._LEVEL));
					
					int quality = dBm2Quality(dbm);
					
					Log.i("ROB", "dbm:"+dbm+" >> quality:"+quality);
		
					// Set visible again because a recycled row may come from a closed entry where
					// the bar was GONE.
					vProg.setVisibility(View.VISIBLE);
					vProg.setProgress(quality);
	
				}else{
					// Closed rows hide the bar and take back the plain colors, as no color is set
					// for them.
					((TextView) view.findViewById(android.R.id.text1)).setTextColor(plain);
					((TextView) view.findViewById(android.R.id.text2)).setTextColor(plain);
					vProg.setVisibility(View.GONE);
				}
	
				return view;
			}
			
		};
		
		
		setListAdapter(adapter);

	}
	
	public void clearList() {
		Log.i("ROB", "clearList");
		wifiMaps = new ArrayList<HashMap<String, String>>();
		refreshList();
	}
	
	
	
	
	/**
	 * The first refreshList shows the empty list and stamps lastUpdate before any scan result
	 * arrives.
	 */
	private void startLoop() {
		refreshList();
		
		// inizializzazione del wifitmanager
		wifi_manager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		if (wifi_manager!=null)
		{
			// Turns Wi-Fi on, as scans need it.
			wifi_manager.setWifiEnabled(true);
			track("wifi","wifi_enabled");
						
			if(receiver == null){
				receiver = new WiFiScanReceiver(this);
			}
			
			// Registered before startScan so the broadcast for the first scan is not missed.
			registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			
			// True only when the scan request was accepted, and only then is the enabled toast
			// shown.
			boolean isActivated = wifi_manager.startScan();
			if(isActivated)
				Toast.makeText(this, getString(R.string.wifi_enabled), Toast.LENGTH_LONG).show();
			
			//schedulazione della lettura delle reti
			updateTimer = new Timer();
			// First scan request after 100 ms, then every refreshMillisecond.
			updateTimer.schedule( new UpdateListTask(this), 100, refreshMillisecond );
			
			//pulizia della lista delle reti
			lastUpdate = System.currentTimeMillis();
			
			//CLEAR NETWORK LIST SCHEDULER
			final long period = 2*refreshMillisecond;
		
	        clearTimer = new Timer();
	        // First check after one period, then one each period; the check hops to the UI thread
	        // through runOnUiThread because clearList rebuilds the list adapter.
	        clearTimer.scheduleAtFixedRate(
	        		new TimerTask() {
	    		        public void run() {
	    		        	runOnUiThread(new Runnable() {
				    			@Override
				    			public void run() {
						        	// With period 10000 and a refresh at time t, any tick at
						        	// t+10001 or later clears the list.
						        	if(System.currentTimeMillis()>lastUpdate+period){
						        		clearList();
						        	}
				    			}
	    		        	});
	    		        }
	        		}, period,period);
			
		}
		else
		{
			// No receiver or timers are set up here, so the list stays empty.
			Toast.makeText(this, getString(R.string.wifi_not_enabled), Toast.LENGTH_LONG).show();
			track("wifi","wifi_not_enabled");

		}
	}
	
	
	/********	DIALOGS	**********************************************************************/
	
	private void initDialogs() {
		/********* INFO DIALOG **********/
		infoDialog = new AlertDialog.Builder(this);
		infoDialog.setTitle(getString(R.string.help));
		String txt = getString(R.string.help_txt);
		     
		infoDialog.setMessage(txt);
		// Not cancelable, so only its button closes it; the other dialogs are built the same way.
		infoDialog.setCancelable(false);
		infoDialog.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
			 
		    public void onClick(DialogInterface dialog, int which) {
		      // We just leave the dialog
		    	track("ui","dialog_help_ok");
		    	dialog.dismiss(); 
		      }
		    }); 

		/********* EXIT DIALOG **********/
		exitDialog = new AlertDialog.Builder(this);
		exitDialog.setTitle(getString(R.string.exit));
		String txtExit = getString(R.string.exit_sw)+" "+getString(R.string.app_name)+"?";
	 
		exitDialog.setMessage(txtExit);
		exitDialog.setCancelable(false);
		exitDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			 
		    public void onClick(DialogInterface dialog, int which) {
		    	track("ui","dialog_exit_ok");
		    	terminate();
	    	}
		}); 
		exitDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			 
		    public void onClick(DialogInterface dialog, int which) {
		    	track("ui","dialog_exit_no");
		        // We just leave the dialog
		        dialog.dismiss(); 
		      }
		    }); 
		
		/********* CONNECT OPEN NETWORK **********/
		
		
		connectDialog = new AlertDialog.Builder(this);
		connectDialog.setTitle(getString(R.string.connect));
		// selectedSSID is not yet set here; connectToSSIDDialog rebuilds this message with the
		// clicked SSID before each show.
		String txtConnect = getString(R.string.connect_to)+" "+selectedSSID+"?";
	 
		connectDialog.setMessage(txtConnect);
		connectDialog.setCancelable(false);
		connectDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			 
		    public void onClick(DialogInterface dialog, int which) {
		    	track("ui","dialog_connect_ok");
		        // Uses selectedSSID as it stands at the moment OK is pressed.
		        connectToSSID(selectedSSID);
	    	}
		}); 
		connectDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			 
		    public void onClick(DialogInterface dialog, int which) {
		    	track("ui","dialog_connect_no");
		        // We just leave the dialog
		        dialog.dismiss(); 
		      }
		    }); 
		
		/********* CONNECT CLOSE NETWORK **********/
		
		
		closedDialog = new AlertDialog.Builder(this);
		closedDialog.setTitle(getString(R.string.network_closed));
		// Rebuilt by closedSSIDDialog before each show, like the connect message.
		String txtClosed = getString(R.string.network)+" "+selectedSSID+" "+getString(R.string.is_closed);
	 
		closedDialog.setMessage(txtClosed);
		closedDialog.setCancelable(false);
		closedDialog.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
			 
		    public void onClick(DialogInterface dialog, int which) {
		    	track("ui","dialog_closed_ok");
		        // We just leave the dialog
		        dialog.dismiss(); 
		      }
		    }); 
	}

	

	protected void connectToSSIDDialog(String networkSSID) {
		// Reads selectedSSID, which equals networkSSID at the one call site in the click listener.
		String txtConnect = getString(R.string.connect_to)+" "+selectedSSID+"?";
		connectDialog.setMessage(txtConnect);

	    // Each show builds a new dialog from the builder with the current message.
	    connectDialog.show();
	}

	protected void closedSSIDDialog(String networkSSID) {
		String txtClosed = getString(R.string.network)+" "+selectedSSID+" "+getString(R.string.is_closed);
		closedDialog.setMessage(txtClosed);
		
	    closedDialog.show();
	}

	/**
	 * Toasts, then reuses a saved configuration for the SSID if one exists, otherwise adds a new
	 * open one and enables it.
	 */
	protected void connectToSSID(String networkSSID) {
		
		String msg = getString(R.string.connecting_to)+" "+networkSSID;

		Toast.makeText(thisActivity, msg, Toast.LENGTH_LONG).show();
		
		WifiConfiguration conf = new WifiConfiguration();
		// WifiConfiguration expects a plain SSID wrapped in double quotes.
		conf.SSID = "\"" + networkSSID + "\"";   
		conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE); //open

		// in case the network has been connected before
		List< WifiConfiguration> list =wifi_manager.getConfiguredNetworks();
		for( WifiConfiguration config : list ) {
		     // Saved SSIDs are stored quoted, so the comparison uses the quoted form.
		     if(config.SSID != null && config.SSID.equals("\"" + networkSSID + "\"")) {	    	 
		    	 wifi_manager.disconnect();
		         // Passing true disables the other saved networks so the device joins this one.
		         wifi_manager.enableNetwork(config.networkId, true);
		         wifi_manager.reconnect();                

		         // Returning here keeps a second configuration for the same SSID from being added.
		         return;
		     }           
		}

		//in case of the network is new to this device
		wifi_manager.enableNetwork(wifi_manager.addNetwork(conf), true);

	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Shows the help dialog each time the menu is prepared, instead of populating a menu.
		infoDialog.show();
		return true;
		}
	
	
	/**
	 * Returns the most recently created instance, or null before any onCreate.
	 */
	public static Activity getActivity() {
		return thisActivity;
	}
	
	/**
	 * Sends one analytics event with only category and action set.
	 */
	private void track(String category, String action)	{
		EasyTracker easyTracker = EasyTracker.getInstance(this);

		// MapBuilder.createEvent().build() returns a Map of event fields and values
		// that are set and sent with the hit.
		easyTracker.send(MapBuilder
			.createEvent(category,     // Event category (required)
					action,  // Event action (required)
					null,   // Event label
					null)            // Event value
					.build()
		);
	}
	
	/**
	 * Maps -100..-50 dBm linearly onto 0..100: -75 gives 50, -40 clamps to 100, -110 to 0.
	 */
	private int dBm2Quality(int dBm)
	{
	   int quality = 0; // dBm <= -100 Unusable 
	   // 0 - 100 ----- -100dBm - -50dBm
	   if(dBm <= -100) quality = 0;
	   else if (dBm >= -50) quality = 100;
	   else quality = (dBm + 100) * 2; 
	   return quality;
	}
	
	/**
	 * Inverse of dBm2Quality with integer division: 50 gives -75, and 51 gives -75 too.
	 */
	private int quality2dBm(int quality)
	{
	   int dBm=-100;
	   // 0 - 100 ----- -100dBm - -50dBm
	   if (quality <= 0) dBm = -100;
	   else if(quality >= 100) dBm = -50;
	   else dBm = (quality/2) - 100; //quality = (dBm+100)*2;
	  return dBm;
	}
	

	/**
	 * Plays the sound times times: with 3, the first play runs, then completions count 2 and 1
	 * with replays, and 0 releases the player; the receiver passes 1 plus one for each of -90,
	 * -80, -70, -60 and -50 that the best open signal beats, so -65 gives 4.
	 */
	public void playSonar(int times) {
		tottimes = times;
		
		  // A new player is created on each call, and the field is overwritten.
		  mp = MediaPlayer.create(this, R.raw.tin);
		  mp.start();
		  
		  // replay the sound until the requested count is reached
		  mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		    @Override
		    public void onCompletion(MediaPlayer mp) {
		      tottimes --;
		      if (tottimes > 0)
		        mp.start();
		      else
		        mp.release();
		    }
		  });
		  
		
	}

}
