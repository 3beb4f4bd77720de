/*
 * Turns keyboard, mouse-button, pointer and wheel events from the components passed to
 * addComponent into per-frame snapshots. Listener callbacks write into the next slot of two-slot
 * arrays, and the query methods read the current slot. poll swaps the two slots once per frame.
 * Each state byte holds bit 1 while the key or button is held, bit 2 if it was pressed since the
 * previous poll, and bit 4 if it was released since the previous poll.
 */
package melravex;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class Input implements
	KeyListener,
	MouseListener,
	MouseMotionListener,
	MouseWheelListener
{
	static final int NKEYS = 256;
	static final int NMOUSEBUTTONS = 3;
	
	/**
	 * current is the slot that queries read and next is the slot that callbacks write; the two are
	 * always 0 and 1 in some order.
	 */
	int current = 0;
	int next = 1;
	byte[][] keyState = new byte[2][NKEYS];
	byte[][] mouseState = new byte[2][NMOUSEBUTTONS];
	Point mousePos = new Point(0,0);
	int mouseCurrentWheelRotation = 0;
	int mouseNextWheelRotation = 0;

	boolean allowKeyRepeat = false;
	
	public void addComponent(Component component) {
		component.addKeyListener(this);
		component.addMouseListener(this);
		component.addMouseMotionListener(this);
		component.addMouseWheelListener(this);
	}	
	
	/**
	 * Swapping the slots makes the events gathered since the last poll visible at once. Reducing
	 * the new next slot to bit 1 makes pressed and released last exactly one frame. For example, a
	 * key pressed between polls is 3 in next, so after a poll keyPressed is true, and after the
	 * following poll only keyDown is.
	 */
	public synchronized void poll() {
		current = next;
		next = 1 - current;
		for (int i = 0; i < NKEYS; i++) {
    			keyState[next][i] = (byte)(keyState[current][i] & 1);
		}
		for (int i = 0; i < NMOUSEBUTTONS; i++) {
    			mouseState[next][i] = (byte)(mouseState[current][i] & 1);
		}
		mouseCurrentWheelRotation = mouseNextWheelRotation;
		mouseNextWheelRotation = 0;
	}

	public void allowKeyRepeat(boolean repeat) {
		allowKeyRepeat = repeat;
	}

	public boolean keyDown(int key) {
		return (keyState[current][key] & 1) == 1;
	}
	
	public boolean keyPressed(int key) {
		return (keyState[current][key] & 2) == 2;
	}
	
	public boolean keyReleased(int key) {
		return (keyState[current][key] & 4) == 4;
	}
	
	public boolean mouseDown(int button) {
		return (mouseState[current][button-1] & 1) == 1;
	}
	
	public boolean mousePressed(int button) {
		return (mouseState[current][button-1] & 2) == 2;
	}
	
	public boolean mouseReleased(int button) {
		return (mouseState[current][button-1] & 4) == 4;
	}
	
	public int mouseX() {
		return mousePos.x;
	}
	
	public int mouseY() {
		return mousePos.y;
	}

	public int mouseWheelRotation() {
		return mouseCurrentWheelRotation;
	}

	public synchronized void keyPressed(KeyEvent e) {
		int key = e.getKeyCode();
		if (key >= 0 && key < NKEYS) {
			// Without repeat, an auto-repeat event for a held key only keeps bit 1 set, so
			// keyPressed fires once for each physical press.
			if (allowKeyRepeat == true || (keyState[next][key] & 1) == 0) {
				keyState[next][key] |= 3;				
			} else {
				keyState[next][key] |= 1;
			}
		}
	}
	
	public synchronized void keyReleased(KeyEvent e) {
		int key = e.getKeyCode();
		if (key >= 0 && key < NKEYS) {
			// Clearing only bit 1 keeps bit 2, so a press and a release within one frame still
			// report both keyPressed and keyReleased.
			keyState[next][key] &= 6;
			keyState[next][key] |= 4;
		}
	}
	
	public void keyTyped(KeyEvent e) {
	}	
	
	public synchronized void mouseClicked(MouseEvent e) {
	}
	
	public synchronized void mouseEntered(MouseEvent e) {
		mousePos = e.getPoint();
	}
	
	public synchronized void mouseExited(MouseEvent e) {
		mousePos = e.getPoint();
	}
	
	public synchronized void mousePressed(MouseEvent e) {
		int b = e.getButton()-1;
		if (b >= 0 && b < NMOUSEBUTTONS) {
			mouseState[next][b] |= 3;
		}
	}
	
	public synchronized void mouseReleased(MouseEvent e) {
		int b = e.getButton()-1;
		if (b >= 0 && b < NMOUSEBUTTONS) {
			mouseState[next][b] &= 6;
			mouseState[next][b] |= 4;
		}
	}
	
	public synchronized void mouseDragged(MouseEvent e) {
		mousePos = e.getPoint();
	}
	
	public synchronized void mouseMoved(MouseEvent e) {
		mousePos = e.getPoint();
	}
	
	public synchronized void mouseWheelMoved(MouseWheelEvent e) {
		mouseNextWheelRotation += e.getWheelRotation();
	}
}
