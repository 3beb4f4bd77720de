/*
 * Checks the application window end to end: each test builds a new Main, takes its MainPanel and
 * mostly runs runSystem on a daemon thread, so settings, buttons and injected mouse and key events
 * pass through the program's own frame loop. The loop's input polling serves as a clock: frames(n)
 * waits for the input buffer index to change n times, and pause() clears run and then waits three
 * frames. Checks read the simulation state directly, or paint the panel into an image with shot()
 * and count pixels of a colour. Modal error dialogs are answered by dialog(), which waits until
 * the held thread is inside the modal wait, and stop() pauses every panel and disposes every
 * window after each test.
 */
package melravex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * One test for each thing the window does, through a MainPanel that Main builds, with runSystem
 * on a daemon thread, so that each goes through the program's own loop. Needs a display.
 */
class WindowTest {
	/**
	 * Built anew before each test, so no test sees another's simulation or settings.
	 */
	Main main;
	MainPanel p;

	@BeforeAll
	static void pointerAway() throws AWTException {
		// The real pointer stays off the windows, so only the events the tests send move it there.
		// Loaded now, MouseEvent cannot wait on a toolkit thread that waits on it.
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		new Robot().mouseMove(screen.width - 1, screen.height - 1);
		MouseEvent.getMouseModifiersText(0);
	}

