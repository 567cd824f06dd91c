package mo.gov.dscc.util;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Namespace-aware SAX handler base. It collects each element's text and hands it to
 * endElement(uri, localName, qName, text), which subclasses implement.
 */
public abstract class XmlParser extends DefaultHandler {
	protected StringBuilder text = new StringBuilder();

	public void parseString(String xml) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new InputSource(new StringReader(xml)), this);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		endElement(uri, localName, qName, text.toString());
		text.setLength(0);
	}

	/**
	 * text is what the element held since its start tag or the last end tag.
	 */
	protected abstract void endElement(String uri, String localName, String qName, String text) throws SAXException;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		text.setLength(0);
	}
}
