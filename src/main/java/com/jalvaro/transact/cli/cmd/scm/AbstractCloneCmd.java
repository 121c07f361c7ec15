package com.jalvaro.transact.cli.cmd.scm;

import com.jalvaro.transact.cli.CliUtils;
import com.jalvaro.transact.cli.TerminalSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

abstract class AbstractCloneCmd extends AbstractScmCmd {
	
	/**
	 * Extracts every entry under dir and returns how many regular files were written, excluding
	 * .scm metadata. IO failures are rethrown unchecked.
	 */
	protected int unzip(String dir, InputStream content, TerminalSession session) {
		int fileCount = 0;
		try (ZipInputStream zipStream = new ZipInputStream(content)) {
			ZipEntry entry = null;
			while ((entry = zipStream.getNextEntry()) != null) {
				// Each entry is buffered fully in memory before the path check, so skipped entries
				// are still drained from the stream.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] byteBuff = new byte[8192];
				int bytesRead = 0;
				while ((bytesRead = zipStream.read(byteBuff)) != -1) {
					out.write(byteBuff, 0, bytesRead);
				}
				out.close();
				zipStream.closeEntry();
				File newFile = new File(dir + File.separator + entry.getName());
				// skip entries that would be written outside the target directory
				if (!newFile.getCanonicalPath().startsWith(new File(dir).getCanonicalPath() + File.separator)) {
					continue;
				}
				// a directory entry only makes its folder
				if (entry.isDirectory()) {
					newFile.mkdirs();
					continue;
				}
				File parentFile = newFile.getParentFile();
				parentFile.mkdirs();
				// scm metadata is hidden and not counted as a cloned file
				boolean countFile = true;
				// A file directly inside a .scm folder also marks that folder hidden and is not
				// counted.
				if (parentFile.getName().startsWith(".scm")) {
					CliUtils.hide(parentFile);
					countFile = false;
				}
				newFile.createNewFile();
				// Overwrites any existing file at that path; a file is hidden only once written, as
				// a hidden file cannot be opened for overwrite on Windows.
				try (FileOutputStream fos = new FileOutputStream(newFile)) {
					fos.write(out.toByteArray());
					if (null != session) {
						session.terminal().writer().println("  cloned: " + entry.getName());
					}
				}
				if (newFile.getName().startsWith(".scm")) {
					CliUtils.hide(newFile);
					countFile = false;
				}
				if (countFile) {
					fileCount++;
				}
			}
			return fileCount;
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}
}
