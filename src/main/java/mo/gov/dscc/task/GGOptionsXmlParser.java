/*
 * SAX handler that collects OPTION elements into a list of feature options. Each option takes its
 * name and language from its attributes and its value from the element's trimmed text.
 */
package mo.gov.dscc.task;

import java.util.ArrayList;
import java.util.List;

import mo.gov.dscc.model.GGFeatureOption;
import mo.gov.dscc.util.XmlParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GGOptionsXmlParser extends XmlParser {
	GGFeatureOption currentOption;
	List<GGFeatureOption> options;

	@Override
	protected void endElement(String uri, String localName, String qName,
			String text) throws SAXException {
    	if ("OPTION".equals(localName)) {
    		if (text != null) {
    			text = text.trim();
    			// An option whose text is absent or only whitespace is dropped, and currentOption
    			// is cleared either way.
    			if (text.length() > 0) {
    				currentOption.setValue(text);
    				options.add(currentOption);
    			}
    		}
    		currentOption = null;
    	}
	}

	public List<GGFeatureOption> getOptions() {
		return options;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		super.startElement(uri, localName, qName, atts);
    	if ("OPTIONS".equals(localName)) {
    		// The list is created only when OPTIONS starts, so getOptions returns null for a
    		// document without it.
    		options = new ArrayList<GGFeatureOption>();
    	} else if ("OPTION".equals(localName)) {
    		currentOption = new GGFeatureOption();
    		currentOption.setName(atts.getValue("name"));
    		currentOption.setLanguage(atts.getValue("LANG"));
    	}
	}
}
