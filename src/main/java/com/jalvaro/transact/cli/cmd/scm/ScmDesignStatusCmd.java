/*
 * Reports how the local design differs from the server's recorded state, without changing any
 * file. Each path in the MD5 map is marked "modified" when its hash differs and "absent" when it
 * is not on disk. Names from design.getFiles() with no map entry are marked "new file". All lines
 * are gathered into one buffer and printed under a header naming the design URI, or replaced by a
 * single "no local changes" line.
 */
package com.jalvaro.transact.cli.cmd.scm;

import com.jalvaro.transact.cli.CliUtils;
import com.jalvaro.transact.cli.TerminalSession;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.jline.reader.ParsedLine;
import org.jline.utils.AttributedStringBuilder;
import org.jline.utils.AttributedStyle;

class ScmDesignStatusCmd extends AbstractScmCmd {
	/**
	 * ANSI format strings built once; "%s" receives the design URI, shown in bright foreground.
	 */
	private static final String LOCAL_CHANGES_WITH = new AttributedStringBuilder().style(AttributedStyle.DEFAULT).append("local changes compared with: ")
			.style(AttributedStyle.DEFAULT.foreground(AttributedStyle.BRIGHT)).append("%s").toAnsi();
	private static final String NO_LOCAL_CHANGES_WITH = new AttributedStringBuilder().style(AttributedStyle.DEFAULT).append("no local changes compared with: ")
			.style(AttributedStyle.DEFAULT.foreground(AttributedStyle.BRIGHT)).append("%s").toAnsi();

	@Override
	public String getName() {
		return "scm <design> status";
	}

	@Override
	public String getUsage() {
		return "usage: scm <design> status";
	}

	@Override
	public void execute(final ParsedLine parsedLine, final TerminalSession session) {
		if (!session.isConnected()) {
			session.terminal().writer().println("fatal: scm is not connected.");
		} else {
			designStatus(parsedLine, session);
		}
	}

	private void designStatus(final ParsedLine parsedLine, final TerminalSession session) {
		// Only two or three words are accepted; other counts return silently.
		if (parsedLine.words().size() != 2 && parsedLine.words().size() != 3) {
			return;
		}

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
		md5Map.entrySet().stream().forEach(mapEntry -> {
			try {
				// rootDir and the key are joined without an added separator, as in pull.
				final Path fullPath = Paths.get(design.rootDir + mapEntry.getKey());
				if (fullPath.toFile().exists()) {
					final byte[] data = Files.readAllBytes(fullPath);
					if (!mapEntry.getValue().equals(CliUtils.toMD5Hash(data))) {
						// Paths are shown relative to the current directory.
						msg.append("  modified: " + relativize(Paths.get(session.getCurrentDir()), fullPath) + "\n");
					}
				} else {
					msg.append("    absent: " + relativize(Paths.get(session.getCurrentDir()), fullPath) + "\n");
				}
			} catch (final IOException exc) {
				session.terminal().writer().println(exc);
			}
		});

		// new files
		Arrays.stream(design.getFiles()).forEach(file -> {
			// Backslashes are turned into "/" so file names on Windows match the server keys.
			final String fileRelative = file.replace("\\", "/");
			if (!md5Map.containsKey(fileRelative)) {
				msg.append("  new file: " + relativize(Paths.get(session.getCurrentDir()), Paths.get(design.rootDir + file)) + "\n");
			}
		});

		// The header is printed only when at least one line was collected.
		if (msg.length() > 0) {
			session.terminal().writer().println(String.format(LOCAL_CHANGES_WITH, designUri));
			session.terminal().writer().print(msg.toString());
		} else {
			session.terminal().writer().println(String.format(NO_LOCAL_CHANGES_WITH, designUri));
		}
	}
}
