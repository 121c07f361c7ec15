/*
 * Holds the state of one shell session: the JLine terminal and reader, working directory, host,
 * credentials and a connected flag. It also builds tab completion from the current directory and
 * the registered command names. The completer is bound to one directory when it is created, so
 * setCurrentDir rebuilds the reader around a new completer and carries the history over.
 * Directories are stored with a trailing file separator and hosts with a trailing slash. Setting a
 * host marks the session connected, and nothing here clears that flag.
 */
package com.jalvaro.transact.cli;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Set;

import org.jline.builtins.Completers;
import org.jline.reader.Candidate;
import org.jline.reader.Completer;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;

public class TerminalSession {

  private final Terminal terminal;
  /**
   * Not final, because a directory change swaps in a new reader; callers should fetch it through
   * reader() rather than keep a reference.
   */
  private LineReader reader;
  private String currentDir;
  private String host;
  private String password;
  private String user;
  private boolean connected;
  /**
   * Stored as the same set that was passed in, so names added to it later also appear in
   * completions built afterwards.
   */
  private final Set<String> registeredCmds;

  public TerminalSession(final Set<String> registeredCommands) throws IOException {
    final String startDir = Paths.get(new File(".").getAbsolutePath()).normalize().toString();
    // Starts in the JVM working directory, normalized so "." segments are removed, and stored with
    // a trailing separator as setCurrentDir stores it.
    this.currentDir = startDir.endsWith(File.separator) ? startDir : startDir + File.separator;
    this.host = "<not-connected>";
    this.user = System.getProperty("user.name");
    this.connected = false;
    this.registeredCmds = registeredCommands;

    // Must run after currentDir is assigned, since file completion is rooted at that directory.
    Completer completer = createCompleter(new File(currentDir), registeredCommands);
    terminal = TerminalBuilder.builder().build();
    reader = LineReaderBuilder.builder().terminal(terminal).completer(completer).build();
  }

  public LineReader reader() {
    return reader;
  }

  public Terminal terminal() {
    return terminal;
  }

  public String getCurrentDir() {
    return currentDir;
  }

  public void setCurrentDir(final String currentDir) {
    // The check compares the raw argument with the stored value, which carries a trailing
    // separator; "/home/u" against "/home/u/" differs, so the same directory is stored again and
    // the reader is still rebuilt.
    if (!this.currentDir.equals(currentDir)) {
      this.currentDir = currentDir.endsWith(File.separator) ? currentDir : currentDir + File.separator;
      // Passing the old history keeps earlier commands reachable with the arrow keys after the
      // reader is replaced.
      reader = LineReaderBuilder.builder().terminal(terminal).completer(createCompleter(new File(this.currentDir), registeredCmds))
          .history(reader.getHistory()).build();
    }
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    // For example, "host:8080" is stored as "host:8080/" and "host/" is kept as it is; either way
    // the session now counts as connected.
    this.host = host.endsWith("/") ? host : host + "/";
    this.connected = true;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public boolean isConnected() {
    return connected;
  }

  /**
   * Chooses candidates from the word position and the words before it. The first word completes to
   * built-in and registered names, file arguments complete against the given directory, and scm
   * gets up to two levels of sub-command names.
   */
  private static Completer createCompleter(final File currentDir, final Set<String> registeredCmds) {

    return (reader, line, candidates) -> {
      if (line.wordIndex() == 0) {
        candidates.add(new Candidate("cd"));
        candidates.add(new Candidate("del"));
        candidates.add(new Candidate("dir"));
        candidates.add(new Candidate("exit"));
        candidates.add(new Candidate("quit"));

        registeredCmds.stream().forEach((cmd) -> {
          candidates.add(new Candidate(cmd));
        });
      } else if ("cd".equals(line.words().get(0)) || "del".equals(line.words().get(0)) || "dir".equals(line.words().get(0))
          || "ls".equals(line.words().get(0)) || "start".equals(line.words().get(0))) {
        Completers.FilesCompleter fc = new Completers.FilesCompleter(currentDir);
        fc.complete(reader, line, candidates);
      } else if ("scm".equals(line.words().get(0))) {
        if (line.wordIndex() == 1) {
          candidates.add(new Candidate("connect"));
          candidates.add(new Candidate("design"));
          candidates.add(new Candidate("diff"));
          candidates.add(new Candidate("project"));
          candidates.add(new Candidate("pull"));
          candidates.add(new Candidate("push"));
          candidates.add(new Candidate("rm"));
          candidates.add(new Candidate("status"));
        } else if (line.wordIndex() == 2 && ("design".equals(line.words().get(1)) || "project".equals(line.words().get(1)))) {
          candidates.add(new Candidate("clone"));
          candidates.add(new Candidate("diff"));
          candidates.add(new Candidate("pull"));
          candidates.add(new Candidate("push"));
          candidates.add(new Candidate("rm"));
          candidates.add(new Candidate("status"));
        } else if ((line.wordIndex() == 3 && 
            ("diff".equals(line.words().get(2)) || "pull".equals(line.words().get(2)) || "push".equals(line.words().get(2)) || "rm".equals(line.words().get(2))))
          || (line.wordIndex() == 2 && 
            ("diff".equals(line.words().get(1)) ||  "pull".equals(line.words().get(1)) || "push".equals(line.words().get(1)) || "rm".equals(line.words().get(1))))) {
          
          Completers.FilesCompleter fc = new Completers.FilesCompleter(currentDir);
          fc.complete(reader, line, candidates);
        }
      }

    };
  }
}
