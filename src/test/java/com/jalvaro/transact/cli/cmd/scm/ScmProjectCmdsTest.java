/*
 * Tests the scm project commands against the server from ScmTestBase. The seeded data holds a
 * project of two files, an org manifest beside the project folder, and one release lib. Clone and
 * pull take only the project's files unless the lib flags ask for more. The tests also cover
 * connecting with a wrong and then a right password, name normalization, status with a .scmignore,
 * diff, push of changed and new files, and rm limited to files the server has.
 */
package com.jalvaro.transact.cli.cmd.scm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvaro.transact.cli.Shell;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScmProjectCmdsTest extends ScmTestBase {
	/**
	 * Clone writes files under their server keys, so this prefix is also their path below the
	 * clone folder.
	 */
	private static final String PROJ = "orgs/acme/my-proj/";

	@BeforeEach
	void project() throws Exception {
		write(data, PROJ + "readme.txt", "one\ntwo\n");
		write(data, PROJ + "sub/a.txt", "a\n");
		// An org lib outside the project folder, and a release lib under releases.
		write(data, "orgs/acme/org-manifest.json", "{}");
		write(data, "releases/r1/lib.js", "lib\n");
	}

	private Shell clonedIn(final Path dir) throws Exception {
		final Shell shell = connectedShellIn(dir);
		// The count covers only the project's two files.
		assertTrue(shell.run("scm project clone acme/my-proj").startsWith("cloned 2 files\ncompleted in "));
		return shell;
	}

	@Test
	void connect() throws Exception {
		// The lines answer the prompts in order: the first connect reads demo/wrong and the second
		// reads demo/secret. The clone before connecting reads none of them.
		final Shell shell = new Shell("demo\nwrong\ndemo\nsecret\n");
		final String notConnected = shell.run("scm project clone acme/my-proj");
		assertTrue(notConnected.startsWith("fatal: scm is not connected.\ncompleted in "), notConnected);

		// The server's 401 is reported with the host URL followed by '/'.
		assertTrue(shell.run("scm connect " + url).contains("401 - not authorized to connect to: " + url + "/"));
		// A failed connect leaves the session unconnected.
		assertFalse(shell.session.isConnected());
		assertTrue(shell.run("scm connect " + url).contains("connected.\n"));
		assertTrue(shell.session.getHost().startsWith(url + "/"));
	}

	@Test
	void cloneNormalizesNamesAndChecksFormat() throws Exception {
		final Shell shell = connectedShellIn(work);
		// Names are normalized before use: "My_Proj" is lower-cased to "my_proj", then the '_' run
		// becomes '-', giving my-proj.
		assertTrue(shell.run("scm project clone ACME/My_Proj").startsWith("cloned 2 files\n"));
		assertEquals("one\ntwo\n", Files.readString(work.resolve(PROJ + "readme.txt")));
		// A plain clone fetches neither org libs nor release libs.
		assertFalse(Files.exists(work.resolve("orgs/acme/org-manifest.json")) || Files.exists(work.resolve("releases")));

		shell.run("cd " + Files.createDirectories(work.resolve("libs")));
		// 2 project files, plus the org manifest, plus the release lib.
		assertTrue(shell.run("scm project clone acme/my-proj --release-libs --org-libs").startsWith("cloned 4 files\n"));
		shell.run("cd " + Files.createDirectories(work.resolve("all")));
		// The tagged-libs flag adds nothing here, so the count stays 4.
		assertTrue(shell.run("scm project clone acme/my-proj --tagged-libs --org-libs --release-libs").startsWith("cloned 4 files\n"));
		// the org manifest beside the project folder is not taken for a second project
		shell.run("cd orgs");
		assertTrue(shell.run("scm project status").startsWith("Local changes compared with "));
		shell.run("cd acme");
		assertTrue(shell.run("scm project status").startsWith("Local changes compared with "));

		// A path with no project part is rejected with the usage text.
		assertTrue(shell.run("scm project clone acme").startsWith("incorrect format:\nusage: scm <project> clone"));
		// The server's 404 is relayed with the normalized name.
		assertTrue(shell.run("scm project clone acme/nope").startsWith("cannot clone: 404 - no such project: acme/nope"));
	}

	@Test
	void statusListsModifiedAbsentAndNewFilesButNotIgnoredOnes() throws Exception {
		final Shell shell = clonedIn(work);
		write(work, PROJ + "readme.txt", "changed\n");
		Files.delete(work.resolve(PROJ + "sub/a.txt"));
		write(work, PROJ + "new.txt", "new\n");
		write(work, PROJ + "build.log", "log\n");
		write(work, ".scmignore", "**/*.log\n");

		final String status = shell.run("scm project status");
		assertTrue(status.contains("  modified: " + PROJ + "readme.txt\n"), status);
		assertTrue(status.contains("    absent: " + PROJ + "sub/a.txt\n"), status);
		assertTrue(status.contains("  new file: " + PROJ + "new.txt\n"), status);
		// The server's status lists release libs, yet they are not reported even though they were
		// never cloned.
		assertFalse(status.contains("build.log") || status.contains("releases/"), status);
	}

	@Test
	void diffShowsChangedLinesAndNewFiles() throws Exception {
		final Shell shell = clonedIn(work);
		write(work, PROJ + "readme.txt", "one\nTWO\n");
		write(work, PROJ + "new.txt", "new\n");

		final String diff = shell.run("scm project diff");
		// The unchanged first line is not shown as removed.
		assertTrue(diff.contains("-two") && diff.contains("+TWO") && !diff.contains("-one"), diff);
		assertTrue(diff.contains("new file: ") && diff.contains(PROJ + "new.txt"), diff);
		// Naming a path limits the diff to that file.
		final String one = shell.run("scm project diff " + PROJ + "new.txt");
		assertTrue(one.contains("new file: ") && !one.contains("readme.txt"), one);
	}

	@Test
	void pullUpdatesFilesAndTakesLibsOnlyWhenAsked() throws Exception {
		final Shell shell = clonedIn(work);
		write(data, PROJ + "readme.txt", "from server\n");
		write(data, PROJ + "added.txt", "added\n");

		shell.run("scm project pull");
		assertEquals("from server\n", Files.readString(work.resolve(PROJ + "readme.txt")));
		assertEquals("added\n", Files.readString(work.resolve(PROJ + "added.txt")));
		// Plain pull still leaves the lib files out.
		assertFalse(Files.exists(work.resolve("orgs/acme/org-manifest.json")) || Files.exists(work.resolve("releases")));

		// With the flags, pull brings the org manifest and the release lib.
		shell.run("scm project pull --org-libs --release-libs");
		assertTrue(Files.exists(work.resolve("orgs/acme/org-manifest.json")) && Files.exists(work.resolve("releases/r1/lib.js")));
	}

	@Test
	void pushPutsChangedFilesAndPostsNewOnes() throws Exception {
		final Shell shell = clonedIn(work);
		write(work, PROJ + "readme.txt", "changed\n");
		// One changed file and one new file, which the server must create.
		write(work, PROJ + "sub/new.txt", "new\n");

		final String push = shell.run("scm project push");
		assertTrue(push.contains("pushed:") && !push.contains("cannot add"), push);
		assertEquals("changed\n", Files.readString(data.resolve(PROJ + "readme.txt")));
		assertEquals("new\n", Files.readString(data.resolve(PROJ + "sub/new.txt")));

		write(work, PROJ + "one.txt", "one\n");
		// Changed locally but not named in the next push.
		write(work, PROJ + "sub/new.txt", "newer\n");
		shell.run("scm project push " + PROJ + "one.txt");
		assertEquals("one\n", Files.readString(data.resolve(PROJ + "one.txt")));
		// The server keeps the first pushed content of the unnamed file.
		assertEquals("new\n", Files.readString(data.resolve(PROJ + "sub/new.txt")), "only the named file is pushed");
	}

	@Test
	void rmRemovesListedFilesOnly() throws Exception {
		final Shell shell = clonedIn(work);
		// The file goes from both the server and the work folder.
		shell.run("scm project rm " + PROJ + "sub/a.txt");
		assertFalse(Files.exists(data.resolve(PROJ + "sub/a.txt")) || Files.exists(work.resolve(PROJ + "sub/a.txt")));

		write(work, PROJ + "local.txt", "local\n");
		// A file the server does not have is refused, and the local copy stays.
		assertTrue(shell.run("scm project rm " + PROJ + "local.txt").startsWith("file does not exist in repository: " + PROJ + "local.txt\n"));
		assertTrue(Files.exists(work.resolve(PROJ + "local.txt")));
	}
}
