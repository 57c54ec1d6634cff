/*
 * Edits the shared rule in config.newrule through an enable toggle, start and end time pickers,
 * day checkboxes and a fade slider. ShowInterface copies the rule into the views once in onCreate.
 * After that, each click handler writes its change straight into config.newrule. OnRuleSave marks
 * disabled times as unset, then either replaces the entry at config.curRule or appends, as the
 * ISEDIT extra chooses, and sends BLE_CMD_SETRULE.
 */
package com.welvabex.spectrum2;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

public class ruleeditActivity extends Activity {
	
	private ToggleButton enBtn;
	private TextView startview,endview;
	private CheckBox checkon,checkoff;
	private CheckBox[] checkday = new CheckBox[7];
	private CheckBox everyday;
	private TextView fadetime;
	private RelativeLayout coloron;
	private SeekBar seekfad;
	/**
	 * Set from the ISEDIT extra; it is false when the extra is absent, so the rule is appended on
	 * save.
	 */
	private boolean isEdit=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ruleedit);
        enBtn = (ToggleButton)findViewById(R.id.enablebtn);
        startview = (TextView) findViewById(R.id.rulestart);
        endview = (TextView)findViewById(R.id.ruleend);
        checkon = (CheckBox) findViewById(R.id.checkon);
        checkoff = (CheckBox)findViewById(R.id.checkoff);
        everyday = (CheckBox)findViewById(R.id.everyday);
        fadetime = (TextView)findViewById(R.id.fadetime);
        coloron = (RelativeLayout)findViewById(R.id.coloron);
        seekfad = (SeekBar)findViewById(R.id.seekfad);
        checkday[0] = (CheckBox)findViewById(R.id.checkday0);
        checkday[1] = (CheckBox)findViewById(R.id.checkday1);
        checkday[2] = (CheckBox)findViewById(R.id.checkday2);
        checkday[3] = (CheckBox)findViewById(R.id.checkday3);
        checkday[4] = (CheckBox)findViewById(R.id.checkday4);
        checkday[5] = (CheckBox)findViewById(R.id.checkday5);
        checkday[6] = (CheckBox)findViewById(R.id.checkday6);
        isEdit = getIntent().getBooleanExtra("ISEDIT", false);
        
        // ShowInterface runs before the slider listener is attached, so its setProgress does not
        // go through onProgressChanged; that is why it sets the fade label itself.
        ShowInterface();
        seekfad.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every slider move is written into the rule right away, not only on save.
				config.newrule.fadetime = progress;
				fadetime.setText(getString(R.string.fade)+" "+config.newrule.fadetime+" "+getString(R.string.min));
			}
		}); 
	}
	
	@Override
	protected void onResume(){
		// Re-read each time the activity returns to the front, so a change to config.newrule.Color
		// made while another activity, such as the one OnColorOn opens, was in front shows here.
		coloron.setBackgroundColor(config.newrule.Color);
		super.onResume();
	}
	
	private void ShowInterface(){
		// When all seven days are set, only everyday is ticked and the seven day boxes keep their
		// layout state.
		if ((config.newrule.isday[0] == 1) && 
			(config.newrule.isday[1] == 1) &&
			(config.newrule.isday[2] == 1) &&
			(config.newrule.isday[3] == 1) &&
			(config.newrule.isday[4] == 1) &&
			(config.newrule.isday[5] == 1) &&
			(config.newrule.isday[6] == 1)){
			everyday.setChecked(true);
		}else {
			for (int i=0; i < 7; i++)
				checkday[i].setChecked((config.newrule.isday[i] == 1) ? true:false);
		}
		enBtn.setChecked((config.newrule.isEnable==1) ? true:false);
		
		// 255 marks an unset time
		if (config.newrule.start[0] == 255) {
			startview.setEnabled(false);
			startview.setTextColor(Color.GRAY);
			checkon.setChecked(false);
		}else {
			String startTime = String.format("%02d:%02d", 
					config.newrule.start[0], 
					config.newrule.start[1]);
			startview.setText(startTime);
			checkon.setChecked(true);
		}
		
		if (config.newrule.end[0] == 255) {
			endview.setEnabled(false);
			endview.setTextColor(Color.GRAY);
			checkoff.setChecked(false);
		}else {
			String endTime = String.format("%02d:%02d", config.newrule.end[0], config.newrule.end[1]);
			endview.setText(endTime);
			checkoff.setChecked(true);
		}
		seekfad.setProgress(config.newrule.fadetime);
		fadetime.setText(getString(R.string.fade)+" "+config.newrule.fadetime+" "+getString(R.string.min));
		
	}

	public void OnColorOn(View v){
		Intent intent = new Intent();
		intent.setClass(this,colordisc.class);	
		intent.putExtra("ISRULE", true);
		startActivity(intent);	
	}
	
	public void OnStartTime(View v){
		// Opens a 24-hour picker at the rule's current start time; picking a time writes hour and
		// minute into start and refreshes the label.
		new TimePickerDialog(this,new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay,
					int minute) {
				config.newrule.start[0] = hourOfDay;
				config.newrule.start[1]= minute;
				String startTime = String.format("%02d:%02d", 
						config.newrule.start[0], 
						config.newrule.start[1]);
				startview.setText(startTime);
			}
		},
		config.newrule.start[0],
		config.newrule.start[1],true).show();
	}
	
	public void OnEndTime(View v){
		new TimePickerDialog(this,new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay,
					int minute) {
				config.newrule.end[0] = hourOfDay;
				config.newrule.end[1]= minute;
				String endTime = String.format("%02d:%02d", 
						config.newrule.end[0], 
						config.newrule.end[1]);
				endview.setText(endTime);
			}
		},
		config.newrule.end[0],
		config.newrule.end[1],true).show();
	}
	
	public void OnBack(View v){
		finish();	
	}
	
	/**
	 * Flips isEnable between 0 and 1 without reading the toggle; the two stay in step because
	 * ShowInterface set the toggle from isEnable.
	 */
	public void OnSwitchBtn(View v){
		if (config.newrule.isEnable == 1) {
			config.newrule.isEnable = 0;
		}else {
			config.newrule.isEnable = 1;
		}
	}
	
	public void OnEveryDay(View v){
		
		// Ticking everyday sets all seven days and clears the day boxes; unticking it leaves isday
		// unchanged.
		if(everyday.isChecked()){
			for (int i=0; i < 7; i++) {
				config.newrule.isday[i] = 1;
				checkday[i].setChecked(false);
			}
		}
	}

	/**
	 * Rebuilds isday from the seven boxes; after everyday has cleared them, ticking only checkday2
	 * gives isday 0,0,1,0,0,0,0.
	 */
	public void OnCheckDay(View v){
		everyday.setChecked(false);
		for (int i=0; i < 7; i++) {
			config.newrule.isday[i] = (checkday[i].isChecked()) ? 1:0;
		}
	}
	
	public void OnCheckOn(View v){
		startview.setEnabled(checkon.isChecked());
		if (checkon.isChecked()) {
			// An unset start becomes 00:00, so the time picker opened next gets a valid hour and
			// minute.
			if (config.newrule.start[0] == 255)
				config.newrule.start[0]=config.newrule.start[1]=0;
			startview.setTextColor(Color.BLUE);
		}else {
			startview.setTextColor(Color.GRAY);
		}
	}
	
	public void OnCheckOff(View v){
		endview.setEnabled(checkoff.isChecked());
		if (checkoff.isChecked()) {
			if (config.newrule.end[0] == 255)
				config.newrule.end[0]=config.newrule.end[1]=0;
			endview.setTextColor(Color.RED);
		}else {
			endview.setTextColor(Color.GRAY);
		}
	}
	
	public void OnRuleSave(View v){

		// Unchecked times get 255 in both hour and minute before storing, marking them unset
		// whatever values they held before.
		if (checkoff.isChecked() == false){
			config.newrule.end[0]=config.newrule.end[1]=255;
		}
		
		if (checkon.isChecked() == false){
			config.newrule.start[0]=config.newrule.start[1]=255;
		}
		
		if(isEdit){
			config.rulelist.set(config.curRule, config.newrule);
		}else{
			config.rulelist.add(config.newrule);
		}
		// Sent with no reply handler, so no result comes back to this activity.
		config.SendMsg(null, config.BLE_CMD_SETRULE, null);
		finish();
	}
	
}
