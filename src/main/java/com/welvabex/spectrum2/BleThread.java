/*
 * Runs a Bluetooth LE worker thread with its own Looper: every request to the lights arrives as a
 * Message on mHandler, is turned into a byte command, and is written to that light's GATT
 * characteristic through config.mBluetoothLeService. Replies come back on the same handler and
 * drive the next step. A connect pass syncs each light in turn: time, then name, then version,
 * then status. A firmware upgrade exchanges start and stop commands with the light, and the
 * light's answers decide each next step. All per-light state lives in the shared config.lights
 * list, indexed by the same tag used for service calls, and Thread.sleep inside handlers spaces
 * out consecutive writes.
 */
package com.welvabex.spectrum2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BleThread extends Thread {

	/**
	 * Created in run() on this thread's Looper, so it is null until the thread has started;
	 * scanLeDevice and SynState post to it and need it set.
	 */
	private Handler mHandler = null;

	/**
	 * Holds the notify characteristic most recently found by displayGattServices; AnalyDiscovered
	 * enables notifications on it right after discovery for the same tag.
	 */
	private BluetoothGattCharacteristic mGattNotify = null;

	/**
	 * The context argument is not kept; all state this class needs comes from the static config.
	 */
	public BleThread(Context cont) {
	}

	/**
	 * Asks the service to read the version characteristic; the result comes back as
	 * ACTION_DATA_VER and is handled by AnalyDataVer.
	 */
	private void SynVer(int tag) {
		config.mBluetoothLeService.readCharacteristic(tag,
				config.lights.get(tag).mGattReadVer);
	}

	/**
	 * Reads the name characteristic; the reply arrives as ACTION_DATA_NAME and AnalyDataName then
	 * continues the sync chain with SynVer.
	 */
	private void SynName(int tag) {
		config.mBluetoothLeService.readCharacteristic(tag,
				config.lights.get(tag).mGattServer);
	}

	/**
	 * Sends a 9-byte status request; byte 1 holds the total length minus 4, which AnalyAvailable
	 * uses to know when a reply is complete. The reply with code 0x04 updates the light's colour,
	 * brightness and nfc fields.
	 */
	private void GetStatus(int tag) {
		byte[] cmd = new byte[9];
		cmd[0] = 0x0f;
		cmd[1] = (byte) 0x05;
		cmd[2] = (byte) 0x04;
		cmd[6] = (byte) 0x05;
		cmd[7] = (byte) 0xff;
		cmd[8] = (byte) 0xff;
		config.lights.get(tag).mGattWrite.setValue(cmd);
		config.mBluetoothLeService.writeCharacteristic(tag,
				config.lights.get(tag).mGattWrite);
	}

	/**
	 * Sends the phone's local clock to the light as a 16-byte command, built in shorts so byte
	 * values above 127 add as positive numbers in the checksum.
	 */
	private void SynTime(int tag) {
		Calendar cal = Calendar.getInstance();

		short[] cmd = new short[16];
		cmd[0] = 0x0f;
		cmd[1] = 0x0c;
		cmd[2] = 0x01;
		cmd[4] = (short) cal.get(Calendar.SECOND);
		cmd[5] = (short) cal.get(Calendar.MINUTE);
		cmd[6] = (short) cal.get(Calendar.HOUR_OF_DAY);
		cmd[7] = (short) cal.get(Calendar.DAY_OF_MONTH);

		// Calendar months count from 0, so one is added to send January as 1.
		cmd[8] = (short) (cal.get(Calendar.MONTH) + 1);
		// The year goes as high byte then low byte, e.g. 4660 becomes 18 and 52.
		cmd[9] = (short) (cal.get(Calendar.YEAR) / 256);
		cmd[10] = (short) (cal.get(Calendar.YEAR) % 256);

		cmd[14] = 0xff;
		cmd[15] = 0xff;

		// Checksum used by every command here: 1 plus the bytes from index 2 up to the one before
		// the checksum slot, keeping the low 8 bits, followed by two 0xff trailer bytes.
		int sum = 1;
		for (int i = 2; i < 13; i++) {
			sum += cmd[i];
		}
		cmd[13] = (short) (sum & 0xFF);
		for (int i = 0; i < cmd.length; i++) {
			System.out.printf("%02x ", cmd[i]);
		}
		System.out.printf("\n");
		System.out.printf("size=%d ,send syntime...%d\n", config.lights.size(),
				tag);

		// Without a write characteristic the light has not finished service discovery, so nothing
		// is sent and the sync pass will retry on its next visit.
		if (config.lights.get(tag).mGattWrite != null) {
			byte[] value = new byte[cmd.length];
			for (int i = 0; i < cmd.length; i++)
				value[i] = (byte) (cmd[i] & 0xFF);
			config.lights.get(tag).mGattWrite.setValue(value);
			config.mBluetoothLeService.writeCharacteristic(tag,
					config.lights.get(tag).mGattWrite);
		}
	}

	/**
	 * Starts an LE scan and schedules its own stop 5000 ms later on mHandler, telling both the
	 * find and main screens that scanning ended; passing false stops at once.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					config.mBluetoothAdapter.stopLeScan(mLeScanCallback);
					System.out.println("stop scan 222");
					if (config.findHandler != null)
						config.findHandler.sendEmptyMessage(config.BLE_SCAN_STOP);
					if (config.Mhandler != null)
						config.Mhandler.sendEmptyMessage(config.BLE_SCAN_STOP);
				}
			}, 5000);

			config.mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			config.mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Marks a light in config.lights as found when its address matches, compared
	 * case-insensitively; only found lights are visited by the SynState pass.
	 */
	private boolean isExist(String addr) {
		for (int i = 0; i < config.lights.size(); i++) {
			if (config.lights.get(i).address.equalsIgnoreCase(addr)) {
				config.lights.get(i).isfind = true;
				return true;
			}
		}
		return false;
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		}
	};

	/**
	 * Returns null until run() has created the handler on this thread.
	 */
	public Handler getHandler() {
		return mHandler;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Walks every service and characteristic the light exposes and stores the ones this class uses
	 * by their short 16-bit id, so later writes know where to go.
	 */
	private void displayGattServices(int tag,
			List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;
		List<BluetoothGattCharacteristic> gattCharacteristics;
		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			System.out.printf("server=%s\n", gattService.getUuid().toString());
			gattCharacteristics = gattService.getCharacteristics();

			// Loops through available Characteristics.
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				System.out.printf("%s\n", gattCharacteristic.getUuid()
						.toString());
				// the leading 32 bits, the short id of a UUID on the Bluetooth base; unlike
				// timestamp(), this takes a UUID of any version
				switch ((int) (gattCharacteristic.getUuid().getMostSignificantBits() >>> 32)) {
				case 0x2A00:
					config.lights.get(tag).mGattServer = gattCharacteristic;
					break;
				case 0xFFF1:
					config.lights.get(tag).mGattReadVer = gattCharacteristic;
					break;
				case 0xFFF3:
					// Finding the write characteristic is what marks the light connected; islink
					// is reset so the sync pass will not count this visit as a missed reply.
					config.lights.get(tag).mConnectionState = config.CONNECTED;
					config.lights.get(tag).islink = 0;
					System.out.printf("Get.......mGattWrites.......%d....\n",
							tag);
					config.lights.get(tag).mGattWrite = gattCharacteristic;
					if (config.lightHandler != null)
						config.lightHandler.sendEmptyMessage(config.STATE_UPDATE);
					break;
				case 0xFFF4:
					mGattNotify = gattCharacteristic;
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Firmware image as one char per byte, filled by download or localUpgrade and consumed by
	 * write2light.
	 */
	private char[] updateData;

	/**
	 * Sends the firmware image in 20-byte packets after checking that the sum of all its bytes
	 * equals config.new_checksum; a mismatch aborts and reports BLE_CHECKSUM_ERROR. It finishes
	 * with StopUpgrade.
	 */
	private void write2light() {
		int cpt = 0;
		System.out.printf("start write length=%d,cpt=%d\n", updateData.length,
				cpt);

		int fcheck = 0;
		for (int j = 0; j < updateData.length; j++) {
			fcheck += updateData[j];
		}

		if (fcheck != config.new_checksum) {
			System.out.println("checksum error");
			config.frameHandler.sendEmptyMessage(config.BLE_CHECKSUM_ERROR);
			return;
		}

		// Packet count rounds up, e.g. 45 bytes gives 2 full packets plus a remainder, so 3
		// packets of 20, 20 and 5 bytes.
		cpt = updateData.length / 20;
		if (updateData.length % 20 != 0)
			cpt++;

		for (int i = 0; i < cpt; i++) {
			try {
				// The 35 ms pause before each packet spaces out the writes, since they are sent
				// back to back on this thread.
				Thread.sleep(35);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (i == cpt - 1) {
				byte[] msg = new byte[updateData.length - i * 20];
				for (int j = 0; j < updateData.length - i * 20; j++) {
					msg[j] = (byte) (updateData[i * 20 + j] & 0xFF);
				}
				senddata(msg);
			} else {
				byte[] msg = new byte[20];
				for (int j = 0; j < 20; j++)
					msg[j] = (byte) (updateData[i * 20 + j] & 0xFF);
				senddata(msg);
			}

			// progress in percent
			Message msg = new Message();
			msg.what = config.BLE_UPGRADE_PROGRESS;
			// Progress is reported before the packet counts as done, so for 3 packets the screen
			// sees 0, 33 and 66, never 100.
			msg.arg1 = i * 100 / cpt;
			config.frameHandler.sendMessage(msg);
		}
		StopUpgrade();
	}

	/**
	 * Writes a raw packet to the light chosen by config.updateID through its version
	 * characteristic, which the upgrade data also travels on.
	 */
	private void senddata(byte[] msg) {
		if (config.lights.get(config.updateID).mGattReadVer != null) {
			config.lights.get(config.updateID).mGattReadVer.setValue(msg);
			config.mBluetoothLeService.writeCharacteristic(config.updateID,
					config.lights.get(config.updateID).mGattReadVer);
		}
	}

	/**
	 * First upgrade command; the light answers with code 0xff and sub-code 0x00, and
	 * AnalyAvailable then sends StartUpgrade2.
	 */
	private void StartUpgrade1() {
		byte[] cmd = new byte[10];
		cmd[0] = 0x0f;
		cmd[1] = 0x06;
		cmd[2] = (byte) 0xff;
		cmd[8] = (byte) 0xff;
		cmd[9] = (byte) 0xff;
		if (config.lights.get(config.updateID).mGattWrite != null) {
			System.out.printf("write start111\n");
			config.lights.get(config.updateID).mGattWrite.setValue(cmd);
			config.mBluetoothLeService.writeCharacteristic(config.updateID,
					config.lights.get(config.updateID).mGattWrite);
		}
	}

	/**
	 * Second upgrade command; the light answers with sub-code 0x01, which makes AnalyAvailable
	 * call write2light to stream the image.
	 */
	private void StartUpgrade2() {
		byte[] cmd = new byte[10];
		cmd[0] = 0x0f;
		cmd[1] = 0x06;
		cmd[2] = (byte) 0xff;
		cmd[4] = 0x01;
		cmd[7] = 0x01;
		cmd[8] = (byte) 0xff;
		cmd[9] = (byte) 0xff;
		if (config.lights.get(config.updateID).mGattWrite != null) {
			System.out.printf("write start222\n");
			config.lights.get(config.updateID).mGattWrite.setValue(cmd);
			config.mBluetoothLeService.writeCharacteristic(config.updateID,
					config.lights.get(config.updateID).mGattWrite);
		}

	}

	/**
	 * Final upgrade command carrying config.new_checksum plus one, wrapped to 16 bits and split
	 * high then low; e.g. 70000 becomes 70001 % 65536 = 4465, sent as 17 and 113. The light
	 * replies with sub-code 0x02 for success or 0x03 for failure.
	 */
	private void StopUpgrade() {
		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		short[] cmd = new short[10];
		cmd[0] = 0x0f;
		cmd[1] = 0x06;
		cmd[2] = 0xff;
		cmd[4] = 0x02;
		cmd[5] = (short) ((config.new_checksum + 1) % 65536 / 256);
		cmd[6] = (short) (((config.new_checksum + 1) % 65536) % 256);
		cmd[8] = 0xff;
		cmd[9] = 0xff;
		// Checksum covers indices 2 to 6 and is stored at index 7, ahead of the 0xff trailer.
		int sum = 1;
		for (int i = 2; i < 7; i++) {
			sum += cmd[i];
		}
		cmd[7] = (short) (sum & 0xFF);

		if (config.lights.get(config.updateID).mGattWrite != null) {
			byte[] value = new byte[cmd.length];
			for (int i = 0; i < cmd.length; i++)
				value[i] = (byte) (cmd[i] & 0xFF);
			config.lights.get(config.updateID).mGattWrite.setValue(value);
			config.mBluetoothLeService.writeCharacteristic(config.updateID,
					config.lights.get(config.updateID).mGattWrite);
		}
	}

	/**
	 * Downloads the image from config.new_url with a plain GET, reading every char into updateData
	 * and also returning it as a string.
	 */
	public String download() {
		StringBuffer sb = new StringBuffer();
		int ch;
		BufferedReader buffer = null;
		try {
			URL url = new URL(config.new_url);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			// one char per byte, line breaks kept: the image is binary
			buffer = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream(), "ISO-8859-1"));
			while ((ch = buffer.read()) != -1) {
				sb.append((char) ch);
			}
			// Each char holds one byte value from 0 to 255, so write2light can rebuild the bytes
			// with & 0xFF.
			updateData = sb.toString().toCharArray();

			System.out.println("resultByte length:+resultByte.length+,strResult length:"
					+ sb.length()
					+ ":"
					+ updateData.length);
			System.out.println("update data byte length:"
					+ sb.toString().getBytes().length + ", char length:"
					+ sb.toString().toCharArray().length);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				buffer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Fetches the image from config.new_url with an HTTP POST and, once it is stored in
	 * updateData, starts the light-side handshake with StartUpgrade1.
	 */
	private void localUpgrade() {
		System.out.printf("url=[%s]\n", config.new_url);
		HttpPost httpRequest = new HttpPost(config.new_url);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse httpResponse = client
					.execute(httpRequest);
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			updateData = strResult.toCharArray();

			System.out.println("resultByte length:+resultByte.length+,strResult length:"
					+ strResult.length()
					+ ":" + updateData.length);
			System.out.println("update data byte length:"
					+ strResult.getBytes().length + ", char length:"
					+ strResult.toCharArray().length);

			StartUpgrade1();

		} catch (Exception e) {
			System.out.println("time out");
			e.printStackTrace();
			// Any download failure is reported to the frame screen with the same message as a bad
			// checksum.
			config.frameHandler.sendEmptyMessage(config.BLE_CHECKSUM_ERROR);
		} finally {
			client.getConnectionManager().shutdown();
		}

	}

	/**
	 * Writes a caller-built request to the current bulb; the reply, code 0x08, is forwarded to
	 * ruleHandler by AnalyAvailable.
	 */
	private void GetRule(byte[] cmd) {
		if (config.lights.get(config.curBulb).mGattWrite != null) {

			config.lights.get(config.curBulb).mGattWrite.setValue(cmd);
			config.mBluetoothLeService.writeCharacteristic(config.curBulb,
					config.lights.get(config.curBulb).mGattWrite);
		}
	}

	/**
	 * Same as GetRule, but the reply code 0x0a goes to timerHandler.
	 */
	private void GetTimer(byte[] cmd) {
		if (config.lights.get(config.curBulb).mGattWrite != null) {

			config.lights.get(config.curBulb).mGattWrite.setValue(cmd);
			config.mBluetoothLeService.writeCharacteristic(config.curBulb,
					config.lights.get(config.curBulb).mGattWrite);
		}
	}

	private void SetTimer(byte[] value) {
		if (config.lights.get(config.curBulb).mGattWrite != null) {
			config.lights.get(config.curBulb).mGattWrite.setValue(value);
			config.mBluetoothLeService.writeCharacteristic(config.curBulb,
					config.lights.get(config.curBulb).mGattWrite);
		}
	}

	/**
	 * Clears isname before sending so the next sync pass reads the light's name again; the reply
	 * code 0x0b notifies editHandler.
	 */
	private void SetReset(byte[] value) {
		if (config.lights.get(config.curBulb).mGattWrite != null) {
			config.lights.get(config.curBulb).isname = false;
			config.lights.get(config.curBulb).mGattWrite.setValue(value);
			config.mBluetoothLeService.writeCharacteristic(config.curBulb,
					config.lights.get(config.curBulb).mGattWrite);
		}
	}

	/**
	 * Writes any given command to the current bulb; closepair also uses it to send its two
	 * commands.
	 */
	private void SetNfc(byte[] value) {
		if (config.lights.get(config.curBulb).mGattWrite != null) {
			config.lights.get(config.curBulb).mGattWrite.setValue(value);
			config.mBluetoothLeService.writeCharacteristic(config.curBulb,
					config.lights.get(config.curBulb).mGattWrite);
		}
	}

	/**
	 * Builds one fixed 16-byte command and sends it to every light whose cmg is 1, pausing 25 ms
	 * before each light whether or not it is sent to.
	 */
	private void SetFlash() {
		short[] cmd = new short[16];
		cmd[0] = 0x0f;
		cmd[1] = 0x0c;
		cmd[2] = 0x0c;

		cmd[4] = 6;
		cmd[6] = 2;

		cmd[14] = 0xff;
		cmd[15] = 0xff;

		int sum = 1;
		for (int i = 2; i < 13; i++) {
			sum += cmd[i];
		}
		cmd[13] = (short) (sum & 0xFF);

		for (int tag = 0; tag < config.lights.size(); tag++) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (config.lights.get(tag).mGattWrite != null
					&& config.lights.get(tag).cmg == 1) {
				byte[] value = new byte[cmd.length];
				for (int i = 0; i < cmd.length; i++)
					value[i] = (byte) (cmd[i] & 0xFF);
				config.lights.get(tag).mGattWrite.setValue(value);
				config.mBluetoothLeService.writeCharacteristic(tag,
						config.lights.get(tag).mGattWrite);
			}
		}
	}

	/**
	 * Sends the same command to every light in the CONNECTED state, pausing 20 ms after each
	 * write.
	 */
	private void SetDance(byte[] cmd) {
		for (int i = 0; i < config.lights.size(); i++) {
			if (config.lights.get(i).mConnectionState == config.CONNECTED) {
				config.lights.get(i).mGattWrite.setValue(cmd);
				config.mBluetoothLeService.writeCharacteristic(i,
						config.lights.get(i).mGattWrite);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends the light's stored colour and brightness in a 14-byte command; the checksum covers
	 * indices 2 to 10.
	 */
	private void SetSlowBR(int p) {
		if (config.lights.get(p).mGattWrite != null) {
			byte[] cmd = new byte[14];
			cmd[0] = 0x0f;
			cmd[1] = 0x0a;
			cmd[2] = 0x0d;
			cmd[4] = (byte) Color.red(config.lights.get(p).Color); // R
			cmd[5] = (byte) Color.green(config.lights.get(p).Color); // G
			cmd[6] = (byte) Color.blue(config.lights.get(p).Color); // B
			cmd[7] = (byte) config.lights.get(p).br;

			cmd[8] = 0x05;
			cmd[12] = (byte) 0xff;
			cmd[13] = (byte) 0xff;

			int sum = 1;
			for (int i = 2; i < 11; i++) {
				sum += cmd[i];
			}
			cmd[11] = (byte) (sum & 0xFF);
			config.lights.get(p).mGattWrite.setValue(cmd);
			config.mBluetoothLeService.writeCharacteristic(p,
					config.lights.get(p).mGattWrite);
		}
	}

	/**
	 * Returns the index in config.lights whose address matches, compared case-insensitively, or
	 * -1.
	 */
	private int GetFromSceneList(String addr) {
		for (int i = 0; i < config.lights.size(); i++) {
			if (config.lights.get(i).address.equalsIgnoreCase(addr))
				return i;
		}
		return -1; // no longer listed
	}

	/**
	 * config.curPointBulb holds indices into config.SceneArray; each entry's brightness, colour
	 * and x/y are copied onto the matching light and sent with SetBR, 30 ms apart. Entries whose
	 * address is not in config.lights are skipped.
	 */
	private void SetSceneBR() {
		for (int i = 0; i < config.curPointBulb.size(); i++) {
			int pos = GetFromSceneList(config.SceneArray.get(
					config.curPointBulb.get(i)).address);
			if (pos < 0)
				continue;
			config.lights.get(pos).br = config.SceneArray.get(config.curPointBulb
					.get(i)).br;
			config.lights.get(pos).Color = config.SceneArray.get(config.curPointBulb
					.get(i)).Color;
			config.lights.get(pos).x = config.SceneArray.get(config.curPointBulb
					.get(i)).x;
			config.lights.get(pos).y = config.SceneArray.get(config.curPointBulb
					.get(i)).y;
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			SetBR(pos, 0);
		}
	}

	/**
	 * The scene's rule is a JSON array of objects with addr, color and br; each listed light is
	 * updated and sent through SetSlowBR. A malformed entry throws JSONException and stops the
	 * remaining entries.
	 */
	private void SetScene(byte sce) {
		String srcrule = config.SceneList.get(sce).rule;
		System.out.println(srcrule);
		try {
			JSONArray mJsonArray = new JSONArray(srcrule);

			for (int i = 0; i < mJsonArray.length(); i++) {
				JSONObject rulebj = mJsonArray.getJSONObject(i);
				String addr = rulebj.getString("addr");
				int pos = GetFromSceneList(addr);
				if (pos < 0)
					continue;
				config.lights.get(pos).Color = rulebj.getInt("color");
				config.lights.get(pos).br = rulebj.getInt("br");
				SetSlowBR(pos);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends colour, brightness and the x/y position, each coordinate split into high and low
	 * bytes, e.g. x = 300 gives 1 and 44. Mode 1 or 2 replaces the brightness byte with 0xfe or
	 * 0xff; any other mode sends the stored br.
	 */
	private void SetBR(int p, int mode) {
		if (config.lights.get(p).mGattWrite != null) {
			byte[] cmd = new byte[17];
			cmd[0] = 0x0f;
			cmd[1] = 0x0d;
			cmd[2] = 0x03;
			cmd[4] = (byte) Color.red(config.lights.get(p).Color); // R
			cmd[5] = (byte) Color.green(config.lights.get(p).Color); // G
			cmd[6] = (byte) Color.blue(config.lights.get(p).Color); // B
			cmd[7] = (byte) config.lights.get(p).br;

			cmd[8] = (byte) (config.lights.get(p).x / 256); // X
			cmd[9] = (byte) (config.lights.get(p).x % 256);
			cmd[10] = (byte) (config.lights.get(p).y / 256); // Y
			cmd[11] = (byte) (config.lights.get(p).y % 256);

			cmd[15] = (byte) 0xff;
			cmd[16] = (byte) 0xff;
			if (mode == 1)
				cmd[7] = (byte) 0xfe;
			else if (mode == 2)
				cmd[7] = (byte) 0xff;
			// Checksum covers indices 2 to 13 and goes at index 14.
			int sum = 1;
			for (int i = 2; i < 14; i++) {
				sum += cmd[i];
			}
			cmd[14] = (byte) (sum & 0xFF);
			for (int i = 0; i < cmd.length; i++) {
				System.out.printf("%x ", cmd[i]);
			}
			System.out.printf("\n");

			config.lights.get(p).mGattWrite.setValue(cmd);
			config.mBluetoothLeService.writeCharacteristic(p,
					config.lights.get(p).mGattWrite);
		}
	}

	/**
	 * Sends the current bulb's name as a 27-byte command; the name's bytes fill indices 4 to 23,
	 * so anything past 20 bytes is dropped, and shorter names leave zeros.
	 */
	private void SetName() {
		byte[] cmd = new byte[27];
		cmd[0] = 0x0f;
		cmd[1] = 0x17;
		cmd[2] = 0x02;
		cmd[25] = (byte) 0xff;
		cmd[26] = (byte) 0xff;

		// getBytes uses the platform's default charset, so the 20-byte limit counts encoded bytes,
		// not characters.
		byte[] buffer = config.lights.get(config.curBulb).name.getBytes();
		for (int i = 0; i < buffer.length; i++) {
			if (i <= 19)
				cmd[4 + i] = buffer[i];
		}
		int sum = 1;
		for (int i = 2; i < 24; i++) {
			sum += cmd[i];
		}
		cmd[24] = (byte) (sum & 0xFF);

		// the command is sent in two packets: 20 bytes, then the remaining 7
		byte[] pkt1 = new byte[20];
		System.arraycopy(cmd, 0, pkt1, 0, pkt1.length);

		if (config.lights.get(config.curBulb).mGattWrite != null) {
			config.lights.get(config.curBulb).mGattWrite.setValue(pkt1);
			config.mBluetoothLeService.writeCharacteristic(config.curBulb,
					config.lights.get(config.curBulb).mGattWrite);
		}
		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		byte[] pkt2 = new byte[7];
		System.arraycopy(cmd, 20, pkt2, 0, pkt2.length);

		if (config.lights.get(config.curBulb).mGattWrite != null) {
			config.lights.get(config.curBulb).mGattWrite.setValue(pkt2);
			config.mBluetoothLeService.writeCharacteristic(config.curBulb,
					config.lights.get(config.curBulb).mGattWrite);
		}
	}

	/**
	 * The byte received is passed as the SetBR mode, so 1 or 2 sets every light to the fixed
	 * brightness values and any other value resends each light's stored settings, 50 ms apart.
	 */
	private void SetAllLight(byte data) {
		for (int i = 0; i < config.lights.size(); i++) {
			SetBR(i, data);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a 157-value rule table: 4 header values, five 30-byte slots from index 4 to 153, the
	 * checksum at 154 and the trailer at 155 and 156. Rules beyond the fifth are not sent; unused
	 * slots are all zero.
	 */
	private void SetRule() {
		int[] cmd = new int[157];
		cmd[0] = 0x0f;
		cmd[1] = 0x99;
		cmd[2] = 0x07;
		cmd[3] = 0x00;

		for (int i = 0; i < 5; i++) {
			if (i < config.rulelist.size()) {
				cmd[i * 30 + 4] = 0x01;

				for (int j = 0; j < 16; j++)
					cmd[i * 30 + 5 + j] = 0x00;
				// Flag byte: bit 7 is the enable flag and bits 0 to 6 are the isday entries, e.g.
				// enabled with isday[0] and isday[2] set gives 0x85.
				cmd[i * 30 + 21] = (config.rulelist.get(i).isEnable == 1) ? 0x80
						: 0x00;

				for (int j = 0; j < 7; j++)
					cmd[i * 30 + 21] |= (config.rulelist.get(i).isday[j] << j);

				cmd[i * 30 + 22] = config.rulelist.get(i).start[0];
				cmd[i * 30 + 23] = config.rulelist.get(i).start[1];
				cmd[i * 30 + 24] = config.rulelist.get(i).end[0];
				cmd[i * 30 + 25] = config.rulelist.get(i).end[1];
				cmd[i * 30 + 26] = Color.red(config.rulelist.get(i).Color);
				cmd[i * 30 + 27] = Color.green(config.rulelist.get(i).Color);
				cmd[i * 30 + 28] = Color.blue(config.rulelist.get(i).Color);
				cmd[i * 30 + 29] = config.rulelist.get(i).br;
				cmd[i * 30 + 30] = 0;
				cmd[i * 30 + 31] = config.rulelist.get(i).fadetime;
				cmd[i * 30 + 32] = 1;
				cmd[i * 30 + 33] = 0;

			} else {
				for (int j = 0; j < 30; j++)
					cmd[4 + i * 30 + j] = 0x00;
			}
		}
		int sum = 1;
		for (int i = 2; i < 154; i++) {
			sum += cmd[i];
		}
		cmd[154] = (sum & 0xFF);
		cmd[155] = 0xff;
		cmd[156] = 0xff;

		// 157 values go out as seven 20-byte packets plus one of 17, 50 ms apart, all to the
		// current bulb.
		for (int i = 0; i < 8; i++) {
			byte[] pktN;
			if (i < 7) {
				pktN = new byte[20];
				for (int j = 0; j < 20; j++) {
					pktN[j] = (byte) (cmd[i * 20 + j] & 0xFF);
				}
			} else {
				pktN = new byte[17];
				for (int j = 0; j < 17; j++) {
					pktN[j] = (byte) (cmd[i * 20 + j] & 0xFF);
				}
			}
			for (int k = 0; k < pktN.length; k++) {
				System.out.printf("%x ", pktN[k]);
			}
			System.out.printf("\n");
			if (config.lights.get(config.curBulb).mGattWrite != null) {
				config.lights.get(config.curBulb).mGattWrite.setValue(pktN);
				config.mBluetoothLeService.writeCharacteristic(config.curBulb,
						config.lights.get(config.curBulb).mGattWrite);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called once the service has found the light's services: it stores the characteristics, sends
	 * the first missing sync step, and turns on notifications so replies reach AnalyAvailable.
	 */
	private void AnalyDiscovered(int tag) {
		System.out.printf("Action Gatt services discovered\n");
		displayGattServices(tag,
				config.mBluetoothLeService.getSupportedGattServices(tag));

		// Only one step is started here; each reply handler then starts the next, so time, name
		// and version follow in that order.
		if (!config.lights.get(tag).istime)
			SynTime(tag);
		else if (!config.lights.get(tag).isname)
			SynName(tag);
		else if (config.lights.get(tag).sn.equals(""))
			SynVer(tag);

		config.mBluetoothLeService
				.setCharacteristicNotification(tag, mGattNotify, true);
	}

	/**
	 * A command may arrive in several notifications, so the fragments are collected in the light's
	 * procmd buffer. lastpos counts the bytes held and cmdlen the expected total.
	 */
	private void AnalyAvailable(int tag, byte[] cmd) {
		if (tag >= config.lights.size())
			return;
		// collect each light's notification fragments until its full command is received
		config.light l = config.lights.get(tag);
		byte[] procmd = l.procmd;
		// A new command starts only with a fragment whose first byte is 0x0f; its byte 1 plus 4 is
		// the full length. A stray fragment while nothing is pending is ignored.
		if (l.lastpos == 0 && cmd[0] == (byte) 0x0f) {
			l.cmdlen = (cmd[1] & 0xFF) + 4;
			System.arraycopy(cmd, 0, procmd, 0, cmd.length);
			l.lastpos = cmd.length;
		} else if (l.lastpos != 0 && l.lastpos + cmd.length < 256) {
			System.arraycopy(cmd, 0, procmd, l.lastpos, cmd.length);
			l.lastpos += cmd.length;
		}

		// Example: a first fragment of 20 bytes with byte 1 equal to 0x15 expects 25 bytes and
		// waits; a 5-byte fragment then completes it.
		if (l.cmdlen != 0 && l.cmdlen == l.lastpos) {
			System.out.printf("tag=%d  ", tag);
			for (int i = 0; i < l.lastpos; i++)
				System.out.printf("%x ", procmd[i]);
			System.out.printf("\n");
		} else {
			// past the expected length the command is lost; the next one starts anew
			if (l.lastpos > l.cmdlen)
				l.lastpos = 0;
			return;
		}

		Message msg;
		Bundle bundler;
		byte[] command;

		// Byte 2 of the assembled command selects the reply type.
		switch (procmd[2]) {
		case 0x01:
			// The time reply confirms the sync and moves on to reading the name.
			config.lights.get(tag).istime = true;
			config.lights.get(tag).islink = 0;
			SynName(tag);
			break;
		case 0x04: // get color,lum
			if (tag >= config.lights.size())
				break;
			config.lights.get(tag).islink = 0;
			config.lights.get(tag).Color = Color.rgb(procmd[4] & 0xFF,
					procmd[5] & 0xFF, procmd[6] & 0xFF);
			config.lights.get(tag).br = procmd[7] & 0xFF;
			config.lights.get(tag).nfc = procmd[12] & 0xFF;
			break;
		case (byte) 0xff:
			msg = new Message();
			msg.what = config.BLE_UPGRADE_COMPLETED;

			// Upgrade replies: sub-code 0x00 and 0x01 advance the handshake, and 0x02 and 0x03
			// report success or failure to the frame screen.
			if (procmd[4] == 0x00) {
				StartUpgrade2();
			} else if (procmd[4] == 0x01) {
				write2light();
			} else if (procmd[4] == 0x02) {
				System.out.println("update successful");
				msg.arg1 = 2;
				config.frameHandler.sendMessage(msg);
			} else if (procmd[4] == 0x03) {
				System.out.println("update failed");
				msg.arg1 = 3;
				config.frameHandler.sendMessage(msg);
			}

			break;
		case 0x08:
			msg = new Message();
			msg.what = config.BLE_GETRULE;
			command = new byte[l.cmdlen];
			System.arraycopy(procmd, 0, command, 0, l.cmdlen);
			bundler = new Bundle();
			bundler.putByteArray("DATA", command);
			msg.setData(bundler);
			config.ruleHandler.sendMessage(msg);
			break;
		case 0x0a:
			msg = new Message();
			msg.what = config.BLE_GETTIMER;
			command = new byte[l.cmdlen];
			System.arraycopy(procmd, 0, command, 0, l.cmdlen);
			bundler = new Bundle();
			bundler.putByteArray("DATA", command);
			msg.setData(bundler);
			config.timerHandler.sendMessage(msg);
			break;
		case 0x0b:
			config.editHandler.sendEmptyMessage(config.BLE_CTRL_RESET);
			break;
		case 0x02:
			config.editHandler.sendEmptyMessage(config.RESPONSE_SETNAME);
			break;
		default:
			break;
		}

		// Reset after any complete command, handled or not, so the next fragment beginning with
		// 0x0f starts a new one.
		l.lastpos = 0;
		l.cmdlen = 0;
	}

	/**
	 * Stores the name read from the light as UTF-8, marks the name step done, saves the list
	 * through config.WriteList, and continues the sync chain with SynVer.
	 */
	private void AnalyDataName(int tag, byte[] cmd) {
		try {
			config.lights.get(tag).name = new String(cmd, "UTF-8");
			config.lights.get(tag).name = config.lights
					.get(tag).name.replace("Delite-", "IQ Bulb-");
			config.lights.get(tag).isname = true;
			config.lights.get(tag).islink = 0;
			if (config.findHandler != null)
				config.findHandler.sendEmptyMessage(config.BLE_SCAN_STOP);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		config.WriteList();
		SynVer(tag);
	}

	/**
	 * Stores the version bytes as a hex serial string, two digits per byte, e.g. 0xA3 becomes
	 * "a3". It then sends GetStatus, which ends the sync chain.
	 */
	private void AnalyDataVer(int tag, byte[] cmd) {
		config.lights.get(tag).sn = "";
		for (int i = 0; i < cmd.length; i++) {
			config.lights.get(tag).sn += Integer
					.toHexString((cmd[i] & 0xFF) / 16);
			config.lights.get(tag).sn += Integer
					.toHexString((cmd[i] & 0xFF) % 16);
		}

		// The first light to report a version while config.new_checksum is 0 becomes the upgrade
		// target, and the frame screen is asked to fetch the version; setting the checksum to 1
		// keeps later lights from replacing it.
		if (config.new_checksum == 0) {
			config.updateID = tag;
			config.new_checksum = 1;
			if (config.frameHandler != null)
				config.frameHandler.sendEmptyMessage(config.NET_GETVER);
		}
		// Version text is built from bytes 11 and 12, e.g. 3 and 18 gives "3.18", which falls in
		// the range checked below.
		config.lights.get(tag).ver = String.format("%d.%02d", cmd[11],
				cmd[12]);

		if (Float.parseFloat(config.lights
				.get(tag).ver) > 3.17f
				&& Float.parseFloat(config.lights.get(tag).ver) < 3.2) {
			config.curBulb = tag;
			closepair();
		}

		GetStatus(tag);
	}

	/**
	 * Sends two fixed commands to config.curBulb through SetNfc, 50 ms apart, with a checksum over
	 * indices 2 to 7 and then over 2 to 6.
	 */
	private void closepair() {
		byte[] cmd = new byte[11];
		cmd[0] = 0x0f;
		cmd[1] = 0x07;
		cmd[2] = 0x05;
		cmd[9] = (byte) 0xff;
		cmd[10] = (byte) 0xff;
		int sum = 1;
		for (int i = 2; i < 8; i++) {
			sum += cmd[i];
		}
		cmd[8] = (byte) (sum & 0xFF);

		SetNfc(cmd);

		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		byte[] val = new byte[10];
		val[0] = 0x0f;
		val[1] = 0x06;
		val[2] = 0x0f;
		val[8] = (byte) 0xff;
		val[9] = (byte) 0xff;
		sum = 1;
		for (int i = 2; i < 7; i++) {
			sum += val[i];
		}
		val[7] = (byte) (sum & 0xFF);

		SetNfc(val);

		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * opCurLight is the light SynState visits next; scanTimes counts completed passes over the
	 * list.
	 */
	private int opCurLight = 0, scanTimes = 0;
	// visits one light per step, then reposts itself until all lights are done
	Runnable SynState = new Runnable() {
		@Override
		public void run() {
			if (opCurLight >= config.lights.size())
				return;
			if (config.mBluetoothLeService == null) {
				System.out.println("mBluetoothLeService error");
			} else {

				if (config.lights.get(opCurLight).isfind) {
					System.out.println("send syn");
					if (config.lights.get(opCurLight).mConnectionState == config.DISCONNECTED) {
						config.mBluetoothLeService
								.connect(
										opCurLight, config.lights.get(opCurLight).address);
					} else if (config.lights.get(opCurLight).mConnectionState == config.CONNECTED) {
						if (!config.lights.get(opCurLight).istime)
							SynTime(opCurLight);
						else if (!config.lights.get(opCurLight).isname)
							SynName(opCurLight);
						else if (config.lights.get(opCurLight).sn
								.equals(""))
							SynVer(opCurLight);
						else
							GetStatus(opCurLight);
					}
				}
				// islink counts visits since the light last answered; reply handlers reset it to
				// 0. A fourth visit without a reply marks the light disconnected and closes its
				// GATT.
				config.lights.get(opCurLight).islink++;
				if (config.lights.get(opCurLight).islink > 3) {
					config.lights.get(opCurLight).islink = 0;
					config.lights.get(opCurLight).mConnectionState = config.DISCONNECTED;
					if (config.lights.get(opCurLight).mBluetoothGatt != null) {
						config.lights.get(opCurLight).mBluetoothGatt.close();
						config.lights.get(opCurLight).mBluetoothGatt = null;
					}
				}

				opCurLight++;
				if (opCurLight < config.lights.size())
					mHandler.postDelayed(this, 150);
				else {
					// After the last light the pass stops posting itself; a new one starts only
					// with BLE_SYNC. Every sixth finished pass asks this handler to start a scan
					// with val 1.
					scanTimes++;
					if (config.lightHandler != null)
						config.lightHandler.sendEmptyMessage(config.STATE_UPDATE);

					if (scanTimes >= 6) {
						scanTimes = 0;
						config.SendMsg(mHandler, config.BLE_SCAN_START, (byte) 1);
					}
				}

			}
		}
	};

	/**
	 * Set by run() so exit() can stop the loop from another thread.
	 */
	private Looper mLooper;

	/**
	 * Quitting the Looper makes Looper.loop() return, which ends run() and the thread.
	 */
	public void exit() {
		if (mLooper != null) {
			mLooper.quit();
			mLooper = null;
		}
	}

	/**
	 * Every handler below runs on this thread, one message at a time, so sleeps inside them delay
	 * all later messages, including queued SynState steps.
	 */
	@Override
	public void run() {
		Looper.prepare();
		mLooper = Looper.myLooper();
		mHandler = new Handler(mLooper) {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				// GATT event messages carry the light index under "TAG"; indices past the end of
				// config.lights are dropped here and in several handlers below.
				case config.ACTION_GATT_DISCONNECTED: // disconnected
					if (msg.getData().getInt("TAG") < config.lights.size())
						config.lights.get(msg.getData().getInt("TAG")).mConnectionState = config.DISCONNECTED;
					break;
				case config.ACTION_GATT_SERVICES_DISCOVERED: // services discovered
					if (msg.getData().getInt("TAG") >= config.lights.size())
						break;
					AnalyDiscovered(msg.getData().getInt("TAG"));
					break;
				case config.ACTION_DATA_AVAILABLE:
					AnalyAvailable(msg.getData().getInt("TAG"), msg.getData()
							.getByteArray("EXTRA_DATA"));
					break;
				case config.ACTION_DATA_NAME:
					AnalyDataName(msg.getData().getInt("TAG"), msg.getData()
							.getByteArray("EXTRA_DATA"));
					break;
				case config.ACTION_DATA_VER:
					AnalyDataVer(msg.getData().getInt("TAG"), msg.getData()
							.getByteArray("EXTRA_DATA"));
					break;
				case config.BLE_SEND_DATA:
					senddata(msg.getData().getByteArray("DATA"));
					break;
				case config.BLE_SEND_STOP:
					StopUpgrade();
					break;
				case config.BLE_SCAN_START:
					// The value sent with the request is stored in config.newmodule before the
					// scan starts.
					config.newmodule = msg.getData().getByte("val");
					config.scanBinder.scanLeDevice(true);
					break;
				case config.BLE_SYNC:
					// Restarts the pass from the first light; running it again mid-pass restarts
					// the index for the same posted runnable.
					opCurLight = 0;
					mHandler.post(SynState);
					break;
				case config.BLE_GETRULE:
					GetRule(msg.getData().getByteArray("val"));
					break;
				case config.BLE_GETTIMER:
					GetTimer(msg.getData().getByteArray("val"));
					break;
				case config.BLE_SETTIMER:
					SetTimer(msg.getData().getByteArray("val"));
					break;
				case config.BLE_NFC:
					SetNfc(msg.getData().getByteArray("val"));
					break;
				case config.BLE_SCENE:
					SetScene(msg.getData().getByte("val"));
					break;
				case config.BLE_CMG:
					SetFlash();
					break;
				case config.BLE_CTRLALL:
					SetAllLight(msg.getData().getByte("val"));
					break;
				case config.BLE_CTRL_RESET:
					SetReset(msg.getData().getByteArray("val"));
					break;
				case config.BLE_SETNAME:
					SetName();
					break;
				case config.BLE_BTN_BR:
					SetBR(config.curBulb, 0);
					break;
				case config.BLE_BTN_SWITCH:
					SetBR(config.curBulb, msg.getData().getByte("val"));
					break;
				case config.BLE_BTN_SCENE_BR:
					SetSceneBR();
					break;
				case config.BLE_CMD_SETRULE:
					SetRule();
					break;
				case config.BLE_CMD_DANCE:
					SetDance(msg.getData().getByteArray("val"));
					break;
				case config.BLE_START_UPGRADE:
					localUpgrade();
					break;
				case config.BLE_DIR_UPGRADE:
					StartUpgrade1();
					break;
				default:
					break;
				}
			}
		};

		Looper.loop();
	}

}
