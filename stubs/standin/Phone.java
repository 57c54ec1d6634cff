/*
 * Stand-in for the phone where Robolectric alone differs from one: the BLE feature, the Bluetooth
 * adapter on (or off until the app switches it on), the permissions the user granted, services
 * bound with their real binders, the app's data folder as an install leaves it, external storage
 * mounted, the launcher that opens the activities the app starts, and its gallery, camera and
 * crop apps. run() lets the phone's clock go on while the app's worker threads do their part.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.welvabex.spectrum2.BluetoothLeService;
import com.welvabex.spectrum2.DBManager;
import com.welvabex.spectrum2.LocalService;
import com.welvabex.spectrum2.MainActivity;
import com.welvabex.spectrum2.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

public class Phone {
	private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

	/** A fresh phone with the app just installed, Bluetooth on or off, and these bulbs in range. */
	public static void setUp(boolean bluetoothOn, Bulb... bulbs) {
		// a new app process: nothing left from an earlier run in this JVM
		if (config.bleThread != null)
			config.bleThread.exit();
		if (config.netThread != null && config.netThread.getHandler() != null)
			config.netThread.getHandler().getLooper().quit();
		if (config.danceThread != null)
			config.danceThread.exit();
		config.bleThread = null;
		config.netThread = null;
		config.danceThread = null;
		config.isdance = false;
		config.lights.clear();
		config.SceneList.clear();
		config.SceneArray.clear();
		config.curPointBulb.clear();
		config.rulelist.clear();
		config.frameHandler = config.lightHandler = config.findHandler = null;
		config.new_checksum = 0;
		config.new_ver = "0.0";
		config.updateID = config.curBulb = config.curpage = 0;

		Bulb.inRange.clear();
		Bulb.inRange.addAll(Arrays.asList(bulbs));

		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.RECORD_AUDIO);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(
				bluetoothOn ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
		bind(app, LocalService.class);
		bind(app, BluetoothLeService.class);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File data = new File(DBManager.DB_PATH);
		File[] old = data.listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();
		data.mkdirs();
	}

	private static void bind(Application app, Class<? extends Service> cls) {
		Intent intent = new Intent(app, cls);
		Service service = Robolectric.buildService(cls, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, cls), service.onBind(intent));
	}

	/** Launches the app, lets its scan run out, and opens the main page it then starts. */
	public static Activity start() {
		screens.clear();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
		settle();
		screens.push(main.start().postCreate(null).resume().visible());
		run(6000);
		return open();
	}

	/** Opens the activity the app started last over the one shown, as the phone does. */
	public static Activity open() {
		settle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			if (!screens.isEmpty())
				screens.peek().pause();
			screens.push(Robolectric.buildActivity(cls, intent).setup());
			settle();
			return screens.peek().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The phone's gallery, camera and crop apps: answers the activity's last request for a result.
	 * The gallery and the camera give the picture, the crop cuts the square middle of the picture
	 * it is handed and scales it to outputX by outputY.
	 */
	public static void answer(Activity activity, Bitmap picture) throws IOException {
		settle();
		ShadowActivity.IntentForResult request;
		do { // plain starts are listed too, with no request code
			request = shadowOf(activity).getNextStartedActivityForResult();
		} while (request.requestCode < 0);
		Intent data = new Intent();
		Uri out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (out == null) {
			out = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "picked.png"));
			data.setData(out);
		}
		if ("com.android.camera.action.CROP".equals(request.intent.getAction())) {
			Bitmap in = BitmapFactory.decodeFile(request.intent.getData().getPath());
			int side = Math.min(in.getWidth(), in.getHeight());
			picture = Bitmap.createScaledBitmap(Bitmap.createBitmap(in, (in.getWidth() - side) / 2,
					(in.getHeight() - side) / 2, side, side), request.intent.getIntExtra("outputX", side),
					request.intent.getIntExtra("outputY", side), true);
		}
		try (FileOutputStream file = new FileOutputStream(out.getPath())) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
		settle();
	}

	/** Lets ms of the phone's clock pass. */
	public static void run(long ms) {
		for (long t = 0; t < ms; t += 50) {
			settle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		settle();
	}

	/** Runs what is due on the main thread and the app's worker threads until all are idle. */
	public static void settle() {
		// the app's worker threads have their loopers before anything is handed to them
		while ((config.bleThread != null && config.bleThread.getHandler() == null)
				|| (config.netThread != null && config.netThread.getHandler() == null))
			Thread.yield();
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			idle(config.bleThread == null ? null : config.bleThread.getHandler());
			idle(config.netThread == null ? null : config.netThread.getHandler());
			// a finished activity goes, and the one below it shows again
			boolean closed = false;
			while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
				screens.pop().pause().stop().destroy();
				if (!screens.isEmpty())
					screens.peek().resume();
				closed = true;
			}
			if (!closed && shadowOf(Looper.getMainLooper()).isIdle())
				return;
		}
	}

	private static void idle(Handler worker) {
		if (worker != null && worker.getLooper().getThread().isAlive())
			shadowOf(worker.getLooper()).idle();
	}
}
