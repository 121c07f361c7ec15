/*
 * Uploads project files whose content is new to the server or differs from the MD5 it reports.
 * execute checks the connection and projectPush loads the project and server status map. It then
 * gathers every project file, or the single file named by a fourth word. For each file it derives
 * the server key starting at "orgs/" and calls the inherited push with the resource URI, the key,
 * the file and whether the server already lists that key.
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

class ScmProjectPushCmd extends AbstractPushCmd {

    @Override
    public String getName() {
        return "scm <design|project> push";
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
            projectPush(parsedLine, session);
        }
    }

    private void projectPush(ParsedLine parsedLine, TerminalSession session) {
        final ScmProject project = getProject(session);
        if (project == null) return;

        final Map<String, String> md5Map = getStatus(ScmCmdType.PROJECT, project.getRequestUri(), session);
        if (md5Map == null) {
            session.terminal().writer().println("no status found for: " + project.getRequestUri());
            return;
        }

        final List<File> pushFiles = new ArrayList<>();
        // With only "scm", the project word and "push", the whole project is pushed.
        if (parsedLine.words().size() == 3) {
            // push the whole project
            Arrays.stream(project.getFiles()).forEach(f -> pushFiles.add(new File(project.rootDir + File.separator + f)));
        } else if (parsedLine.words().size() == 4) {
            // if the user specifies a path, it should not be an absolute
            final File file = Paths.get(session.getCurrentDir() + parsedLine.words().get(3)).normalize().toFile();
            if (file.exists() && file.isFile()) {
                pushFiles.add(file);
            } else {
                session.terminal().writer().println("fatal: pathspec '" + file + "' did not match any file");
                return;
            }
        } else {
            // Other word counts print usage and leave the list empty, so nothing is pushed.
            session.terminal().writer().println(getUsage());
        }

        final String uri = session.getHost() + "secure/rest/project-resource/v1/";
        for (File pushFile : pushFiles) {
            final int orgIndex = pushFile.toString().indexOf(File.separator + "orgs" + File.separator);
            if (orgIndex == -1) {
                session.terminal().writer().println("fatal: scm push does not support non org file: " + pushFile);
                // A file outside any "orgs" directory stops the loop, so later files in the list
                // are not pushed.
                return;
            }

            // Example: "C:\proj\orgs\acme\a.js" becomes "orgs/acme/a.js", the form used as a key
            // in the status map.
            final String push = pushFile.toString().substring(orgIndex + 1).replace("\\", "/");
            final String md5Hash = md5Map.get(push);
            final boolean presents = md5Hash != null;

            try {
                // Short-circuiting keeps md5Hash from being dereferenced when it is null;
                // unchanged files are skipped, and a read error prints its message and continues.
                if (!presents || !md5Hash.equals(CliUtils.toMD5Hash(Files.readAllBytes(pushFile.toPath())))) {
                    push(uri + push, push, pushFile, presents, session);
                }
            } catch (IOException exc) {
                session.terminal().writer().println(exc.getMessage());
            }
        }
    }

}
