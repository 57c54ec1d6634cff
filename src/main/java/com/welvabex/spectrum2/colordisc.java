/*
 * Screen that hosts the ZoomView for the light at config.curBulb, titled with that light's name,
 * plus preset-colour buttons. Each preset writes its colour into config.lights and passes it on as
 * BLE_BTN_BR. When the screen is opened with ISRULE true, leaving it copies the light's colour and
 * brightness into config.newrule.
 */
package com.welvabex.spectrum2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class colordisc extends Activity {
    private ZoomView zoomview;
    private TextView titname;
    private boolean isrule = false;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.clrdisc);
        titname = (TextView)findViewById(R.id.titname);
        titname.setText(config.lights.get(config.curBulb).name);
        zoomview = (ZoomView)findViewById(R.id.imagecolorbg);
        zoomview.bringToFront();
        isrule = getIntent().getBooleanExtra("ISRULE", false);
        // Puts the knob at the stored brightness before the first draw.
        zoomview.SetAngle(config.lights.get(config.curBulb).br);
    }
    /**
     * Handler given to SendMsg; it ignores every message.
     */
    private Handler mHandler = new Handler() {
		@Override
	    public void handleMessage(Message msg) {
	    }
    };
    public void OnDiscBack(View v){
    	if (isrule) {
    		config.newrule.Color = config.lights.get(config.curBulb).Color;
    		config.newrule.br = config.lights.get(config.curBulb).br;
    	}
    	finish();
    }
    
    public void OnWhite(View v){
    	config.lights.get(config.curBulb).Color = Color.rgb(255, 255, 255);
    	// White also sets full brightness, so the knob is moved to 200; the red, green and blue
    	// presets leave brightness as it is.
    	config.lights.get(config.curBulb).br = 200;
    	config.SendMsg(mHandler,config.BLE_BTN_BR, null);
    	zoomview.invalidate();
    	zoomview.SetAngle(config.lights.get(config.curBulb).br);
    }
    public void OnClickR(View v){
    	config.lights.get(config.curBulb).Color = Color.rgb(255, 0, 0);
    	config.SendMsg(mHandler,config.BLE_BTN_BR, null);
    }
    public void OnClickG(View v){
    	config.lights.get(config.curBulb).Color = Color.rgb(0, 255, 0);
    	config.SendMsg(mHandler,config.BLE_BTN_BR, null);
    }
    public void OnClickB(View v){
    	config.lights.get(config.curBulb).Color = Color.rgb(0, 0, 255);
    	config.SendMsg(mHandler,config.BLE_BTN_BR,  null);
    }

}
