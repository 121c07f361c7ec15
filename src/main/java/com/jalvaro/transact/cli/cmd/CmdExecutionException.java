/*
 * Checked wrapper the processor throws around any failure raised while running a command.
 */
package com.jalvaro.transact.cli.cmd;

public class CmdExecutionException extends Exception {
  private static final long serialVersionUID = 1L;

  public CmdExecutionException(final Throwable t) {
    super(t);
  }
}
