/*
 * Parses a line with the session reader's parser and runs the command the mapper returns for the
 * first word, then flushes the terminal writer. Any Throwable raised along the way, errors
 * included, comes back wrapped in CmdExecutionException.
 */
package com.jalvaro.transact.cli.cmd;

import com.jalvaro.transact.cli.TerminalSession;

import java.util.Set;

import org.jline.reader.ParsedLine;

/**
 * Process commands and throw an exception on failure. 
 *
 */
public class CmdProcessor {
  private static final CmdProcessor INSTANCE = new CmdProcessor();
  private static final CmdMapper cmdMapper = CmdMapper.getInstance();
  
  private CmdProcessor() {
  }
  
  /**
   * @return An initialized cmd processor
   */
  public static CmdProcessor getInstance() {
    return INSTANCE;
  }
  
  public void process(final String line, final TerminalSession session) throws CmdExecutionException {
    try {
      final ParsedLine parsedLine = session.reader().getParser().parse(line, 0);
      // With the cursor at 0, word() is the word under the cursor, which is the first word.
      final String cmdName = parsedLine.word();
      cmdMapper.map(cmdName).execute(parsedLine, session);
      session.terminal().writer().flush();
    } catch (Throwable t) {
      throw new CmdExecutionException(t);
    }
    
  }
  
  public Set<String> getRegisteredCmds() {
    return cmdMapper.getCmdNames();
  }
}
