/*
 * Base for the scm commands: it builds HTTP clients, with proxy settings taken from JVM system
 * properties, works out which design or project the terminal's current directory belongs to, lists
 * the local files that take part in a sync, and fetches a status map from the server. getDesign
 * reads .scm/.scmdesign and getProject reads the orgs/<org>/<project> folder layout; both return a
 * ScmDesign or ScmProject whose getRequestUri gives a URL-encoded path and whose getFiles lists
 * files under rootDir. Failures are printed to the session terminal and the method returns null,
 * so callers must check for null before using the result.
 */
package com.jalvaro.transact.cli.cmd.scm;

import com.jalvaro.transact.cli.CliUtils;
import com.jalvaro.transact.cli.TerminalSession;
import com.jalvaro.transact.cli.cmd.ICmd;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;

/**
 * This class implements the base functionality for the source control management (scm) such as scm push, pull, etc commands.
 */
abstract class AbstractScmCmd implements ICmd {

	static class ScmDesign extends ScmProject {
		String formNameNorm;

		String formType;

		String version;

		@Override
		String getRequestUri() {
			// Each segment is encoded on its own, so a slash inside a value becomes %2F rather
			// than a path separator, and a space becomes "+"; e.g. org "o1", project "p1", type
			// "form", name "f1", version "2" gives "o1/p1/form/f1/2".
			return super.getRequestUri() + "/" + URLEncoder.encode(formType) + "/" + URLEncoder.encode(formNameNorm) + "/"
					+ URLEncoder.encode(version);
		}

		@Override
		String[] getFiles() {
			// Passes no include patterns, so only the exclude list limits what is returned.
			return scanScmFiles(rootDir);
		}
	}

	static class ScmProject {
		String orgCodeNorm;

		String projectNameNorm;

		String rootDir;

		String getRequestUri() {
			return URLEncoder.encode(orgCodeNorm) + "/" + URLEncoder.encode(projectNameNorm);
		}

		String[] getFiles() {
			return scanScmFiles(rootDir, new String[] { "orgs/**" });
		}
	}

	/**
	 * getStatus tests only for DESIGN; any other value, CONNECT included, selects the project
	 * status endpoint.
	 */
	static enum ScmCmdType {
		CONNECT,
		DESIGN,
		PROJECT
	}

	protected static final String INDENT = "  ";

	/** Lists a folder without the org manifest that sits beside an org's project folder. */
	private static final FilenameFilter NOT_ORG_MANIFEST = (dir, name) -> !"org-manifest.json".equals(name);

	/**
	 * Names of JVM system properties (for example set with -D) that the private proxy getters
	 * below read each time a client is built.
	 */
	protected static final String HTTP_PROXY_HOST = "http.proxyHost";

	protected static final String HTTP_PROXY_PORT = "http.proxyPort";

	protected static final String HTTP_PROXY_DOMAIN = "http.proxyDomain";

	protected static final String HTTP_PROXY_WORKSTATION = "http.proxyWorkstation";

	protected static final String HTTP_PROXY_USER = "http.proxyUser";

	protected static final String HTTP_PROXY_PASSWORD = "http.proxyPassword";

	/**
	 * One minute in milliseconds, used for the socket, connect and pool-lease timeouts alike.
	 */
	protected static final int CONNECTION_TIMEOUT = 60 * 1000;

	protected static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
		.setSocketTimeout(CONNECTION_TIMEOUT)
		.setConnectTimeout(CONNECTION_TIMEOUT)
		.setConnectionRequestTimeout(CONNECTION_TIMEOUT).build();

