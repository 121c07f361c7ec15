/*
 * Registers the single top-level "scm" command and maps each subcommand phrase to one shared
 * command instance, filled once when the class is initialised. ScmCmd.execute turns the typed
 * words into a phrase such as "design push" or "project pull", looks it up, runs that command and
 * then prints how long it took. Design commands are also reachable by their bare verb, which only
 * resolves when the current directory holds a .scm/.scmdesign file.
 */
package com.jalvaro.transact.cli.cmd.scm;

import com.jalvaro.transact.cli.TerminalSession;
import com.jalvaro.transact.cli.cmd.ICmd;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jline.reader.ParsedLine;

/**
 * The Class to handle dispatching source control management (scm) commands such as scm push, pull, etc
 */
public class ScmCmds {

	/**
	 * Holds only the "scm" entry; this is the map exposed for registering top-level commands.
	 */
	public static final Map<String, ICmd> COMMANDS = new HashMap<String, ICmd>();

	/**
	 * Keys are "connect", "design <verb>", "project <verb>", and bare design verbs as aliases
	 * sharing the same instance.
	 */
	private static final Map<String, ICmd> SCM_SUB_COMMANDS = new HashMap<String, ICmd>();

	static {
		ICmd scmCommand = new ScmCmd();
		COMMANDS.put(scmCommand.getName(), scmCommand);

		ICmd connectCmd = new ScmConnectCmd();
		SCM_SUB_COMMANDS.put("connect", connectCmd);

		ICmd designCloneCmd = new ScmDesignCloneCmd();
		SCM_SUB_COMMANDS.put("design clone", designCloneCmd);
		// use clone as a alias
		SCM_SUB_COMMANDS.put("clone", designCloneCmd);

		ICmd designDiffCmd = new ScmDesignDiffCmd();
		SCM_SUB_COMMANDS.put("design diff", designDiffCmd);
		SCM_SUB_COMMANDS.put("diff", designDiffCmd);

		ICmd designPullCmd = new ScmDesignPullCmd();
		SCM_SUB_COMMANDS.put("design pull", designPullCmd);
		SCM_SUB_COMMANDS.put("pull", designPullCmd);

		ICmd designPushCmd = new ScmDesignPushCmd();
		SCM_SUB_COMMANDS.put("design push", designPushCmd);
		SCM_SUB_COMMANDS.put("push", designPushCmd);

		ICmd designRmCmd = new ScmDesignRmCmd();
		SCM_SUB_COMMANDS.put("design rm", designRmCmd);
		SCM_SUB_COMMANDS.put("rm", designRmCmd);

		ICmd designStatusCmd = new ScmDesignStatusCmd();
		SCM_SUB_COMMANDS.put("design status", designStatusCmd);
		SCM_SUB_COMMANDS.put("status", designStatusCmd);

		SCM_SUB_COMMANDS.put("project clone", new ScmProjectCloneCmd());
		SCM_SUB_COMMANDS.put("project diff", new ScmProjectDiffCmd());
		SCM_SUB_COMMANDS.put("project pull", new ScmProjectPullCmd());
		SCM_SUB_COMMANDS.put("project push", new ScmProjectPushCmd());
		SCM_SUB_COMMANDS.put("project rm", new ScmProjectRmCmd());
		SCM_SUB_COMMANDS.put("project status", new ScmProjectStatusCmd());
	}

	private ScmCmds() {}

	/**
	 * private class to handle scm
	 */
	private static class ScmCmd implements ICmd {

		public String getName() {
			return "scm";
		}

		public String getUsage() {
			return "usage: scm <design|project> <clone|connect|pull|push|rm|status>";
		}

		/**
		 * Does nothing when only "scm" is typed; otherwise word 1 is the type or, inside a design
		 * folder, the verb itself.
		 */
		public void execute(ParsedLine parsedLine, TerminalSession session) {
			if (parsedLine.words().size() > 1) {
				String cmdOption = null;
				String cmdType = parsedLine.words().get(1).toLowerCase(Locale.ENGLISH);
				if ("design".equals(cmdType) || "project".equals(cmdType) || "connect".equals(cmdType)) {
					// needs more argument
					if (parsedLine.words().size() == 2)
						return;

					cmdOption = parsedLine.words().get(2).toLowerCase(Locale.ENGLISH);
				} else {
					// check if it is scm design command without typing design
					final File scmDesignFile = new File(session.getCurrentDir() + File.separator + ".scm" + File.separator
							+ ".scmdesign");
					// Bare verbs such as "scm push" are read as design commands only when
					// .scm/.scmdesign exists in the current dir; otherwise the word is reported as
					// an unknown type.
					if (scmDesignFile.exists()) {
						cmdType = "design";
						cmdOption = parsedLine.words().get(1).toLowerCase(Locale.ENGLISH);
					} else {
						session.terminal().writer().println("scm cannot determine <connect|design|project> type for: " + cmdType);
						return;
					}
				}

				// Only "connect" matches as a type by itself; everything else is looked up as
				// "type option", e.g. "scm project pull" gives "project pull", and an unknown pair
				// prints a message without timing output.
				ICmd cmd = SCM_SUB_COMMANDS.containsKey(cmdType) ? SCM_SUB_COMMANDS.get(cmdType) : SCM_SUB_COMMANDS.get(cmdType + " " + cmdOption);
				// Timing covers just the subcommand's execute call, not the lookup.
				final long start = System.currentTimeMillis();
				if (cmd != null)
					cmd.execute(parsedLine, session);
				else {
					session.terminal().writer().println("unkown scm option: " + cmdOption);
					return;
				}

				final long durationMs = System.currentTimeMillis() - start;
				// At one second or more the time is shown in seconds with one decimal and
				// grouping, e.g. 2345 ms prints "completed in 2.3 seconds"; below that, e.g. 250
				// ms prints "completed in 250 millisec".
				if (durationMs >= 1000L) {
					final double durationSec = durationMs / 1000.0;
					final String msg = MessageFormat.format("completed in {0,number,#,##0.0 seconds}", durationSec);
					session.terminal().writer().println(msg);
				} else {
					final String msg = MessageFormat.format("completed in {0,number,##0 millisec}", durationMs);
					session.terminal().writer().println(msg);
				}
			}
		}
	}
}
