/*
 * Tests an Ant task that writes a component.xml into a project directory and packs that directory
 * into dest/out.car. Each test runs targets of cartool-tests.xml through the AntTestSupport rule,
 * which gives it a fresh temporary basedir. Inputs go in as name/value user property pairs, mostly
 * REQUIRED extended by with. Results are read back by parsing component.xml and querying it with
 * XPath, by opening the archive, or by searching the Ant log. The rule keeps one log for the whole
 * test, so a later search also sees messages from earlier runs in the same test.
 */
package com.garderen.portal.ant.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.w3c.dom.Document;

public class CARToolTaskTest {

	/**
	 * Name/value pairs for the six properties a first build is given; run reads the array two at a
	 * time, so an odd length would index past its end.
	 */
	private static final String[] REQUIRED = {
		"vap.cartool.component.id", "com.example.news",
		"vap.cartool.major.version", "2",
		"vap.cartool.minor.version", "1",
		"vap.cartool.build.version", "7",
		"vap.cartool.title", "News",
		"vap.cartool.description", "Headlines" };

	/**
	 * A minimal portal bean definition; the module tests expect its ID, TYPE_UID and JSPDirName
	 * back as descriptor-id, locale-key and part of web-deployment-path.
	 */
	private static final String PBD = "<PORTALBEAN ID=\"news.module\" TYPE_UID=\"news_uid\">"
		+ "<DATA><FIELD NAME=\"JSPDirName\" VALUE=\"news\"/></DATA></PORTALBEAN>";

	@Rule
	public AntTestSupport ant = new AntTestSupport();

	@Before
	public void setUp() throws Exception {
		// Creates the default project directory with one file, so builds that use it find an
		// existing directory and the archive has an entry to check.
		ant.write("project/docs/readme.txt", "read me");
	}

	private void car(String... properties) throws Exception {
		ant.run("cartool-tests.xml", "car", properties);
	}

	/**
	 * Joins two pair lists in order, first then more; nothing removes repeated names, so a name
	 * given twice reaches Ant twice.
	 */
	private static String[] with(String[] first, String... more) {
		List<String> all = new ArrayList<String>();
		Collections.addAll(all, first);
		Collections.addAll(all, more);
		return all.toArray(new String[0]);
	}

	private Document componentXML(String projectdir) throws Exception {
		return AntTestSupport.parse(ant.read(projectdir + "/component.xml"));
	}

	private void assertBuildFails(String message, String target, String... properties) throws Exception {
		ant.assertBuildFails(message, "cartool-tests.xml", target, properties);
	}

	@Test
	public void genericCarHoldsNewComponentXmlAndTheProject() throws Exception {
		// Adds one required and one previous component, each numbered 1, to the basic properties;
		// no type is given, and the assertions expect GenericTypes.
		car(with(REQUIRED,
			"vap.cartool.required.component.type.1", "ModuleTypes",
			"vap.cartool.required.component.id.1", "com.example.base",
			"vap.cartool.required.component.major.version.1", "1",
			"vap.cartool.required.component.minor.version.1", "0",
			"vap.cartool.previous.component.type.1", "GenericTypes",
			"vap.cartool.previous.component.id.1", "com.example.oldnews",
			"vap.cartool.previous.component.major.version.1", "1",
			"vap.cartool.previous.component.minor.version.1", "9"));

		Document doc = componentXML("project");
		assertEquals("epideploy:component", doc.getDocumentElement().getNodeName());
		assertEquals("GenericTypes", AntTestSupport.xpath(doc, "/*/@component-type"));
		assertEquals("com.example.news", AntTestSupport.xpath(doc, "/*/@component-id"));
		// Joins the three version attributes, so 2, 1 and 7 from REQUIRED read as 2.1.7.
		assertEquals("2.1.7", AntTestSupport.xpath(doc, "concat(/*/@major-version,'.',/*/@minor-version,'.',/*/@build-version)"));
		assertEquals("News", AntTestSupport.xpath(doc, "/*/@title"));
		assertEquals("Headlines", AntTestSupport.xpath(doc, "/*/@description"));
		// Each attribute path yields the string value of the first matching element, so this
		// checks the single required component as one line: type, id, then major.minor.
		assertEquals("ModuleTypes com.example.base 1.0", AntTestSupport.xpath(doc,
			"concat(//*[name()='epideploy:required-component']/@component-type,' ',"
			+ "//*[name()='epideploy:required-component']/@component-id,' ',"
			+ "//*[name()='epideploy:required-component']/@major-version,'.',"
			+ "//*[name()='epideploy:required-component']/@minor-version)"));
		assertEquals("GenericTypes com.example.oldnews 1.9", AntTestSupport.xpath(doc,
			"concat(//*[name()='epideploy:previous-component']/@component-type,' ',"
			+ "//*[name()='epideploy:previous-component']/@component-id,' ',"
			+ "//*[name()='epideploy:previous-component']/@major-version,'.',"
			+ "//*[name()='epideploy:previous-component']/@minor-version)"));

		// The archive must hold both the generated descriptor and the project's own files.
		try (JarFile car = new JarFile(ant.file("dest/out.car"))) {
			assertTrue(car.getEntry("component.xml") != null);
			assertTrue(car.getEntry("docs/readme.txt") != null);
		}
	}

