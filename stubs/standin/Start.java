/*
 * The start: launches the app on the phone stand-in with two stand-in bulbs in range, lets the
 * scan and a sync run on Robolectric's clock, prints what the bulb list shows and saves the
 * screen to target/start.png. Run by the README's start command, not by the test suite.
 */
package standin;

import android.app.Activity;
import android.app.ActivityGroup;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvabex.spectrum2.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Phone.setUp(true, new Bulb("DELIGHT", "C4:BE:84:00:00:01", "Desk lamp", 3, 25),
				new Bulb("SATECHILED-1", "C4:BE:84:00:00:02", "Hall strip", 3, 30));
		Activity frame = Phone.start();
		Phone.run(4000);

		Activity lights = ((ActivityGroup) frame).getLocalActivityManager().getActivity("1");
		ListView list = (ListView) lights.findViewById(R.id.lightlist);
		System.out.println("Bulb list:");
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.printf("  %-12s %-13s brightness %d%n",
					((TextView) row.findViewById(R.id.lightname)).getText(),
					row.findViewById(R.id.colorbtn).isEnabled() ? "connected" : "not connected",
					((SeekBar) row.findViewById(R.id.seekbr)).getProgress());
		}

		View screen = frame.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/start.png");
	}
}
