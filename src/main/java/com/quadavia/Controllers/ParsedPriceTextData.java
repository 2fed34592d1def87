/*
 * Splits a price string into a numeric amount and a format template in which the number is
 * replaced by the {zahl} placeholder. The decimal separator is guessed from where the last
 * separator sits, and toString re-inserts the amount rounded to two decimals using the locale
 * number format.
 */
package com.quadavia.Controllers;

import com.quadavia.Utils.LocationUtils;

class ParsedPriceTextData
{
	public double amount;
	public String format = "";

	/**
	 * Example: "12.50 EUR" gives amountText "12,50" and format "{zahl} EUR". The last comma is at
	 * index 2, which is greater than 5-4, so the text becomes "12.50" and the amount is 12.5. In
	 * "1.234" the comma sits at index 1, which is not greater than 1, so it is dropped and the
	 * amount is 1234.
	 */
	ParsedPriceTextData(String text)
	{
		text = text.trim();
		
		String amountText = "";
		boolean isInNumber = false;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c >= '0' && c <= '9')
			{
				if (!isInNumber)
				{
					format += "{zahl}";
					isInNumber = true;
				}
				amountText += c;
			}
			else if (isInNumber && (c == '.' || c == ','))
			{
				amountText += ',';
			}
			else if (isInNumber)
			{
				// Only the first run of digits is parsed; everything after it, including any
				// further digits, is copied into the format as it is.
				format += text.substring(i);
				break;
			}
			else
				format += c;

		}
		
		// Suche nach Komma in den letzten 3 Zeichen.
		int commaPos = amountText.lastIndexOf(',');
		if (commaPos >= 0)
		{
			if (commaPos > amountText.length() - 4)
			{
				// Ersetze Komma durch Punkt
				amountText = amountText.substring(0, commaPos) + "." + amountText.substring(commaPos + 1);
			}
		}
		amountText = amountText.replace(",", "");//Ignoriere eventuelle Punkte als 1000er Trennzeichen.
		
		// An empty or unparseable amount text leaves the amount at 0.0; text without digits keeps
		// its whole content as the format, with no placeholder.
		try
		{
			amount = Double.parseDouble(amountText);
		}
		catch(Throwable e)
		{
		}
	}
	
	@Override
	public String toString()
	{
		// Rounds half up to cents, so 12.345 becomes 12.35 before formatting.
		double rounded = Math.round(amount * 100);
		rounded /= 100;
		return format.replace("{zahl}", LocationUtils.getNumberFormat().format(rounded));
	}
}
