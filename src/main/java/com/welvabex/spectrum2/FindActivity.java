/*
 * Shows the names of config.lights in a list and lets the user scan for lights, edit one, delete
 * one, or toggle the music-driven dance thread. The find button sends BLE_SCAN_START and shows a
 * wait dialog. When the scan ends, BLE_SCAN_STOP reaches mHandler, because onCreate registered it
 * as config.findHandler; the handler then rebuilds the list and dismisses the dialog. A tap or a
 * long press stores the row position in config.curBulb, which the edit screen and the delete
 * action both read.
 */
package com.welvabex.spectrum2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;

public class FindActivity extends Fragment {

    private RelativeLayout findbtn;
    private ToggleButton danceBtn;
    private ListView lightview;
    private Dialog showdialog;
    ArrayList<HashMap<String, Object>> listItem;
    private SimpleAdapter listItemAdapter;

    /**
     * Built with no looper argument, so it runs on the thread that creates the fragment, and list
     * updates happen there.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case config.BLE_SCAN_STOP:
                    UpdateList();
                    if (showdialog != null)
                        showdialog.dismiss();
                    break;
            }
        }
    };

    private class SampleItem {
        public String tag;
        public int iconRes;

        public SampleItem(String t, int icon_res) {
            tag = t;
            iconRes = icon_res;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.set, null);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showdialog = new Dialog(getActivity(), R.style.NoBorderDialog);
        showdialog.setContentView(R.layout.wait_progress);
        // The views are looked up through the activity rather than the inflated view. This works
        // because the fragment's view is already attached when onActivityCreated runs.
        danceBtn = (ToggleButton) getActivity().findViewById(R.id.switchbtn0);
        lightview = (ListView) getActivity().findViewById(R.id.lightview);
        findbtn = (RelativeLayout) getActivity().findViewById(R.id.findbtn);

        // The toggle is set before its listener is attached, so restoring its state does not start
        // or stop the dance thread.
        if (config.isdance)
            danceBtn.setChecked(true);
        else
            danceBtn.setChecked(false);

        findbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                config.SendMsg(mHandler, config.BLE_SCAN_START, (byte) 0x00);
                showdialog.show();
            }
        });
        // config.danceThread is created only when none exists and is set to null after exit(), so
        // repeated toggles never run two threads at once.
        danceBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.isdance = isChecked;
                if (isChecked) {
                    if (config.danceThread == null) {
                        config.danceThread = new danceMusic();
                        config.danceThread.start();
                    }
                } else {
                    if (config.danceThread != null) {
                        config.danceThread.exit();
                        config.danceThread = null;
                    }
                }
            }
        });

        listItem = new ArrayList<HashMap<String, Object>>();
        // The adapter keeps a reference to listItem, so UpdateList and deleteItem change that same
        // list in place rather than replacing it.
        listItemAdapter = new SimpleAdapter(getActivity(), listItem,
                R.layout.light_item,
                new String[]{"lightname"},
                new int[]{R.id.lightname});

        lightview.setAdapter(listItemAdapter);
        lightview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                config.curBulb = position;
                Intent intent = new Intent();
                intent.setClass(getActivity(), editActivity.class);
                FindActivity.this.startActivity(intent);
            }
        });
        UpdateList();

        // Returning false leaves the long click unconsumed, so the context menu still opens after
        // curBulb has been set.
        lightview
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                   int position, long id) {
                        config.curBulb = position;
                        return false;
                    }
                });
        lightview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(getResources().getString(R.string.edit));
                menu.add(0, 0, 0, getResources().getString(R.string.edit));
                // Item ids 0 and 1 are the cases that onContextItemSelected handles.
                menu.add(0, 1, 0, getResources().getString(R.string.delete));
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LocalService sends the scan-stop message to findHandler in preference to
        // config.Mhandler, so registering here routes it to this fragment.
        config.findHandler = mHandler;
    }

    /**
     * Row i shows config.lights.get(i), so list positions and light indices stay equal. Click
     * handlers rely on this to turn a position into config.curBulb.
     */
    public void UpdateList() {
        listItem.clear();
        for (int i = 0; i < config.lights.size(); i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("lightname", config.lights.get(i).name);
            listItem.add(map);
        }
        listItemAdapter.notifyDataSetChanged();
    }

    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                Intent intent = new Intent();
                intent.setClass(getActivity(), editActivity.class);
                startActivity(intent);
                break;
            case 1:
                // The same index is removed from config.lights and from the list rows, keeping
                // them aligned. Lights after it move down one index, and those indices are the
                // tags BluetoothLeService uses. curBulb then falls back to 0.
                config.lights.remove(config.curBulb);
                deleteItem(config.curBulb);
                config.curBulb = 0;
                config.WriteList();
                break;
        }
        return super.onContextItemSelected(item);
    }

    public void deleteItem(int item) {
        listItem.remove(item);
        listItemAdapter.notifyDataSetChanged();
    }


}
