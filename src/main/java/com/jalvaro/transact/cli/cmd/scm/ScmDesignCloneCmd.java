/*
 * Clones one design version: it checks that the session is connected, splits the fourth word of
 * the command line into exactly five slash-separated parts, and fetches that version from the
 * server with an HTTP GET. On a 200 response the body is unzipped into a folder named after the
 * design's normalized name in the current directory. A properties file inside a hidden ".scm"
 * subfolder then records the five parts. Any other status prints the server's error message, and
 * I/O errors are printed to the terminal.
 */
package com.jalvaro.transact.cli.cmd.scm;

import com.jalvaro.transact.cli.CliUtils;
import com.jalvaro.transact.cli.TerminalSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jline.reader.ParsedLine;

class ScmDesignCloneCmd extends AbstractCloneCmd {
	@Override
	public String getName() {
		return "scm <design> clone";
	}

	@Override
	public String getUsage() {
		return "usage: scm <design> clone <org/project-name-norm/form-design-type/form-design-name-norm/version> [--tagged-libs]";
	}

	@Override
	public void execute(ParsedLine parsedLine, TerminalSession session) {
		if (!session.isConnected()) {
			session.terminal().writer().println("fatal: scm is not connected.");
		} else if (parsedLine.words().size() > 3) {
			// Index 3 is the first word after the three command words.
			final String arg = parsedLine.words().get(3);
			final StringTokenizer st = new StringTokenizer(arg, "/");

			// StringTokenizer drops empty tokens, so "a//b/c/d/e" counts four and is rejected,
			// while a leading or trailing slash is ignored.
			if (st.countTokens() != 5) {
				session.terminal().writer().println("incorrect format:");
				session.terminal().writer().println(getUsage());
				session.terminal().writer().println();
				return;
			}

			// The flag is matched anywhere on the line, and case matters.
			designClone(session, st, parsedLine.words().contains("--tagged-libs"));
		} else {
			session.terminal().writer().println(getUsage());
		}
	}

	/**
	 * Precondition: st holds exactly five tokens, which execute checks; they are read in the order
	 * org, project, type, name, version.
	 */
	private void designClone(final TerminalSession session, final StringTokenizer st, final boolean taggedLibs) {
		final String orgCodeNorm = st.nextToken();
		final String projectNameNorm = st.nextToken();
		final String formType = st.nextToken();
		final String formNameNorm = st.nextToken();
		final String version = st.nextToken();

		try {
			// Each part is encoded on its own. The host string is joined directly to "secure/", so
			// it must end with a slash.
			String uri = session.getHost() + "secure/rest/form-design-version/v1/"
					+ URLEncoder.encode(orgCodeNorm) + "/" + URLEncoder.encode(projectNameNorm) + "/" + URLEncoder.encode(formType)
					+ "/" + URLEncoder.encode(formNameNorm) + "/" + URLEncoder.encode(version);
			if (taggedLibs) {
				uri = uri + "?taggedLibs=true";
			}
			// The URL is parsed only to give host and port to createClient; getPort() returns -1
			// when the URI has no explicit port.
			final URL url = new URL(uri);
			try (final CloseableHttpClient httpClient = createClient(url.getHost(), url.getPort(), session.getUser(), session.getPassword())) {
				final HttpGet httpGet = new HttpGet(uri);
				httpGet.setConfig(REQUEST_CONFIG);
				setUserAgent(httpGet);

				try (final CloseableHttpResponse response = httpClient.execute(httpGet)) {
					final int statusCode = response.getStatusLine().getStatusCode();

					if (HttpStatus.SC_OK == statusCode) {
						// The archive lands in <currentDir>/<formNameNorm>, the same folder that
						// receives the .scm metadata below.
						unzip(session.getCurrentDir() + File.separator + formNameNorm, response.getEntity().getContent(), session);
						final Properties props = new Properties();
						props.setProperty("formNameNorm", formNameNorm);
						props.setProperty("formType", formType);
						props.setProperty("orgCodeNorm", orgCodeNorm);
						props.setProperty("projectNameNorm", projectNameNorm);
						props.setProperty("version", version);
						final File propFile = new File(
								session.getCurrentDir() + File.separator + formNameNorm + File.separator + ".scm" + File.separator + ".scmdesign");
						// Creates the design folder and .scm if they do not exist yet, so the
						// FileOutputStream can open the file.
						propFile.getParentFile().mkdirs();

						try (FileOutputStream fos = new FileOutputStream(propFile)) {
							props.store(fos, null);
							// The .scm folder is hidden only after the properties have been
							// stored.
							CliUtils.hide(propFile.getParentFile());
						}
					} else {
						session.terminal().writer().println("cannot clone: " + statusCode + " - " + getErrorMessage(response.getEntity().getContent()));
					}
				}
			}
		} catch (final IOException e) {
			// MalformedURLException is an IOException too, so a bad host string is reported here.
			session.terminal().writer().println(e);

		}
	}

}
