/*
 * Defines the built-in file-system and screen commands and registers them by name in a shared map,
 * which the command mapper merges with the scm commands. Each command reads its arguments from the
 * JLine parsed line, resolves paths against the session's current directory and writes output to
 * the session terminal. Only cd changes the session directory, which in turn rebuilds completion;
 * the other commands only read it. start is registered only when the os.name property contains
 * "windows".
 */
package com.jalvaro.transact.cli.cmd;

import com.jalvaro.transact.cli.CliUtils;
import com.jalvaro.transact.cli.TerminalSession;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.jline.reader.ParsedLine;
import org.jline.utils.InfoCmp;

class BasicCmds {
  /**
   * Keyed by invocation name; the ls instance is stored under both ls and dir, so two keys share
   * one command.
   */
  static final Map<String, ICmd> COMMANDS = new HashMap<>();
  
  static {
    ICmd cdCmd = new CdCmd();
    COMMANDS.put(cdCmd.getName(), cdCmd);
    ICmd clsCmd = new ClsCmd();
    COMMANDS.put(clsCmd.getName(), clsCmd);
    ICmd delCmd = new DelCmd();
    COMMANDS.put(delCmd.getName(), delCmd);
    ICmd lsCommand = new LsCmd();
    COMMANDS.put(lsCommand.getName(), lsCommand);
    COMMANDS.put("dir", lsCommand);
    ICmd mkdirCmd = new MkdirCmd();
    COMMANDS.put(mkdirCmd.getName(), mkdirCmd);
    ICmd helpCmd = new HelpCmd();
    COMMANDS.put(helpCmd.getName(), helpCmd);
    ICmd pwdCmd = new PwdCmd();
    COMMANDS.put(pwdCmd.getName(), pwdCmd);
    
    // On other systems "start" is not a key here, so it resolves to the not-found command.
    if (System.getProperty("os.name").toLowerCase().contains("windows")) {
      ICmd startCmd = new StartCmd();
      COMMANDS.put(startCmd.getName(), startCmd);
    } 
  }
  
  /**
   * Fallback that the mapper creates for unknown names; it is not in COMMANDS, so help never lists
   * it.
   */
  static class NotFoundCmd implements ICmd {
    @Override
    public String getName() {
      return "not-found";
    }

    @Override
    public String getUsage() {
      return "usage: not-found";
    }
    
    @Override
    public void execute(final ParsedLine parsedLine, final TerminalSession session) {
      session.terminal().writer().println("No such command found.");
    }
  }
  
  private static class ClsCmd implements ICmd {
    @Override
    public String getName() {
      return "cls";
    }

    @Override
    public String getUsage() {
      return "usage: cls";
    }
    
    @Override
    public void execute(final ParsedLine parsedLine, final TerminalSession session) {
      // Sends the terminal's clear_screen capability instead of printing blank lines.
      session.terminal().puts(InfoCmp.Capability.clear_screen);
    }
  }
  
  private static class CdCmd implements ICmd {
    @Override
    public String getName() {
      return "cd";
    }
  
    @Override
    public String getUsage() {
      return "usage: cd <dir>";
    }

    @Override
    public void execute(final ParsedLine parsedLine, final TerminalSession session) {
      // Only exactly one argument changes directory; no argument or more than one just prints the
      // current directory.
      if (parsedLine.words().size() == 2) {
        String newDir = parsedLine.words().get(1);
        // Only a bare "~" maps to user.home; "~/docs" is not expanded and goes through the path
        // checks below.
        if (newDir.equals("~")) {
          String homeDir = System.getProperty("user.home");
          session.setCurrentDir(homeDir);
        } else {
          // The stored directory already ends in a separator, so this yields a doubled separator
          // such as "/home/u//docs"; it still resolves on the file system.
          File subDir = new File(session.getCurrentDir() + File.separator + newDir);
          File fullPathDir = new File(newDir);

          // A relative match wins over an absolute one; if neither is an existing directory
          // nothing changes and nothing is printed.
          if (subDir.exists() && subDir.isDirectory()) {
            // Normalizing collapses the doubled separator and resolves "..": with current
            // "/home/u/" and argument "..", "/home/u//.." becomes "/home", which setCurrentDir
            // stores as "/home/".
            session.setCurrentDir(Paths.get(session.getCurrentDir() + File.separator + newDir).normalize().toString());
          } else if (fullPathDir.exists() && fullPathDir.isDirectory()) {
            session.setCurrentDir(Paths.get(newDir).normalize().toString());
          }
        }
        
      } else {
        session.terminal().writer().println(session.getCurrentDir());
      }
    }
  }
  
  private static class DelCmd implements ICmd {
    @Override
    public String getName() {
      return "del";
    }
    
    @Override
    public String getUsage() {
      return "usage: del <file|empty-dir>";
    }
  
    @Override
    public void execute(final ParsedLine parsedLine, final TerminalSession session) {
      // Any argument count other than one does nothing.
      if (parsedLine.words().size() == 2) {
        String rm = parsedLine.words().get(1);
        File fullPathFile = new File(rm);
        File relativePathFile = new File(session.getCurrentDir() + File.separator + rm);
        // A path relative to the current directory is used first, as in cd; non-empty directories
        // are left untouched and the delete result is not reported.
        File toDelete = relativePathFile.exists() ? relativePathFile : fullPathFile;
        // For example, "notes.txt" or an empty "tmp" directory is removed, while a "src" directory
        // that still holds files stays.
        if (toDelete.exists() && (toDelete.isFile() || (toDelete.isDirectory() && toDelete.list().length == 0))) {
          toDelete.delete();
        }
      } 
    }
  }
  
