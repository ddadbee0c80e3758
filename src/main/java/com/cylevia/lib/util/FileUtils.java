/*
 * Deletes a file by path; false for a null path, a missing file or a failed delete.
 */
package com.cylevia.lib.util;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {
	public static boolean deleteFile(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		return file.exists() && file.delete();
	}
}
