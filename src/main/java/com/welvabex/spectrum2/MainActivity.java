/*
 * Sets up the app's start screen: it loads the saved light list from shared preferences, picks one
 * of three size tables for the shared config from the screen height, starts the shared BLE and
 * network threads, and checks that Bluetooth LE exists and is on. Once the adapter is on, it binds
 * the scan service and the GATT service. The GATT connection callback posts BLE_SCAN_START through
 * config.SendMsg, and a later BLE_SCAN_STOP on mHandler can open frameActivity. State is shared
 * through static fields of config, which this activity fills in onCreate and clears in onDestroy;
 * CMD_FINISH on the same handler closes the GATT service and ends the activity.
 */
package com.welvabex.spectrum2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	/**
	 * Connection to LocalService that stores the binder in config.scanBinder. It is created in
	 * onCreate and passed to bindService both in InitBle and in the STATE_ON branch of mReceiver.
	 */
	private ServiceConnection scan;
	// set once both services are bound, so onDestroy unbinds only what was bound
	private boolean isBound = false;
	
	/**
	 * Listens for adapter state broadcasts. When InitBle has to switch the adapter on, binding is
	 * deferred to here: the STATE_ON broadcast makes the same two binds that InitBle makes when
	 * the adapter is already on.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            System.out.println("action:"+action);
            if ((BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))){
            	// STATE_TURNING_OFF and STATE_OFF are only logged; services already bound stay bound.
            	switch(config.mBluetoothAdapter.getState()){
                case BluetoothAdapter.STATE_TURNING_OFF:
                case BluetoothAdapter.STATE_OFF:
                	System.out.println("-- BluetoothAdapter STATE_OFF --");
                	break;
                case BluetoothAdapter.STATE_ON:
                	System.out.println("-- BluetoothAdapter STATE_ON --");
    				Intent scanServiceIntent = new Intent(MainActivity.this,LocalService.class);
					
					bindService(scanServiceIntent, scan, Context.BIND_AUTO_CREATE);
    				
    				//start service
    				Intent gattServiceIntent = new Intent(MainActivity.this, BluetoothLeService.class);
    		        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    		        isBound = true;
                	break;
            	}
            }else{
            	System.out.println("no devices found");
            }
        }
    };
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
        setContentView(R.layout.main);
        
        // Must be assigned before InitBle runs at the end of onCreate, because both InitBle and
        // the receiver pass it to bindService.
        scan = new ServiceConnection() {

			@Override  
		    public void onServiceDisconnected(ComponentName name) {
		    }  

		    @Override
		    public void onServiceConnected(ComponentName name, IBinder service) {
		        config.scanBinder = (LocalService.SimpleBinder) service;
		    }  
		};
        
        // Fills config.dm with the display metrics. With the thresholds below, a height of 1920
        // pixels gives reslevel 2 and 1280 gives 1; at 1150 or less, reslevel is not assigned here
        // and keeps its current value.
        this.getWindowManager().getDefaultDisplay().getMetrics(config.dm);
        System.out.printf("x=%d y=%d\n",config.dm.widthPixels,config.dm.heightPixels);
        // pick the layout dimensions by screen height
        if(config.dm.heightPixels > 1750){
        	config.reslevel = 2;
        }else if(config.dm.heightPixels > 1150){
        	config.reslevel = 1;
        }
        
        // Lets code outside this activity post BLE_SCAN_STOP and CMD_FINISH to mHandler; onDestroy
        // sets it back to null.
        config.Mhandler = mHandler;
        
        DBManager m_dbManager = new DBManager(this);
        m_dbManager.openDatabase();
        m_dbManager.closeDatabase();
        // Rebuilds config.lights before the services are bound, because the GATT connection
        // callback picks the scan argument from the list's size.
        ReadList();
        
        System.out.printf("light size=%d\n",config.lights.size());
        
        // Each branch sets the same family of pixel sizes for its reslevel, and any reslevel other
        // than 1 or 2 takes the last branch. The inner radii derive from ly_Radius: at level 2,
        // br_Radius = 475 - 40 = 435, ctbr_Radius = 475 - 80 = 395, and clrX = clrY = 475 - 390 =
        // 85.
        if(config.reslevel == 2){
        	config.RADIUS = 129;
        	config.SIZE = 270;
        	config.ly_Radius = 475;
    		config.clrdisc_Radius = 390;
    		config.br_Radius = config.ly_Radius - 40;
    		config.ctbr_Radius = config.ly_Radius - 80;
    		
        	config.clrX = config.ly_Radius - config.clrdisc_Radius;
        	config.clrY = config.ly_Radius - config.clrdisc_Radius;
        	config.Btn_Radius = 120;
        	config.Br_Radius = 45;
        	config.laySceneX = 270;
        	config.laySceneY = 318;
        	
    		config.ptX = 60;
    		config.ptY = 105;
    		config.ploc = 75;
    		config.point_width = 120;
    		config.point_height = 120;
        }else if(config.reslevel == 1){
        	config.RADIUS = 86;
        	config.SIZE = 180;
        	config.ly_Radius = 340;
    		config.clrdisc_Radius = 270;
    		config.Br_Radius = 35;
    		config.br_Radius = config.ly_Radius - config.Br_Radius;
    		config.ctbr_Radius = config.ly_Radius - 40;
    		
        	config.clrX = config.ly_Radius - config.clrdisc_Radius;
        	config.clrY = config.ly_Radius - config.clrdisc_Radius;
        	config.Btn_Radius = 65;
        	config.layScene = 200;
        	config.laySceneX = 180;
        	config.laySceneY = 212;
        	
    		config.ptX = 40;
    		config.ptY = 70;
    		config.ploc = 50;
    		config.point_width = 80;
    		config.point_height = 80;
        }else{
        	config.RADIUS = 58;
        	config.SIZE = 120;
        	config.ly_Radius = 230;
    		config.clrdisc_Radius = 190;
    		config.Br_Radius = 23;
    		config.br_Radius = config.ly_Radius - config.Br_Radius;
    		config.ctbr_Radius = config.ly_Radius - 30;
    		
        	config.clrX = config.ly_Radius - config.clrdisc_Radius;
        	config.clrY = config.ly_Radius - config.clrdisc_Radius;
        	config.Btn_Radius = 50;
        	config.layScene = 130;
        	config.laySceneX = 120;
        	config.laySceneY = 140;
        	
    		config.ptX = 28;
    		config.ptY = 46;
    		config.ploc = 32;
    		config.point_width = 46;
    		config.point_height = 46;
        }
        // The threads live in static config fields, so a recreated activity reuses a thread that
        // is already running instead of starting a second one. onDestroy exits bleThread and
        // clears it, so the next onCreate starts a new one.
        if(config.bleThread == null){
			config.bleThread = new BleThread(this);
			config.bleThread.start();
		}
        
        if(config.netThread == null){
        	config.netThread = new NetThread();
        	config.netThread.start();
        }
        
      //这里注册了一个广播接收者mReceiver ，当储存蓝牙初始化状态发生变化时（比如蓝牙状态STATE_ON或STATE_OFF等等）就会收到这一消息。
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered before InitBle so that, if InitBle has to switch the adapter on, the STATE_ON
        // broadcast that follows is caught and the services get bound; onDestroy unregisters it.
        registerReceiver(mReceiver, filter);
        
        InitBle();
    }
	
	 //初始化蓝牙
	 private boolean InitBle(){
		 // Returns true only when the adapter was already on and both services were bound. It
		 // returns false and finishes the activity when the device lacks BLE or has no adapter. It
		 // returns false without finishing when it had to call enable(), leaving the binding to
		 // mReceiver.
		 boolean isOk = false;
		 if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			 //不支持BLE
			 Toast toast = Toast.makeText(this.getApplicationContext(), this.getString(R.string.ble_not_supported), Toast.LENGTH_LONG);
	         toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 100);
	         toast.setDuration(1000);
	         toast.show();  	 
	         this.finish();
	         return isOk;
	     }else{
	    	 //获取手机本地蓝牙适配器
			 BluetoothManager mBluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE); 
			 config.mBluetoothAdapter = mBluetoothManager.getAdapter();
	    	 //Check whether device support Bluetooth
	    	 if(config.mBluetoothAdapter == null){
	    		 //Phone does not support Bluetooth so let the user know and exit
	    		 Toast toast = Toast.makeText(this.getApplicationContext(), this.getString(R.string.error_bluetooth_not_supported), Toast.LENGTH_LONG);
	  	         toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 100);
	  	         toast.setDuration(1000);
	  	         toast.show();
	  	         this.finish();
	  	         return isOk;
	    	 }
	    	 //检查蓝牙是否处于开启状态，如果不是，直接开启蓝牙
	    	 if(!config.mBluetoothAdapter.isEnabled()){
	    		 config.mBluetoothAdapter.enable();
	    		 Toast toast = Toast.makeText(this.getApplicationContext(), this.getString(R.string.enable_ble), Toast.LENGTH_LONG);
			     toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 100);
			     toast.setDuration(2000);
			     toast.show();
	    	 }else{
				 Intent scanServiceIntent = new Intent(this,LocalService.class);
				
				 bindService(scanServiceIntent, scan, Context.BIND_AUTO_CREATE);
	    		 //start service
	    		 Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
	    		 bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	    		 isBound = true;
	    		 isOk = true;
	    	 }
	     }
	    return isOk;
	 }
	
		/**
		 * Bound to BluetoothLeService. On connect it stores the service in config, finishes the
		 * activity if initialize() fails, and posts BLE_SCAN_START to mHandler with 0 when no
		 * saved lights exist and 1 otherwise. On disconnect it clears the config reference.
		 */
		private final ServiceConnection mServiceConnection = new ServiceConnection() {
	 
		        @Override
		        public void onServiceConnected(ComponentName componentName, IBinder service) {
		        	config.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
		        	if (!config.mBluetoothLeService.initialize()) {
	                    Log.e("TAG", "Unable to initialize Bluetooth");
	                    MainActivity.this.finish();
	                }
		        	if(config.lights.size() == 0){
		        		config.SendMsg(MainActivity.this.mHandler, config.BLE_SCAN_START, (byte)0);
		        	}else{
		        		config.SendMsg(MainActivity.this.mHandler, config.BLE_SCAN_START, (byte)1);
		        	}
		        }
	 
		        @Override
		        public void onServiceDisconnected(ComponentName componentName) {
		        	config.mBluetoothLeService = null;
		        }
		};
	
		/**
		 * Created as an activity field, so it uses the main thread's looper. BLE_SCAN_STOP
		 * refreshes the list and opens the main page. CMD_FINISH resets new_checksum, disconnects
		 * with 0xFF, closes and drops the GATT service, then finishes. Other message codes are
		 * ignored.
		 */
		public Handler mHandler = new Handler(){
			@Override
			public void handleMessage(Message handMsg) {
				switch(handMsg.what){
				case config.BLE_SCAN_STOP:
					UpdateList();
					break;
				case config.CMD_FINISH:
					config.new_checksum = 0;
					if (config.mBluetoothLeService != null) {
						config.mBluetoothLeService.disconnect(0xFF);
						config.mBluetoothLeService.close();
						config.mBluetoothLeService = null;
					}
					MainActivity.this.finish();
					break;
				}
			}
		};
	
		
		/**
		 * Shows a no-device toast when the list is empty, but opens the main page in both cases.
		 */
		public void UpdateList(){
			if(config.lights.size() == 0){
	    		Toast toast = Toast.makeText(this.getApplicationContext(), this.getString(R.string.nodevice), Toast.LENGTH_LONG);
	            toast.setGravity(Gravity.CENTER, 0, 100);
	            toast.setDuration(1000);
	            toast.show();
	    	}
			LoadMainPage();
		}

		private void LoadMainPage(){
			// A non-null config.frameHandler stops a second frameActivity from being started;
			// onDestroy clears it.
			if(config.frameHandler == null){
				Intent in = new Intent();
				in.setClass(this , frameActivity.class);
				startActivity(in);
			}
		}
       
        @Override  
        protected void onDestroy() {  
            //释放广播接收
        	unregisterReceiver(mReceiver);
        	// Drops each light's GATT object references, so the static list does not keep them
        	// after this activity ends.
        	for(int i = 0; i < config.lights.size(); i ++){
        		config.lights.get(i).mGattServer = null;
    			config.lights.get(i).mGattWrite = null;
    			config.lights.get(i).mGattReadVer = null;
    			config.lights.get(i).mBluetoothGatt = null;
    		}        	
        	if(config.bleThread != null){
        		config.bleThread.exit();
        		config.bleThread = null;
        	}
        	if(config.danceThread != null){
        		config.danceThread.exit();
        		config.danceThread = null;
        	}
        	// Guarded because unbindService throws for a connection that was never bound, which is
        	// the case when the adapter stayed off.
        	if(isBound){
        		unbindService(mServiceConnection);
        		unbindService(scan);
        	}
            // Clears every shared handler reference, so a later post finds null instead of a
            // handler tied to a destroyed screen.
            config.Mhandler = null;
            config.ruleHandler = null;
            config.timerHandler = null;
            config.sceHandler = null;
            config.editHandler = null;
            config.findHandler = null;
            config.lightHandler = null;
            config.frameHandler = null;
        	super.onDestroy(); 

        }
        
        @Override
        protected void onPause() {
        	super.onPause();
            
        }
        
        @Override
        protected void onResume() {
        	super.onResume();
            
        }
		
		/**
		 * Replaces config.lights with the entries stored as a JSON array under key "list" in the
		 * private LightList preferences; a missing key reads as "[]" and gives an empty list. Each
		 * object needs addr, name, cmg and style. A missing or mistyped field throws
		 * JSONException, which ends the loop but keeps the lights already added.
		 */
		public void ReadList(){
			config.sharedPreferences = getSharedPreferences("LightList",Context.MODE_PRIVATE);
			String m_Array = config.sharedPreferences.getString("list", "[]");
			
			// Cleared first so that calling ReadList again does not duplicate entries.
			config.lights.clear();
			
			 try {
				JSONArray list = new JSONArray(m_Array);
				for (int i=0;i<list.length();i++) {//遍历JSONArray
					JSONObject obj = list.getJSONObject(i);
					
					config.light le = new config.light();
					le.address = obj.getString("addr");
					le.name = obj.getString("name");
					le.cmg = obj.getInt("cmg");
					le.style = obj.getInt("style");
					
					System.out.printf("read name=%s\n", le.name);
					
					config.lights.add(le);
			    }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

}
