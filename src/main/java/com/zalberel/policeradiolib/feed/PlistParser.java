package com.zalberel.policeradiolib.feed;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Flattens a property list into an ordered map of name to value, one entry per closing dict.
 */
public class PlistParser {

	private boolean inNameKey;
	private String nameValue;
	private String valueText;
	private LinkedHashMap<String, String> entries;

	/**
	 * Parse a simplified representation of property lists, using tag sequences like so:
	 * <key>name</key>
	 * <string>blah</string>
	 * <dict>...</dict>
	 *
	 * An element's text, empty when it has none, is applied when its tag closes; each closing
	 * dict element stores the current name and value pair.
	 */
	public LinkedHashMap<String, String> parsePlist(XmlPullParser parser)
		throws IOException, XmlPullParserException {

		entries = new LinkedHashMap<String, String>();
		// Each start tag empties the current element's text.
		String currentText = null;
		nameValue = null;
		valueText = null;

		int eventType = parser.getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT) {
			switch(eventType) {
				case XmlPullParser.START_TAG:
					currentText = "";
					break;
				case XmlPullParser.END_TAG:
					handleTag(parser, currentText);
					break;
				case XmlPullParser.TEXT:
					currentText = parser.getText();
					break;
			}
			eventType = parser.next();
		}
		return entries;
	}

	private void handleTag(XmlPullParser parser, String tagText) {

		String endTag = parser.getName();
		if("key".equals(endTag)) {
			// Only a key whose text is "name" routes the next string to nameValue. Any other key
			// routes later strings to valueText until the next key.
			inNameKey = "name".equals(tagText);
		} else if("string".equals(endTag)) {
			if(inNameKey) {
				nameValue = tagText;
			} else {
				valueText = tagText;
			}
		} else if("dict".equals(endTag)) {
			// nameValue and valueText are not cleared here, so a dict lacking its own pair repeats
			// the previous one. A repeated name replaces the value but keeps its first position in
			// the map.
			entries.put(nameValue, valueText);
		}
	}
}
