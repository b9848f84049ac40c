package unix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSystemTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The last line of what the command prints. */
	private static String last(String[] command) throws Exception {
		Process p = Runtime.getRuntime().exec(command);
		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line, last = null;
		while ((line = reader.readLine()) != null) {
			last = line;
		}
		p.waitFor();
		return last;
	}

	@Test
	public void findsTheFileSystemAndMountPointOfAFile() throws Exception {
		File file = folder.newFile("data file.txt");
		Object[] fs = FileSystem.getFSData(file.getPath(), "LINUX");
		assertEquals(file.getAbsolutePath(), fs[FileSystem.FILENAME]);
		assertEquals(last(new String[] { "df", "--output=source", file.getPath() }).trim(), fs[FileSystem.FILESYSTEM]);
		assertEquals(last(new String[] { "df", "--output=target", file.getPath() }).trim(), fs[FileSystem.MOUNT_POINT]);

		assertNull(FileSystem.getFSData(folder.getRoot() + "/missing", "LINUX"));
	}
}
