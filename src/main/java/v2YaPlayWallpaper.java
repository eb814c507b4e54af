/*
 * Shows a borderless, unfocusable window that spans every screen, paints a wallpaper image and is
 * held at the bottom of the Windows z-order. show starts a daemon thread that refreshes the local
 * image file from a remote URL when the server reports a newer Last-Modified time, then moves to
 * the Swing event thread to build the window. hide stops the timer and disposes the window on that
 * same thread. The running flag makes repeated show or hide calls no-ops, and the window and
 * watchdog fields are read and written only on the event thread.
 */
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class v2YaPlayWallpaper {
	private static final URI REMOTE_WALLPAPER_BASE_URI = URI.create("https://wallpapers.example/d/");
	/**
	 * Handle value 1 passed as the insert-after argument of SetWindowPos places the window beneath
	 * all other top-level windows.
	 */
	private static final WinDef.HWND HWND_BOTTOM = new WinDef.HWND(Pointer.createConstant(1L));
	/**
	 * Tool-window style keeps the window off the taskbar and out of Alt+Tab.
	 */
	private static final int WS_EX_TOOLWINDOW_VALUE = 0x00000080;
	/**
	 * No-activate style stops a click on the wallpaper from making it the foreground window.
	 */
	private static final int WS_EX_NOACTIVATE_VALUE = 0x08000000;
	// SWP_NOSIZE | SWP_NOMOVE | SWP_NOACTIVATE | SWP_SHOWWINDOW
	private static final int KEEP_BOTTOM_FLAGS = 0x0001 | 0x0002 | 0x0010 | 0x0040;
	/**
	 * Period of the timer that reapplies the native styles and bottom placement.
	 */
	private static final int WATCHDOG_DELAY_MS = 500;
	/**
	 * Applied separately as connect and read timeout on both the HEAD and the GET request.
	 */
	private static final int DOWNLOAD_TIMEOUT_MS = 10000;

	/**
	 * True from a successful show until the matching hide; compareAndSet lets exactly one of
	 * several concurrent calls switch the state.
	 */
	private final AtomicBoolean running = new AtomicBoolean(false);
	private JWindow window;
	private Timer watchdog;

	public void show(int clientEquipment) {
		if (!running.compareAndSet(false, true)) {
			return;
		}
		// The remote check and download run on their own thread, off the Swing event thread.
		Thread thread = new Thread(() -> {
			// Resolves the same local path that createAndShow later loads, so a fresh download is
			// what gets displayed.
			Path wallpaperPath = v2WallpaperFiles.yaPlayWallpaperPath(clientEquipment);
			updateWallpaperIfRemoteIsNewer(wallpaperPath, REMOTE_WALLPAPER_BASE_URI.resolve(wallpaperPath.getFileName().toString()));
			SwingUtilities.invokeLater(() -> {
				// A hide during the download leaves the wallpaper unshown; of two shows around a
				// quick hide, only the first makes a window.
				if (!running.get() || window != null) {
					return;
				}
				try {
					createAndShow(clientEquipment);
				} catch (Exception e) {
					// Clearing the flag after a failure lets a later show call try again instead
					// of being ignored.
					running.set(false);
					v2Loger.message(v2Message.newError("Не удалось показать обои YaPlay", e));
				}
			});
		}, "YaPlayWallpaper");
		thread.setDaemon(true);
		thread.start();
	}

	public void hide() {
		// Both tasks go through invokeLater, so a hide after createAndShow finds the window to
		// dispose, and a hide before it keeps it from showing.
		if (!running.compareAndSet(true, false)) {
			return;
		}
		SwingUtilities.invokeLater(() -> {
			if (watchdog != null) {
				watchdog.stop();
				watchdog = null;
			}
			if (window != null) {
				window.setVisible(false);
				window.dispose();
				window = null;
			}
		});
	}

	private void createAndShow(int clientEquipment) throws Exception {
		Rectangle bounds = virtualScreenBounds();
		Path wallpaperPath = v2WallpaperFiles.yaPlayWallpaperPath(clientEquipment);
		Image image = loadImage(wallpaperPath);

		window = new JWindow();
		window.setFocusable(false);
		window.setAutoRequestFocus(false);
		window.setAlwaysOnTop(false);
		window.setBackground(Color.BLACK);
		window.setBounds(bounds);
		window.setContentPane(new WallpaperPane(image));
		window.setVisible(true);

		applyBottomWindowStyle();

		// Periodically push the window back to the bottom of the z-order
		watchdog = new Timer(WATCHDOG_DELAY_MS, e -> applyBottomWindowStyle());
		watchdog.setRepeats(true);
		watchdog.start();
	}

	/**
	 * Decides whether to download. With no remote time (0) and an existing local file, the local
	 * file stays; with no remote time and no local file, it downloads anyway. With remote 1000 and
	 * local 1000 nothing happens, while local 900 triggers a download. Every failure is only
	 * logged, so the window still opens from whatever file is on disk.
	 */
	private void updateWallpaperIfRemoteIsNewer(Path localPath, URI remoteUri) {
		try {
			long remoteLastModified = fetchRemoteLastModified(remoteUri);
			if (remoteLastModified <= 0 && Files.isRegularFile(localPath)) {
				v2Loger.message(v2Message.newMessage("YaPlay wallpaper: remote Last-Modified is unavailable, local file is used"));
				return;
			}
			if (remoteLastModified > 0 && Files.isRegularFile(localPath)) {
				long localLastModified = Files.getLastModifiedTime(localPath).toMillis();
				if (localLastModified >= remoteLastModified) {
					v2Loger.message(v2Message.newMessage("YaPlay wallpaper is up to date: " + localPath.toAbsolutePath()));
					return;
				}
			}
			downloadRemoteWallpaper(localPath, remoteUri, remoteLastModified);
		} catch (Exception e) {
			v2Loger.message(v2Message.newAlarm("YaPlay wallpaper update failed, local file is used: " + localPath.toAbsolutePath(), e));
		}
	}

	/**
	 * getLastModified yields 0 when the header is missing, which the caller treats as "unknown". A
	 * non-200 status throws and so skips the download entirely.
	 */
	private long fetchRemoteLastModified(URI remoteUri) throws Exception {
		HttpURLConnection connection = null;
		try {
			URL url = remoteUri.toURL();
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("HEAD");
			connection.setInstanceFollowRedirects(true);
			connection.setConnectTimeout(DOWNLOAD_TIMEOUT_MS);
			connection.setReadTimeout(DOWNLOAD_TIMEOUT_MS);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IllegalStateException("HEAD " + remoteUri + ": HTTP " + code);
			}
			return connection.getLastModified();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void downloadRemoteWallpaper(Path localPath, URI remoteUri, long remoteLastModified) throws Exception {
		Files.createDirectories(localPath.getParent());
		// Writing to a sibling ".download" file first means the real wallpaper is replaced only
		// after the new bytes are complete and decodable.
		Path tempPath = localPath.resolveSibling(localPath.getFileName().toString() + ".download");
		HttpURLConnection connection = null;
		try {
			URL url = remoteUri.toURL();
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setInstanceFollowRedirects(true);
			connection.setConnectTimeout(DOWNLOAD_TIMEOUT_MS);
			connection.setReadTimeout(DOWNLOAD_TIMEOUT_MS);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IllegalStateException("GET " + remoteUri + ": HTTP " + code);
			}
			try (InputStream inputStream = connection.getInputStream()) {
				Files.copy(inputStream, tempPath, StandardCopyOption.REPLACE_EXISTING);
			}
			// ImageIO.read returns null when no reader recognises the data, so an HTML error page
			// or a truncated file is rejected here.
			if (ImageIO.read(tempPath.toFile()) == null) {
				throw new IllegalStateException("downloaded YaPlay wallpaper is not a readable image");
			}
			Files.move(tempPath, localPath, StandardCopyOption.REPLACE_EXISTING);
			// Stamping the file with the server's time makes the next comparison equal, so the
			// same file is not fetched again.
			if (remoteLastModified > 0) {
				Files.setLastModifiedTime(localPath, FileTime.fromMillis(remoteLastModified));
			}
			v2Loger.message(v2Message.newMessage("Заставка YaPlay обновлена с " + remoteUri + ": " + localPath.toAbsolutePath()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// After a successful move the temp file no longer exists and this delete does nothing;
			// after a failure it removes the partial file.
			try {
				Files.deleteIfExists(tempPath);
			} catch (Exception ignored) {
			}
		}
	}

	private Image loadImage(Path path) throws Exception {
		File file = path.toFile();
		if (!file.isFile()) {
			throw new IllegalArgumentException("файл обоев не найден: " + file.getAbsolutePath());
		}
		// May return null for an unsupported format; WallpaperPane then paints only its black
		// background.
		return ImageIO.read(file);
	}

	private Rectangle virtualScreenBounds() {
		Rectangle bounds = new Rectangle();
		for (GraphicsDevice screen : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
			// The union covers monitors placed left of or above the primary one, so the bounds can
			// start at negative coordinates.
			bounds = bounds.union(screen.getDefaultConfiguration().getBounds());
		}
		// Falls back to a 1920x1080 area at the origin when no screen bounds were gathered.
		return bounds.isEmpty() ? new Rectangle(0, 0, 1920, 1080) : bounds;
	}

	private void applyBottomWindowStyle() {
		// Guards timer ticks that arrive after the window was cleared or disposed.
		if (window == null || !window.isDisplayable()) {
			return;
		}
		try {
			WinDef.HWND hwnd = new WinDef.HWND(Native.getWindowPointer(window));
			// 0x00000020 is WS_EX_TRANSPARENT: mouse input passes through the wallpaper
			User32.INSTANCE.SetWindowLong(hwnd, WinUser.GWL_EXSTYLE, WS_EX_TOOLWINDOW_VALUE | WS_EX_NOACTIVATE_VALUE | 0x00000020);
			// A plain popup style removes any caption and border from the native window.
			User32.INSTANCE.SetWindowLong(hwnd, WinUser.GWL_STYLE, WinUser.WS_POPUP);
			// Flags keep the current size and position and avoid activation, so only the z-order
			// changes. Repeating this every tick returns the window to the bottom if something has
			// raised it.
			User32.INSTANCE.SetWindowPos(hwnd, HWND_BOTTOM, 0, 0, 0, 0, KEEP_BOTTOM_FLAGS);
			User32.INSTANCE.UpdateWindow(hwnd);
		} catch (Exception e) {
			v2Loger.message(v2Message.newAlarm("Не удалось удержать обои YaPlay внизу оконного стека", e));
		}
	}

	/**
	 * Content pane that fills its area with black and draws the image scaled to cover it.
	 */
	private static class WallpaperPane extends JComponent {
		private final Image image;

		private WallpaperPane(Image image) {
			this.image = image;
			setOpaque(true);
			setBackground(Color.BLACK);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			// An opaque component paints its whole area; JComponent itself fills nothing.
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			if (image == null) {
				return;
			}
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				// Width or height is -1 while the image is not yet available; the check below then
				// leaves only the black fill, and the observer argument allows a later repaint.
				int iw = image.getWidth(this);
				int ih = image.getHeight(this);
				if (iw <= 0 || ih <= 0) {
					return;
				}
				// Scale to cover the whole component, centered and cropped
				double scale = Math.max((double) getWidth() / iw, (double) getHeight() / ih);
				int w = (int) Math.round(iw * scale);
				int h = (int) Math.round(ih * scale);
				int x = (getWidth() - w) / 2;
				int y = (getHeight() - h) / 2;
				g2.drawImage(image, x, y, w, h, this);
			} finally {
				g2.dispose();
			}
		}
	}
}
