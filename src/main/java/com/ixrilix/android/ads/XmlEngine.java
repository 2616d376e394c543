package com.ixrilix.android.ads;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads the ad server's reply: one ad element whose child elements hold the fields, for example
 * <ad><type>png</type><imgurl>http://.../1.png</imgurl><reftime>15</reftime></ad>. A missing
 * element reads as empty; a reply with no type holds no ad.
 */
final class XmlEngine {

	/** Element names, in the order readXmlInfo hands the fields out. */
	static final String[] FIELDS = { "ver", "type", "clickurl", "reporturl", "thdimp", "thdclk",
			"fc", "reftime", "smsaddr", "smscontent", "smstype", "imgurl", "text", "btntype", "btnx",
			"btny", "btnw", "btnh", "btnthdclk", "btndownurl", "btnsmsnumber", "btnsmscontent",
			"btncallnumber" };

	private final HashMap<String, String> mValues = new HashMap<String, String>();

	void parseXmlStream(InputStream aStream) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(aStream, "utf-8");
		String name = null;
		// Text goes to the element opened last and not yet closed. Whitespace after a close tag is
		// dropped, and a repeated element keeps its last value.
		for (int event = parser.getEventType(); XmlPullParser.END_DOCUMENT != event; event = parser.next()) {
			if (XmlPullParser.START_TAG == event) {
				name = parser.getName();
			} else if (XmlPullParser.TEXT == event && null != name) {
				mValues.put(name, parser.getText().trim());
			} else if (XmlPullParser.END_TAG == event) {
				name = null;
			}
		}
	}

	/** Sets each buffer to its field, in the order of FIELDS. */
	void readXmlInfo(StringBuffer... aFields) {
		// Fills as many fields as buffers are given, in FIELDS order. Passing more buffers than
		// FIELDS has throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < aFields.length; i++) {
			// Cleared first, so a missing field leaves the buffer empty rather than keeping its
			// earlier contents.
			aFields[i].setLength(0);
			String value = mValues.get(FIELDS[i]);
			if (null != value) {
				aFields[i].append(value);
			}
		}
	}
}
