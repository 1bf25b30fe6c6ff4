/*
 * Gives PlistParser an array of dicts and checks the map it returns. Each dict's name string
 * becomes a key for the v string, and keys keep the order in which names first appear.
 */
package com.zalberel.policeradiolib.feed;

import static org.junit.Assert.assertEquals;

import android.util.Xml;
import com.zalberel.policeradiolib.TestSupport;
import java.io.StringReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class PlistParserTest extends TestSupport {
	@Test
	public void plistToOrderedMap() throws Exception {
		XmlPullParser x = Xml.newPullParser();
		x.setInput(new StringReader("<plist><array>"
				+ "<dict><key>name</key><string>A</string><key>v</key><string>1</string></dict>"
				+ "<dict><key>name</key><string>B</string><key>v</key><string>2</string></dict>"
				+ "<dict><key>v</key><string>4</string></dict>"
				+ "<dict><key>name</key><string>C</string></dict>"
				+ "<dict><key>name</key><string>A</string><key>v</key><string>5</string></dict>"
				+ "<dict><key>name</key><string>D</string><key>v</key><string/></dict>"
				+ "</array></plist>"));
		// A repeated A overwrites its value with 5 but keeps its place. The dict holding only v=4
		// updates the previous name B. C has no v of its own and gets that carried 4. An empty
		// string stays empty.
		assertEquals("{A=5, B=4, C=4, D=}", new PlistParser().parsePlist(x).toString());
	}
}
