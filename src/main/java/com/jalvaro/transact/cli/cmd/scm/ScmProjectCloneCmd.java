/*
 * Clones a whole project. It takes "org/project" from the fourth word, normalizes each part with
 * CliUtils.generateNormalizedString, and builds the project URI with optional library query flags.
 * The body of a 200 response is unzipped into the current directory, and the file count that unzip
 * returns is printed. Unlike the design clone, no metadata file is written and unzip receives null
 * instead of the session.
 */
package com.jalvaro.transact.cli.cmd.scm;

import com.jalvaro.transact.cli.CliUtils;
import com.jalvaro.transact.cli.TerminalSession;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jline.reader.ParsedLine;

class ScmProjectCloneCmd extends AbstractCloneCmd {

	@Override
	public String getName() {
		return "scm <project> clone";
	}

	@Override
	public String getUsage() {
		return "usage: scm <project> clone <org/project-name> [--tagged-libs] [--org-libs] [--release-libs]";
	}

	@Override
	public void execute(final ParsedLine parsedLine, final TerminalSession session) {
		if (!session.isConnected()) {
			session.terminal().writer().println("fatal: scm is not connected.");
		} else if (parsedLine.words().size() > 3) {
			final String arg = parsedLine.words().get(3);
			final StringTokenizer st = new StringTokenizer(arg, "/");

			// Exactly two non-empty tokens are required; "acme/" yields one and is rejected.
			if (st.countTokens() != 2) {
				session.terminal().writer().println("incorrect format:");
				session.terminal().writer().println(getUsage());
				session.terminal().writer().println();
				return;
			}

			projectClone(parsedLine, session, st);
		} else {
			session.terminal().writer().println(getUsage());
		}
	}

	private void projectClone(final ParsedLine parsedLine, final TerminalSession session, final StringTokenizer st) {
		// The lib flags are looked for at words 4 to 6, after the project at word 3.
		final boolean releaseLibs = parsedLine.words().stream().skip(4).limit(3).anyMatch("--release-libs"::equalsIgnoreCase);
		final boolean orgLibs = parsedLine.words().stream().skip(4).limit(3).anyMatch("--org-libs"::equalsIgnoreCase);
		final boolean taggedLibs = parsedLine.words().size() > 3 && parsedLine.words().contains("--tagged-libs");
		
		// Both parts are normalized before use, unlike the design clone, which sends its tokens as
		// given.
		final String orgCodeNorm = CliUtils.generateNormalizedString(st.nextToken());
		final String projectNameNorm = CliUtils.generateNormalizedString(st.nextToken());

		try {
			String uri = session.getHost() + "secure/rest/project/v1/" + URLEncoder.encode(orgCodeNorm) + "/" + URLEncoder.encode(projectNameNorm);
			// Example: orgLibs and taggedLibs alone give "?orgLibs=true&taggedLibs=true"; with no
			// flag set, no "?" is added.
			if (orgLibs || releaseLibs || taggedLibs) {
				uri = uri + "?";
			}
			if (orgLibs) {
				uri = uri + "orgLibs=true&";
			}
			if (releaseLibs) {
				uri = uri + "releaseLibs=true&";
			}
			if (taggedLibs) {
				uri = uri + "taggedLibs=true";
			}
			final URL url = new URL(uri);
			try (final CloseableHttpClient httpClient = createClient(url.getHost(), url.getPort(), session.getUser(), session.getPassword())) {
				final HttpGet httpGet = new HttpGet(uri);
				httpGet.setConfig(REQUEST_CONFIG);
				setUserAgent(httpGet);

				try (final CloseableHttpResponse response = httpClient.execute(httpGet)) {
					final int statusCode = response.getStatusLine().getStatusCode();

					if (HttpStatus.SC_OK == statusCode) {
						// The project is unpacked straight into the current directory, not into a
						// subfolder created here.
						int fileCount = unzip(session.getCurrentDir(), response.getEntity().getContent(), null);
						session.terminal().writer().println("cloned " + fileCount + " files");
					} else {
						session.terminal().writer().println("cannot clone: " + statusCode + " - " + getErrorMessage(response.getEntity().getContent()));
					}
				}
			}
		} catch (final IOException e) {
			// MalformedURLException from a bad host string is an IOException and is printed here
			// as well.
			session.terminal().writer().println(e);
		}
	}
}
