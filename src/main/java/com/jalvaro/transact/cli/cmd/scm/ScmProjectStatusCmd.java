/*
 * Prints how the local project differs from the server status, with paths relative to the current
 * directory. projectStatus requires exactly three words, loads the project and fetches the map of
 * server keys to MD5 hashes. It first walks the map, marking files as "modified" when the local
 * hash differs and "absent" when missing. It then walks the local project files and marks any
 * whose key is not in the map as "new file".
 */
package com.jalvaro.transact.cli.cmd.scm;

import com.jalvaro.transact.cli.CliUtils;
import com.jalvaro.transact.cli.TerminalSession;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.jline.reader.ParsedLine;

class ScmProjectStatusCmd extends AbstractScmCmd {

    @Override
    public String getName() {
        return "scm <project> status";
    }

    @Override
    public String getUsage() {
        return "usage: " + getName();
    }

    @Override
    public void execute(final ParsedLine parsedLine, TerminalSession session) {
        if (!session.isConnected()) {
            session.terminal().writer().println("error: scm is not connected.");
        } else {
            projectStatus(parsedLine, session);
        }
    }

    private void projectStatus(ParsedLine parsedLine, TerminalSession session) {
        // Extra arguments make the command return silently.
        if (parsedLine.words().size() != 3) {
            return;
        }

        final ScmProject project = getProject(session);
        if (project == null) return;

        final String projectUri = project.getRequestUri();
        final Map<String, String> md5Map = getStatus(ScmCmdType.PROJECT, projectUri, session);
        if (md5Map == null) {
            session.terminal().writer().println(" No status found for: " + projectUri);
            return;
        }

        session.terminal().writer().println("Local changes compared with '" + session.getHost() + "' for '" + projectUri + "':");
        md5Map.entrySet().stream().forEach(mapEntry -> {
            try {
                // The key is appended to rootDir to locate the local copy.
                final Path fullPath = Paths.get(project.rootDir + mapEntry.getKey());
                if (fullPath.toFile().exists()) {
                    byte[] data = Files.readAllBytes(fullPath);
                    if (!mapEntry.getValue().equals(CliUtils.toMD5Hash(data))) {
                        session.terminal().writer()
                                .println("  modified: " + relativize(Paths.get(session.getCurrentDir()), fullPath));
                    }
                } else if (!mapEntry.getKey().startsWith("releases/")) {
                    // release libs are not reported as absent
                    session.terminal().writer()
                            .println("    absent: " + relativize(Paths.get(session.getCurrentDir()), fullPath));
                }
            } catch (IOException exc) {
                // A read failure is printed and the remaining entries are still checked.
                session.terminal().writer().println(exc);
            }
        });

        Arrays.stream(project.getFiles()).forEach(file -> {
            // Backslashes are turned into slashes so a name like "orgs\acme\a.js" matches the map
            // key "orgs/acme/a.js"; the original name is still used to build the printed path.
            final String fileRelative = file.replace("\\", "/");
            if (!md5Map.containsKey(fileRelative)) {
                session.terminal().writer()
                        .println("  new file: " + relativize(Paths.get(session.getCurrentDir()),
                                Paths.get(project.rootDir + file)));
            }
        });
    }

}
