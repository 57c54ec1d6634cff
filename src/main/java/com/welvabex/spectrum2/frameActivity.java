/*
 * Checks at startup whether a newer app build exists and offers to download and install it. It
 * also drives firmware upgrades of connected lights, inside a two-tab screen switched by two radio
 * buttons. Network requests go to config.netThread's handler with mHandler attached. Replies, BLE
 * progress and completion codes all come back through mHandler.handleMessage, which other code can
 * also reach once onCreate stores it in config.frameHandler. Firmware work runs as a chain:
 * AnalyBulbVer stores the server version, UpgradeFirmwareVer prompts for one light, each
 * completion schedules UpdateOther for the next light, and waitruntime acts as the timeout, with
 * config.updateID as the shared index of the light being upgraded.
 */
package com.welvabex.spectrum2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class frameActivity extends TabActivity  implements OnCheckedChangeListener{
	
	TabHost  tabHost = null;
	/**
	 * Installed app version code, recorded in getnewversion so that AnalyVersion can compare the
	 * server's version code against it.
	 */
	private int  inver = 0;
	/**
	 * APK download address taken from the server reply in AnalyVersion and read later by
	 * downLoadApk.
	 */
	private String newurl= "";
	/**
	 * Progress dialog shared by the prompted upgrade and every follow-up upgrade; progrtext and
	 * textname live inside it, so onCreate must build it before any upgrade message can arrive.
	 */
	private Dialog showdialog;
	private TextView progrtext;
	private TextView textname;
	
	// Upgrade timed out: close the progress dialog and report failure
	Runnable waitruntime = new Runnable(){
		public void run(){
			// Runs only when no completion message removed it first: 210 s after a prompted
			// upgrade, or 250 s after a follow-up one.
			showdialog.dismiss();	
			String strMsg = String.format("%s %s %s", 
					config.lights.get(config.updateID).name,
					getString(R.string.upgrade),
					getString(R.string.failed));
			
			Toast toast = Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 100);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		}
	};
	
	/**
	 * Removing both runnables means a pause drops the pending timeout toast and any queued
	 * follow-up upgrade; nothing reschedules them on resume.
	 */
	protected void  onPause(){
		mHandler.removeCallbacks(waitruntime);
		mHandler.removeCallbacks(UpdateOther);
		super.onPause();
	}
	
	// Starts the firmware upgrade of the next connected light that is out of date
	Runnable UpdateOther = new Runnable(){
		public void run(){
			// Takes the first light that is both connected and out of date, then stops.
			// disconnectOther marked every other light disconnected, so a match is either a light
			// whose state has since returned to connected or the one just handled if it failed; a
			// successful light got ver = new_ver and no longer qualifies.
			for (int i = 0; i < config.lights.size(); i++) {
				if (config.lights.get(i).mConnectionState != BluetoothProfile.STATE_CONNECTED)
					continue;
				// Versions compare as floats: new_ver "3.2" against ver "3.18" gives 3.2 > 3.18,
				// so that light is upgraded; a light at exactly "3.17" fails the second test and
				// is never offered.
				if (Float.parseFloat(config.new_ver) > Float.parseFloat(config.lights.get(i).ver) && 
					Float.parseFloat(config.lights.get(i).ver) > 3.17f) 
				{
					config.updateID = i;
					System.out.printf("upgrade other...........name=%s\n", config.lights.get(config.updateID).name);
					showdialog.setTitle(getString(R.string.upgrade)+" "+config.lights.get(config.updateID).name);
					textname.setText(getString(R.string.upmsg));
					progrtext.setText("0%");
					showdialog.show();
					// Unlike the prompted path, this sends BLE_DIR_UPGRADE with no confirmation
					// and allows 250 s rather than 210 s before waitruntime reports failure.
					disconnectOther();
					config.SendMsg(mHandler,config.BLE_DIR_UPGRADE, null);
					mHandler.postDelayed(waitruntime,250000);
					
					break;
				}
			}		

		}
	};
	
	/**
	 * Disconnects the GATT link of every connected light except the one at config.updateID and
	 * marks each as disconnected, leaving only the upgrading light marked connected.
	 */
	private void disconnectOther(){
		for (int i = 0; i < config.lights.size(); i++) {
			if (config.lights.get(i).mConnectionState == BluetoothProfile.STATE_CONNECTED) {
				if (i != config.updateID) {
					config.lights.get(i).mBluetoothGatt.disconnect();
					config.lights.get(i).mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
				}
			}
		}
	}
	
    public Handler mHandler = new Handler(){

		public void handleMessage(Message msg){
			switch(msg.what){
			// Requests firmware information for the light at config.updateID, identified by its
			// sn.
			case config.NET_GETVER:
				GetServerBulbVer(config.lights.get(config.updateID).sn);
				break;
			case config.URL_UPGRADE:
				AnalyVersion(msg.getData().getString("response"));
				break;
			case config.URL_GETVER:
				AnalyBulbVer(msg.getData().getString("response"));
				break;
			case config.BLE_UPGRADE_PROGRESS:
				progrtext.setText(""+msg.arg1+"%");
				break;
			case config.BLE_UPGRADE_COMPLETED:
				// arg1 2 means success and 3 means failure; any other value is ignored here, which
				// leaves the dialog open and the timeout running.
				if (msg.arg1 == 2 || msg.arg1 ==3) {
					mHandler.removeCallbacks(waitruntime);
					String strMsg;
					System.out.printf("arg1=%d\n",msg.arg1);
					if (msg.arg1 == 2)
					{
						strMsg = String.format("%s", 
								config.lights.get(config.updateID).name+" "+
								getString(R.string.upgrade)+" "+
								getString(R.string.successful));
						// Recording the new version keeps UpdateOther from picking this light
						// again.
						config.lights.get(config.updateID).istime=false;
						config.lights.get(config.updateID).ver = config.new_ver;
					}
					else if (msg.arg1 == 3)
						strMsg = String.format("%s", 
								config.lights.get(config.updateID).name+" "+
								getString(R.string.upgrade)+" "+
								getString(R.string.failed));
					else
						strMsg = String.format("%s", 
								config.lights.get(config.updateID).name+" "+
								getString(R.string.upgrade)+" "+
								getString(R.string.completed));
					
					Toast toast = Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 100);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.show();
					showdialog.dismiss();
					// After 20 s, UpdateOther looks for another light to upgrade, whether this one
					// succeeded or failed.
					mHandler.postDelayed(UpdateOther,20000);
				}
				break;
			// Closes the dialog only; waitruntime stays posted and will still show its failure
			// toast later.
			case config.BLE_CHECKSUM_ERROR:
				showdialog.dismiss();
				break;
			case config.DOWN_ERROR:
				Toast.makeText(getApplicationContext(), getString(R.string.upgrade) + " "
						+ getString(R.string.failed), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};
    
    
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the checked event acts, so the uncheck event from the other button of the pair does
		// not switch tabs a second time.
		if(isChecked){
			switch(buttonView.getId()){
			case R.id.radio_button0:
					tabHost.setCurrentTabByTag("1");
				break;
			case R.id.radio_button1:
					tabHost.setCurrentTabByTag("2");
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	protected void onResume() {
		System.out.println("frameActivity onResume.............");
		if(tabHost.getCurrentTabTag().equals("1")){
			
		}
		else if(tabHost.getCurrentTabTag().equals("2")){
			
		}
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabmain);
		((RadioButton) findViewById(R.id.radio_button0)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.radio_button1)).setOnCheckedChangeListener(this);
		
		// tabHost must be assigned before radio_button0 is checked below, because that check calls
		// onCheckedChanged, which switches tabs through it.
		tabHost = this.getTabHost();
		tabHost.addTab(buildTabSpec("1", R.string.bulb,
				R.drawable.bulbs,new Intent(this, lightActivity.class)));
		tabHost.addTab(buildTabSpec("2", R.string.scenes,
				R.drawable.scenes,new Intent(this, sceneActivity.class)));
		
		initTabHost();
		((RadioButton) findViewById(R.id.radio_button0)).setChecked(true);
		showdialog = new Dialog(this);
		showdialog.setContentView(R.layout.dialog_progress);
		progrtext = (TextView) showdialog.findViewById(R.id.progrtext);
		textname = (TextView) showdialog.findViewById(R.id.textname);
		// Published only after the dialog views exist, because the upgrade messages it receives
		// update them.
		config.frameHandler = mHandler;
		checkVersion();
	}
	public void initTabHost(){
	}
	
	/**
	 * Builds a tab whose indicator is the label string with the icon drawable and whose content is
	 * the activity named by content.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		return tabHost.newTabSpec(tag).setIndicator(getString(resLabel),
				getResources().getDrawable(resIcon)).setContent(content);
	}
	
	public void checkVersion(){
		getnewversion();
	}
	
	/**
	 * Scans lights in order and prompts for the first connected light whose version is below
	 * config.new_ver and above 3.17. The dialog does not block, so break ends the scan at that
	 * light; curP fixes the index for the button callback.
	 */
	private void UpgradeFirmwareVer(){
		for (int i = 0; i < config.lights.size(); i++) {
			final int curP = i;
			System.out.printf("newver=%f  ver=%f\n",
					Float.parseFloat(config.new_ver), 
					Float.parseFloat(config.lights.get(i).ver));
			if (config.lights.get(i).mConnectionState == BluetoothProfile.STATE_CONNECTED)
			{
				if (Float.parseFloat(config.new_ver) > Float.parseFloat(config.lights.get(i).ver) && 
				Float.parseFloat(config.lights.get(i).ver) > 3.17f) 
				{
					new AlertDialog.Builder(this).
					setMessage(getString(R.string.upgrademsg)).
					setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).
					setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							// The chosen light becomes config.updateID before BLE_START_UPGRADE is
							// sent. The progress label shows the download text until progress
							// messages replace it.
							config.updateID = curP;
							config.SendMsg(mHandler, config.BLE_START_UPGRADE, null);
							showdialog.setTitle(getString(R.string.upgrade)+" "+config.lights.get(config.updateID).name);
							textname.setText(getString(R.string.upmsg));
							progrtext.setText(getString(R.string.download));
							showdialog.show();
							disconnectOther();
							mHandler.postDelayed(waitruntime,210000);
						}
					}).show();
					break;
				}
			}

		}
	}
	
	
	protected void downLoadApk() {
		final ProgressDialog pd;
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage(getString(R.string.download));
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					File file = getFileFromServer(newurl, pd);
					// Waits 3 s between the end of the download and the start of the installer.
					sleep(3000);
					installApk(file);
					pd.dismiss(); 
				} catch (Exception e) {
					// Any failure in download or install is posted as DOWN_ERROR, so the toast
					// appears on the handler's thread rather than this worker thread.
					Message msg = new Message();
					msg.what = config.DOWN_ERROR;
					mHandler.sendMessage(msg);
					pd.dismiss();
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Opens the file with a VIEW intent typed as an Android package archive;
	 * FLAG_ACTIVITY_NEW_TASK starts the installer in its own task.
	 */
	protected void installApk(File file) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	protected void showUpdataDialog() {
		AlertDialog.Builder builer = new AlertDialog.Builder(this);
		builer.setTitle(getString(R.string.upgrade)); 
		builer.setMessage("upgrade");
		builer.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
					downLoadApk();
			}
		});
		builer.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		}
		});
		AlertDialog dialog = builer.create();
		dialog.show();
	}

	/**
	 * Streams the file at path into updata.apk in the external storage root and returns it. When
	 * external storage is not mounted it returns null without connecting. The streams are closed
	 * and the connection is disconnected even when reading fails.
	 */
	public static File getFileFromServer(String path, ProgressDialog pd)
			throws Exception {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// The bar's maximum is the reported content length, which is -1 when the server sends
			// none.
			pd.setMax(conn.getContentLength());
			InputStream is = conn.getInputStream();
			File file = new File(Environment.getExternalStorageDirectory(),
					"updata.apk");
			try (BufferedInputStream bis = new BufferedInputStream(is);
					FileOutputStream fos = new FileOutputStream(file)) {
				// Each read fills at most 10 KiB; for a 25000-byte file read in full chunks,
				// progress goes 10240, 20480, 25000.
				byte[] buffer = new byte[1024*10];
				int len;
				int total = 0;
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total += len;
					pd.setProgress(total);
				}
			} finally {
				conn.disconnect();
			}
			return file;
		} else {
			return null;
		}
	}

	/**
	 * Returns the installed package's versionCode, or 0 when the package lookup fails.
	 */
	public static int getVersionCode(Context context)
	{
		int versionCode = 0;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Builds a JSON body holding the package name and the installed version code, URL-encodes it
	 * into a json query parameter, and hands it to config.netThread as a URL_UPGRADE message
	 * together with the target URL and mHandler.
	 */
	private void getnewversion() {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		msg.obj = mHandler;
		msg.what = config.URL_UPGRADE;
		inver = getVersionCode(getApplicationContext());
		String str = String.format("{\"package\":\"com.revogi.delite\",\"versioncode\":%d}", inver);
		String context=String.format("?json=%s",URLEncoder.encode(str));
		bundle.putString("msg",context);
		bundle.putString("url", "http://updates.example/app");
		msg.setData(bundle);
		config.netThread.getHandler().sendMessage(msg);
	}
	/**
	 * A literal "null" reply returns at once. Otherwise versioncode and url are read, and a JSON
	 * error keeps only the values read before it, so a missing versioncode leaves newver at 0 and
	 * no prompt appears.
	 */
	private void AnalyVersion(String m_Array){
		int newver = 0;
		if(!m_Array.equals("null")){
			try {
				JSONObject obj = new JSONObject(m_Array);
				newver = obj.getInt ("versioncode");
				newurl = obj.getString("url");		
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else
			return;

		if(newver > inver){
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.upgrade)).setMessage(
					getString(R.string.newappmsg)).setPositiveButton(
							getString(R.string.upgrade), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog_content,int which) {
									downLoadApk();
								}
							}).setNegativeButton(
									getString(R.string.cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog_menu,int which) {
											dialog_menu.dismiss();
										}
									});
			alert.create().show();

		}
	}

	
	/**
	 * Sends serial number sn as the SN query to config.netThread in a URL_GETVER message with
	 * mHandler attached; AnalyBulbVer handles the reply.
	 */
	private void GetServerBulbVer(String sn){
		Message msg = new Message();
		Bundle bundle = new Bundle();
		msg.obj = mHandler;
		msg.what = config.URL_GETVER;
		String context=String.format("?SN=%s", sn);
		bundle.putString("msg",context);
		bundle.putString("url", "http://firmware.example");
		msg.setData(bundle);
		config.netThread.getHandler().sendMessage(msg);
	}
	
	/**
	 * Only the first array element is used. An empty array changes nothing, and a parse error
	 * stops at the failing field without prompting.
	 */
	private void AnalyBulbVer(String m_Array){
		try {
			JSONArray arry = new JSONArray(m_Array);
			if (arry.length() > 0) {
				JSONObject obj = arry.getJSONObject(0);
				config.new_ver = obj.getString("version");				
				config.new_checksum = obj.getInt("checksum");
				config.new_url = obj.getString("download_url");
				UpgradeFirmwareVer();
			}
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// Cancels both runnables so that neither touches the dialog after the activity is gone.
		mHandler.removeCallbacks(UpdateOther);
		mHandler.removeCallbacks(waitruntime);
		super.onDestroy();
	}


}
