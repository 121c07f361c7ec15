/*
 * Uploads the full content of a local file to a URI with the session's credentials and reports the
 * outcome on the terminal. Read and network errors are caught and printed, so callers never
 * receive an IOException.
 */
package com.jalvaro.transact.cli.cmd.scm;

import com.jalvaro.transact.cli.TerminalSession;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jline.utils.AttributedStringBuilder;
import org.jline.utils.AttributedStyle;

abstract class AbstractPushCmd extends AbstractScmCmd {
	
	private static final String PUSHED = new AttributedStringBuilder()
			.style(AttributedStyle.DEFAULT).append("  ")
			.append("pushed:")
			.style(AttributedStyle.DEFAULT.foreground(AttributedStyle.YELLOW)).append(" %s\n")
			.toAnsi();

	protected void push(String uri, String push, File pushFile, boolean isUpdate, TerminalSession session) {
		try {
			URL url = new URL(uri);
			try (CloseableHttpClient httpClient = createClient(url.getHost(), url.getPort(), session.getUser(), session.getPassword())) {
				// An update sends PUT to replace the remote resource; otherwise POST is used to
				// create it.
				HttpEntityEnclosingRequestBase httpRequest = isUpdate ? new HttpPut(uri) : new HttpPost(uri);
				httpRequest.setConfig(REQUEST_CONFIG);
				setUserAgent(httpRequest);
				// The whole file is read into memory and sent as a raw byte body.
				HttpEntity entity = new ByteArrayEntity(Files.readAllBytes(Paths.get(pushFile.getAbsolutePath())));
				httpRequest.setEntity(entity);
				try (CloseableHttpResponse response = httpClient.execute(httpRequest)) {
					int statusCode = response.getStatusLine().getStatusCode();
					// Only status 200 counts as pushed, printed with the given name; any other
					// code is reported with the server's error text.
					if (HttpStatus.SC_OK == statusCode) {
						session.terminal().writer().println(String.format(PUSHED, push));
					} else {
						session.terminal().writer().println("cannot add: " + statusCode + " - " + getErrorMessage(response.getEntity().getContent()));
					}
				}
			}
		} catch (IOException e) {
			session.terminal().writer().println(e);
		}
	}
}
