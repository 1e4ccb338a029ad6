package com.garderen.portal.ant.external;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Assert;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A temporary folder that runs a target of a test build file (under
 * src/test/resources) in a new Ant project whose basedir is that folder, and
 * reads the results back.
 */
public class AntTestSupport extends TemporaryFolder {

	/**
	 * One buffer serves every run in a test, so log() returns the output of all runs made so far,
	 * not just the last one.
	 */
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();

	/** Runs the target with the given user properties (name, value, name, value...), as ant -D does. */
	public void run(String buildFile, String target, String... properties) throws Exception {
		Project project = new Project();
		project.init();
		project.setBaseDir(getRoot());
		// Arguments are read in pairs, and an odd count throws ArrayIndexOutOfBoundsException.
		// Property tasks in the build file cannot override these user properties.
		for (int i = 0; i < properties.length; i += 2) project.setUserProperty(properties[i], properties[i + 1]);
		DefaultLogger logger = new DefaultLogger();
		// Autoflush lets log() see each message at once. The UTF-8 here must match the decoding in
		// log().
		PrintStream out = new PrintStream(log, true, "UTF-8");
		logger.setOutputPrintStream(out);
		logger.setErrorPrintStream(out);
		logger.setMessageOutputLevel(Project.MSG_INFO);
		project.addBuildListener(logger);
		ProjectHelper.configureProject(project, resource(buildFile));
		project.executeTarget(target);
	}

	/** Runs the target as run does, and asserts that the build fails with a message holding the given text. */
	public void assertBuildFails(String message, String buildFile, String target, String... properties) throws Exception {
		try {
			run(buildFile, target, properties);
			// Assert.fail throws an AssertionError, which the catch below does not take, so a
			// build that succeeds still fails the test.
			Assert.fail("the build should fail with: " + message);
		} catch (BuildException be) {
			Assert.assertTrue(be.getMessage(), be.getMessage().contains(message));
		}
	}

	public String log() {
		return new String(log.toByteArray(), StandardCharsets.UTF_8);
	}

	public File file(String path) {
		return new File(getRoot(), path);
	}

	public File write(String path, String content) throws IOException {
		File f = file(path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	public String read(String path) throws IOException {
		return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
	}

	/** Zips the directory dir into the archive zip, both relative to basedir. */
	public void zip(String dir, String zip) throws IOException {
		File target = file(zip);
		target.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
			addToZip(file(dir), "", out);
		}
	}

	private static void addToZip(File dir, String prefix, ZipOutputStream out) throws IOException {
		// Entries follow the order listFiles gives, and no directory entries are written, so empty
		// directories are left out.
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				addToZip(f, prefix + f.getName() + "/", out);
			} else {
				out.putNextEntry(new ZipEntry(prefix + f.getName()));
				out.write(Files.readAllBytes(f.toPath()));
				out.closeEntry();
			}
		}
	}

	/** Extracts the archive zip into the directory dir, both relative to basedir. */
	public void unzip(String zip, String dir) throws IOException {
		try (ZipFile zipFile = new ZipFile(file(zip))) {
			for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				File f = new File(file(dir), entry.getName());
				// Directories are created from the parents of files. Files.copy does not replace,
				// so extracting the same files twice into one folder throws.
				if (entry.isDirectory()) continue;
				f.getParentFile().mkdirs();
				Files.copy(zipFile.getInputStream(entry), f.toPath());
			}
		}
	}

	/** Parses XML without reading any DTD it declares. */
	public static Document parse(String xml) throws Exception {
		// The factory is not namespace aware, so nodes keep their prefixed names and XPath must
		// match them with name().
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public static String xpath(Node node, String expression) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(expression, node);
	}

	private static File resource(String name) throws URISyntaxException {
		// The resource must be a plain file on the test classpath, because new File(URI) accepts
		// only file: URIs.
		return new File(AntTestSupport.class.getResource("/" + name).toURI());
	}
}
