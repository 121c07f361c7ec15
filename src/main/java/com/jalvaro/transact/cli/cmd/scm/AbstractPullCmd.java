/*
 * Downloads the body at a URI into a local file, replacing any content it had, using the session's
 * credentials. The whole response is buffered in memory before the file is opened, so a failed
 * request leaves the local file as it was.
 */
package com.jalvaro.transact.cli.cmd.scm;

import com.jalvaro.transact.cli.TerminalSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jline.utils.AttributedStringBuilder;
import org.jline.utils.AttributedStyle;

abstract class AbstractPullCmd extends AbstractScmCmd {
	
	/**
	 * Status line template for one pulled path, ending in its own newline, with the path styled
	 * bright.
	 */
	protected static final String PULLED = new AttributedStringBuilder()
			.style(AttributedStyle.DEFAULT).append("  ")
			.append("pulled:")
			.style(AttributedStyle.DEFAULT.foreground(AttributedStyle.BRIGHT)).append(" %s\n")
			.toAnsi();

	protected void pull(File fullPathFile, String uri, TerminalSession session) throws IOException {
		URL url = new URL(uri);
		try (CloseableHttpClient httpClient = createClient(url.getHost(), url.getPort(), session.getUser(), session.getPassword())) {
			HttpGet httpGet = new HttpGet(uri);
			httpGet.setConfig(REQUEST_CONFIG);
			setUserAgent(httpGet);
			try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (HttpStatus.SC_OK == statusCode) {
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] byteBuff = new byte[8192];
					int bytesRead = 0;
					while ((bytesRead = is.read(byteBuff)) != -1) {
						out.write(byteBuff, 0, bytesRead);
					}
					out.close();
					// Missing parent folders are made first so that writing a new nested path does
					// not fail.
					if (!fullPathFile.exists()) {
						fullPathFile.getParentFile().mkdirs();
						fullPathFile.createNewFile();
					}
					try (FileOutputStream fos = new FileOutputStream(fullPathFile)) {
						fos.write(out.toByteArray());
					}
				} else {
					// A non-200 status is only printed, not thrown, and the file is left
					// untouched; IO errors, unlike in push and remove, propagate to the caller.
					session.terminal().writer().println("cannot pull: " + statusCode + " - " + getErrorMessage(response.getEntity().getContent()));
				}
			}
		}
	}
}
