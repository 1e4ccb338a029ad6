/*
 * Loads XML files into DOM documents and writes documents back out as indented XML, with parse and
 * write failures surfacing as Ant BuildException. Every parse goes through one shared entity
 * resolver that serves two descriptor DTDs from classpath resources instead of their system ids.
 * getDOMandDocTypeFromFile also records the DOCTYPE ids and the XML declaration's version,
 * encoding and standalone values under keys that are the JAXP OutputKeys names. The same
 * Properties can then be handed to convertDOMToXMLWithProperties to write the document back with
 * that declaration and DOCTYPE.
 */
package com.garderen.portal.ant.external.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DOMUtils
{
	/**
	 * Classpath resource paths, loaded through this class's class loader, from which the resolver
	 * serves the web-app and EAR DTDs.
	 */
	private static final String WEB_APP_2_3_DTD_FILE_RESOURCE_URL = "com/garderen/portal/ant/external/utils/webapp23dtd.resource";
	private static final String EAR_1_3_DTD_FILE_RESOURCE_URL = "com/garderen/portal/ant/external/utils/ear13dtd.resource";
	/**
	 * One resolver is shared by every parse; its class has no fields, so parses share no state
	 * through it.
	 */
	private static final EntityResolver WEB_APP_DTD_ENTITY_RESOLVER = new WebAppDescriptorDTDEntityResolver();

	/**
	 * The order here fixes the index of each value in the array parseXMLDeclProperties returns,
	 * and these same names become the keys written into docTypeProperties.
	 */
	private static final String[] xmlDeclProperties = { "version", "encoding", "standalone" };



	/*
	 * Returns a Document and in the docTypeProperties map, places info about the
	 * XML Declaration under the keys "version, encoding, and standalone" as well as
	 * DocType related properties if they exist: doctype-system and doctype-public
	 * These keys correspond to properties in the <xml> task for imports.
	 *
	 * @param pathAndName the path and name of the xml file to load into a doc.
	 *
	 * @param docTypeProperties the properties object to place properties in
	 *
	 * @return the Document represting the file passed in.
	 */
	public static Document getDOMandDocTypeFromFile(String pathAndName, Properties docTypeProperties)
			throws BuildException
	{
		Document doc = getDOMFromFile(pathAndName);

		// getDoctype returns null when the file has no DOCTYPE, which is why both checks below
		// test type first; only ids that are present are set, and other keys already in the map
		// are left alone.
		DocumentType type = doc.getDoctype();

		String outputValue = null;

		if (null != type && null != type.getSystemId())
		{
			outputValue = type.getSystemId();
			docTypeProperties.setProperty("doctype-system", outputValue);
		}

		if (null != type && null != type.getPublicId())
		{
			outputValue = type.getPublicId();
			docTypeProperties.setProperty("doctype-public", outputValue);
		}

		// see if there is an xml declaration.
		// do this by parsing the file and looking for
		// <? xml version="1.0" encoding="UTF-8" ?>
		// version="anything here" encoding="anything here" and standalone="anything
		// here" are the things that are considered declaration properties.
		// this detection is on a line by line basis for simplicity.
		String[] xmlDeclPropertyValues = parseXMLDeclProperties(pathAndName);

		// Index i of the scanned values pairs with name i, and a missing attribute stays null and
		// is not set. For example <?xml version="1.0" encoding="UTF-8"?> sets version to 1.0 and
		// encoding to UTF-8 and leaves standalone unset.
		for (int i = 0; i < xmlDeclProperties.length; i++)
		{
			outputValue = xmlDeclPropertyValues[i];

			if (null != outputValue)
			{
				docTypeProperties.setProperty(xmlDeclProperties[i], outputValue);
			}
		}

		return doc;
	}

	/**
	 * Parses the file at the given path into a DOM with both external-entity features off and the
	 * shared resolver answering DTD lookups; any configuration, parse or read error is rethrown as
	 * a BuildException wrapping the cause.
	 */
	public static Document getDOMFromFile(String pathAndName) throws BuildException
	{
		Document doc = null;

		try
		{
			File cXMLFile = new File(pathAndName);

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			// keep external entities out of the parsed document
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			DocumentBuilder builder = factory.newDocumentBuilder();

			// Set before parse so that DOCTYPE references to the two known DTD system ids are read
			// from the bundled resources.
			builder.setEntityResolver(WEB_APP_DTD_ENTITY_RESOLVER);

			doc = builder.parse(cXMLFile);

		}
		catch (ParserConfigurationException pce)
		{
			throw new BuildException(pce);
		}
		catch (SAXException se)
		{
			throw new BuildException(se);
		}
		catch (IOException ie)
		{
			throw new BuildException(ie);
		}

		return doc;

	}

	/**
	 * A null outputProperties is replaced by an empty set, leaving the transformer's defaults plus
	 * indenting. Keys such as version, encoding, doctype-system and doctype-public from
	 * getDOMandDocTypeFromFile are JAXP output keys and shape the written declaration and DOCTYPE.
	 */
	public static void convertDOMToXMLWithProperties(Document doc, String pathAndName,
			Properties outputProperties) throws BuildException
	{
		if (null == outputProperties)
		{
			outputProperties = new Properties();
		}

		try
		{
			File xml = new File(pathAndName);

			if (!xml.exists())
			{
				xml.createNewFile();
			}

			// Opening the stream truncates any earlier contents, so the document replaces what the
			// file held.
			FileOutputStream fos = new FileOutputStream(xml);

			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			// INDENT is forced to yes on the caller's own Properties object, overriding any value
			// passed in, and it stays set there after the call.
			outputProperties.setProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperties(outputProperties);

			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(fos);
			transformer.transform(source, result);

			fos.close();

		}
		catch (IOException ie)
		{
			throw new BuildException(ie);
		}
		catch (TransformerConfigurationException tce)
		{
			throw new BuildException(tce);
		}
		catch (TransformerException te)
		{
			throw new BuildException(te);
		}
	}

	/**
	 * Same write as convertDOMToXMLWithProperties, with indenting as the only output setting.
	 */
	public static void convertDOMToXML(Document doc, String pathAndName) throws BuildException
	{
		try
		{
			File xml = new File(pathAndName);

			if (!xml.exists())
			{
				xml.createNewFile();
			}

			FileOutputStream fos = new FileOutputStream(xml);

			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(fos);
			transformer.transform(source, result);

			fos.close();

		}
		catch (IOException ie)
		{
			throw new BuildException(ie);
		}
		catch (TransformerConfigurationException tce)
		{
			throw new BuildException(tce);
		}
		catch (TransformerException te)
		{
			throw new BuildException(te);
		}
	}

	/**
	 * Reads the file as text and returns one slot per name in xmlDeclProperties, filled from the
	 * first line containing <?xml. Scanning stops after that line. If no such line exists or the
	 * file cannot be opened or read, every slot stays null and no error is raised.
	 */
	private static String[] parseXMLDeclProperties(String pathAndName)
	{
		String[] ret = new String[xmlDeclProperties.length];

		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(new File(pathAndName)));

			String line = reader.readLine();
			boolean valueFound = false;
			while (!valueFound && (null != line))
			{
				if (line.indexOf("<?xml") > -1)
				{
					// ok we found an xml decl... let's look for the keywoard properties
					// in the line and get their value
					for (int i = 0; i < xmlDeclProperties.length; i++)
					{
						ret[i] = getXMLDeclPropertyValue(xmlDeclProperties[i], line);
					}

					valueFound = true;
				}

				line = reader.readLine();
			}

		}
		catch (FileNotFoundException e)
		{
		}
		catch (IOException e)
		{
		}

		return ret;
	}

	/**
	 * Finds the attribute name in the line, takes the text after the next '=' and treats its first
	 * non-blank character as the quote. It returns what lies between that quote and the next
	 * matching one. Tracing encoding in <?xml version='1.0' encoding="UTF-8"?>: the trimmed rest
	 * after '=' is "UTF-8"?>, the double quote appears again at index 6, and the result is UTF-8.
	 * Single and double quotes both work; with no closing quote the result is null.
	 */
	private static String getXMLDeclPropertyValue(String Attribute, String xmlDeclLine)
	{
		String value = null;

		int startIndex = xmlDeclLine.indexOf(Attribute);

		if (startIndex > -1)
		{
			int firstEqualIndex = xmlDeclLine.indexOf("=", startIndex);
			String lastHalf = xmlDeclLine.substring(firstEqualIndex + 1).trim();
			char quote = lastHalf.charAt(0);
			int endIndex = lastHalf.indexOf(quote, 1);
			if (endIndex != -1)
			{
				value = lastHalf.substring(1, endIndex);
			}
		}

		return value;
	}

	/**
	 * Maps two fixed system ids, compared ignoring case, to DTD resources on the classpath; any
	 * other id gets null, which SAX takes as a request to resolve the entity in its default way.
	 */
	private static class WebAppDescriptorDTDEntityResolver implements EntityResolver
	{
		public InputSource resolveEntity(String publicId, String systemId)
		{

			InputSource valueToReturn = null;

			if (systemId.equalsIgnoreCase("http://java.sun.com/dtd/web-app_2_3.dtd"))
			{
				ClassLoader loader = DOMUtils.class.getClassLoader();
				InputStream dtdInputStream = loader
						.getResourceAsStream(DOMUtils.WEB_APP_2_3_DTD_FILE_RESOURCE_URL);

				// A missing bundled resource stops the parse with a BuildException instead of
				// returning null.
				if (dtdInputStream == null)
				{
					throw new BuildException("Could not find internal webapp dtd for validation.");
				}
				else
				{
					valueToReturn = new InputSource(dtdInputStream);
				}
			}
			else if (systemId.equalsIgnoreCase("http://java.sun.com/dtd/application_1_3.dtd"))
			{
				ClassLoader loader = DOMUtils.class.getClassLoader();
				InputStream dtdInputStream = loader
						.getResourceAsStream(DOMUtils.EAR_1_3_DTD_FILE_RESOURCE_URL);

				if (dtdInputStream == null)
				{
					throw new BuildException("Could not find internal ear dtd for validation.");
				}
				else
				{
					valueToReturn = new InputSource(dtdInputStream);
				}
			}

			return valueToReturn;
		}
	}

}
