/*
 * Runs the interactive shell loop. It builds one session from the processor's registered command
 * names and prompts with user, host and current directory. Each non-blank, trimmed line goes to
 * the processor. Typing quit or exit in any case ends the loop, end of input returns, and Ctrl-C
 * only re-prompts. A failing command prints its stack trace and the loop keeps reading.
 */
package com.jalvaro.transact.cli;

import static org.jline.utils.AttributedStyle.BRIGHT;
import static org.jline.utils.AttributedStyle.DEFAULT;
import static org.jline.utils.AttributedStyle.GREEN;
import static org.jline.utils.AttributedStyle.YELLOW;

import com.jalvaro.transact.cli.cmd.CmdExecutionException;
import com.jalvaro.transact.cli.cmd.CmdProcessor;

import java.io.IOException;

import org.jline.reader.EndOfFileException;
import org.jline.reader.UserInterruptException;
import org.jline.utils.AttributedStringBuilder;

public class TerminalRunner {
  /**
   * Format string with three %s slots filled in order with user, host and directory, coloured
   * through ANSI escapes; the input "$ " sits on its own line after a blank line.
   */
  private static final String PROMPT = new AttributedStringBuilder().style(DEFAULT.foreground(GREEN)).append("\n%s").style(DEFAULT)
      .append(" @ ").style(DEFAULT.foreground(BRIGHT)).append("%s").style(DEFAULT.foreground(YELLOW))
      .append(" %s").style(DEFAULT).append(" \n$ ")
      .toAnsi();

  public static void main(String[] args) {
    new TerminalRunner().run();
  }

  public void run() {
    try {
      final CmdProcessor cmdProcessor = CmdProcessor.getInstance();
      final TerminalSession session = new TerminalSession(cmdProcessor.getRegisteredCmds());  
      while (true) {
        String line = null;
        try {
          // The prompt is rebuilt on every pass, so a directory changed by cd shows up at once;
          // reader() is called each time because setCurrentDir replaces the reader.
          line = session.reader().readLine(String.format(PROMPT, session.getUser(), session.getHost(), session.getCurrentDir()));
        } catch (UserInterruptException e) {
          // Ignore
        } catch (EndOfFileException e) {
          return;
        }
        if (CliUtils.isBlank(line)) {
          continue;
        }

        line = line.trim();
        if ("quit".equalsIgnoreCase(line) || "exit".equalsIgnoreCase(line)) {
          break;
        }

        try {
          cmdProcessor.process(line, session);
        } catch (CmdExecutionException cee) {
          cee.printStackTrace();
        }

      }
    } catch (IOException ioe) {
      // Reached when building the terminal for the session fails; the stack trace is printed and
      // run returns without starting the loop.
      ioe.printStackTrace();
    }
  }
}
