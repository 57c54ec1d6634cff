package com.welvabex.spectrum2;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Bulb;
import standin.Phone;

/** Job 4: the colour disc. */
@RunWith(RobolectricTestRunner.class)
public class ColourDiscTest {

	@Test
	public void theRingAndTheColourButtonsSetTheBulbsColour() {
		Bulb desk = App.bulb("C4:BE:84:00:00:01", "Desk", 25);
		App.startWith(desk);
		colordisc disc = (colordisc) App.press(App.row(0).findViewById(R.id.colorbtn));
		View zoom = disc.findViewById(R.id.imagecolorbg);
		int centre = config.ly_Radius;

		// A point 250 to the right of the centre; the values asserted are what the disc yields
		// there.
		App.touch(zoom, MotionEvent.ACTION_DOWN, centre + 250, centre);
		App.touch(zoom, MotionEvent.ACTION_UP, centre + 250, centre);
		assertEquals(255, desk.red);
		assertEquals(136, desk.green);
		assertEquals(0, desk.blue);

		// The blue button replaces the whole colour, so the red from the ring drops to 0.
		disc.findViewById(R.id.imageViewB).performClick();
		Phone.settle();
		assertEquals(0, desk.red);
		assertEquals(255, desk.blue);
	}

	@Test
	public void theKnobSetsBrightnessAndTheCentreTogglesOffAndFull() {
		Bulb desk = App.bulb("C4:BE:84:00:00:01", "Desk", 25);
		App.startWith(desk);
		colordisc disc = (colordisc) App.press(App.row(0).findViewById(R.id.colorbtn));
		View zoom = disc.findViewById(R.id.imagecolorbg);
		// Both coordinates are equal, so the knob lies on the diagonal, lower right of the centre;
		// with br_Radius 100 and Br_Radius 20 both would be 100 + 70 + 20 = 190.
		int centre = config.ly_Radius, knob = config.br_Radius + (int) (config.br_Radius * Math.cos(Math.PI / 4))
				+ config.Br_Radius;

		// the knob stands at full (200), lower right; dragged to the top it gives 100
		App.touch(zoom, MotionEvent.ACTION_DOWN, knob, knob);
		App.touch(zoom, MotionEvent.ACTION_MOVE, centre, centre - config.br_Radius);
		App.touch(zoom, MotionEvent.ACTION_UP, centre, centre - config.br_Radius);
		assertEquals(100, desk.br);

		// Two taps on the centre: the first turns the brightness to 0, the second back to the full
		// 200.
		App.touch(zoom, MotionEvent.ACTION_DOWN, centre, centre);
		App.touch(zoom, MotionEvent.ACTION_UP, centre, centre);
		assertEquals(0, desk.br);
		App.touch(zoom, MotionEvent.ACTION_DOWN, centre, centre);
		App.touch(zoom, MotionEvent.ACTION_UP, centre, centre);
		assertEquals(200, desk.br);
	}
}
