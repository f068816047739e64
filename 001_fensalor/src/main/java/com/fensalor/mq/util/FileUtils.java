package com.fensalor.mq.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Static file helpers.
 */
public class FileUtils {
	private FileUtils() {
	}

	/**
	 * Deletes the file; a file that does not exist counts as deleted.
	 */
	public static void delete(File file) throws IOException {
		// Still throws when the file exists but cannot be deleted, such as a non-empty directory.
		Files.deleteIfExists(file.toPath());
	}

	/**
	 * Moves from onto to, replacing to if it exists.
	 */
	public static void rename(File from, File to) throws IOException {
		// Between file stores the move is a copy followed by a delete of from.
		Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copies from onto to, replacing to if it exists.
	 */
	public static void copyFile(File from, File to) throws IOException {
		// A directory is copied as an empty directory, without its entries.
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