  private static class LsCmd implements ICmd {
    @Override
    public String getName() {
      return "ls";
    }

    @Override
    public String getUsage() {
      return "usage: ls|dir [dir]";
    }

    @Override
    public void execute(final ParsedLine parsedLine, final TerminalSession session) {
      /*
       * Get the dir to list, handle absolute and relative input and misc edge-cases. 
       * Defaults to the current dir when no dir is specified.
       */
      String dir = session.getCurrentDir();
      // Only the first argument is used; any further words are ignored.
      if (parsedLine.words().size() > 1) {
        String dirToList = parsedLine.words().get(1);

        File fullPathDir = new File(dirToList).getAbsoluteFile();
        // No separator is added because the current directory already ends in one: "/home/u/" plus
        // "src" gives "/home/u/src".
        File relativePathDir = new File(session.getCurrentDir() + dirToList).getAbsoluteFile();

        // The path relative to the current directory wins, as in cd.
        if (relativePathDir.exists() && relativePathDir.isDirectory()) {
          dir = relativePathDir.getAbsolutePath();
        } else if (fullPathDir.exists() && fullPathDir.isDirectory()) {
          dir = fullPathDir.getAbsolutePath();
        } else {
          session.terminal().writer().println("fatal: can not list dir: " + dirToList);
          return;
        }
      }

      for (File file : new File(dir).listFiles()) {
        try {
          Boolean hidden = CliUtils.isHidden(file.toPath());
          // An entry is printed only when the hidden check returns FALSE; a null result is skipped
          // as well.
          if (hidden != null && !hidden) {
            StringBuilder msg = new StringBuilder();
            if (file.isDirectory()) {
              // Directory names containing spaces are quoted, and other names get a leading space
              // instead: "My Docs" prints as 'My Docs'/ and "src" as  src/.
              if (file.getName().contains(" ")) {
                msg.append("'").append(file.getName()).append("'").append("/");
              } else {
                msg.append(" ").append(file.getName()).append("/");
              }
            } else {
              msg.append(" ").append(file.getName());
            }
            session.terminal().writer().println(msg.toString());
          }
        } catch (IOException ioe) {
          // A failing check prints its message and the listing carries on with the next entry.
          session.terminal().writer().println(ioe.getMessage());
        }
      }
    }
  }
  
  private static class MkdirCmd implements ICmd {
    @Override
    public String getName() {
      return "mkdir";
    }
  
    @Override
    public String getUsage() {
      return "usage: mkdir <dir>";
    }

    @Override
    public void execute(final ParsedLine parsedLine, final TerminalSession session) {
      if (parsedLine.words().size() == 2) {
        String newDir = parsedLine.words().get(1);
        // mkdirs also creates missing parents, so "a/b/c" works in one step; the name is always
        // appended to the current directory, and a failure is not reported.
        new File(session.getCurrentDir() + File.separator + newDir).mkdirs();
      }
      // The blank line is printed whether or not a directory was given.
      session.terminal().writer().println();
    }
  }
  
  private static class HelpCmd implements ICmd {
    @Override
    public String getName() {
      return "help";
    }
  
    @Override
    public String getUsage() {
      return "usage: help";
    }

    @Override
    public void execute(final ParsedLine parsedLine, final TerminalSession session) {
      // One usage line per registered name, in name order; ls and dir share theirs.
      final CmdMapper cmdMapper = CmdMapper.getInstance();
      new TreeSet<>(cmdMapper.getCmdNames()).stream().map(name -> cmdMapper.map(name).getUsage()).distinct()
          .forEach(session.terminal().writer()::println);
    }
  }
  
  private static class PwdCmd implements ICmd {
    @Override
    public String getName() {
      return "pwd";
    }
  
    @Override
    public String getUsage() {
      return "usage: pwd";
    }
  
    @Override
    public void execute(final ParsedLine parsedLine, final TerminalSession session) {
      // Prints the same text as cd with no argument, including the trailing separator.
      session.terminal().writer().println(session.getCurrentDir());
    }
  }
  
  /**
   * Win only cmd
   *
   */
  private static class StartCmd implements ICmd {
    @Override
    public String getName() {
      return "start";
    }
  
    @Override
    public String getUsage() {
      return "usage: start < file>";
    }

    @Override
    public void execute(final ParsedLine parsedLine, final TerminalSession session) {
      // Needs exactly one argument, resolved only against the current directory; otherwise nothing
      // happens.
      if (parsedLine.words().size() == 2) {
        String openFile = parsedLine.words().get(1);
        File file = new File(session.getCurrentDir() + File.separator + openFile);
        if (!file.exists()) {
          session.terminal().writer().println("file not found: " + file.getAbsolutePath());
          return;
        }
        
        try {
          // Hands the absolute path to "cmd /c start", which opens it with its associated program;
          // a launch failure prints the exception.
          Runtime.getRuntime().exec("cmd /c start " + file.getAbsolutePath());
        } catch (IOException ioe) {
          session.terminal().writer().println(ioe);
        }
      }
    }
  }

}
