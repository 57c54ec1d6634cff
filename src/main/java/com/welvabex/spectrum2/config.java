/*
 * Holds the application-wide shared state: message codes used as msg.what, layout measurements,
 * the bulb, scene and rule lists, handlers that screens register, and references to the worker
 * threads. Every member is static, so all activities read and write the same instances. SendMsg
 * packs a command code, a reply handler and a byte payload into a Message and posts it to
 * BleThread's handler. It drops the message silently while bleThread is null. WriteList turns the
 * bulb list into JSON and saves it, so sharedPreferences must be assigned before it is called.
 */
package com.welvabex.spectrum2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.TextView;

import java.util.ArrayList;

public class config {
	
	public static final boolean HAVE_INTERNET= true;
	
	public static final int STATE_UPDATE = 1010;
	
	public static final boolean DEBUG = true;
	
	/**
	 * Network and response codes used as msg.what values; editActivity's handler shows a success
	 * toast when it receives RESPONSE_SETNAME.
	 */
	public static final int URL_GETVER = 1303;
	public static final int URL_UPGRADE = 1302;
	public static final int RESPONSE_SETNAME=1300;
	public static final int DOWN_ERROR=1301;
	public static final int FW_UPGRADE=1304;
	
	
	/**
	 * Command codes passed as msg.what through SendMsg to BleThread; for example, editActivity
	 * sends BLE_SETNAME, BLE_NFC and BLE_CTRL_RESET, and danceMusic sends BLE_CMD_DANCE.
	 */
	public static final int BLE_INIT=2000;
	public static final int BLE_SCAN_START=2001;
	public static final int BLE_SCAN_STOP=2002;
	public static final int BLE_SYNC=2003;
	public static final int BLE_GETRULE=2004;
	public static final int BLE_GETTIMER=2005;
	public static final int BLE_SETTIMER=2006;
	public static final int BLE_NFC=2007;
	public static final int BLE_SCENE=2008;
	public static final int BLE_CMG=2009;
	public static final int BLE_CTRLALL=2010;
	public static final int BLE_CTRL_RESET=2011;
	public static final int BLE_SETNAME=2012;
	public static final int BLE_BTN_BR=2013;
	public static final int BLE_BTN_SWITCH=2014;
	public static final int BLE_BTN_SCENE_BR=2015;

	public static final int BLE_CHECKSUM_ERROR=2022;
	
	public static final int BLE_CMD_SETRULE=2016;
	public static final int BLE_CMD_DANCE=2017;
	public static final int BLE_START_UPGRADE=2018;
	public static final int BLE_UPGRADE_PROGRESS=2019;
	public static final int BLE_UPGRADE_COMPLETED=2020;
	public static final int BLE_DIR_UPGRADE=2021;

	
	public static final int CMD_FLING=1007;
	public static final int CMD_EDIT=1008;
	public static final int CMD_FINISH=1009;
	
	public static final int BTN_COLOR=1100;
	public static final int BTN_RULE=1101;
	public static final int BTN_TIMER=1102;
	public static final int BTN_EDIT=1103;
	
	public static final int CONFIG_RULE=1110;
	public static final int CONFIG_EDITRULE=1111;
	
	
	public static  String appver="1.03";
	public static  int updateID=0;
	
	public static  String new_ver="0.0";
	public static  String new_url="";
	public static  int new_checksum=0;	
	
	public static final int NET_GETVER=1000;
	
	public static BluetoothAdapter mBluetoothAdapter=null;
	public static BluetoothLeService mBluetoothLeService=null ;
	public static  DisplayMetrics dm=new DisplayMetrics();
	public static int reslevel=0;
	public static boolean isModify=false;
	public static int curpage=0;

    public static byte newmodule=0;
    
    
    public static int RADIUS=116;
    public static int SIZE=195;

    public static int clrX=0;
    public static int clrY=0;
    public static int laySceneX=180;
    public static int laySceneY=212;
    
    
    
    public static int layScene=200;    
 
    
  
    
    public static int ptX=40;
    public static int ptY=70;
    public static int ploc=50;   
    
    public static int point_width = 82;
    public static int point_height = 80;
    
    public static int ctbr_Radius = 290;
    public static int br_Radius = 315;
    public static int clrdisc_Radius = 272;
    public static int Btn_Radius = 114; 
    public static int Br_Radius = 70; 
    public static int ly_Radius = 340; 

    public static int scandev=0;
	public static int curBulb=0;
	public static int curRule=0;
	public static int curScene=0;
	
	public static int BLE_STATE=0;
	/**
	 * Values for BLE_STATE and for each light's mConnectionState.
	 */
	public static final int DISCONNECTED=0;
	public static final int CONNECTING=1;
	public static final int CONNECTED=2;
	
	
    /**
     * These handlers are built when the class is first loaded, so each binds to the Looper of the
     * thread doing that loading; editActivity overwrites editHandler with its own handler in
     * onCreate.
     */
    public static Handler Mhandler=new Handler();
    public static Handler ruleHandler=new Handler();
    public static Handler timerHandler=new Handler();
    public static Handler sceHandler=new Handler();
    public static Handler editHandler=new Handler();
    /**
     * These stay null until some screen assigns them, so readers must check before posting.
     */
    public static Handler findHandler=null;
    public static Handler lightHandler=null;
    public static Handler frameHandler=null;
	public static NetThread netThread=null;
	public static BleThread bleThread=null;
	
	
	public static LocalService.SimpleBinder scanBinder;
	
