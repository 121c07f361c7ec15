package com.jalvaro.transact.cli.cmd.scm;

import com.jalvaro.transact.cli.Shell;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubs.FormServerStub;

/**
 * Starts the form server stand-in on a free port over a data folder of the test's own, and gives
 * shells connected to it as a user connects.
 */
abstract class ScmTestBase {
	@TempDir
	Path data;

	@TempDir
	Path work;

	HttpServer server;

	String url;

	@BeforeEach
	void startServer() throws IOException {
		// Port 0 takes a free port. The credentials match the input of connectedShellIn.
		server = FormServerStub.start(data, 0, "demo", "secret");
		url = "http://localhost:" + server.getAddress().getPort();
	}

	@AfterEach
	void stopServer() {
		// 0 stops at once, without waiting for open exchanges.
		server.stop(0);
	}

	Shell connectedShellIn(final Path dir) throws Exception {
		// The two lines answer the user and password prompts of scm connect.
		final Shell shell = new Shell("demo\nsecret\n");
		shell.run("scm connect " + url);
		// createDirectories lets dir be a nested folder that does not exist yet.
		shell.run("cd " + Files.createDirectories(dir));
		return shell;
	}

	static Path write(final Path base, final String path, final String content) throws IOException {
		Files.createDirectories(base.resolve(path).getParent());
		return Files.writeString(base.resolve(path), content);
	}
}
