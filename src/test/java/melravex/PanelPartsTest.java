/*
 * Checks three parts the main panel is built from: the step histories, the polled input and the
 * number selectors. The history test stores values equal to their step index, so assertListing can
 * check each listed entry against step() by value alone. The input test calls the listener methods
 * directly and then poll(); queries show a key or button only after that poll. The selector test
 * goes through each selector's own text field, focus listeners and buttons, so every case takes
 * the same commit path a user's edit would.
 */
package melravex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.function.IntUnaryOperator;

import org.junit.jupiter.api.Test;

/** The parts MainPanel is built from; it needs a display. */
class PanelPartsTest {
	/**
	 * A panel instance is needed because MainPanel.History is an inner class and the selector test
	 * reads the panel's selectors.
	 */
	MainPanel p = new MainPanel();

	/** Each listed entry, oldest first, holds the step that step() names for it. */
	static void assertListing(int size, IntUnaryOperator order, IntUnaryOperator step, IntUnaryOperator stored) {
		// Starts below every stored value, since the first value the test stores is 0.
		int last = -1;
		for (int i = 0; i < size; i++) {
			// order maps a listing position i to a storage slot k, so no layout of the slots is
			// assumed.
			int k = order.applyAsInt(i);
			// The callers' stored values equal the step number, so this checks that step(k) names
			// the step actually saved in slot k.
			assertEquals(stored.applyAsInt(k), step.applyAsInt(k));
			// Strictly rising values mean the listing runs oldest first and holds no step twice.
			assertTrue(stored.applyAsInt(k) > last);
			last = stored.applyAsInt(k);
		}
	}

	@Test
	void historiesListWhatTheyStoredInOrder() {
		// Both histories are inner classes and need an enclosing instance; update n stores x = n -
		// 1 in positions and the same number as a time.
		Sys.History positions = new Sys().new History();
		MainPanel.History times = p.new History();
		for (int n = 1; n <= 1234; n++) {
			positions.update(new Vec3d(n - 1, 0, 0));
			times.update((double) n - 1);
			// steps counts every update, while size() counts only the entries kept.
			assertEquals(n, positions.steps);
			// Checks every step up to 9, at multiples of 37, around 100 and 111, and after the
			// last update.
			if (n < 10 || n % 37 == 0 || n == 100 || n == 111 || n == 1234) {
				Sys.History r = positions;
				// Casting x back to int recovers the step number stored with that update.
				assertListing(r.size(), r::order, r::step, k -> (int) r.get(k).x);
				assertListing(times.size(), times::order, times::step, k -> (int) times.get(k));
			}
		}
		// the newest ten steps, ten each 10 and 100 steps apart, and one 1000 apart
		assertEquals(31, positions.size());
		// After the same number of updates both kinds of history keep the same number of entries.
		assertEquals(positions.size(), times.size());
	}

	/**
	 * A KEY_PRESSED or KEY_RELEASED event for the A key, with the panel as source and zero time
	 * and modifiers.
	 */
	KeyEvent key(int id) {
		return new KeyEvent(p, id, 0, 0, KeyEvent.VK_A, 'a');
	}

	@Test
	void inputReportsPressHoldAndReleaseOncePerPoll() {
		Input in = new Input();
		// With repeat off, a second press while the key is held must not count as a new press.
		in.allowKeyRepeat(false);
		in.keyPressed(key(KeyEvent.KEY_PRESSED));
		// Events wait for poll(), so the key is not down yet.
		assertFalse(in.keyDown(KeyEvent.VK_A));
		in.poll();
		assertTrue(in.keyDown(KeyEvent.VK_A) && in.keyPressed(KeyEvent.VK_A));
		// a repeat while held is no new press
		in.keyPressed(key(KeyEvent.KEY_PRESSED));
		in.poll();
		assertTrue(in.keyDown(KeyEvent.VK_A));
		assertFalse(in.keyPressed(KeyEvent.VK_A));
		in.keyReleased(key(KeyEvent.KEY_RELEASED));
		in.poll();
		assertFalse(in.keyDown(KeyEvent.VK_A));
		assertTrue(in.keyReleased(KeyEvent.VK_A));
		in.poll();
		// keyReleased holds for one poll only; the next poll clears it.
		assertFalse(in.keyReleased(KeyEvent.VK_A));
		// a tap within one poll shows both
		in.keyPressed(key(KeyEvent.KEY_PRESSED));
		in.keyReleased(key(KeyEvent.KEY_RELEASED));
		in.poll();
		// Press and release in the same poll both show while keyDown ends false, so a quick tap is
		// not lost.
		assertTrue(in.keyPressed(KeyEvent.VK_A) && in.keyReleased(KeyEvent.VK_A));
		assertFalse(in.keyDown(KeyEvent.VK_A));

		// MouseEvent.BUTTON3 has the value 3, the number the mouse queries below use.
		in.mousePressed(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, 4, 5, 1, false, MouseEvent.BUTTON3));
		in.mouseDragged(new MouseEvent(p, MouseEvent.MOUSE_DRAGGED, 0, 0, 7, 9, 1, false, MouseEvent.BUTTON3));
		in.poll();
		assertTrue(in.mouseDown(3) && in.mousePressed(3));
		assertFalse(in.mouseDown(1));
		// After poll the position is the drag's, not the press's.
		assertEquals(7, in.mouseX());
		assertEquals(9, in.mouseY());
		in.poll();
		assertTrue(in.mouseDown(3));
		assertFalse(in.mousePressed(3));
		in.mouseReleased(new MouseEvent(p, MouseEvent.MOUSE_RELEASED, 0, 0, 7, 9, 1, false, MouseEvent.BUTTON3));
		in.poll();
		assertTrue(in.mouseReleased(3));
		assertFalse(in.mouseDown(3));
	}

	@Test
	void selectorsClampAndKeepTheirValueForText() {
		MainPanel.NumberSelector steps = p.stepsSelector;
		// Zero steps is below the lower bound of 1, so the value is clamped to 1.
		steps.field.setText("0");
		steps.field.postActionEvent();
		assertEquals(1, steps.getValue());
		// The dec button cannot go under that bound either.
		steps.dec.doClick();
		assertEquals(1, steps.getValue());

		// leaving the field commits the text, and text that is no number keeps the value
		steps.field.setText("12");
		// Calling the focus listeners directly commits the text without real keyboard focus.
		FocusEvent lost = new FocusEvent(steps.field, FocusEvent.FOCUS_LOST);
		for (FocusListener l : steps.field.getFocusListeners())
			l.focusLost(lost);
		assertEquals(12, steps.getValue());
		steps.field.setText("twelve");
		steps.field.postActionEvent();
		assertEquals(12, steps.getValue());
		// After rejecting the text, the field is rewritten with the kept value, right-aligned 12
		// wide with no decimals.
		assertEquals(String.format("%12.0f", 12.0), steps.field.getText());

		// the step size has no lower bound
		p.hSelector.field.setText("-2.5");
		p.hSelector.field.postActionEvent();
		assertEquals(-2.5, p.hSelector.getValue());
		p.hSelector.dec.doClick();
		// Each dec click divides by 10^0.2, five clicks per factor of ten: -2.5 / 1.585 is about
		// -1.577.
		assertEquals(-2.5 / Math.pow(10, 0.2), p.hSelector.getValue(), 1e-12);
	}
}
