/*
 * Turns a list of PrintParams into one JSON text of the form {"spos":[...]}, with one object per
 * item. Before building an item's object, its content type is checked against the four accepted
 * values. The position code is mapped to a word, and size, height and bold are written as strings.
 */
package com.tormerix.utils;

import android.text.TextUtils;

import com.tormerix.language.LanguageUtils;
import com.tormerix.printService.PrintParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParse {

	public static final String CONTENTTYPE_TXT = "txt";
	public static final String CONTENTTYPE_IMAGE = "jpg";
	public static final String CONTENTTYPE_ONE_DIMENSION = "one-dimension";
	public static final String CONTENTTYPE_TWO_DIMENSION = "two-dimension";

	public static final String POSITION_LEFT = "left";
	public static final String POSITION_CENTER = "center";
	public static final String POSITION_RIGHT = "right";

	/**
	 * Static finals are evaluated once, when the class loads, so these messages keep the language
	 * that was active at that moment.
	 */
	public static final String CONTENTTYPE_EMPTY = LanguageUtils.getInstanse()
			.getLanguageString("类型不能为空", "Type cannot be empty");
	public static final String CONTENTTYPE_UNKNOW = LanguageUtils
			.getInstanse().getLanguageString("类型不能超出规定范围",
					"Type cannot exceed the prescribed scope");

	public static final String CONTENTTYPE = "content-type";
	public static final String SIZE = "size";
	public static final String CONTENT = "content";
	public static final String POSITON = "position";
	public static final String BOLD = "bold";
	public static final String HEIGHT = "height";

	public static final String TAG_STRING = "spos";
	public static final String SPIT_STRING = ",";


	public static String jsonParse(List<PrintParams> listparams)
			throws Exception {
		// A null or empty list yields null, not an empty "spos" array.
		if (listparams != null && listparams.size() > 0) {
			JSONObject jsonObject = null;
			JSONArray array = new JSONArray();
			String jsonArrayString = "";
			for (int i = 0; i < listparams.size(); i++) {
				PrintParams params = listparams.get(i);
				// One bad item aborts the whole call with an exception, so no partial result is
				// returned.
				if (TextUtils.isEmpty(params.getContentType())) {
					throw new Exception(CONTENTTYPE_EMPTY);
				} else {
					if (!params.getContentType().equals(CONTENTTYPE_TXT)
							&& !params.getContentType().equals(CONTENTTYPE_IMAGE)
							&& !params.getContentType().equals(
									CONTENTTYPE_ONE_DIMENSION)
							&& !params.getContentType().equals(
									CONTENTTYPE_TWO_DIMENSION)) {
						throw new Exception(CONTENTTYPE_UNKNOW);
					}
				}
				Map<String, Object> map = new HashMap<String, Object>();
				map.put(CONTENTTYPE, params.getContentType());
				// Numbers become strings, and bold becomes "1" or "0", so every value in the
				// output is a JSON string.
				map.put(SIZE, params.getSize() + "");
				map.put(CONTENT, params.getContent());
				map.put(POSITON, getPositionByInteger(params.getPosition()));
				map.put(BOLD, params.getBold() ? "1" : "0");
				map.put(HEIGHT, params.getHeight() + "");
				// A HashMap backs each object, so the order of keys in the output is not fixed.
				jsonObject = new JSONObject(map);
				// Places a comma after every object except the last: two items give
				// {"spos":[{...},{...}]}.
				if (i != listparams.size() - 1) {
					jsonArrayString += jsonObject.toString() + SPIT_STRING;
				} else {
					jsonArrayString += jsonObject.toString();
				}
			}
			return "{\"" + TAG_STRING + "\":[" + jsonArrayString + "]}";
		}
		return null;
	}

	/**
	 * Codes 0, 1 and 2 map to left, center and right. Any other code, such as 5 or -1, falls back
	 * to left.
	 */
	private static String getPositionByInteger(int position) {
		switch (position) {
		case 0:
			return POSITION_LEFT;
		case 1:
			return POSITION_CENTER;
		case 2:
			return POSITION_RIGHT;

		default:
			return POSITION_LEFT;
		}
	}
}
