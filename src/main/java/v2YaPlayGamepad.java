/*
 * Polls 16 joystick slots every 40 ms on a Swing timer and turns fresh presses into one key code
 * for a callback. WindowsReader reads each slot through WinMM, caching capabilities per connected
 * device; navigation folds them into a mask where 1, 2, 4 and 8 mark low x, high x, low y and high
 * y, from stick or hat, and 16 marks confirm. poll finds newly set bits against the previous mask,
 * and disabling or an inactive check clears that memory so held buttons don't fire on resume.
 */
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.win32.StdCallLibrary;

import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntUnaryOperator;

import javax.swing.Timer;

final class v2YaPlayGamepad {
	private final IntUnaryOperator reader;
	private final BooleanSupplier active;
	private final IntConsumer action;
	/**
	 * Last mask per slot; -1 means unknown, so the first reading after a reset never counts as a
	 * press.
	 */
	private final int[] previous = new int[16];
	private final Timer timer;

	v2YaPlayGamepad(IntUnaryOperator reader, BooleanSupplier active, IntConsumer action) {
		this.reader = reader;
		this.active = active;
		this.action = action;
		Arrays.fill(previous, -1);
		timer = new Timer(40, e -> poll());
	}

	void setEnabled(boolean enabled) {
		if (!enabled) {
			timer.stop();
			Arrays.fill(previous, -1);
			return;
		}
		if (!timer.isRunning()) {
			Arrays.fill(previous, -1);
			timer.start();
		}
	}

	void poll() {
		if (!active.getAsBoolean()) {
			Arrays.fill(previous, -1);
			return;
		}
		int key = 0;
		try {
			for (int slot = 0; slot < previous.length; slot++) {
				int state = reader.applyAsInt(slot);
				// Only newly set bits count: previous 0 and state 16 give 16, previous 16 and
				// state 16 give 0, so a held button fires once.
				int pressed = state >= 0 && previous[slot] >= 0 ? state & ~previous[slot] : 0;
				previous[slot] = state;
				// The first slot with a press picks the key, and confirm beats direction within a
				// slot; every slot's history is still updated. Any direction bit maps to the
				// right-arrow key.
				if (key == 0 && (pressed & 16) != 0) {
					key = KeyEvent.VK_ENTER;
				} else if (key == 0 && (pressed & 15) != 0) {
					key = KeyEvent.VK_RIGHT;
				}
			}
		} catch (RuntimeException | LinkageError e) {
			// LinkageError covers a failed native load; polling stays off until re-enabled.
			setEnabled(false);
			v2Loger.message(v2Message.newError("Не удалось прочитать геймпад в окне Steam", new Exception(e)));
			return;
		}
		if (key != 0) {
			action.accept(key);
		}
	}

	interface WinMM extends StdCallLibrary {
		int joyGetPosEx(int joyId, JoystickState state);
		int joyGetDevCapsW(BaseTSD.ULONG_PTR joyId, JoystickCaps caps, int size);
	}

	@Structure.FieldOrder({"size", "flags", "x", "y", "z", "r", "u", "v", "buttons", "buttonNumber", "pov", "reserved1", "reserved2"})
	public static class JoystickState extends Structure {
		// 52 is the byte size of the thirteen int fields.
		public int size = 52;
		public int flags = 195;
		public int x;
		public int y;
		public int z;
		public int r;
		public int u;
		public int v;
		public int buttons;
		public int buttonNumber;
		public int pov;
		public int reserved1;
		public int reserved2;
	}

	@Structure.FieldOrder({"manufacturer", "product", "name", "xMin", "xMax", "yMin", "yMax", "zMin", "zMax",
			"buttons", "periodMin", "periodMax", "rMin", "rMax", "uMin", "uMax", "vMin", "vMax",
			"caps", "maxAxes", "axes", "maxButtons", "registryKey", "oem"})
	public static class JoystickCaps extends Structure {
		public short manufacturer;
		public short product;
		public char[] name = new char[32];
		public int xMin;
		public int xMax;
		public int yMin;
		public int yMax;
		public int zMin;
		public int zMax;
		public int buttons;
		public int periodMin;
		public int periodMax;
		public int rMin;
		public int rMax;
		public int uMin;
		public int uMax;
		public int vMin;
		public int vMax;
		public int caps;
		public int maxAxes;
		public int axes;
		public int maxButtons;
		public char[] registryKey = new char[32];
		public char[] oem = new char[260];
	}

	static final class WindowsReader implements IntUnaryOperator {
		private WinMM api;
		private final JoystickState state = new JoystickState();
		private final JoystickCaps[] caps = new JoystickCaps[16];

		@Override
		public int applyAsInt(int slot) {
			if (!Platform.isWindows()) {
				return -1;
			}
			if (api == null) {
				api = Native.load("winmm", WinMM.class);
			}
			// A failed read drops cached capabilities, so a device later attached to that slot is
			// queried afresh.
			if (api.joyGetPosEx(slot, state) != 0) {
				caps[slot] = null;
				return -1;
			}
			if (caps[slot] == null) {
				JoystickCaps current = new JoystickCaps();
				if (api.joyGetDevCapsW(new BaseTSD.ULONG_PTR(slot), current, current.size()) != 0) {
					return -1;
				}
				caps[slot] = current;
			}
			return navigation(state, caps[slot]);
		}
	}

	static int navigation(JoystickState state, JoystickCaps caps) {
		int keys = 0;
		int confirm = (caps.manufacturer & 0xffff) == 1356 ? 2 : 1;
		if ((state.buttons & confirm) != 0) {
			keys |= 16;
		}
		// The hat is read only when caps bit 16 is set and the value lies in 0..35999; diagonals
		// set two bits, e.g. 13500 sets 2 and 8.
		if ((caps.caps & 16) != 0 && state.pov >= 0 && state.pov < 36000) {
			if (state.pov > 18000) {
				keys |= 1;
			}
			if (state.pov > 0 && state.pov < 18000) {
				keys |= 2;
			}
			if (state.pov < 9000 || state.pov > 27000) {
				keys |= 4;
			}
			if (state.pov > 9000 && state.pov < 27000) {
				keys |= 8;
			}
		}
		// Ranges use long to avoid int overflow; a stick counts as pushed in its outer quarter,
		// e.g. range 0..65535 sets bit 1 below 16383.
		long xRange = (long) caps.xMax - caps.xMin;
		long yRange = (long) caps.yMax - caps.yMin;
		if (xRange > 0 && state.x < caps.xMin + xRange / 4) {
			keys |= 1;
		}
		if (xRange > 0 && state.x > caps.xMax - xRange / 4) {
			keys |= 2;
		}
		if (yRange > 0 && state.y < caps.yMin + yRange / 4) {
			keys |= 4;
		}
		if (yRange > 0 && state.y > caps.yMax - yRange / 4) {
			keys |= 8;
		}
		return keys;
	}

}