	/**
	 * Server credentials are scoped to the target host and port; a proxy is configured only when
	 * http.proxyHost is non-blank, and proxy credentials are added only when http.proxyUser is
	 * non-blank. The caller owns the returned client and must close it.
	 */
	protected CloseableHttpClient createClient(String authScopeHost, int authScopePort, String username, String password) {
		// URL.getPort() gives -1 when the URL has no explicit port; -1 is kept as is, which
		// AuthScope treats as any port, so only values of -2 and below become 80.
		authScopePort = authScopePort <= -2 ? 80 : authScopePort;
		final HttpClientBuilder httpClientBuilder = HttpClients.custom();
		final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(new AuthScope(authScopeHost, authScopePort),
			new UsernamePasswordCredentials(username, password));

		if (hasProxyConfiguration()) {
			final HttpHost proxy = new HttpHost(getHttpProxyHost(), getHttpProxyPortInt());
			httpClientBuilder.setProxy(proxy);

			if (isProxyAuthRequired()) {
				// A non-blank http.proxyDomain selects NTLM credentials with workstation and
				// domain; otherwise plain user and password are sent to the proxy.
				final Credentials proxyCredentials = isProxyNtlm() ? new NTCredentials(getHttpProxyUser(), getHttpProxyPassword(),
					getHttpProxyWorkstation(), getHttpProxyDomain()) : new UsernamePasswordCredentials(getHttpProxyUser(),
					getHttpProxyPassword());
				final AuthScope proxyAuthScope = new AuthScope(getHttpProxyHost(), getHttpProxyPortInt());
				credentialsProvider.setCredentials(proxyAuthScope, proxyCredentials);
			}

			final HttpRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
			httpClientBuilder.setRoutePlanner(routePlanner);
		}

		httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);