	@Test
	public void moduleCarTakesModuleConfigFromThePbd() throws Exception {
		// The .pbd and an i18n file named after its TYPE_UID both exist, so vetting has nothing to
		// warn about.
		ant.write("project/WEB-INF/misc/config/beans/defs/news.pbd", PBD);
		ant.write("project/WEB-INF/i18n/news_uid.properties", "title=News");
		car(with(REQUIRED, "type", "ModuleTypes", "vap.cartool.pbd.name", "news.pbd"));

		Document doc = componentXML("project");
		String config = "/*/*[name()='epideploy:detail']/module-config";
		assertEquals("news.module", AntTestSupport.xpath(doc, config + "/descriptor-id"));
		// The expected path is /beans/ followed by the JSPDirName value news.
		assertEquals("/beans/news", AntTestSupport.xpath(doc, config + "/web-deployment-path"));
		assertEquals("news_uid", AntTestSupport.xpath(doc, config + "/locale-key"));
		assertEquals("false", AntTestSupport.xpath(doc, config + "/@auto-deploy"));
		assertFalse(ant.log(), ant.log().contains("Warnings:"));
		assertTrue(ant.file("dest/out.car").isFile());
	}

	@Test
	public void moduleVettingWarnsOnMissingFilesAndFailsOnMismatch() throws Exception {
		// The .pbd in the alternate location is read; a missing i18n file is only a warning.
		ant.write("alternate/WEB-INF/config/beans/defs/news.pbd", PBD);
		// This project directory keeps the .pbd under WEB-INF/config rather than
		// WEB-INF/misc/config, and it has no i18n properties file.
		car(with(REQUIRED, "type", "ModuleTypes", "projectdir", "alternate", "vap.cartool.pbd.name", "news.pbd"));
		assertEquals("news.module", AntTestSupport.xpath(componentXML("alternate"), "//descriptor-id"));
		assertTrue(ant.log(), ant.log().contains("no i18n properties file exists"));

		// No .pbd at all: a warning, and the build goes on.
		ant.write("nopbd/index.html", "");
		// The named .pbd is absent, so the descriptor id has to come from the property instead.
		car(with(REQUIRED, "type", "ModuleTypes", "projectdir", "nopbd", "vap.cartool.pbd.name", "none.pbd",
			"vap.cartool.moduleconfig.descriptorid", "given.module"));
		assertTrue(ant.log(), ant.log().contains("No .pbd file was found"));
		assertEquals("given.module", AntTestSupport.xpath(componentXML("nopbd"), "//descriptor-id"));

		ant.write("mismatch/WEB-INF/misc/config/beans/defs/news.pbd", PBD);
		// The given descriptor id other.module differs from the PBD's ID news.module, which stops
		// the build.
		assertBuildFails("The descriptor-id and PORTALBEAN ID do not match.", "car", with(REQUIRED,
			"type", "ModuleTypes", "projectdir", "mismatch", "vap.cartool.pbd.name", "news.pbd",
			"vap.cartool.moduleconfig.descriptorid", "other.module"));
		ant.write("mismatch2/WEB-INF/misc/config/beans/defs/news.pbd", PBD);
		// The same check for the locale key: other_uid against TYPE_UID news_uid.
		assertBuildFails("The locale-key and PORTALBEAN TYPE_UID do not match.", "car", with(REQUIRED,
			"type", "ModuleTypes", "projectdir", "mismatch2", "vap.cartool.pbd.name", "news.pbd",
			"vap.cartool.moduleconfig.localekey", "other_uid"));
	}

