/*
 * Tests an Ant task that rewrites the web.xml of web applications, given as .war archives,
 * exploded directories or .ear files, by running targets of portletpackage-tests.xml in a fresh
 * temporary basedir. The task adds portal context parameter, filter, listener and servlet entries.
 * war builds fixtures by writing a source tree and zipping it. Results are read back by unzipping
 * with webXmlOf or by reading a directory with webXml. outline reduces a result to the order of
 * web-app's child elements and marker comments, and contextPath pulls the contextPath parameter,
 * so most tests compare just these strings.
 */
package com.garderen.portal.ant.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class PackageTaskTest {

	/**
	 * A namespaced 2.4 descriptor with one servlet, mapping and welcome file, so the added entries
	 * have existing ones to be placed among.
	 */
	private static final String WEB_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.4\">\n"
		+ "  <display-name>News</display-name>\n"
		+ "  <servlet><servlet-name>news</servlet-name><servlet-class>example.News</servlet-class></servlet>\n"
		+ "  <servlet-mapping><servlet-name>news</servlet-name><url-pattern>/news</url-pattern></servlet-mapping>\n"
		+ "  <welcome-file-list><welcome-file>index.jsp</welcome-file></welcome-file-list>\n"
		+ "</web-app>\n";

	/**
	 * A 2.3 descriptor whose DOCTYPE names the public DTD.
	 */
	private static final String WEB_XML_23 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" "
		+ "\"http://java.sun.com/dtd/web-app_2_3.dtd\">\n"
		+ "<web-app>\n  <display-name>Legacy</display-name>\n</web-app>\n";

	/**
	 * The expected outline of the added blocks in order; each added element sits between a start
	 * and an end marker comment.
	 */
	private static final String ALL_ADDED = "<!--,context-param,-->,<!--,filter,-->,<!--,filter-mapping,-->,"
		+ "<!--,listener,-->,<!--,servlet,-->,";

	@Rule
	public AntTestSupport ant = new AntTestSupport();

	private void run(String target, String... properties) throws Exception {
		ant.run("portletpackage-tests.xml", target, properties);
	}

	/** Makes an archive from a web application holding the given web.xml. */
	private void war(String war, String webXml) throws Exception {
		// The source tree is named src- plus the archive path, so a war bound for shop/ is built
		// outside the shop folder that later becomes the EAR.
		ant.write("src-" + war + "/WEB-INF/web.xml", webXml);
		ant.write("src-" + war + "/index.jsp", "hello");
		ant.zip("src-" + war, war);
	}

	/** The web.xml of an archive, extracted under a folder of its own. */
	private Document webXmlOf(String war) throws Exception {
		// Unzipping copies without replacing, so each archive can be read this way only once per
		// test; a second call would fail on files that already exist.
		ant.unzip(war, "read-" + war);
		return webXml("read-" + war);
	}

	private Document webXml(String dir) throws Exception {
		return AntTestSupport.parse(ant.read(dir + "/WEB-INF/web.xml"));
	}

	/** The children of web-app: element names, and the tool's comments as <!-- and -->. */
	private static String outline(Document doc) {
		StringBuilder outline = new StringBuilder();
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			// Whitespace text is skipped; a comment holding END closes a block, and any other
			// comment opens one.
			if (n.getNodeType() == Node.ELEMENT_NODE) outline.append(n.getNodeName()).append(',');
			if (n.getNodeType() == Node.COMMENT_NODE) outline.append(n.getNodeValue().contains("END") ? "-->," : "<!--,");
		}
		return outline.toString();
	}

	private static String contextPath(Document doc) throws Exception {
		return AntTestSupport.xpath(doc, "/web-app/context-param[param-name='contextPath']/param-value");
	}

	@Test
	public void warGetsPortalElementsAndGoesToDestdirKeepingTheOldOne() throws Exception {
		war("news.war", WEB_XML);
		ant.write("dest/news.war", "previous build");

		run("war");

		Document doc = webXmlOf("dest/news.war");
		// Added blocks follow display-name in the order of ALL_ADDED, except the added
		// servlet-mapping, which sits just before the existing mapping.
		assertEquals("display-name," + ALL_ADDED + "servlet,<!--,servlet-mapping,-->,servlet-mapping,welcome-file-list,",
			outline(doc));
		assertEquals("/news", contextPath(doc));
		assertEquals("com.garderen.portal.portlet.jsrcontainer.PortletApplicationSecurityFilter",
			AntTestSupport.xpath(doc, "//filter[filter-name='PortletApplicationSecurityFilter']/filter-class"));
		assertEquals("/*", AntTestSupport.xpath(doc, "//filter-mapping[filter-name='PortletApplicationSecurityFilter']/url-pattern"));
		assertEquals("com.garderen.portal.portlet.jsrcontainer.PortletApplicationServletContextListener",
			AntTestSupport.xpath(doc, "//listener/listener-class"));
		assertEquals("com.garderen.portal.portlet.jsrcontainer.PortletCommandServlet",
			AntTestSupport.xpath(doc, "//servlet[servlet-name='PortletCommandServlet']/servlet-class"));
		assertEquals("/portletCommand/*", AntTestSupport.xpath(doc, "//servlet-mapping[servlet-name='PortletCommandServlet']/url-pattern"));
		assertEquals("hello", ant.read("read-dest/news.war/index.jsp"));
		// The file already at the destination is kept under a PRE_ prefix.
		assertEquals("previous build", ant.read("dest/PRE_news.war"));
	}

	@Test
	public void renameFalseOverwritesAndNoDestdirReplacesInPlace() throws Exception {
		war("portal.war", WEB_XML);
		// A previous build's file is older: Ant's copy leaves a destination alone that is not.
		ant.write("dest/portal.war", "previous build").setLastModified(System.currentTimeMillis() - 60000);
		run("war-overwrite");
		// This target writes over the older destination without keeping a PRE_ copy.
		assertFalse(ant.file("dest/PRE_portal.war").exists());
		assertEquals("portal", contextPath(webXmlOf("dest/portal.war")));

		// With no destination, the archive at basedir is replaced, the original goes to
		// PRE_portal.war, and the source tree stays as written.
		run("war-in-place");
		assertEquals("portal", contextPath(webXmlOf("portal.war")));
		assertEquals(WEB_XML, ant.read("src-portal.war/WEB-INF/web.xml"));
		ant.unzip("PRE_portal.war", "original");
		assertEquals(WEB_XML, ant.read("original/WEB-INF/web.xml"));
	}

	@Test
	public void earGivesItsWarsTheContextRootsOfApplicationXml() throws Exception {
		war("shop/catalog.war", WEB_XML);
		ant.write("shop/META-INF/application.xml", "<application><display-name>Shop</display-name>"
			+ "<module><web><web-uri>catalog.war</web-uri><context-root>/store</context-root></web></module>"
			+ "</application>");
		ant.zip("shop", "shop.ear");

		// The file user property names the source; the EAR goes to dest with the war inside it
		// processed.
		run("file", "file", "shop.ear");

		ant.unzip("dest/shop.ear", "ear");
		assertTrue(ant.file("ear/META-INF/application.xml").isFile());
		// catalog.war takes the context root /store from the application.xml module whose web-uri
		// names it.
		assertEquals("/store", contextPath(webXmlOf("ear/catalog.war")));

		// The EAR's context roots are not carried over to a later run.
		war("catalog.war", WEB_XML);
		// The same war name run on its own gets catalog, not /store.
		run("file", "file", "catalog.war");
		assertEquals("catalog", contextPath(webXmlOf("dest/catalog.war")));
	}

	@Test
	public void severalSourcesTakeTheirContextRootsFromThePropertiesfile() throws Exception {
		ant.write("apps/alpha/WEB-INF/web.xml", WEB_XML);
		ant.write("apps/beta/WEB-INF/web.xml", WEB_XML);
		// Without WEB-INF this directory is not a web application, and nothing is written for it.
		ant.write("apps/notaweb/readme.txt", "no WEB-INF here");
		war("wars/gamma.war", WEB_XML);
		// Roots are keyed by directory name for exploded applications and by file name with .war
		// for archives; beta has no entry.
		ant.write("roots.properties", "alpha=/first\ngamma.war=/third\n");

		run("several");

		// This target's output has no filter or filter-mapping block.
		String withoutFilter = "display-name,<!--,context-param,-->,<!--,listener,-->,<!--,servlet,-->,servlet,"
			+ "<!--,servlet-mapping,-->,servlet-mapping,welcome-file-list,";
		assertEquals(withoutFilter, outline(webXml("dest/alpha")));
		assertEquals("/first", contextPath(webXml("dest/alpha")));
		assertEquals("beta", contextPath(webXml("dest/beta")));
		assertFalse(ant.file("dest/notaweb").exists());
		Document gamma = webXmlOf("dest/gamma.war");
		assertEquals(withoutFilter, outline(gamma));
		assertEquals("/third", contextPath(gamma));
	}

	@Test
	public void olderDescriptorsAreReadWithTheShippedDtds() throws Exception {
		war("legacy.war", WEB_XML_23);
		run("file", "file", "legacy.war");
		// parse turns off external DTD loading, so reading the result fetches no DTD.
		Document doc = webXmlOf("dest/legacy.war");
		// The 2.3 descriptor has no servlet elements, so the added mapping block comes last.
		assertEquals("display-name," + ALL_ADDED + "<!--,servlet-mapping,-->,", outline(doc));
		assertEquals("legacy", contextPath(doc));
		// Inside the added context-param, param-name must come first.
		assertEquals("param-name", AntTestSupport.xpath(doc, "name(//context-param/*[1])"));
		String written = ant.read("read-dest/legacy.war/WEB-INF/web.xml");
		// The output keeps the original DOCTYPE.
		assertTrue(written, written.contains("<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" "
			+ "\"http://java.sun.com/dtd/web-app_2_3.dtd\">"));

		war("archive/records.war", WEB_XML_23);
		ant.write("archive/META-INF/application.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE application PUBLIC "
			+ "\"-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN\" \"http://java.sun.com/dtd/application_1_3.dtd\">\n"
			+ "<application><module><web><web-uri>records.war</web-uri><context-root>/records-root</context-root></web></module>"
			+ "</application>");
		ant.zip("archive", "archive.ear");
		run("file", "file", "archive.ear");
		ant.unzip("dest/archive.ear", "ear");
		assertEquals("/records-root", contextPath(webXmlOf("ear/records.war")));

		// A DOCTYPE without a public identifier, or without any identifier.
		String[] doctypes = { "<!DOCTYPE web-app SYSTEM \"http://java.sun.com/dtd/web-app_2_3.dtd\">", "<!DOCTYPE web-app>" };
		// Each DOCTYPE form must still be processed, getting its directory name as root.
		for (int i = 0; i < doctypes.length; i++) {
			ant.write("plain" + i + "/WEB-INF/web.xml", "<?xml version=\"1.0\"?>\n" + doctypes[i] + "\n<web-app/>\n");
			run("file", "file", "plain" + i);
			assertEquals("plain" + i, contextPath(webXml("dest/plain" + i)));
		}
		assertTrue(ant.read("dest/plain0/WEB-INF/web.xml").contains(doctypes[0]));
	}

	@Test
	public void reprocessingReplacesTheMarkedElementsAndKeepsTheContextRoot() throws Exception {
		ant.write("site/WEB-INF/web.xml", WEB_XML);
		String once = "display-name," + ALL_ADDED + "servlet,<!--,servlet-mapping,-->,servlet-mapping,welcome-file-list,";

		// Three in-place runs: first with the default root site, then with the root /moved, then
		// again with no root given.
		run("dir-in-place");
		assertEquals("site", contextPath(webXml("site")));
		run("dir-in-place-with-root");
		assertEquals("/moved", contextPath(webXml("site")));
		run("dir-in-place");

		Document doc = webXml("site");
		// The third result matches a single pass, so marked blocks are replaced rather than added
		// again, and the root set in the second run stays.
		assertEquals(once, outline(doc));
		assertEquals("/moved", contextPath(doc));
	}

	private void assertBuildFails(String message, String target) throws Exception {
		ant.assertBuildFails(message, "portletpackage-tests.xml", target);
	}

	@Test
	public void errorsFailTheBuildUnlessFailonerrorIsFalse() throws Exception {
		assertBuildFails("Specify one of: the file attribute, dir attribute, a <fileset>, a <dirset>.", "no-source");
		ant.write("site/WEB-INF/web.xml", WEB_XML);
		// The message ends with the path of the properties file that does not exist.
		assertBuildFails("missing.properties] does not exist.", "missing-propertiesfile");
		ant.write("empty/readme.txt", "no web application");
		assertBuildFails("No valid .war files, exploded .war files or .ear files were found.", "no-war");

		// A failed run leaves nothing behind for the next one.
		ant.write("broken/WEB-INF/web.xml", "<web-app>");
		ant.write("site2/WEB-INF/web.xml", WEB_XML);
		// broken's web.xml is not well formed, so the parser's message stops the build; site2 must
		// then still be processed with its own root.
		assertBuildFails("XML document structures must start and end within the same entity.", "broken");
		run("file", "file", "site2");
		assertEquals("site2", contextPath(webXml("dest/site2")));

		// This target only logs the no-war error, and the build went on text in the log shows that
		// the target kept going.
		run("no-war-logged");
		assertTrue(ant.log(), ant.log().contains("No valid .war files, exploded .war files or .ear files were found."));
		assertTrue(ant.log(), ant.log().contains("build went on"));
	}
}
