/*
 * Pull-parses an ISE evaluation XML string and returns a Result holding only the total_score of
 * the first element nested inside rec_paper. It returns null when the input is empty, malformed,
 * or has no such element. A flag is set on entering rec_paper and cleared on leaving it, so
 * elements outside rec_paper are skipped.
 */
package com.iflytek.ise.result.xml;

import android.text.TextUtils;
import android.util.Xml;

import com.iflytek.ise.result.Result;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * 解析讯飞语音评测 (ISE) 的 xml 结果：
 * xml_result > read_word|read_sentence|read_syllable|read_chapter > rec_paper > 评测节点 (total_score 属性)
 */
public class XmlResultParser {

	public Result parse(String xml) {
		if (TextUtils.isEmpty(xml)) {
			return null;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			boolean inRecPaper = false;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if ("rec_paper".equals(parser.getName())) {
						inRecPaper = true;
					} else if (inRecPaper) {
						// The first start tag inside rec_paper wins and parsing stops here, e.g.
						// <rec_paper><read_chapter total_score="85.2"> gives 85.2 and deeper tags
						// are never read.
						Result result = new Result();
						result.total_score = getFloat(parser, "total_score");
						return result;
					}
				} else if (eventType == XmlPullParser.END_TAG && "rec_paper".equals(parser.getName())) {
					inRecPaper = false;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A missing or non-numeric attribute gives 0, the same value a real score of 0 would give.
	 */
	private float getFloat(XmlPullParser parser, String attrName) {
		String value = parser.getAttributeValue(null, attrName);
		if (value == null) {
			return 0f;
		}
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException e) {
			return 0f;
		}
	}
}