	@BeforeEach
	void start() {
		// a Load Error dialog at start would hold the constructor
		main = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new Main());
		p = main.mainPanel;
	}

	@AfterEach
	void stop() {
		// Windows opened by newWindow run their own panel, so each is paused before its window is
		// disposed.
		for (Window w : Window.getWindows()) {
			if (w instanceof MainPanel.NewWindowThread)
				((MainPanel.NewWindowThread) w).mainPanel.run.setSelected(false);
			w.dispose();
		}
		// The panel of this test is paused too, stopping its loop from stepping after the windows
		// are gone.
		p.run.setSelected(false);
	}

	Thread loop() {
		Thread t = new Thread(p::runSystem);
		// As a daemon, a loop thread left running does not keep the JVM from exiting.
		t.setDaemon(true);
		t.start();
		return t;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 2 ms and fails after 20 s, so a missed condition ends the test instead of
		// hanging it.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(2);
		}
	}

	/** Each frame of the loop polls the input once, which swaps its two buffers. */
	void frames(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			// current flips on each poll, so a change marks one whole frame.
			int current = p.input.current;
			waitFor(() -> p.input.current != current);
		}
	}

	void pause() throws InterruptedException {
		p.run.setSelected(false);
		// Three frames give the loop time to notice that run is off and to finish a frame already
		// under way.
		frames(3);
	}

	void mouse(int id, int button, int x, int y) {
		// dispatchEvent hands the event to the panel's own listeners, as an event from the system
		// would be.
		p.dispatchEvent(new MouseEvent(p, id, System.currentTimeMillis(), 0, x, y, 1, false, button));
	}

	void key(int id, int code) {
		p.dispatchEvent(new KeyEvent(p, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	BufferedImage shot() throws Exception {
		BufferedImage im = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
		// invokeAndWait runs paintComponent on the event dispatch thread and returns once the
		// image is finished.
		SwingUtilities.invokeAndWait(() -> {
			Graphics g = im.getGraphics();
			p.paintComponent(g);
			g.dispose();
		});
		return im;
	}

	static int count(BufferedImage im, Color c, int x0, int y0, int x1, int y1) {
		int n = 0;
		// Bounds are clamped to the image, so a box around a point near an edge is still safe to
		// pass.
		for (int x = Math.max(x0, 0); x <= Math.min(x1, im.getWidth() - 1); x++)
			for (int y = Math.max(y0, 0); y <= Math.min(y1, im.getHeight() - 1); y++)
				if ((im.getRGB(x, y) & 0xffffff) == (c.getRGB() & 0xffffff))
					++n;
		return n;
	}

	static int count(BufferedImage im, Color c) {
		// The far bounds lie one past the image, which the clamping absorbs.
		return count(im, c, 0, 0, im.getWidth(), im.getHeight());
	}

	/** Waits till the caller is held by the dialog with this title, then closes it and gives its message. */
	static Object dialog(String title, Thread caller) throws InterruptedException {
		// An array lets the lambda keep the dialog it finds.
		JDialog[] found = {null};
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
					found[0] = (JDialog) w;
			// closed before the caller waits, the dialog would never let it go
			return found[0] != null && caller.getState() == Thread.State.WAITING && Arrays.stream(caller.getStackTrace())
					.anyMatch(e -> e.getClassName().equals("java.awt.WaitDispatchSupport"));
		});
		// The option pane is the first component of the dialog's content pane.
		JOptionPane pane = (JOptionPane) found[0].getContentPane().getComponent(0);
		// Setting the value on the event thread closes the dialog and lets the held thread go on.
		SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
		return pane.getMessage();
	}

	static ByteArrayInputStream text(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void startShowsTheBundledSystemsRunning() throws Exception {
		assertEquals("N-Body Simulation", main.getTitle());
		assertTrue(main.isShowing());
		// Three systems are bundled; the first is selected and loaded into s.
		assertEquals(3, p.systemList.list.getModel().getSize());
		assertEquals(0, p.systemList.list.getSelectedIndex());
		assertEquals("Sun, Earth and Moon", p.systemList.list.getSelectedValue());
		assertEquals(List.of("Sun", "Earth", "Moon"), p.s.name);
		assertEquals("Moon", p.particleList.list.getModel().getElementAt(2));
		assertTrue(p.run.isSelected());
		for (Window w : Window.getWindows())
			assertFalse(w instanceof JDialog && w.isShowing());
		loop();
		// Elapsed time growing shows the loop is stepping.
		waitFor(() -> p.s.getElapsedTime() > 0);
	}

	@Test
	void runsBySettingsAndStopsWhenPaused() throws Exception {
		loop();
		// Each step is now 10 s.
		p.hSelector.field.setText("10");
		p.hSelector.field.postActionEvent();
		p.stepsSelector.field.setText("2");
		p.stepsSelector.field.postActionEvent();
		// inc multiplies by 10^0.2, so 2 becomes about 3.17, which gives 3 whole steps per frame.
		p.stepsSelector.inc.doClick();
		assertEquals(2 * Math.pow(10, 0.2), p.stepsSelector.getValue(), 1e-12);
		p.fpsSelector.field.setText("5");
		p.fpsSelector.field.postActionEvent();
		// the smallest growth seen between frames, as a late frame may be caught up at once
		double least = Double.MAX_VALUE;
		for (int i = 0; i < 5; i++) {
			double last = p.s.getElapsedTime();
			waitFor(() -> p.s.getElapsedTime() != last);
			Thread.sleep(50);
			// The first interval is skipped, as it may straddle the change of settings.
			if (i > 0)
				least = Math.min(least, p.s.getElapsedTime() - last);
		}
		// 10 s a step times 3 steps a frame gives 30 s a frame.
		assertEquals(10 * 3, least, 1e-6);

		p.run.doClick();
		pause();
		double paused = p.s.getElapsedTime();
		Thread.sleep(500);
		// Exact equality: no step at all is taken while paused.
		assertEquals(paused, p.s.getElapsedTime());
	}

	@Test
	void singleStepTakesOneStepAndPauses() throws Exception {
		loop();
		waitFor(() -> p.s.getElapsedTime() > 0);
		p.singleStep.doClick();
		// singleStep also turns run off.
		assertFalse(p.run.isSelected());
		frames(3);
		double t = p.s.getElapsedTime();
		p.singleStep.doClick();
		frames(3);
		// One step of the default 3600 s over three frames.
		assertEquals(t + 3600, p.s.getElapsedTime());
		frames(3);
		// And no further step follows while paused.
		assertEquals(t + 3600, p.s.getElapsedTime());
	}

	@Test
	void resetTimeStartsTheSystemAgainAndKeepsTheSettings() throws Exception {
		loop();
		waitFor(() -> p.s.getElapsedTime() > 0);
		// A setting changed before the reset must survive it.
		p.stepsSelector.setValue(7);
		pause();
		p.resetTime.doClick();
		waitFor(() -> p.s.getElapsedTime() == 0);
		// sysVec holds the loaded starting values, so s is compared with those.
		assertEquals(p.sysVec.get(0).r.get(1).x, p.s.r.get(1).x);
		assertEquals(p.sysVec.get(0).v.get(1).y, p.s.v.get(1).y);
		// Both histories start over from zero steps.
		assertEquals(0, p.s.history.get(1).steps);
		assertEquals(0, p.timeHistory.steps);
		assertEquals(7, p.stepsSelector.getValue());
	}

	@Test
	void resetAllBringsBackTheSystemsSettings() throws Exception {
		loop();
		waitFor(() -> p.s.getElapsedTime() > 0);
		pause();
		p.hSelector.setValue(1);
		p.stepsSelector.setValue(7);
		p.fpsSelector.setValue(2);
		// Names start shown in the first system, so the reset has to turn them back on.
		p.showNames.doClick();
		p.resetAll.doClick();
		waitFor(() -> p.s.getElapsedTime() == 0 && p.showNames.isSelected());
		assertEquals(p.sysVec.get(0).r.get(2).y, p.s.r.get(2).y);
		// The first bundled system's own step size, steps per frame and frames per second come
		// back.
		assertEquals(3600, p.hSelector.getValue());
		assertEquals(100, p.stepsSelector.getValue());
		assertEquals(30, p.fpsSelector.getValue());
	}

	@Test
	void choosingASystemRunsIt() throws Exception {
		loop();
		p.systemList.list.setSelectedIndex(1);
		// The particle list showing the new system's first body means the loop has switched
		// systems.
		waitFor(() -> "Star A".equals(p.particleList.list.getModel().getElementAt(0)));
		assertEquals("Binary star with a planet", p.s.sysName);
		assertEquals(3, p.particleList.list.getModel().getSize());
		waitFor(() -> p.s.getElapsedTime() > 0);
	}

	@Test
	void clickingABodySelectsAndRingsIt() throws Exception {
		loop();
		// Turns the names off, as the first system shows them, so white pixels near the Earth can
		// only come from the selection ring.
		p.showNames.doClick();
		pause();
		BufferedImage before = shot();
		Vec3d earth = p.s.tr.get(1);
		int x = (int) earth.x, y = (int) earth.y;
		assertEquals(0, count(before, Color.white, x - 3, y - 3, x + 3, y + 3));
		// A move and two frames first, so the loop knows where the pointer is before the press.
		mouse(MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, x, y);
		frames(2);
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, x, y);
		waitFor(() -> p.particleList.list.getSelectedIndex() == 1);
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, x, y);
		assertTrue(count(shot(), Color.white, x - 3, y - 3, x + 3, y + 3) > 0);

		// Selecting another body in the list takes the ring away from the Earth.
		p.particleList.list.setSelectedIndex(0);
		assertEquals(0, count(shot(), Color.white, x - 3, y - 3, x + 3, y + 3));
	}

	@Test
	void loadSystemsReplacesTheListOrTellsTheErrorAndKeepsIt() throws Exception {
		// The one-body file replaces the list, and setSystem loads its system into s.
		assertTrue(p.readSystems(text("Pair 2d 0 0 1e3 1 1 30 false\nA xy 0 0 xy 0 0 1e10 1 255 0 0\n")));
		p.setSystem();
		assertEquals(1, p.systemList.list.getModel().getSize());
		assertEquals("Pair", p.s.sysName);

		// Read on another thread, as the modal error dialog would hold the test itself.
		FutureTask<Boolean> bad = new FutureTask<>(
				() -> p.readSystems(text("Pair 2d 0 0 1e3 1 1 30 false\nA xy 0 zero xy 0 0 1 1 255 0 0\n")));
		Thread reader = new Thread(bad);
		reader.start();
		assertEquals("error loading file at line 2, column 8: \"zero\"\n", dialog("Load Error", reader));
		// A failed read returns false and leaves the earlier list as it was.
		assertFalse(bad.get(20, TimeUnit.SECONDS));
		assertEquals("Pair", p.systemList.list.getModel().getElementAt(0));
		assertEquals(1, p.sysVec.size());

		// with no file chooser the loop turns to the JNLP service, which only Web Start serves
		p.fc = null;
		// The loop thread is the one the Load Error dialog holds.
		Thread loop = loop();
		p.loadSystems.doClick();
		assertEquals("Unable to Load Files", dialog("Load Error", loop));
		double t = p.s.getElapsedTime();
		// Once the dialog is closed, the loop steps again.
		waitFor(() -> p.s.getElapsedTime() > t);
		assertEquals(1, p.sysVec.size());
	}

	@Test
	void theChosenStepMethodSteps() throws Exception {
		assertEquals(34, p.methodList.list.getModel().getSize());
		assertSame(Sys.Method.CHIN4C, p.methodList.list.getSelectedValue());
		loop();
		// The list follows Sys.Method order, so ordinal() is a method's index in it.
		p.methodList.list.setSelectedIndex(Sys.Method.RK4.ordinal());
		waitFor(() -> p.s.currentMethod == Sys.Method.RK4);
		double t = p.s.getElapsedTime();
		waitFor(() -> p.s.getElapsedTime() > t);
	}

	@Test
	void testMethodRunsASecondCopyAtHalfTheStep() throws Exception {
		loop();
		// Statistics are opened so the comparison text with dr(m) can appear.
		p.stat.doClick();
		pause();
		// Switched on while paused, the second copy starts from the same state as s.
		p.testMethod.doClick();
		p.run.doClick();
		waitFor(() -> p.statTextArea.getText().contains("dr(m)"));
		pause();
		// The copies stay level in time and in the number of steps recorded.
		assertEquals(p.s.getElapsedTime(), p.s2.getElapsedTime());
		assertEquals(p.s.history.get(1).steps, p.s2.history.get(1).steps);
		double d = SysTest.dist(p.s.r.get(1), p.s2.r.get(1));
		// The copies drift apart, but by less than 100 km after this short run.
		assertTrue(d > 0 && d < 1e5, "copies " + d + " m apart");
		// the names carry the distance between the copies
		BufferedImage both = shot();
		p.testMethod.doClick();
		// Turning the test off removes the distance from the names, so fewer white pixels remain.
		assertTrue(count(both, Color.white) > count(shot(), Color.white));
	}

	@Test
	void helpShowsTheBundledText() throws Exception {
		loop();
		p.help.doClick();
		waitFor(() -> p.helpFrame.isShowing());
		// The text area must hold the help.txt resource beside MainPanel unchanged.
		String help = new String(MainPanel.class.getResourceAsStream("help.txt").readAllBytes(),
				StandardCharsets.UTF_8);
		assertEquals(help, p.helpTextArea.getText());
		// A second click hides the help frame.
		p.help.doClick();
		waitFor(() -> !p.helpFrame.isShowing());
	}

	@Test
	void statisticsListTheSelectedBodysHistory() throws Exception {
		loop();
		p.stat.doClick();
		waitFor(() -> p.statFrame.isShowing());
		// every frame stops stepping after a second, and the times stay with their steps
		p.stepsSelector.setValue(1e9);
		waitFor(() -> p.s.getElapsedTime() > 0);
		frames(2);
		pause();
		Sys.History r = p.s.history.get(0);
		// Position and time histories hold the same number of steps.
		assertEquals(r.steps, p.timeHistory.steps);
		for (int i = 0; i < r.size(); i++)
			assertEquals(3600.0 * r.step(r.order(i)), p.timeHistory.get(r.order(i)));
		// The statistics text has caught up with the last step once it shows that count.
		waitFor(() -> p.statTextArea.getText().contains("Step           : " + r.steps + "\n"));
		assertTrue(p.statTextArea.getText().contains("Mass(kg)       : 1.98900000e+30\n"));
		String[] lines = p.statTextArea.getText().split("\n");
		assertEquals("History for Sun:", lines[0]);
		// Two heading lines, one line per history entry, then eight summary lines.
		assertEquals(2 + r.size() + 8, lines.length);
		// The first entry is step 0 at time 0.
		assertTrue(lines[2].startsWith(String.format("%6d %13.6e", 0, 0.0)));
		assertTrue(lines[lines.length - 1].startsWith("Average calculation time for Chin 4C (ns)"));
	}

	@Test
	void newWindowRunsItsOwnSystemsPausesThisOneAndStopsWhenClosed() throws Exception {
		loop();
		p.newWindow.doClick();
		// Opening a new window pauses this one.
		assertFalse(p.run.isSelected());
		MainPanel.NewWindowThread w = null;
		for (Window x : Window.getWindows())
			if (x instanceof MainPanel.NewWindowThread && x.isShowing())
				w = (MainPanel.NewWindowThread) x;
		assertEquals("N-Body Simulation (new window)", w.getTitle());
		MainPanel other = w.mainPanel;
		// The new window gets its own list of the three bundled systems.
		assertNotSame(p.sysVec, other.sysVec);
		assertEquals(3, other.sysVec.size());
		waitFor(() -> other.s.getElapsedTime() > 0);

		// The new window's own thread is the one with NewWindowThread code on its stack.
		Thread own = Thread.getAllStackTraces().entrySet().stream().filter(e -> Arrays.stream(e.getValue())
				.anyMatch(f -> f.getClassName().equals(MainPanel.NewWindowThread.class.getName()))).findFirst().get().getKey();
		// Posted to the event queue, so the window's closing handler runs as for a user's close.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
		own.join(20000);
		// Closing ends that thread and disposes the window.
		assertFalse(own.isAlive());
		assertFalse(w.isDisplayable());
	}

	@Test
	void displayOptionsDrawNamesHistoryVelocityAndAcceleration() throws Exception {
		// Both bodies are blue, so any green or red must come from velocity or acceleration lines.
		assertTrue(p.readSystems(text("Show 2d 0 0 10 1 1 30 false\n"
				+ "A xy -2 0 xy 0 0.3 1e11 0.1 0 0 255\nB xy 2 0 xy 0 -0.3 1e11 0.1 0 0 255\n")));
		p.setSystem();
		p.setValues();
		for (int i = 0; i < 3; i++)
			p.s.step(p.h);
		// Recomputed so the accelerations match the positions after the three steps.
		p.s.calc_a(p.s.r, p.s.a);
		BufferedImage plain = shot();
		assertEquals(0, count(plain, Color.green));
		assertEquals(0, count(plain, Color.red));
		p.showVel.doClick();
		p.showAccel.doClick();
		BufferedImage lines = shot();
		assertTrue(count(lines, Color.green) > 20);
		assertTrue(count(lines, Color.red) > 10);
		p.showHistory.doClick();
		// History trails are drawn in the bodies' own blue.
		assertTrue(count(shot(), Color.blue) > count(lines, Color.blue));
		p.showNames.doClick();
		assertTrue(count(shot(), Color.white) > count(lines, Color.white));
	}

	@Test
	void followKeepsTheBodyCentredAndDragPivotsAroundIt() throws Exception {
		loop();
		p.particleList.list.setSelectedIndex(1);
		// Follow the Earth, selected in the list above.
		p.followBox.doClick();
		pause();
		shot();
		// The followed body sits at the panel's centre.
		assertEquals(p.getWidth() / 2, p.s.tr.get(1).x, 1e-6);
		assertEquals(p.getHeight() / 2, p.s.tr.get(1).y, 1e-6);
		double d = SysTest.dist(p.s.viewR, p.s.r.get(1));
		Matrix3d m = p.s.viewM;
		mouse(MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 200, 650);
		frames(2);
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 200, 650);
		mouse(MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON1, 200, 610);
		// The view matrix changing shows the loop has applied the drag.
		waitFor(() -> p.s.viewM.m11 != m.m11);
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 200, 610);
		frames(2);
		// 40 pixels of a 720 pixel high panel tilt the view by 20 degrees
		assertEquals(Math.cos(Math.toRadians(20)), Math.abs(p.s.viewM.m11), 1e-9);
		shot();
		assertEquals(p.getWidth() / 2, p.s.tr.get(1).x, 1e-3);
		assertEquals(p.getHeight() / 2, p.s.tr.get(1).y, 1e-3);
		// The drag turns the view around the body without changing its distance to it.
		assertEquals(d, SysTest.dist(p.s.viewR, p.s.r.get(1)), d * 1e-9);
		// The followed body stays selected.
		assertEquals(1, p.particleList.list.getSelectedIndex());
	}

	@Test
	void draggingPansZoomsAndRotatesAndSpaceHidesThePanels() throws Exception {
		loop();
		mouse(MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 200, 650);
		frames(2);
		Vec3d r = p.s.viewR;
		double z = p.s.zFocus;
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 200, 650);
		mouse(MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON1, 250, 650);
		waitFor(() -> p.s.viewR.x < r.x);
		// Panning moves the view against the drag: 50 px times the units per pixel at the focus,
		// zFocus / scale.
		assertEquals(r.x - 50 * z / p.s.scale, p.s.viewR.x, z * 1e-9);
		assertEquals(r.y, p.s.viewR.y, z * 1e-9);
		// the x axis is drawn right of the centre while a button is held
		int ax = p.getWidth() / 2 + 36, ay = p.getHeight() / 2;
		assertNotEquals(0, shot().getRGB(ax, ay) & 0xffffff);
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 250, 650);
		frames(2);
		// Once the button is released the axes are gone.
		assertEquals(0, shot().getRGB(ax, ay) & 0xffffff);

		// up zooms in
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, 250, 650);
		mouse(MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON3, 250, 610);
		waitFor(() -> p.s.zFocus != z);
		// Each pixel up multiplies zFocus by 0.99; 40 pixels give 0.99^40, about 0.669.
		assertEquals(z * Math.pow(0.99, 40), p.s.zFocus, z * 1e-9);
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3, 250, 610);
		frames(2);

		// sideways turns the view about its centre
		Vec3d before = new Vec3d(p.s.viewR);
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, 250, 610);
		// A sideways drag of one twelfth of the panel height turns the view by 30 degrees, a full
		// turn per panel height.
		mouse(MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON3, 250 + p.getHeight() / 12, 610);
		waitFor(() -> p.s.viewM.m00 < 0.99);
		assertEquals(Math.cos(Math.toRadians(30)), p.s.viewM.m00, 1e-9);
		// Turning leaves the view's centre where it was.
		assertEquals(before.x, p.s.viewR.x);
		assertEquals(before.y, p.s.viewR.y);
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3, 250, 610);

		// Space, pressed and released, hides both side panels, and a second press shows them
		// again.
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_SPACE);
		waitFor(() -> !p.leftPanel.isVisible() && !p.rightPanel.isVisible());
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_SPACE);
		waitFor(() -> p.leftPanel.isVisible() && p.rightPanel.isVisible());
	}
}
