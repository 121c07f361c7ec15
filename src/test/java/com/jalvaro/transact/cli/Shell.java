/*
 * Builds a command session whose terminal reads a fixed input string and writes into an in-memory
 * buffer, so a test can supply typed answers, such as a user and password, and read back what one
 * command printed.
 */
package com.jalvaro.transact.cli;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.jalvaro.transact.cli.cmd.CmdExecutionException;
import com.jalvaro.transact.cli.cmd.CmdProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.jline.terminal.TerminalBuilder;
import org.jline.terminal.impl.DumbTerminal;

/**
 * A real TerminalSession over byte streams: input is what the user types, run returns what a
 * command printed.
 */
public class Shell {
  /**
   * Written to by the terminal and reset by run, so it holds only the output of the latest
   * command.
   */
  public final ByteArrayOutputStream out = new ByteArrayOutputStream();
  public final TerminalSession session;

  public Shell(final String input) throws IOException {
    // The override is installed before the session is built, so a terminal the session obtains
    // through TerminalBuilder is this one.
    overrideTerminal(input, out);
    session = new TerminalSession(CmdProcessor.getInstance().getRegisteredCmds());
  }

  public static void overrideTerminal(final String input, final ByteArrayOutputStream out) throws IOException {
    // Reads consume the input bytes in order, e.g. "demo\nsecret\n" answers two prompts; the
    // output is decoded as UTF-8 in run.
    TerminalBuilder.setTerminalOverride(new DumbTerminal("test", "xterm", new ByteArrayInputStream(input.getBytes(UTF_8)), out, UTF_8));
  }

  public String run(final String line) throws CmdExecutionException {
    // Clears output left by earlier commands or prompts, so the result is this line's output only.
    out.reset();
    CmdProcessor.getInstance().process(line, session);
    return out.toString(UTF_8);
  }
}
