/*
 * Deletes one project file on the server once it has passed local and server checks. projectRm
 * requires exactly one path argument and checks that it names an existing regular file before
 * contacting the server. It then loads the project, derives the "orgs/" key and fetches the status
 * map. The inherited remove is called with the resource URI and local file only when the map lists
 * that key.
 */
package com.jalvaro.transact.cli.cmd.scm;

import com.jalvaro.transact.cli.TerminalSession;

import java.io.File;
import java.nio.file.Paths;
import java.util.Map;

import org.jline.reader.ParsedLine;

class ScmProjectRmCmd extends AbstractRmCmd {

    @Override
    public String getName() {
        return "scm <design|project> rm";
    }

    @Override
    public String getUsage() {
        return "usage: " + getName() + " <path-to-file>";
    }

    @Override
    public void execute(final ParsedLine parsedLine, TerminalSession session) {
        if (!session.isConnected()) {
            session.terminal().writer().println("fatal: scm is not connected.");
        } else {
            projectRm(parsedLine, session);
        }
    }

    private void projectRm(ParsedLine parsedLine, TerminalSession session) {
        // Any word count other than four returns silently, with no usage message.
        if (parsedLine.words().size() != 4) {
            return;
        }

        // A separator is placed between the current directory and the argument, and normalization
        // collapses ".." segments.
        final File rmFile = Paths.get(session.getCurrentDir() + File.separator + parsedLine.words().get(3)).normalize().toFile();
        if (!rmFile.exists() || !rmFile.isFile()) {
            session.terminal().writer().println("fatal: pathspec '" + rmFile + "' did not match any file");
            return;
        }

        final ScmProject project = getProject(session);
        if (project == null) return;

        final int orgIndex = rmFile.toString().indexOf(File.separator + "orgs" + File.separator);
        if (orgIndex == -1) {
            session.terminal().writer().println("fatal: scm rm does not support non org file: " + rmFile);
            return;
        }

        // Example: ".../proj/orgs/acme/a.js" yields the key "orgs/acme/a.js".
        final String rm = rmFile.toString().substring(orgIndex + 1).replace("\\", "/");

        // the file must be known to the server to be removed
        final Map<String, String> md5Map = getStatus(ScmCmdType.PROJECT, project.getRequestUri(), session);
        if (md5Map == null) {
            session.terminal().writer().println("no status found for: " + project.getRequestUri());
            return;
        }

        // The lookup is an exact string match, so case or slash differences make the file count as
        // unknown.
        if (!md5Map.containsKey(rm)) {
            session.terminal().writer().println("file does not exist in repository: " + rm);
            return;
        }

        remove(session.getHost() + "secure/rest/project-resource/v1/" + rm, rmFile, session);
    }

}
