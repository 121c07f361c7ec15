/*
 * Shows how local design files differ from the server. getDesign and getStatus supply the local
 * design and a map from relative path to the server's MD5 hash. With no file argument every design
 * file is checked; otherwise a single file resolved from the current directory is checked. Files
 * missing from the map are listed as new, and files whose hash differs go to diff with their
 * resource URI. Matching files print nothing.
 */
package com.jalvaro.transact.cli.cmd.scm;

import com.jalvaro.transact.cli.CliUtils;
import com.jalvaro.transact.cli.TerminalSession;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jline.reader.ParsedLine;

class ScmDesignDiffCmd extends AbstractDiffCmd {

	@Override
	public String getName() {
		return "scm <design> diff";
	}

	@Override
	public String getUsage() {
		return "usage: scm <design> diff";
	}

	@Override
	public void execute(final ParsedLine parsedLine, final TerminalSession session) {
		if (!session.isConnected()) {
			session.terminal().writer().println("fatal: scm is not connected.");
		} else {
			designDiff(parsedLine, session);
		}
	}

	private void designDiff(final ParsedLine parsedLine, final TerminalSession session) {
		final ScmDesign design = getDesign(session);
		if (design == null) {
			return;
		}

		final String designUri = design.getRequestUri();
		final Map<String, String> md5Map = getStatus(ScmCmdType.DESIGN, designUri, session);
		if (md5Map == null) {
			session.terminal().writer().println("no status found for: " + designUri);
			return;
		}

		final List<File> diffFiles = new ArrayList<>();
		// A last word of "diff" means no path was given, so every file from design.getFiles() is
		// compared.
		if ("diff".equalsIgnoreCase(parsedLine.words().get(parsedLine.words().size() - 1))) {
			Arrays.stream(design.getFiles()).forEach(f -> diffFiles.add(new File(design.rootDir + File.separator + f)));
		} else {
			// normalize collapses "." and "..", so "../x" resolves against the parent of the
			// current directory.
			final File file = Paths.get(session.getCurrentDir() + File.separator + parsedLine.words().get(parsedLine.words().size() - 1)).normalize().toFile();
			if (!file.exists() || !file.isFile()) {
				session.terminal().writer().println("fatal: pathspec '" + file + "' did not match any file");
				return;
			}

			diffFiles.add(file);
		}

		final String uri = session.getHost() + "secure/rest/design-resource/v1/orgs/" + designUri + "/";
		for (final File diffFile : diffFiles) {
			// The first "/<formNameNorm>/" segment in the path is used to split off the key.
			final int formNameFolderIndex = diffFile.toString().indexOf(File.separator + design.formNameNorm + File.separator);
			if (formNameFolderIndex == -1) {
				session.terminal().writer().println("fatal: scm diff does not support file out of design folder: " + diffFile);
				// One file outside the design ends the whole loop, including any files not yet
				// checked.
				return;
			}

			// Example: formNameNorm "form1" and file "/w/form1/css/a.css" give an index at
			// "/form1/"; skipping 5 + 2 characters leaves "css/a.css". Backslashes become "/" to
			// match the server keys.
			final String diff = diffFile.toString().substring(formNameFolderIndex + design.formNameNorm.length() + 2).replace("\\", "/");
			final String md5Hash = md5Map.get(diff);
			final boolean presents = md5Hash != null;

			try {
				if (!presents) {
					// New files are shown relative to the current directory.
					session.terminal().writer().println(String.format(DIFF, "new file: ", new File(session.getCurrentDir()).toURI().relativize(diffFile.toURI()).getPath()));
					continue;
				}

				// The whole file is read into memory to hash it.
				if (!md5Hash.equals(CliUtils.toMD5Hash(Files.readAllBytes(diffFile.toPath())))) {
					diff(diffFile, uri + diff, session);
				}
			} catch (final IOException exc) {
				session.terminal().writer().println(exc.getMessage());
			}
		}
	}
}
