/*
 * Attribute key strings: plain pattern keys such as link and price, and underscore-prefixed keys
 * for title, image, error and mark.
 */
package com.quadavia.Model;

public class AttrIDs
{
	public static String linkPttrn = "link";
	public static String pricePttrn = "price";
	public static String notePttrn = "note";
	public static String colorPttrn = "color";
	public static String sizePttrn = "size";

	public static String _title = "_title";
	public static String _img = "_img";
	public static String _error = "_error";

	public static String _mark = "_mark";
}
