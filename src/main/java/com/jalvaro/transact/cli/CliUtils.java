package com.jalvaro.transact.cli;

import com.jalvaro.transact.BuildProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.DosFileAttributeView;
import java.util.Locale;

import org.apache.commons.codec.digest.DigestUtils;
import org.codehaus.plexus.util.DirectoryScanner;

/**
 * Helpers shared by the shell and the scm commands.
 */
public class CliUtils {

  private CliUtils() {
  }

  /**
   * Whitespace-only counts as blank, since trim drops every character up to the space.
   */
  public static boolean isBlank(final String str) {
    return str == null || str.trim().isEmpty();
  }

  public static boolean isNotBlank(final String str) {
    return !isBlank(str);
  }

  /**
   * Null and "" give false, as do signs and points, so "-1" and "1.5" are not numeric.
   * Character.isDigit also accepts non-ASCII digits.
   */
  public static boolean isNumeric(final String str) {
    return str != null && !str.isEmpty() && str.chars().allMatch(Character::isDigit);
  }

  public static String getTcliUserAgent() {
    return "tcli/" + new BuildProperties().getFormCenterVersion();
  }

  public static Boolean isHidden(final Path path) throws IOException {
    return Files.isHidden(path);
  }

  /**
   * Sets the DOS hidden attribute where the file store has it; elsewhere the leading dot of the
   * scm names already hides them.
   */
  public static void hide(final File file) throws IOException {
    if (Files.getFileAttributeView(file.toPath(), DosFileAttributeView.class) != null) {
      Files.setAttribute(file.toPath(), "dos:hidden", Boolean.TRUE);
    }
  }

  /**
   * Returns the files under baseDir, relative to it, that match the Ant-style includes (all when
   * null) and none of the excludes.
   */
  public static String[] scan(final String baseDir, final String[] excludes, final String[] includes) {
    final DirectoryScanner scanner = new DirectoryScanner();
    scanner.setBasedir(baseDir);
    scanner.setIncludes(includes);
    scanner.setExcludes(excludes);
    scanner.scan();
    return scanner.getIncludedFiles();
  }

  public static String toMD5Hash(final byte[] data) {
    return DigestUtils.md5Hex(data);
  }

  /**
   * Trimmed and lower case, each run of characters other than a-z and 0-9 made one '-', with no
   * '-' at either end.
   */
  public static String generateNormalizedString(final String str) {
    // Locale.ENGLISH keeps 'I' lowercasing to 'i' under any default locale. For example, "
    // ACME/My_Proj " gives "acme-my-proj", and a string with no letters or digits gives "". Null
    // throws.
    return str.trim().toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
  }
}
