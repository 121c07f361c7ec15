/*
 * Handles "scm connect <url>": it prompts for user and password, turns the URL into a
 * ".../maestro/" base, and probes the connect endpoint with those credentials. Only an HTTP 200
 * stores host, user and password on the session, where getStatus later reads them to build and
 * authenticate requests.
 */
package com.jalvaro.transact.cli.cmd.scm;

import com.jalvaro.transact.cli.TerminalSession;

import java.io.IOException;
import java.net.URL;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jline.reader.ParsedLine;

/**
 * The class to handle scm connect command
 */
class ScmConnectCmd extends AbstractScmCmd {

	public String getName() {
		return "scm connect";
	}

	public String getUsage() {
		return "usage: scm connect <maestro-url>";
	}

	@SuppressWarnings("resource")
	public void execute(ParsedLine parsedLine, TerminalSession session) {
		// Any word count other than exactly three does nothing and prints no usage.
		if (parsedLine.words().size() == 3) {
			final String parsedHost = parsedLine.words().get(2);
			final String parsedUser = session.reader().readLine(" user> ");
			// The password prompt echoes '*' for each typed character.
			final String parsedPassword = session.reader().readLine(" password> ", Character.valueOf('*'));
			try {
				// The whole URL is lowercased, path included, before any prefix checks.
				String uri = parsedHost.toLowerCase().trim();
				// Any input starting with "localhost" is replaced by a fixed local URL, discarding
				// whatever port or path was typed.
				if (uri.startsWith("localhost"))
					uri = "http://localhost:9080/";
				else if (!uri.startsWith("https://") && !uri.startsWith("http://"))
					uri = "https://" + uri;
				uri = uri.endsWith("/") ? uri : uri + "/";

				uri = uri.endsWith("maestro/") ? uri : uri + "maestro/";
				final String baseUri = uri;
				uri += "secure/rest/form-design-version/v1/connect";

				final URL url = new URL(uri);
				try (CloseableHttpClient httpClient = createClient(url.getHost(), url.getPort(), parsedUser, parsedPassword);) {
					final HttpGet httpGet = new HttpGet(uri);
					httpGet.setConfig(REQUEST_CONFIG);
					setUserAgent(httpGet);

					try (CloseableHttpResponse response = httpClient.execute(httpGet);) {
						final int statusCode = response.getStatusLine().getStatusCode();
						if (HttpStatus.SC_OK == statusCode) {
							// Other status codes leave any earlier session host and credentials
							// untouched.
							session.setHost(baseUri);
							session.setUser(parsedUser);
							session.setPassword(parsedPassword);
							session.terminal().writer().println("connected.");
						} else if (HttpStatus.SC_UNAUTHORIZED == statusCode)
							session.terminal().writer().println(statusCode + " - not authorized to connect to: " + baseUri);
						else
							session.terminal().writer().println(statusCode + " - cannot connect to: " + baseUri);
					}
				}
			} catch (IOException e) {
				session.terminal().writer().println(e);
			}
		}
	}
}
