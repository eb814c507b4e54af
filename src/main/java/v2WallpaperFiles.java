/*
 * Locates the wallpapers folder beside the application and copies its MTS wallpaper images into a
 * configured images folder when the setting asks for it. Only source files that exist and differ
 * from the target are copied, and each update or failure is logged instead of thrown.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class v2WallpaperFiles {
	private static final String[] MTS_WALLPAPER_FILES = {"wallpaper.jpg", "wallpaper_mac.jpg", "wallpaper_ps.jpg", "wallpaper_xbox.jpg"};

	public static Path wallpapersDir() {
		return Path.of(v2Utils.getRootPath(Main.class), "wallpapers").toAbsolutePath().normalize();
	}

	public static Path yaPlayWallpaperPath(int clientEquipment) {
		// Codes 2, 3 and 4 pick their own image; any other value, including 0 or negatives, falls
		// back to yaplay.jpg.
		String fileName = switch (clientEquipment) {
			case 2 -> "yaplay_ak.jpg";
			case 3 -> "yaplay_ag.jpg";
			case 4 -> "yaplay_ap.jpg";
			default -> "yaplay.jpg";
		};
		return wallpapersDir().resolve(fileName);
	}

	public static void syncMtsWallpapers(v2Settings settings) {
		// A null settings object or a null flag counts as off.
		if (settings == null || !Boolean.TRUE.equals(settings.replaceMtsWallpapers)) {
			return;
		}

		String imagesPath = settings.mtsImagesPath == null ? "" : settings.mtsImagesPath.trim();
		if (imagesPath.isEmpty()) {
			v2Loger.message(v2Message.newError("Подмена обоев МТС включена, но путь к папке images не указан", null));
			return;
		}

		Path targetDir = Path.of(imagesPath).toAbsolutePath().normalize();
		if (!Files.isDirectory(targetDir)) {
			v2Loger.message(v2Message.newError("Папка images МТС не найдена: " + targetDir, null));
			return;
		}

		Path sourceDir = wallpapersDir();
		for (String fileName : MTS_WALLPAPER_FILES) {
			syncOne(sourceDir.resolve(fileName), targetDir.resolve(fileName));
		}
	}

	private static void syncOne(Path source, Path target) {
		try {
			if (!Files.isRegularFile(source)) {
				return;
			}
			// mismatch returns -1 for identical contents, so an unchanged file is not recopied.
			if (Files.isRegularFile(target) && Files.mismatch(source, target) == -1L) {
				return;
			}
			Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			v2Loger.message(v2Message.newMessage("Обои МТС обновлены: " + new File(target.toString()).getAbsolutePath()));
		} catch (Exception e) {
			v2Loger.message(v2Message.newError("Не удалось обновить обои МТС: " + target, e));
		}
	}
}
