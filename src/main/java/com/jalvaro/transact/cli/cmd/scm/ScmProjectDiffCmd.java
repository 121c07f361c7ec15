/*
 * Compares local project files with the MD5 hashes the server reports and shows a diff for each
 * file whose content has changed. execute refuses to run when the session is not connected;
 * otherwise projectDiff loads the project with getProject and fetches the server status map with
 * getStatus. It then collects either every project file or the single path given on the command
 * line. For each file it builds the server key that starts at "orgs/", reports unknown keys as new
 * files and hands changed ones to the inherited diff with the resource URI.
 */
package com.jalvaro.transact.cli.cmd.scm;

import com.jalvaro.transact.cli.CliUtils;
import com.jalvaro.transact.cli.TerminalSession;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jline.reader.ParsedLine;

class ScmProjectDiffCmd extends AbstractDiffCmd {

    @Override
    public String getName() {
        return "scm <project> diff";
    }

    @Override
    public String getUsage() {
        return "usage: " + getName();
    }

    @Override
    public void execute(final ParsedLine parsedLine, TerminalSession session) {
        if (!session.isConnected()) {
            session.terminal().writer().println("fatal: scm is not connected.");
        } else {
            projectDiff(parsedLine, session);
        }
    }

    private void projectDiff(ParsedLine parsedLine, TerminalSession session) {
        final ScmProject project = getProject(session);
        if (project == null) return;

        final Map<String, String> md5Map = getStatus(ScmCmdType.PROJECT, project.getRequestUri(), session);
        if (md5Map == null) {
            session.terminal().writer().println("no status found for: " + project.getRequestUri());
            return;
        }

        final List<File> diffFiles = new ArrayList<>();
        // Three words ("scm", the project word, "diff") means no path was given, so every file of
        // the project is compared; a fourth word names one file.
        if (parsedLine.words().size() == 3) {
            // diff the whole project
            Arrays.stream(project.getFiles()).forEach(f -> diffFiles.add(new File(project.rootDir + File.separator + f)));
        } else if (parsedLine.words().size() == 4) {
            // if the user specify a path, it should not be an absolute
            final File file = Paths.get(session.getCurrentDir() + parsedLine.words().get(3)).normalize().toFile();
            if (file.exists() && file.isFile()) {
                diffFiles.add(file);
            } else {
                session.terminal().writer().println("fatal: pathspec '" + file + "' did not match any file");
                return;
            }
        } else {
            // Any other word count only prints usage; the file list stays empty and the loop below
            // does nothing.
            session.terminal().writer().println(getUsage());
        }

        final String uri = session.getHost() + "secure/rest/project-resource/v1/";
        for (File diffFile : diffFiles) {
            // The first "orgs" directory segment marks where the server key begins; a file without
            // one stops the whole loop, not just that file.
            final int orgIndex = diffFile.toString().indexOf(File.separator + "orgs" + File.separator);
            if (orgIndex == -1) {
                session.terminal().writer().println("fatal: scm diff does not support non org file: " + diffFile);
                return;
            }

            // Example: "/work/proj/orgs/acme/a.js" gives "orgs/acme/a.js"; backslashes become
            // slashes so Windows paths match the server's keys.
            final String diff = diffFile.toString().substring(orgIndex + 1).replace("\\", "/");
            final String md5Hash = md5Map.get(diff);
            final boolean presents = md5Hash != null;

            try {
                // A key the server does not know is listed as new, relative to the current
                // directory, and no request is made for it.
                if (!presents) {
                    session.terminal().writer().println(String.format(DIFF, "new file: ",
                        new File(session.getCurrentDir()).toURI().relativize(diffFile.toURI()).getPath()));
                    continue;
                }

                // Files whose hash matches print nothing; a read failure prints its message and
                // the loop moves on to the next file.
                if (!md5Hash.equals(CliUtils.toMD5Hash(Files.readAllBytes(diffFile.toPath())))) {
                    diff(diffFile, uri + diff, session);
                }
            } catch (IOException exc) {
                session.terminal().writer().println(exc.getMessage());
            }
        }
    }

}
