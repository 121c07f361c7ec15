/*
 * Removes one design file from the repository. The command needs three or four words; the last
 * word is resolved from the current directory and must be an existing regular file inside the
 * design's form folder. Its key must also be listed in the server's status map before remove is
 * called with the resource URI and the local file.
 */
package com.jalvaro.transact.cli.cmd.scm;

import com.jalvaro.transact.cli.TerminalSession;

import java.io.File;
import java.nio.file.Paths;
import java.util.Map;

import org.jline.reader.ParsedLine;

class ScmDesignRmCmd extends AbstractRmCmd {

	@Override
	public String getName() {
		return "scm <design|project> rm";
	}

	@Override
	public String getUsage() {
		return "usage: scm <design|project> rm <path-to-file>";
	}

	@Override
	public void execute(final ParsedLine parsedLine, final TerminalSession session) {
		if (!session.isConnected()) {
			session.terminal().writer().println("fatal: scm is not connected.");
		} else {
			designRm(parsedLine, session);
		}
	}

	private void designRm(final ParsedLine parsedLine, final TerminalSession session) {
		// Other word counts return without any message.
		if (parsedLine.words().size() != 3 && parsedLine.words().size() != 4) {
			return;
		}

		final String rm = parsedLine.words().get(parsedLine.words().size() - 1);
		// The path is resolved from the current directory.
		final File rmFile = Paths.get(session.getCurrentDir() + File.separator + rm).normalize().toFile();
		if (!rmFile.exists() || !rmFile.isFile()) {
			session.terminal().writer().println("fatal: pathspec '" + rmFile + "' did not match any file");
			return;
		}

		final ScmDesign design = getDesign(session);
		if (design == null) {
			return;
		}

		// These local checks run before getStatus, so a bad path is reported without fetching the
		// status.
		final int formNameFolderIndex = rmFile.toString().indexOf(File.separator + design.formNameNorm + File.separator);
		if (formNameFolderIndex == -1) {
			session.terminal().writer().println("fatal: scm design rm does not support file out of design folder: " + rmFile);
			return;
		}

		final String designUri = design.getRequestUri();
		final Map<String, String> md5Map = getStatus(ScmCmdType.DESIGN, designUri, session);
		if (md5Map == null) {
			// The message names the path as typed, not the design URI.
			session.terminal().writer().println("no status found for: " + rm);
			return;
		}

		// The key is the file's path below the form folder with "/" separators, as in push.
		final String key = rmFile.toString().substring(formNameFolderIndex + design.formNameNorm.length() + 2).replace("\\", "/");
		// Only keys the server lists can be removed; a file that exists only locally is reported
		// and left alone.
		if (!md5Map.containsKey(key)) {
			session.terminal().writer().println("file does not exist in repository: " + key);
			return;
		}

		final String uri = session.getHost() + "secure/rest/design-resource/v1/orgs/" + designUri + "/" + key;
		remove(uri, rmFile, session);
	}
}
