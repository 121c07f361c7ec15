/*
 * Shows how a local file differs from the copy served at a remote URI, printing a colored header
 * line and, for text files, a colored unified diff. The protected diff reads the local bytes
 * first. A binary file stops at the header, while a text file is fetched over HTTP with the
 * session's credentials. The fetched bytes and the local bytes then go to the private diff, which
 * computes the edits and colors them. The header, any error and the diff all go to the session's
 * terminal writer.
 */
package com.jalvaro.transact.cli.cmd.scm;

import com.jalvaro.transact.cli.TerminalSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.HistogramDiff;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.jline.utils.AttributedStringBuilder;
import org.jline.utils.AttributedStyle;

abstract class AbstractDiffCmd extends AbstractScmCmd {
	
	/**
	 * Header template: the first %s gets the remote path after "/orgs/", and the second gets the
	 * local path relative to the current directory, styled bright and yellow like the removed and
	 * added lines of the diff.
	 */
	protected static final String DIFF = new AttributedStringBuilder()
			.style(AttributedStyle.DEFAULT).append("diff ")
			.style(AttributedStyle.DEFAULT.foreground(AttributedStyle.BRIGHT)).append(" %s")
			.style(AttributedStyle.DEFAULT.foreground(AttributedStyle.YELLOW)).append(" %s")
			.toAnsi();

	protected void diff(File localAbsoluteFile, String uri, TerminalSession session) throws IOException {
		// binary files only get the header line, no content diff
		byte[] localFileBytes = Files.readAllBytes(localAbsoluteFile.toPath());
		// The binary check runs on the local bytes only, so a binary file is never fetched and
		// gets just the header.
		if (RawText.isBinary(localFileBytes)) {
			session.terminal().writer().println(String.format(DIFF, 
					uri.substring(uri.indexOf("/orgs/") + 6), 
					new File(session.getCurrentDir()).toURI().relativize(localAbsoluteFile.toURI()).getPath()));
		} else {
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
						session.terminal().writer().println(String.format(DIFF, 
								uri.substring(uri.indexOf("/orgs/") + 6), 
								new File(session.getCurrentDir()).toURI().relativize(localAbsoluteFile.toURI()).getPath()));
						// Remote bytes come first and local bytes second, so lines starting with
						// "+" exist only locally and lines starting with "-" only remotely.
						diff(out.toByteArray(), localFileBytes, session.terminal().writer());
					} else {
						// A non-200 status prints the server's error text and shows no header or
						// diff.
						session.terminal().writer().println("cannot get: " + statusCode + " - " + getErrorMessage(response.getEntity().getContent()));
					}
				}
			}
		}
	}

	/**
	 * Diffs two texts line by line with the histogram algorithm and exact line comparison, and
	 * formats the edits as unified hunks. It then recolors each formatted line by its first
	 * character: "+" yellow, "-" bright, hunk headers and context default.
	 */
	private void diff(byte[] b1, byte[] b2, PrintWriter writer) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		RawText rt1 = new RawText(b1);
		RawText rt2 = new RawText(b2);
		// compute the differences
		EditList diffList = new EditList();
		diffList.addAll(new HistogramDiff().diff(RawTextComparator.DEFAULT, rt1, rt2));
		AttributedStringBuilder diffs = new AttributedStringBuilder();
		try (DiffFormatter df = new DiffFormatter(baos)) {
			df.format(diffList, rt1, rt2);
			// Identical inputs leave the buffer empty, which splits into one empty string, so
			// blank lines are still printed.
			String[] lines = baos.toString().split("\\n");
			for (String line : lines) {
				if (line.startsWith("+")) {
					diffs.style(AttributedStyle.DEFAULT.foreground(AttributedStyle.YELLOW));
				} else if (line.startsWith("-")) {
					diffs.style(AttributedStyle.DEFAULT.foreground(AttributedStyle.BRIGHT));
				} else {
					diffs.style(AttributedStyle.DEFAULT);
				}
				diffs.append(line + "\n");
			}
			String out = diffs.toAnsi();
			writer.println(out);
		}
	}
}
