/*
 * Brings the local design up to date with the server. For each path in the status map it downloads
 * the resource when the local file is missing or its MD5 differs from the server's hash. Keys that
 * resolve outside rootDir are refused. Each pulled path is collected, and all of them are printed
 * together at the end, or a single "no changes" line if nothing was pulled.
 */
package com.jalvaro.transact.cli.cmd.scm;

import com.jalvaro.transact.cli.CliUtils;
import com.jalvaro.transact.cli.TerminalSession;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.jline.reader.ParsedLine;

class ScmDesignPullCmd extends AbstractPullCmd {

	@Override
	public String getName() {
		return "scm <design|project> pull";
	}

	@Override
	public String getUsage() {
		return "usage: scm <design|project> pull [--org-libs] [--release-libs]";
	}

	@Override
	public void execute(final ParsedLine parsedLine, final TerminalSession session) {
		if (!session.isConnected()) {
			session.terminal().writer().println("fatal: scm is not connected.");
		} else {
			designPull(parsedLine, session);
		}
	}

	private void designPull(final ParsedLine parsedLine, final TerminalSession session) {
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

		final StringBuilder msg = new StringBuilder();
		// An IOException on one entry is printed and the loop moves on to the next entry.
		md5Map.entrySet().stream().forEach(mapEntry -> {
			try {
				// rootDir ends with a separator, so keys are appended to it directly.
				final Path fullPath = Paths.get(design.rootDir + mapEntry.getKey());
				// Both sides are made absolute and normalized, so a key such as "../x" that climbs
				// out of rootDir fails startsWith, which compares whole path elements.
				if (!fullPath.toAbsolutePath().normalize().startsWith(Paths.get(design.rootDir).toAbsolutePath().normalize())) {
					session.terminal().writer().println("fatal: path is outside of design folder: " + mapEntry.getKey());
					// Returning from the lambda skips only this entry.
					return;
				}
				final File fullPathFile = fullPath.toFile();

				// if file doesn't exist or the check sum doesn't match, then pull
				if (!fullPathFile.exists() || !mapEntry.getValue().equals(CliUtils.toMD5Hash(Files.readAllBytes(fullPath)))) {
					final String uri = session.getHost() + "secure/rest/design-resource/v1/orgs/" + designUri + "/" + mapEntry.getKey();
					pull(fullPathFile, uri, session);
					// The entry is recorded once pull returns without throwing.
					msg.append(String.format(PULLED, designUri + "/" + mapEntry.getKey()));
				}
			} catch (final IOException exc) {
				session.terminal().writer().println(exc);
			}
		});

		// print rather than println, since each PULLED entry is formatted by the parent class.
		if (msg.length() > 0) {
			session.terminal().writer().print(msg.toString());
		} else {
			session.terminal().writer().println("no changes for: " + designUri);
		}
	}
}