	/**
	 * Rule settings: isday has seven entries and start and end hold two each; compint compares
	 * arrays like these element by element.
	 */
	public static class rulestruct
	{
		 int isEnable=1;
		 int[] isday=new int[7];
		 int Color=0xffffffff;
		 int br=0;
		 int fadetime=0;
		 int[] start=new int[2];
		 int[] end=new int[2];
		
	}
	 
	 public static rulestruct newrule=null;
	 
	/**
	 * Per-bulb state, indexed in lights by curBulb. WriteList persists only address, name, cmg and
	 * style. editActivity parses ver as a float, so it has to stay a numeric string.
	 */
	public static class light
	{
		String name="BLE";
        String ver="0.00";
        String sn="";
		int islink=0;
		
	    int Color=0xffffff;
	    boolean isfind=false;
	    int style=0;    
	    int nfc=0;
	    int cmg=0; 
	    int br=200;
	    int x=200;
	    int y=200;
	    String address="";
	    boolean isname=false;
	    boolean istime=false;
	    
	    TextView cflag;
	    
	    int mConnectionState =DISCONNECTED;
	    BluetoothGattCharacteristic mGattServer=null;
	    BluetoothGattCharacteristic mGattWrite=null;
	    BluetoothGattCharacteristic mGattReadVer=null;
	    BluetoothGatt mBluetoothGatt=null;
	    // this bulb's answer, collected from its notification fragments by BleThread
	    byte[] procmd=new byte[256];
	    int lastpos=0, cmdlen=0;

	    
	    
	}
	
	public static class scenestruct
	{
		int id=0;
		String name="";
		String pic="";
		/**
		 * The default rule is a JSON array with a single entry.
		 */
		String rule="[{\"name\":\"SPEAK\",\"addr\":\"80010000\",\"color\":255,\"br\":200,\"x\":0,\"y\":0}]";

	}
	
	
    public static final int ACTION_GATT_CONNECTED = 1010;
    public static final int ACTION_GATT_DISCONNECTED = 1011;
    public static final int ACTION_GATT_SERVICES_DISCOVERED = 1012;
    public static final int ACTION_DATA_AVAILABLE = 1013;
    public static final int ACTION_DATA_NAME = 1014;
    public static final int ACTION_DATA_VER = 1015;
    
    public static final int BLE_SEND_DATA = 1016;
    public static final int BLE_SEND_STOP = 1017;
	
	/**
	 * editActivity indexes lights with curBulb without a bounds check, so curBulb must be a valid
	 * index whenever that screen is shown.
	 */
	public static ArrayList<light> lights=new ArrayList<>();    
	public static ArrayList<scenestruct> SceneList=new ArrayList<>();
	public static ArrayList<light> SceneArray=new ArrayList<>();
	
	
	public static ArrayList<Integer> curPointBulb=new ArrayList<>();
    public static ArrayList<rulestruct> rulelist=new ArrayList();
    
    public static SharedPreferences sharedPreferences;
    
    /**
     * The reply handler h travels in msg.obj and may be null, as danceMusic passes it. The single
     * byte is stored under key "val" with putByte, so the receiver must read it with the matching
     * getter.
     */
    public static void SendMsg(Handler h,int cmd,byte val){
    	Message msg=new Message();
    	 Bundle data = new Bundle();
    	 msg.obj=h;
         msg.what = cmd;  
         data.putByte("val", val);              
         msg.setData(data);
         if(bleThread!=null){
        	 bleThread.getHandler().sendMessage(msg); 
         }
    }
    
    /**
     * Same as the single-byte overload, but the array goes under the same "val" key via
     * putByteArray; editActivity passes null here for BLE_SETNAME.
     */
    public static void SendMsg(Handler h,int cmd,byte[] val){
    	Message msg=new Message();
    	 Bundle data = new Bundle();
    	 msg.obj=h;
         msg.what = cmd;  
         data.putByteArray("val", val);
         msg.setData(data);
         if(bleThread!=null){
        	 bleThread.getHandler().sendMessage(msg); 
         }
    }
    
	
	/**
	 * Loops over src.length only, so obj must be at least as long as src or an
	 * ArrayIndexOutOfBoundsException follows. Extra elements in obj are ignored, and an empty src
	 * returns true.
	 */
	public static boolean compint(int[] src,int[] obj)
	{
		for(int i=0;i<src.length;i++)
			if(src[i]!=obj[i]) return false;
		
		return true;
	}
	
	// Stores the bulb list as a JSON array in the shared preferences
	public static void WriteList()
  	   {  String list="[";
		   // Every entry is written with a leading comma, and substring(1) drops the first comma
		   // when there is at least one bulb. For example, two bulbs give ",{..},{..}", which
		   // becomes "[{..},{..}]". An empty list stores "[]".
		   StringBuffer post = new StringBuffer();
		   for (int i = 0 ; i < lights.size(); i ++)
         {       
		   String str=String.format(",{\"addr\":\"%s\",\"name\":\"%s\",\"cmg\":%d,\"style\":%d}",
       			                     lights.get(i).address,
       			                     lights.get(i).name.replace("\\", "\\\\").replace("\"", "\\\""),lights.get(i).cmg,
       			                   lights.get(i).style);
       	  	post.append(str);
         }     	

  	   if(lights.size()>0){
  		   list+=post.substring(1);	   
  	   }
		   list+="]";
		   SharedPreferences.Editor editor = sharedPreferences.edit();  
	       editor.putString("list", list);
	       // commit writes synchronously on the calling thread.
	       editor.commit();
  	   }
	
    public static boolean isdance=false;
	public static  danceMusic danceThread=null;
}