		return httpClientBuilder.build();
	}

	protected void setUserAgent(HttpRequest request) {
		request.setHeader("User-Agent", CliUtils.getTcliUserAgent());
	}

	/**
	 * Reads the stream to its end and decodes it as UTF-8 without closing it, so the enclosing
	 * response is what releases it.
	 */
	protected String getErrorMessage(InputStream is) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int bytesRead = 0;
		final byte[] byteBuff = new byte[8192];
		while ((bytesRead = is.read(byteBuff)) != -1)
			baos.write(byteBuff, 0, bytesRead);

		// Strips only this exact HTML wrapper: "<html><head><title>Error</title></head><body>Not
		// found</body></html>" becomes "Not found", while any other markup is left untouched.
		return new String(baos.toByteArray(), "UTF-8").replace("<html><head><title>Error</title></head><body>", "").replace(
			"</body></html>", "");
	}

	@SuppressWarnings("resource")
	protected ScmDesign getDesign(TerminalSession session) {
		final File scmdesign = new File(session.getCurrentDir() + File.separator + ".scm" + File.separator + ".scmdesign");
		final Properties prop = new Properties();
		try (FileInputStream fis = new FileInputStream(scmdesign);) {
			prop.load(fis);
		} catch (IOException e) {
			session.terminal().writer().println(e.getMessage());
			return null;
		}
		final ScmDesign design = new ScmDesign();
		design.formNameNorm = prop.getProperty("formNameNorm");
		design.formType = prop.getProperty("formType");
		design.orgCodeNorm = prop.getProperty("orgCodeNorm");
		design.projectNameNorm = prop.getProperty("projectNameNorm");
		final String formNameNormFolderSep = File.separator + design.formNameNorm + File.separator;
		// rootDir ends just after the first "/<formNameNorm>/" in the current dir, e.g.
		// "/w/f1/sub/" with form "f1" gives "/w/f1/"; without that segment the form name is
		// appended to the current dir, e.g. "/w/" gives "/w/f1/", which expects the current dir to
		// end with a separator.
		design.rootDir = session.getCurrentDir().indexOf(formNameNormFolderSep) == -1 ? session.getCurrentDir() + design.formNameNorm
				+ File.separator
				: session.getCurrentDir().substring(0,
					session.getCurrentDir().indexOf(formNameNormFolderSep) + formNameNormFolderSep.length());
		design.version = prop.getProperty("version");

		return design;
	}

	/**
	 * Handles three positions: the clone root, which holds an orgs folder; a folder at or below
	 * orgs/<org>/<project>; and the orgs or org folder itself, where the single child folder is
	 * taken. Every failure prints a "fatal:" line and returns null.
	 */
	protected ScmProject getProject(TerminalSession session) {
		final String orgs = File.separator + "orgs" + File.separator;
		final boolean isInOrgsFolder = session.getCurrentDir().contains(orgs);
		if (!isInOrgsFolder) {
			final File orgFolder = new File(session.getCurrentDir() + orgs);
			final boolean isInRootFolder = orgFolder.exists() && orgFolder.isDirectory();
			if (!isInRootFolder) {
				session.terminal().writer().println("fatal: cd to cloned folder");
				return null;
			}

			// Appends "orgs" with no separator, so this relies on the current dir ending with one;
			// the org count here is taken over every entry in orgs, not only folders.
			final File[] orgFolderFiles = new File(session.getCurrentDir() + "orgs").listFiles();
			if (orgFolderFiles != null && orgFolderFiles.length == 1) {
				// The org manifest beside the project folder is ignored, so exactly one other
				// entry must remain.
				final File[] projectFolderFiles = orgFolderFiles[0].listFiles(NOT_ORG_MANIFEST);
				if (projectFolderFiles != null && projectFolderFiles.length == 1) {
					final ScmProject project = new ScmProject();
					project.rootDir = session.getCurrentDir();
					project.orgCodeNorm = orgFolderFiles[0].getName();
					project.projectNameNorm = projectFolderFiles[0].getName();

					return project;
				} else {
					session.terminal().writer().println("fatal: scm cannot determine project from current dir: " + session.getCurrentDir());
					return null;
				}
			} else {
				session.terminal().writer().println("fatal: scm cannot determine org from current dir: " + session.getCurrentDir());
				return null;
			}
		}

		final ScmProject project = new ScmProject();
		// rootDir keeps everything up to the separator before "orgs"; e.g. "/w/c/orgs/o1/p1/src"
		// gives rootDir "/w/c/", org "o1" and project "p1", with deeper tokens ignored.
		project.rootDir = session.getCurrentDir().substring(0, session.getCurrentDir().indexOf(orgs) + 1);
		StringTokenizer st = new StringTokenizer(session.getCurrentDir().substring(session.getCurrentDir().indexOf(orgs) + orgs.length()),
			File.separator);
		if (st.hasMoreTokens())
			project.orgCodeNorm = st.nextToken();

		if (st.hasMoreTokens())
			project.projectNameNorm = st.nextToken();

		// The current dir ends at ".../orgs/" itself, so the org and project are taken from the
		// single child folder at each level, the org manifest aside; more than one child is an error.
		if (project.orgCodeNorm == null) {
			// Unlike the org folder listing, this one is unfiltered, so any file sitting in orgs
			// counts toward the one-org limit.
			final File[] orgsFolderFiles = new File(session.getCurrentDir()).listFiles();
			if (orgsFolderFiles.length != 1) {
				session.terminal().writer().println("fatal: scm cannot find exactly one org from dir: " + session.getCurrentDir());
				return null;
			}

			project.orgCodeNorm = orgsFolderFiles[0].getName();

			final File[] orgFolderFiles = new File(session.getCurrentDir() + File.separator + project.orgCodeNorm).listFiles(NOT_ORG_MANIFEST);
			if (orgFolderFiles.length != 1) {
				session.terminal().writer().println(
					"fatal: scm cannot find exactly one project from dir: " + session.getCurrentDir() + project.orgCodeNorm);
				return null;
			}

			project.projectNameNorm = orgFolderFiles[0].getName();

			return project;
		}

		// The current dir is an org folder, so its only child beside the org manifest is taken as
		// the project.
		if (project.projectNameNorm == null) {
			final File[] orgFolderFiles = new File(session.getCurrentDir()).listFiles(NOT_ORG_MANIFEST);
			if (orgFolderFiles.length != 1) {
				session.terminal().writer().println(
					"fatal: scm cannot find exactly one project from dir: " + session.getCurrentDir() + project.orgCodeNorm);
				return null;
			}

			project.projectNameNorm = orgFolderFiles[0].getName();
		}

		return project;
	}

	/**
	 * Backslashes become forward slashes so Windows paths match the server's form; e.g. base C:\w
	 * and C:\w\a\b.json give "a/b.json".
	 */
	protected String relativize(Path base, Path absolute) {
		return base.relativize(absolute).toString().replace("\\", "/");
	}

	@SuppressWarnings("resource")
	protected Map<String, String> getStatus(ScmCmdType type, String typeUri, TerminalSession session) {
		try {
			final String uri = ScmCmdType.DESIGN.equals(type) ? session.getHost() + "secure/rest/form-design-version/v1/" + typeUri
					+ "/status" : session.getHost() + "secure/rest/project/v1/" + typeUri + "/status";
			final URL url = new URL(uri);
			try (CloseableHttpClient httpClient = createClient(url.getHost(), url.getPort(), session.getUser(), session.getPassword());) {
				Map<String, String> map = null;
				final HttpGet httpGet = new HttpGet(uri);
				httpGet.setConfig(REQUEST_CONFIG);
				setUserAgent(httpGet);
				int statusCode;

				try (CloseableHttpResponse response = httpClient.execute(httpGet);) {
					statusCode = response.getStatusLine().getStatusCode();
					if (HttpStatus.SC_OK != statusCode)
						session.terminal().writer().println(
							INDENT + "cannot get status: " + statusCode + " - "
									+ getErrorMessage(response.getEntity().getContent()));
					else {
						// pipe
						final ByteArrayOutputStream baos = new ByteArrayOutputStream();
						final byte[] buffer = new byte[8196];
						int length;
						while ((length = response.getEntity().getContent().read(buffer)) != -1)
							baos.write(buffer, 0, length);

						final Map<String, String> result = new ObjectMapper().readValue(baos.toString("UTF-8"),
							new TypeReference<Map<String, String>>() {});
						// Copying into a TreeMap orders entries by key, so callers iterating the
						// status see a stable, sorted order.
						map = new TreeMap<String, String>(result);
					}
				}

				return map;
			}
		} catch (IOException e) {
			session.terminal().writer().println(e);
		}
		return null;
	}

	/**
	 * Delegates with a null include list, leaving includes entirely to CliUtils.scan.
	 */
	private static String[] scanScmFiles(String baseDir) {
		return scanScmFiles(baseDir, null);
	}

	/**
	 * Built-in excludes keep manifests and scm/git metadata out; extra patterns, one per line,
	 * come from an optional .scmignore in the base dir, and one that cannot be read is rethrown
	 * unchecked.
	 */
	private static String[] scanScmFiles(String baseDir, String[] includes) {
		final List<String> excludes = new ArrayList<String>();
		// Ant-style patterns: manifests, anything named .scm* or .git*, and everything inside .git
		// folders are never synced.
		excludes.add("**/*-manifest.json");
		excludes.add("**/.scm*");
		excludes.add("**/.git*");
		excludes.add("**/.git/**");
		final File scmIgnore = new File(baseDir + File.separator + ".scmignore");
		if (scmIgnore.exists() && scmIgnore.isFile()) {
			try {
				// Each line of .scmignore is added verbatim as one more exclude pattern.
				excludes.addAll(Files.readAllLines(scmIgnore.toPath(), Charset.forName("UTF-8")));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		return CliUtils.scan(baseDir, excludes.toArray(new String[excludes.size()]), includes);
	}

	private static String getHttpProxyHost() {
		return System.getProperty(HTTP_PROXY_HOST);
	}

	/**
	 * The port is trimmed first, so " 8080 " gives 8080; a missing value or one CliUtils.isNumeric
	 * rejects falls back to 80.
	 */
	private static int getHttpProxyPortInt() {
		String httpProxyPort = System.getProperty(HTTP_PROXY_PORT);
		httpProxyPort = httpProxyPort == null ? null : httpProxyPort.trim();

		return CliUtils.isNumeric(httpProxyPort) ? Integer.parseInt(httpProxyPort) : 80;
	}

	private static String getHttpProxyDomain() {
		final String proxyDomain = System.getProperty(HTTP_PROXY_DOMAIN);

		return proxyDomain == null ? null : proxyDomain.trim();
	}

	private static String getHttpProxyWorkstation() {
		final String proxyWorkstation = System.getProperty(HTTP_PROXY_WORKSTATION);

		return proxyWorkstation == null ? null : proxyWorkstation.trim();
	}

	private static String getHttpProxyUser() {
		final String proxyUser = System.getProperty(HTTP_PROXY_USER);

		return proxyUser == null ? null : proxyUser.trim();
	}

	private static String getHttpProxyPassword() {
		final String proxyPassword = System.getProperty(HTTP_PROXY_PASSWORD);

		return proxyPassword == null ? null : proxyPassword.trim();
	}

	/**
	 * Proxy use is switched on by the host property alone; port, user and domain only refine it.
	 */
	private static boolean hasProxyConfiguration() {
		return CliUtils.isNotBlank(getHttpProxyHost());
	}

	private static boolean isProxyAuthRequired() {
		return CliUtils.isNotBlank(getHttpProxyUser());
	}

	private static boolean isProxyNtlm() {
		return CliUtils.isNotBlank(getHttpProxyDomain());
	}
}
