/*
 * Drives the shell's built-in commands through Shell and checks their printed text or the session
 * state. Most tests make a Shell with empty input and cd into JUnit's temporary folder, so
 * relative names resolve there and not in the JVM's working directory. Tab completion is checked
 * through the session's jline reader. The last test checks that TerminalRunner stops reading input
 * at exit.
 */
package com.jalvaro.transact.cli;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jline.reader.Candidate;
import org.jline.reader.Parser.ParseContext;
import org.jline.reader.impl.LineReaderImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShellTest {
  @TempDir
  Path dir;

  /**
   * cd takes the absolute temporary path, so later relative arguments resolve under it.
   */
  private Shell shellIn(final Path folder) throws Exception {
    final Shell shell = new Shell("");
    shell.run("cd " + folder);
    return shell;
  }

  @Test
  void cdAndPwd() throws Exception {
    // A new session starts in the JVM's working directory; pwd prints it with a trailing separator
    // and a newline.
    assertEquals(Path.of("").toAbsolutePath() + File.separator + "\n", new Shell("").run("pwd"));
    Files.createDirectories(dir.resolve("sub"));
    final Shell shell = shellIn(dir);
    assertEquals(dir + File.separator + "\n", shell.run("pwd"));

    shell.run("cd sub");
    // The stored current dir always ends with a separator, after moving down or up with "..".
    assertEquals(dir.resolve("sub") + File.separator, shell.session.getCurrentDir());
    shell.run("cd ..");
    assertEquals(dir + File.separator, shell.session.getCurrentDir());
    // cd to a folder that does not exist leaves the current dir as it was, and a bare cd then
    // prints it.
    shell.run("cd missing");
    assertEquals(dir + File.separator + "\n", shell.run("cd"));

    shell.run("cd ~");
    final String home = System.getProperty("user.home");
    // A home path that already ends with a separator gets no second one.
    assertEquals(home.endsWith(File.separator) ? home : home + File.separator, shell.session.getCurrentDir());
  }

  @Test
  void lsAndDirLeaveHiddenEntriesOut() throws Exception {
    Files.createDirectories(dir.resolve("sub"));
    Files.createDirectories(dir.resolve("two words"));
    Files.writeString(dir.resolve("a.txt"), "a");
    Files.writeString(dir.resolve(".hidden"), "h");
    Files.writeString(dir.resolve("sub/b.txt"), "b");
    final Shell shell = shellIn(dir);

    final String listing = shell.run("ls");
    // Files are printed with a leading space and folders with a trailing '/'; a name with a space
    // is wrapped in single quotes.
    assertTrue(listing.contains(" a.txt\n") && listing.contains(" sub/\n") && listing.contains("'two words'/\n"), listing);
    // The listing leaves the dot file out.
    assertFalse(listing.contains(".hidden"), listing);
    assertEquals(" b.txt\n", shell.run("dir sub"));
    assertEquals(" b.txt\n", shell.run("ls " + dir.resolve("sub")));
    // The error echoes the argument as it was typed.
    assertEquals("fatal: can not list dir: nope\n", shell.run("ls nope"));
    Files.createDirectories(dir.resolve("src"));
    // A relative argument resolves against the current folder: the src folder just made under dir
    // is empty, so nothing is printed.
    assertEquals("", shell.run("ls src"), "the current folder's src, not the start folder's");
  }

  @Test
  void mkdirAndDel() throws Exception {
    final Shell shell = shellIn(dir);
    shell.run("mkdir x/y");
    assertTrue(Files.isDirectory(dir.resolve("x/y")));
    Files.writeString(dir.resolve("x/f.txt"), "f");

    // del refuses a folder that still holds a file, and it is left in place.
    shell.run("del x");
    assertTrue(Files.isDirectory(dir.resolve("x")), "a folder with files stays");
    shell.run("del x/f.txt");
    shell.run("del x/y");
    assertFalse(Files.exists(dir.resolve("x/f.txt")) || Files.exists(dir.resolve("x/y")));

    // the same relative name in the start folder stays
    final Path startFile = Files.writeString(Files.createDirectories(Path.of("target")).resolve("del-test.txt"), "keep");
    // The same relative path is made under dir, so only the copy relative to the current folder
    // may go.
    Files.writeString(Files.createDirectories(dir.resolve("target")).resolve("del-test.txt"), "del");
    shell.run("del target/del-test.txt");
    assertTrue(Files.exists(startFile) && !Files.exists(dir.resolve("target/del-test.txt")));
    // Removes the file this test wrote under the working directory's target folder.
    Files.delete(startFile);
  }

  @Test
  void clsHelpAndUnknownCommand() throws Exception {
    final Shell shell = new Shell("");
    // cls writes the ANSI erase-display sequence.
    assertTrue(shell.run("cls").contains("\u001b[2J"));

    final String help = shell.run("help");
    // Only the first and last usage lines are checked, in this fixed order.
    assertTrue(help.startsWith("usage: cd <dir>\nusage: cls\nusage: del <file|empty-dir>\nusage: ls|dir [dir]\nusage: help\n"), help);
    assertTrue(help.endsWith("usage: pwd\nusage: scm <design|project> <clone|connect|pull|push|rm|status>\n"), help);

    assertEquals("No such command found.\n", shell.run("frobnicate"));
  }

  @Test
  void tabCompletion() throws Exception {
    final Shell shell = new Shell("");
    // An empty line completes to the command names.
    assertTrue(complete(shell, "").containsAll(List.of("cd", "ls", "mkdir", "help", "pwd", "scm", "exit")));
    // assertEquals on lists also fixes the order, which here is alphabetical.
    assertEquals(List.of("connect", "design", "diff", "project", "pull", "push", "rm", "status"), complete(shell, "scm "));
    // After the project word, connect and design drop out and clone appears.
    assertEquals(List.of("clone", "diff", "pull", "push", "rm", "status"), complete(shell, "scm project "));
  }

  private static List<String> complete(final Shell shell, final String line) {
    // The cast reaches the completer that the session's reader uses.
    final LineReaderImpl reader = (LineReaderImpl) shell.session.reader();
    final List<Candidate> candidates = new ArrayList<>();
    // The line is parsed in the COMPLETE context with the cursor at its end, as when Tab is
    // pressed there.
    reader.getCompleter().complete(reader, reader.getParser().parse(line, line.length(), ParseContext.COMPLETE), candidates);
    return candidates.stream().map(Candidate::value).collect(Collectors.toList());
  }

  @Test
  void runnerEndsAtExit() throws Exception {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The second "foo" follows exit, so it must never be read.
    Shell.overrideTerminal("foo\nexit\nfoo\n", out);
    new TerminalRunner().run();
    final String screen = out.toString(UTF_8);
    // Splitting with limit -1 keeps trailing empty pieces, so the count of pieces minus one is the
    // number of matches; one match splits "a X b" into 2 pieces, giving 1.
    assertEquals(1, screen.split("No such command found.", -1).length - 1, screen);
  }
}
