/*
 * Names the JSON attribute keys used on stored items and reads them back as strings through
 * CmnUtils.attrAsString. The id, title, value, user and stamp getters each pass their key to that
 * call. val_bought and val_reserved hold the two status words "purchased" and "reserved". The
 * fields are static but not final, so anything that assigns one changes the key every getter uses.
 */
package com.quadavia.Model;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.quadavia.Utils.CmnUtils;

public class AttrFields
{
	public static String id = "id";
	public static String title = "title";
	public static String value = "value";
	public static String user = "user";
	public static String source = "source";
	public static String stamp = "stamp";
	public static String src = "src";

	public static String val_bought = "purchased";
	public static String val_reserved = "reserved";

	public static String getIDField(JsonObject o)
	{
		return CmnUtils.attrAsString(o, id);
	}

	public static String getIDField(JsonObject o, String def)
	{
		return CmnUtils.attrAsString(o, id, def);
	}

	public static String getTitleField(JsonObject o)
	{
		return CmnUtils.attrAsString(o, title);
	}

	public static String getValueField(JsonObject o)
	{
		return CmnUtils.attrAsString(o, value);
	}

	public static boolean isValueFieldEmpty(JsonObject o)
	{
		// TextUtils.isEmpty is true for both null and "", so a missing value key and an empty
		// value read the same.
		return TextUtils.isEmpty(getValueField(o));
	}

	public static String getUserField(JsonObject o)
	{
		return CmnUtils.attrAsString(o, user);
	}

	public static String getStampField(JsonObject o)
	{
		return CmnUtils.attrAsString(o, stamp);
	}
}
