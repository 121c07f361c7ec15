/*
 * Deletes a resource at a URI and then its local copy, printing server errors and IO failures to
 * the terminal instead of throwing.
 */
package com.jalvaro.transact.cli.cmd.scm;

import com.jalvaro.transact.cli.TerminalSession;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.CloseableHttpClient;

abstract class AbstractRmCmd extends AbstractScmCmd {
	
	protected void remove(String uri, File file, TerminalSession session) {
		try {
			URL url = new URL(uri);
			try (CloseableHttpClient httpClient = createClient(url.getHost(), url.getPort(), session.getUser(), session.getPassword())) {
				HttpDelete httpDelete = new HttpDelete(uri);
				httpDelete.setConfig(REQUEST_CONFIG);
				setUserAgent(httpDelete);
				try (CloseableHttpResponse response = httpClient.execute(httpDelete)) {
					int statusCode = response.getStatusLine().getStatusCode();
					// The local file is removed only after the server answers 200, so a refused
					// delete keeps the local copy in place.
					if (HttpStatus.SC_OK != statusCode) {
						session.terminal().writer().println("cannot delete: " + statusCode + " - " + getErrorMessage(response.getEntity().getContent()));
					} else {
						file.delete();
					}
				}
			}
		} catch (IOException e) {
			// Only the exception message is printed here, whereas push prints the whole exception.
			session.terminal().writer().println(e.getMessage());
		}
	}
}
