/*
 * Contract for a shell command: an invocation name, a usage line shown by help, and execution
 * against a parsed line and session.
 */
package com.jalvaro.transact.cli.cmd;

import com.jalvaro.transact.cli.TerminalSession;

import org.jline.reader.ParsedLine;

public interface ICmd {
  public String getName();

  public String getUsage();
  
  public void execute(final ParsedLine parsedLine, final TerminalSession session);
}
