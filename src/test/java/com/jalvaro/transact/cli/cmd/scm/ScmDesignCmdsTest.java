/*
 * Tests the scm design commands against the server that ScmTestBase starts over its data folder.
 * Before each test, a design of two files, one of them in a subfolder, is written under the
 * server's orgs path. Most tests clone it into the work folder, change into the form's folder, and
 * then check clone, status, diff, push, pull and rm by their printed lines and by the files on
 * both sides. Inside a cloned design folder, plain "scm status", "scm diff", "scm push" and "scm
 * pull" act on the design. Outside it, "scm status" reports that it cannot tell the type.
 */
package com.jalvaro.transact.cli.cmd.scm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvaro.transact.cli.Shell;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScmDesignCmdsTest extends ScmTestBase {
	/**
	 * org/project/formType/formName/version; the clone folder takes the form name, contact.
	 */
	private static final String DESIGN = "acme/my-proj/forms/contact/1.0";

	/**
	 * The design's folder under the data folder, where the server looks for its files.
	 */
	private static final String SERVER_DIR = "orgs/" + DESIGN + "/";

	@BeforeEach
	void design() throws Exception {
		write(data, SERVER_DIR + "form.js", "var a = 1;\nvar b = 2;\n");
		// The file in res makes clone and pull recreate nested folders.
		write(data, SERVER_DIR + "res/form.xml", "<form/>\n");
	}

	/** Clones the design into dir and changes into its folder. */
	private Shell clonedIn(final Path dir) throws Exception {
		final Shell shell = connectedShellIn(dir);
		final String clone = shell.run("scm design clone " + DESIGN);
		// Each cloned file is reported relative to the design folder.
		assertTrue(clone.contains("  cloned: form.js\n") && clone.contains("  cloned: res/form.xml\n"), clone);
		shell.run("cd contact");
		return shell;
	}

	@Test
	void cloneMakesTheDesignFolderAndChecksFormat() throws Exception {
		final Shell shell = clonedIn(work);
		assertEquals("var a = 1;\nvar b = 2;\n", Files.readString(work.resolve("contact/form.js")));
		// Clone records the normalized form name in .scm/.scmdesign inside the design folder.
		assertTrue(Files.readString(work.resolve("contact/.scm/.scmdesign")).contains("formNameNorm=contact"));
		final String ls = shell.run("ls");
		// ls leaves out the .scm folder.
		assertTrue(ls.contains(" form.js\n") && ls.contains(" res/\n") && !ls.contains(".scm"), ls);

		// A path with fewer than the five design parts is rejected with the usage text.
		final String wrong = shell.run("scm design clone acme/my-proj/forms");
		assertTrue(wrong.startsWith("incorrect format:\nusage: scm <design> clone <org/"), wrong);

		// a folder's own entry only makes the folder
		final ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// An in-memory zip with a folder entry ahead of its file.
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("res/"));
			out.putNextEntry(new ZipEntry("res/form.xml"));
			out.write("<form/>".getBytes());
		}
		final String dir = work.resolve("zipped").toString();
		// Only the file entry counts, so unzip returns 1, and the folder entry just creates res.
		assertEquals(1, new ScmDesignCloneCmd().unzip(dir, new ByteArrayInputStream(zip.toByteArray()), null));
		assertEquals("<form/>", Files.readString(work.resolve("zipped/res/form.xml")));
	}

	@Test
	void statusInsideAndOutsideADesignFolder() throws Exception {
		final Shell shell = clonedIn(work);
		// A fresh clone matches the server.
		assertTrue(shell.run("scm status").startsWith("no local changes compared with: "));

		write(work, "contact/form.js", "changed\n");
		Files.delete(work.resolve("contact/res/form.xml"));
		write(work, "contact/new.js", "new\n");
		final String status = shell.run("scm design status");
		// Status labels are right-aligned to the same width: modified, absent and new file.
		assertTrue(status.contains("  modified: form.js\n") && status.contains("    absent: res/form.xml\n")
				&& status.contains("  new file: new.js\n"), status);

		shell.run("cd ..");
		// Outside the design folder, plain "scm status" cannot tell which kind of scm folder it is
		// in.
		assertEquals("scm cannot determine <connect|design|project> type for: status\n", shell.run("scm status"));
	}

	@Test
	void diffShowsChangedLinesAndNewFiles() throws Exception {
		final Shell shell = clonedIn(work);
		// Only the second line changes, so the diff shows that line as removed and added.
		write(work, "contact/form.js", "var a = 1;\nvar b = 3;\n");
		write(work, "contact/new.js", "new\n");

		final String diff = shell.run("scm diff");
		assertTrue(diff.contains("-var b = 2;") && diff.contains("+var b = 3;") && diff.contains("new file: "), diff);
		// Naming one file limits the diff to it, so new.js is left out.
		final String one = shell.run("scm design diff form.js");
		assertTrue(one.contains("+var b = 3;") && !one.contains("new.js"), one);
	}

	@Test
	void pushSendsChangedAndNewFiles() throws Exception {
		final Shell shell = clonedIn(work);
		write(work, "contact/form.js", "changed\n");
		// A new file in an existing subfolder must be created on the server, not replaced.
		write(work, "contact/res/new.js", "new\n");

		final String push = shell.run("scm push");
		// No "cannot add" line means every new file was accepted.
		assertTrue(push.contains("pushed:") && !push.contains("cannot add"), push);
		assertEquals("changed\n", Files.readString(data.resolve(SERVER_DIR + "form.js")));
		assertEquals("new\n", Files.readString(data.resolve(SERVER_DIR + "res/new.js")));
		// After a push, status compares equal again.
		assertTrue(shell.run("scm design status").startsWith("no local changes compared with: "));

		write(work, "contact/one.js", "one\n");
		// With a file argument, only that file is pushed.
		shell.run("scm design push one.js");
		assertEquals("one\n", Files.readString(data.resolve(SERVER_DIR + "one.js")));
	}

	@Test
	void pullTakesServerChanges() throws Exception {
		final Shell shell = clonedIn(work);
		// Changes made straight in the server's data folder, as another user's push would leave
		// them.
		write(data, SERVER_DIR + "form.js", "from server\n");
		write(data, SERVER_DIR + "res/added.js", "added\n");

		final String pull = shell.run("scm pull");
		// Pulled files are listed by their full design path.
		assertTrue(pull.contains("pulled:") && pull.contains(DESIGN + "/res/added.js"), pull);
		assertEquals("from server\n", Files.readString(work.resolve("contact/form.js")));
		assertEquals("added\n", Files.readString(work.resolve("contact/res/added.js")));
		// A second pull finds nothing new.
		assertTrue(shell.run("scm design pull").startsWith("no changes for: " + DESIGN + "\n"));
	}

	@Test
	void rmRemovesListedFilesOnly() throws Exception {
		final Shell shell = clonedIn(work);
		// A path with a leading "./" is resolved inside the design folder; the file goes from both
		// the server and the local folder.
		shell.run("scm rm ./res/form.xml");
		assertFalse(Files.exists(data.resolve(SERVER_DIR + "res/form.xml")) || Files.exists(work.resolve("contact/res/form.xml")));

		write(work, "contact/local.js", "local\n");
		// A file that exists only locally is refused and stays on disk.
		assertTrue(shell.run("scm design rm local.js").startsWith("file does not exist in repository: local.js\n"));
		assertTrue(Files.exists(work.resolve("contact/local.js")));
	}
}
