/*
 * Small text helpers for counting and splitting lines, the platform line separator, trimming
 * trailing whitespace, and joining.
 */
package com.quadavia.Utils;

import java.util.List;

public class StringUtils
{
    public static int numOfLines(String text)
    {
        if (text==null)
            return 0;
        // Counts each '\r' and each '\n' plus one, so null gives 0 and "" gives 1.
        int cnt=1;
        for( int i=0; i<text.length(); ++i )
        {
            char chNext = text.charAt(i);
            if(chNext == '\r' || chNext == '\n')
            {
                cnt++;
            }
        }
        return cnt;
    }
    public static String[] splitLines(String text)
    {
        if (text==null)
            return null;
        // "\r\n" is tried first so a CRLF splits once; String.split drops trailing empty strings,
        // so "a\n" gives ["a"].
        String[] lines = text.split("\r\n|\r|\n");
        return lines;
    }

    public static String lineSeparator()
    {
        return System.getProperty("line.separator");
    }

    public static String trimRight(String s)
    {
        int len = s.length() - 1;
        // Drops trailing characters at or below ' ', such as spaces, tabs and line breaks, and
        // returns s itself when there are none.
        for (; len >= 0 && s.charAt(len) <= ' '; len--) { }

        if (len != s.length()  - 1) {
           return s.substring(0, len+1);
        }
        else
            return s;
    }
    public static String join(String delimiter, List<String> list)
    {
        // Null or empty gives ""; a single element is returned as it is, without the delimiter.
        if (list==null || list.size()==0)
            return "";
        if (list.size()==1)
            return list.get(0);

        StringBuilder ans = new StringBuilder();
        ans.append(list.get(0));
        for (int i=1; i<list.size(); i++)
        {
            ans.append(delimiter);
            ans.append(list.get(i));
        }
        return ans.toString();
    }
}
