/*
 * Supplies the rows of the light list, reading every row from the shared config.lights rather than
 * from the list passed to the constructor. Each row greys out and disables its controls while its
 * light is not usable. Every control writes config.curBulb before acting: the four buttons post a
 * message to the handler given to the constructor, and the brightness bar stores the level in the
 * light and sends BLE_BTN_BR through config.SendMsg.
 */
package com.welvabex.spectrum2;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

public class MyListView extends BaseAdapter{

	Context context;
	Handler msgHandler;
	
	public MyListView(Context context, List<config.light> list,Handler handler) {
		super();
		this.context = context;
		msgHandler = handler;
	}
	
	public int getCount() {
		return config.lights.size();
	}

	@Override
	public Object getItem(int position) {
		return config.lights.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Reuses convertView when one is given, taking its cached ViewHolder from the tag, so
	 * findViewById runs only when a row is first inflated. Every bind rewrites all state and
	 * listeners, because a recycled row still carries those of the light it last showed.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.light_view,null);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.lightname);
			viewHolder.bright = (SeekBar) convertView.findViewById(R.id.seekbr);
			viewHolder.colorbtn = (Button) convertView.findViewById(R.id.colorbtn);
			viewHolder.rulebtn = (Button) convertView.findViewById(R.id.rulebtn);
			viewHolder.timebtn = (Button) convertView.findViewById(R.id.timebtn);
			viewHolder.cfgbtn = (Button) convertView.findViewById(R.id.cfgbtn);
			viewHolder.colorlayout = (RelativeLayout) convertView.findViewById(R.id.colorlayout);
			viewHolder.bulbstyle = (ImageView) convertView.findViewById(R.id.bulbstyle);
			viewHolder.waitbtn = (ProgressBar) convertView.findViewById(R.id.waitbtn);
			
			convertView.setId(position);
			// 为View设置标签
			convertView.setTag(viewHolder);
		} else {
			// 取出holder
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// 2 = connected
		if(config.lights.get(position).islink > 3 || config.lights.get(position).mConnectionState != config.CONNECTED){
			// A row counts as usable only when islink is 3 or less and the state is CONNECTED; for
			// example, islink 4 with a CONNECTED state is still disabled. In that case the spinner
			// ends up shown only while isfind is set.
			viewHolder.cfgbtn.setEnabled(false);
			viewHolder.timebtn.setEnabled(false);
			viewHolder.rulebtn.setEnabled(false);
			viewHolder.bright.setEnabled(false);
			viewHolder.colorlayout.setBackgroundColor(Color.rgb(240, 244, 247));
			viewHolder.colorbtn.setEnabled(false);
			viewHolder.waitbtn.setVisibility(View.VISIBLE);
			if(config.lights.get(position).isfind){
				viewHolder.waitbtn.setVisibility(View.VISIBLE);
			}else{				
				viewHolder.waitbtn.setVisibility(View.GONE);
			}
		}else{
			viewHolder.colorbtn.setEnabled(true);
			viewHolder.cfgbtn.setEnabled(true);
			viewHolder.timebtn.setEnabled(true);
			viewHolder.rulebtn.setEnabled(true);
			viewHolder.bright.setEnabled(true);
			// The background is rebuilt from the red, green and blue parts of the light's Color,
			// so it is always opaque whatever alpha Color holds.
			viewHolder.colorlayout.setBackgroundColor(Color.rgb(Color.red(config.lights.get(position).Color),
					Color.green(config.lights.get(position).Color),
					Color.blue(config.lights.get(position).Color)));
			viewHolder.waitbtn.setVisibility(View.GONE);
		}
		viewHolder.title.setText(config.lights.get(position).name);
		
		if(config.lights.get(position).style == 0){
			viewHolder.bulbstyle.setImageResource(R.drawable.bulb);
		}else if(config.lights.get(position).style == 1){
			viewHolder.bulbstyle.setImageResource(R.drawable.strip);
		}
		
		viewHolder.bright.setProgress(config.lights.get(position).br);
				
		// Listeners are attached on every bind so they capture the row's current position. Each
		// sets config.curBulb before posting its message, so curBulb already names this row's
		// light when the message is handled.
		viewHolder.colorbtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				config.curBulb = position;
				msgHandler.obtainMessage(config.BTN_COLOR).sendToTarget();
			}
		});//end click colorbtn
		
		viewHolder.rulebtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				config.curBulb = position;
				msgHandler.obtainMessage(config.BTN_RULE).sendToTarget();
			}
		});//end click rulebtn
		
		viewHolder.timebtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				config.curBulb = position;
				msgHandler.obtainMessage(config.BTN_TIMER).sendToTarget();
				System.out.printf("time btn = %d\n", position);
			}
		});//end click timebtn
		
		viewHolder.cfgbtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				config.curBulb = position;
				msgHandler.obtainMessage(config.BTN_EDIT).sendToTarget();
			}
		});//end click cfgbtn
		
		// The start and the stop of a drag each send BLE_BTN_BR. Start sends the stored level
		// unchanged; stop first stores the bar's final value, so the last position is sent even
		// when it is below the change threshold.
		viewHolder.bright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    		@Override
    		public void onStopTrackingTouch(SeekBar seekBar) {		
    			config.lights.get(position).br = seekBar.getProgress();
    			config.curBulb = position;
    			config.SendMsg(null, config.BLE_BTN_BR, null);
    		}
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) {				    		
    			config.curBulb = position;
    			config.SendMsg(null, config.BLE_BTN_BR, null);
    		}
    		
    		@Override 
    		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
    			// only send while dragging once the change is large enough; the bind's own
    			// setProgress, which a recycled row's old listener hears, sends nothing
    			if(fromUser && Math.abs(progress - config.lights.get(position).br) > 10){
    				// Worked example: with br at 50, dragging to 58 sends nothing, while 61 stores
    				// 61 and sends; the next send then needs 72 or more, or 50 or less.
    				config.lights.get(position).br = progress;
    				config.SendMsg(null, config.BLE_BTN_BR, null);
    			}
    			    			
    		}// end change
    	});//end sekbar change
		
    	return convertView;
	}

	/**
	 * Holds the row's views, found once at inflation and kept in the row's tag.
	 */
	public class ViewHolder{
		TextView title;
		SeekBar bright;
		Button colorbtn;
		Button rulebtn;
		Button timebtn;		
		Button cfgbtn;
		RelativeLayout colorlayout;
		ImageView bulbstyle;
		ProgressBar waitbtn;
	}
}
