/*
 * Sends changed local design files to the server. Files are chosen as in diff: every design file
 * when no path is given, otherwise the one file resolved from the current directory. Each file's
 * key below the form folder is looked up in the server's MD5 map. Files whose hash matches are
 * skipped; the rest go to push, together with a flag saying whether the server already lists the
 * key.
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

class ScmDesignPushCmd extends AbstractPushCmd {

	@Override
	public String getName() {
		return "scm <design|project> push";
	}

	@Override
	public String getUsage() {
		return "usage: scm <design|project> push <path-to-file>";
	}

	@Override
	public void execute(final ParsedLine parsedLine, final TerminalSession session) {
		if (!session.isConnected()) {
			session.terminal().writer().println("fatal: scm is not connected.");
		} else {
			designPush(parsedLine, session);
		}
	}

	private void designPush(final ParsedLine parsedLine, final TerminalSession session) {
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

		final List<File> pushFiles = new ArrayList<>();
		// A last word of "push" means no path was given, so every file from design.getFiles() is a
		// candidate.
		if ("push".equalsIgnoreCase(parsedLine.words().get(parsedLine.words().size() - 1))) {
			Arrays.stream(design.getFiles()).forEach(f -> pushFiles.add(new File(design.rootDir + File.separator + f)));
		} else {
			// The path is resolved from the current directory and normalized before the existence
			// check.
			final File file = Paths.get(session.getCurrentDir() + File.separator + parsedLine.words().get(parsedLine.words().size() - 1)).normalize().toFile();
			if (!file.exists() || !file.isFile()) {
				session.terminal().writer().println("fatal: pathspec '" + file + "' did not match any file");
				return;
			}

			pushFiles.add(file);
		}

		final String uri = session.getHost() + "secure/rest/design-resource/v1/orgs/" + designUri + "/";
		for (final File pushFile : pushFiles) {
			final int formNameFolderIndex = pushFile.toString().indexOf(File.separator + design.formNameNorm + File.separator);
			if (formNameFolderIndex == -1) {
				session.terminal().writer().println("fatal: scm push does not support file out of design folder: " + pushFile);
				// One file outside the design stops the loop, so earlier files may already have
				// been pushed.
				return;
			}
			
			// Same key derivation as diff: "/w/form1/css/a.css" with formNameNorm "form1" yields
			// "css/a.css".
			final String push = pushFile.toString().substring(formNameFolderIndex + design.formNameNorm.length() + 2).replace("\\", "/");
			final String md5Hash = md5Map.get(push);
			final boolean presents = md5Hash != null;

			try {
				// A key that is present with an equal hash is unchanged; a missing key, or a
				// differing hash, falls through to push.
				if (presents && md5Hash.equals(CliUtils.toMD5Hash(Files.readAllBytes(pushFile.toPath())))) {
					continue;
				}
				
				// push receives the full resource URI, the key, the local file and whether the
				// server already holds the key.
				push(uri + push, push, pushFile, presents, session);
			} catch (final IOException exc) {
				session.terminal().writer().println(exc.getMessage());
			}
		}
	}
}
