/*
 * Supplies the rows of the rule list from the shared config.rulelist, showing each rule's start
 * and end time, a day summary and its enabled state. A click on a row stores its index in
 * config.curRule and posts CONFIG_RULE to the handler given to the constructor; a long click does
 * the same with CONFIG_EDITRULE.
 */
package com.welvabex.spectrum2;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class MyRuleItem extends BaseAdapter{

	Context context;
	Handler msgHandler;
	
	public MyRuleItem(Context context,Handler handler) {
		super();
		this.context = context;
		msgHandler = handler;
	}
	
	public int getCount() {
		return config.rulelist.size();
	}

	@Override
	public Object getItem(int position) {
		return config.rulelist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Uses the same ViewHolder reuse as the light list. All text, colours and visibility are set
	 * on every bind, so a recycled row shows only the current rule.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.rule_item, null);
			viewHolder = new ViewHolder();
			viewHolder.starttext = (TextView) convertView.findViewById(R.id.starttext);
			viewHolder.stoptext = (TextView) convertView.findViewById(R.id.stoptext);
			viewHolder.textday = (TextView) convertView.findViewById(R.id.textday);
		
			viewHolder.rulelayout = (RelativeLayout) convertView.findViewById(R.id.rulelayout);
			
			viewHolder.startview = (TextView) convertView.findViewById(R.id.startview);
			viewHolder.endview = (TextView) convertView.findViewById(R.id.endview);
			
			viewHolder.enbtn = (ToggleButton) convertView.findViewById(R.id.enablebtn);
			
			convertView.setId(position);
			// 为View设置标签
			convertView.setTag(viewHolder);
		} else {
			// 取出holder
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The toggle only mirrors isEnable == 1, and no listener is attached to it here. Any other
		// isEnable value shows the rule as off, with grey times.
		viewHolder.enbtn.setChecked(config.rulelist.get(position).isEnable == 1);
		
		if(config.rulelist.get(position).isEnable == 1){
			viewHolder.starttext.setTextColor(Color.rgb(0, 153, 255));
			viewHolder.stoptext.setTextColor(Color.rgb(0, 153, 255));
		}else{
			viewHolder.starttext.setTextColor(Color.rgb(119, 119, 119));
			viewHolder.stoptext.setTextColor(Color.rgb(119, 119, 119));
		}
		
		// 255 = no start time set
		if(config.rulelist.get(position).start[0] == 255){
			viewHolder.starttext.setVisibility(View.GONE);
			viewHolder.startview.setVisibility(View.GONE);
		}else{
			viewHolder.starttext.setVisibility(View.VISIBLE);
			viewHolder.startview.setVisibility(View.VISIBLE);
			// start[0] is the hour and start[1] the minute, each zero-padded to two digits; for
			// example, {7, 5} shows as 07:05.
			String starttime=String.format("%02d:%02d"
		    		, config.rulelist.get(position).start[0]
		    		, config.rulelist.get(position).start[1]
		    		); //24制
			viewHolder.starttext.setText(starttime);
		}
        
        // 255 = no end time set
        if(config.rulelist.get(position).end[0] == 255){
        	viewHolder.stoptext.setVisibility(View.GONE);
        	viewHolder.endview.setVisibility(View.GONE);
        	
        }else{
        	viewHolder.stoptext.setVisibility(View.VISIBLE);
        	viewHolder.endview.setVisibility(View.VISIBLE);
        	String endtime=String.format("%02d:%02d"
        			, config.rulelist.get(position).end[0]
        					, config.rulelist.get(position).end[1]
      		); //24制
        	viewHolder.stoptext.setText(endtime);
        }
        
        viewHolder.textday.setText(showcycletime(config.rulelist.get(position).isday));
		
		
		viewHolder.rulelayout.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				config.curRule = position;
				msgHandler.sendEmptyMessage(config.CONFIG_RULE);
			}
		});//end click 
		
		// Returning true consumes the long press, so the click listener does not fire as well.
		viewHolder.rulelayout.setOnLongClickListener(new View.OnLongClickListener(){
			public boolean onLongClick(View v) {
				config.curRule = position;
				msgHandler.sendEmptyMessage(config.CONFIG_EDITRULE);
				return true;
			}
		});//长按事件
		
    	return convertView;
	}

	// cy[0] is Sunday ... cy[6] is Saturday
	private String showcycletime(int[] cy){
		// Picks a label from the seven flags. The workday, weekend and everyday patterns are
		// tested first, in that order, through config.compint. Any other pattern lists the days
		// whose flag is 1, from Sunday on, joined by commas.
		String sday = "";
        if(config.compint(cy,new int[]{0, 1, 1, 1, 1, 1, 0} )){//工作日
			sday = context.getApplicationContext().getString(R.string.workday);
		}else if(config.compint(cy,new int[]{1, 0, 0, 0, 0, 0, 1} )){//周末
			sday = context.getApplicationContext().getString(R.string.Weekend);
		}else if(config.compint(cy,new int[]{1, 1, 1, 1, 1, 1, 1} )){//天天
			sday = context.getApplicationContext().getString(R.string.everyday);
		}else{
			sday = (cy[0]==1 ? ","+context.getApplicationContext().getString(R.string.sun) : "")
	        		+(cy[1]==1 ? ","+context.getApplicationContext().getString(R.string.mon) : "")
	       			+(cy[2]==1 ? ","+context.getApplicationContext().getString(R.string.tue) : "") 
	       			+(cy[3]==1 ? ","+context.getApplicationContext().getString(R.string.wed) : "") 
	       			+(cy[4]==1 ? ","+context.getApplicationContext().getString(R.string.thu) : "") 
	       			+(cy[5]==1 ? ","+context.getApplicationContext().getString(R.string.fri) : "") 
	       			+(cy[6]==1 ? ","+context.getApplicationContext().getString(R.string.sat) : "")
	       			;
	        // Each day adds a leading comma, so substring(1) drops the first one; for example,
	        // flags set only at indices 1 and 3 give the mon and wed strings joined by one comma.
	        // When no flag is set, the rule is labelled as running once.
	        if(!sday.equalsIgnoreCase("")){
	        	sday = sday.substring(1);
	        }else{
	        //设置为一次执行事件
	        	sday = context.getApplicationContext().getString(R.string.once);
	        }
		}
        return sday;
	}
	
	/**
	 * Holds the row's views, found once at inflation and kept in the row's tag.
	 */
	public class ViewHolder{
		TextView starttext;
		TextView stoptext;
		TextView textday;
		
		TextView startview;
		TextView endview;
		
		ToggleButton enbtn;
		
		RelativeLayout rulelayout;
	}
}
