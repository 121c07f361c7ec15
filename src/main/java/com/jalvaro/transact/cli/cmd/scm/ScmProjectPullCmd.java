/*
 * Downloads project files from the server when the local copy is missing or its MD5 differs from
 * the server status. projectPull gets the project and status map, then reads two optional flags.
 * It drops entries that belong to the organisation but not to this project unless --org-libs is
 * set, and drops entries under "releases/" unless --release-libs is set. Each remaining key is
 * resolved under the project root, checked to stay inside it, compared by hash and, when needed,
 * passed to the inherited pull with its resource URI.
 */
package com.jalvaro.transact.cli.cmd.scm;

import com.jalvaro.transact.cli.CliUtils;
import com.jalvaro.transact.cli.TerminalSession;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.jline.reader.ParsedLine;

class ScmProjectPullCmd extends AbstractPullCmd {

    @Override
    public String getName() {
        return "scm <design|project> pull";
    }

    @Override
    public String getUsage() {
        return "usage: " + getName() + " [--org-libs] [--release-libs]";
    }

    @Override
    public void execute(final ParsedLine parsedLine, TerminalSession session) {
        if (!session.isConnected()) {
            session.terminal().writer().println("fatal: scm is not connected.");
        } else {
            projectPull(parsedLine, session);
        }
    }

    private void projectPull(ParsedLine parsedLine, TerminalSession session) {
        final ScmProject project = getProject(session);
        if (project == null) return;

        final Map<String, String> md5Map = getStatus(ScmCmdType.PROJECT, project.getRequestUri(), session);
        if (md5Map == null) {
            session.terminal().writer().println(" No status found for: " + project.getRequestUri());
            return;
        }

        // Each flag is accepted in either the fourth or fifth word, after "scm project pull",
        // case-insensitively, and the order of the two does not matter.
        final boolean orgLibs = parsedLine.words().stream().skip(3).limit(2).anyMatch("--org-libs"::equalsIgnoreCase);
        final boolean releaseLibs = parsedLine.words().stream().skip(3).limit(2).anyMatch("--release-libs"::equalsIgnoreCase);

        // The root is made absolute and normalized so the startsWith check below compares paths in
        // the same form.
        final Path rootPath = Paths.get(project.rootDir).toAbsolutePath().normalize();

        // org shared libs and release libs are only pulled when requested
        md5Map.entrySet().stream()
                .filter(mapEntry -> !mapEntry.getKey().contains('/' + project.orgCodeNorm + '/')
                        || mapEntry.getKey().contains('/' + project.projectNameNorm + '/') || orgLibs)
                .filter(mapEntry -> !mapEntry.getKey().startsWith("releases/") || releaseLibs)
                .forEach(mapEntry -> {
                    try {
                        // The server key is appended to rootDir as a string, so its form decides
                        // where the local file lands.
                        final Path fullPath = Paths.get(project.rootDir + mapEntry.getKey());
                        // A key whose ".." segments normalize outside the root is refused; the
                        // return leaves only this lambda call, so other entries are still
                        // processed.
                        if (!fullPath.toAbsolutePath().normalize().startsWith(rootPath)) {
                            session.terminal().writer().println("fatal: path is outside the project: " + mapEntry.getKey());
                            return;
                        }
                        final File fullPathFile = fullPath.toFile();
                        // A missing file is pulled without being read; an existing one is pulled
                        // only when its hash differs. An IOException is printed and the stream
                        // continues.
                        if (!fullPathFile.exists() || !mapEntry.getValue().equals(CliUtils.toMD5Hash(Files.readAllBytes(fullPath)))) {
                            final String uri = session.getHost() + "secure/rest/project-resource/v1/" + mapEntry.getKey();
                            pull(fullPathFile, uri, session);
                        }
                    } catch (IOException exc) {
                        session.terminal().writer().println(exc);
                    }
                });
    }

}
