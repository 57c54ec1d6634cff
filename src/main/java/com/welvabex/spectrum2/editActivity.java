/*
 * Settings screen for the bulb at config.curBulb. It shows the bulb's name and firmware version,
 * toggles its NFC and cmg flags, renames it and resets it. onCreate registers mHandler as
 * config.editHandler. Commands go to BleThread through config.SendMsg, with mHandler as the reply
 * target. The handler shows a toast for RESPONSE_SETNAME and BLE_CTRL_RESET, and a reset also
 * refreshes the views. Local flag changes are saved with config.WriteList.
 */
package com.welvabex.spectrum2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class editActivity extends Activity  {
	
	private TextView devname,fwname;
	private ToggleButton switchnfc,switchcallmsg;
	private RelativeLayout nfclayout;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit);
		
		devname=(TextView)findViewById(R.id.devname);
		fwname=(TextView)findViewById(R.id.fwname);   
		switchnfc=(ToggleButton)findViewById(R.id.switchnfc);
		switchcallmsg=(ToggleButton)findViewById(R.id.switchcallmsg);
		nfclayout=(RelativeLayout)findViewById(R.id.nfclayout);
	    // Replaced on every create, so whatever reads config.editHandler reaches the most recently
	    // created screen.
	    config.editHandler=mHandler;
	    
	 }
    
    /**
     * Rereads the bulb on every resume, which is why the reset handler can call it to show the
     * cleared flags. parseFloat throws on a non-numeric ver. The NFC row appears only for versions
     * strictly above 3.2, so "3.20" hides it and "3.30" shows it.
     */
    protected void onResume() {
    	switchnfc.setChecked(config.lights.get(config.curBulb).nfc==1);
    	switchcallmsg.setChecked(config.lights.get(config.curBulb).cmg==1);
    	
    	devname.setText(config.lights.get(config.curBulb).name);	
    	
    	fwname.setText("V"+config.lights.get(config.curBulb).ver);
    	
    	if(Float.parseFloat(config.lights.get(config.curBulb).ver)>3.2)
    	   nfclayout.setVisibility(View.VISIBLE);
    	else
    	   nfclayout.setVisibility(View.GONE);
    	
    	super.onResume();
    }
    
   
    public Handler mHandler=new Handler(){
        @Override    
        public void handleMessage(Message msg) {      
        	
            switch(msg.what) {
            
                case config.RESPONSE_SETNAME: 
                	 Toast lastToast =Toast.makeText(getApplicationContext(), getString(R.string.confsuccessful), Toast.LENGTH_LONG);
           	         lastToast.setGravity(Gravity.CENTER, 0, 0);
           	         lastToast.show();
           	    break;    	 
                	 
                case config.BLE_CTRL_RESET:   
                	 Toast toast =Toast.makeText(getApplicationContext(), getString(R.string.confsuccessful), Toast.LENGTH_LONG);
          	         toast.setGravity(Gravity.CENTER, 0, 0);
          	         toast.show();
          	         // Calling onResume directly reloads the toggles, name and version from
          	         // config.lights.
          	         onResume();
          	    break;          	    
            }  
        } 
        
    }; 
    
    
    public void OnEditName(View v)
    {
    	AlertDialog.Builder builder= new AlertDialog.Builder(this)
        .setTitle(getResources().getString(R.string.modifyname))
        .setIcon(android.R.drawable.ic_dialog_info);
        final MyEditText editText = new MyEditText(this);
        builder.setView(editText)
        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {   
                    SetName(editText.getText().toString());
                    devname.setText(config.lights.get(config.curBulb).name);
            }
        })
        .setNegativeButton(getResources().getString(R.string.cancel),null).show();
        // The text is filled in after show(), and setSelection places the cursor at the end of the
        // current name.
        editText.setText(config.lights.get(config.curBulb).name);
        editText.setSelection(editText.getText().toString().length());
    }
    
    public void SetName(String newname)
	{
		// Only the length is checked, so a name made of spaces is accepted.
		if(newname.length()==0)
		{
			Toast toast=Toast.makeText(this,getResources().getString(R.string.nameisempty), Toast.LENGTH_LONG);
	        toast.setGravity(Gravity.CENTER, 0, 0);
	        toast.show();
		}
		else{
			System.out.printf("set %d name = %s\n",config. curBulb,newname);
			// The new name is stored locally before the command is sent with a null payload, so
			// the name exists only in config.lights at that point. It is not written to
			// preferences here.
			config.lights.get(config.curBulb).name=newname;
	        config.SendMsg(mHandler, config.BLE_SETNAME, null);	
		    
		}
	}
    
    public void OnBack(View v)
    {
    	finish();
    }
    
    public void OnSwitchBtn(View v)
    {
    	config.lights.get(config.curBulb).nfc=switchnfc.isChecked()?1:0;
    	System.out.printf("set nfc=%d\n", config.lights.get(config.curBulb).nfc);		    
    	// Byte 4 carries the flag, and the checksum is 1 plus bytes 2 to 7. For example, with
    	// nfc=1 the sum is 1+5+0+1+1+0+0 = 8, so byte 8 becomes 0x08.
    	byte [] nfc={0x0f,0x07,0x05,0x00,0x00,0x01,0x00,0x00,(byte) 0xff,(byte) 0xff,(byte) 0xff};
		nfc[4]=(byte) config.lights.get(config.curBulb).nfc;
		// checksum over bytes 2..7
		int chs=1;
		for(int i=2;i<8;i++)
			chs+=nfc[i];   
		nfc[8]=(byte) (chs&0xff);    
		config.SendMsg(mHandler, config.BLE_NFC, nfc);
    }
    
    public void OnSwitchCallMsg(View v)
    {
    	// The call/message flag is only stored and persisted; no packet is sent to the bulb.
    	config.lights.get(config.curBulb).cmg=switchcallmsg.isChecked()?1:0;
    	
    	config.WriteList();
    }    
    
	public void OnReset(View v)
	{
		// A fixed packet is sent. The local cmg and nfc flags are cleared and saved at once,
		// without waiting for the BLE_CTRL_RESET reply.
		byte [] rst={0x0f,0x05,0x0b,0x00,0x00,0x00,0x0c,(byte) 0xff,(byte) 0xff};
		config.SendMsg(mHandler, config.BLE_CTRL_RESET, rst);
		config.lights.get(config.curBulb).cmg=0;
		config.lights.get(config.curBulb).nfc=0;
    	config.WriteList();
	}
}
