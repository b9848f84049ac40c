package any.common;

import com.ibm.jac.CollectorV2;

import java.io.File;

/**
 * Helpers for running programs and scripts.
 */
public class RuntimeHelper {

	public static boolean is64BitArchitecture() {
		return System.getProperty("os.arch").indexOf("64") != -1;
	}

	/**
	 * Returns null for a null or blank path; the path with the first of the extensions
	 * that names a file where the path itself names none; else the path as given.
	 */
	public static String getFilteredRuntimePath(String path, CollectorV2 collector, String[] extensions) {
		if (path == null || path.trim().length() == 0) {
			return null;
		}
		if (!new File(path).exists()) {
			for (int i = 0; i < extensions.length; i++) {
				if (new File(path + extensions[i]).exists()) {
					return path + extensions[i];
				}
			}
		}
		return path;
	}
}