	@Test
	public void rebuildReadsMissingValuesFromComponentXmlAndReplacesGivenOnes() throws Exception {
		// The first build writes component.xml into project from the full property set.
		car(with(REQUIRED, "type", "ModuleTypes", "vap.cartool.pbd.name", "none.pbd",
			"vap.cartool.moduleconfig.descriptorid", "news.module",
			"vap.cartool.moduleconfig.webdeploymentpath", "/beans/old",
			"vap.cartool.required.component.type.1", "ModuleTypes", "vap.cartool.required.component.id.1", "old.base",
			"vap.cartool.previous.component.type.1", "GenericTypes", "vap.cartool.previous.component.id.1", "older.news"));

		// The second build passes none of REQUIRED, so component id and build version must come
		// from the component.xml just written; title, path and required component are given anew.
		car("type", "ModuleTypes", "vap.cartool.pbd.name", "none.pbd",
			"vap.cartool.title", "Latest News",
			"vap.cartool.moduleconfig.webdeploymentpath", "/beans/new",
			"vap.cartool.required.component.type.1", "ModuleTypes", "vap.cartool.required.component.id.1", "new.base");

		Document doc = componentXML("project");
		assertEquals("com.example.news", AntTestSupport.xpath(doc, "/*/@component-id"));
		assertEquals("7", AntTestSupport.xpath(doc, "/*/@build-version"));
		assertEquals("Latest News", AntTestSupport.xpath(doc, "/*/@title"));
		assertEquals("news.module", AntTestSupport.xpath(doc, "//descriptor-id"));
		assertEquals("/beans/new", AntTestSupport.xpath(doc, "//web-deployment-path"));
		// Optional components given replace those of their kind; the other kind stays.
		assertEquals("1 new.base 1 older.news", AntTestSupport.xpath(doc,
			"concat(count(//*[name()='epideploy:required-component']),' ',//*[name()='epideploy:required-component']/@component-id,' ',"
			+ "count(//*[name()='epideploy:previous-component']),' ',//*[name()='epideploy:previous-component']/@component-id)"));

		// A module-config without auto-deploy gets the default.
		ant.write("handmade/component.xml", "<epideploy:component xmlns:epideploy=\"http://www.epicentric.com/deployment\" "
			+ "component-type=\"ModuleTypes\" component-id=\"c\" major-version=\"1\" minor-version=\"0\" build-version=\"1\" "
			+ "title=\"T\" description=\"D\"><epideploy:detail><module-config><descriptor-id>m</descriptor-id>"
			+ "<web-deployment-path/><locale-key/></module-config></epideploy:detail></epideploy:component>");
		// Only type, projectdir and pbd name are given; every other value comes from the
		// handwritten file.
		car("type", "ModuleTypes", "projectdir", "handmade", "vap.cartool.pbd.name", "none.pbd");
		assertEquals("false", AntTestSupport.xpath(componentXML("handmade"), "//module-config/@auto-deploy"));
	}

	@Test
	public void propertiesfileReplacesTheProjectProperties() throws Exception {
		StringBuilder file = new StringBuilder();
		// Writes REQUIRED as one name=value line per pair; the replace then changes only the title
		// line, since no other line ends in =News.
		for (int i = 0; i < REQUIRED.length; i += 2) file.append(REQUIRED[i]).append('=').append(REQUIRED[i + 1]).append('\n');
		ant.write("car.properties", file.toString().replace("=News\n", "=From File\n"));

		// The title given here as a project property must lose to the value in car.properties.
		ant.run("cartool-tests.xml", "car-from-file", "vap.cartool.title", "From Project");

		assertEquals("From File", AntTestSupport.xpath(componentXML("project"), "/*/@title"));
		assertTrue(ant.file("dest/out.car").isFile());
	}

	@Test
	public void buildFailsWithTheReason() throws Exception {
		// Each case gives the target and the text the failure must hold: no carfilename, a missing
		// project directory, only the title set, and an unsupported type.
		assertBuildFails("The carfilename attribute is required.", "no-carfilename", REQUIRED);
		assertBuildFails("the directory does not exist", "car", with(REQUIRED, "projectdir", "missing"));
		assertBuildFails("The following required properties were not set", "car", "vap.cartool.title", "News");
		assertBuildFails("PortalTypes is not a supported component type.", "car", with(REQUIRED, "type", "PortalTypes"));
	}
}
