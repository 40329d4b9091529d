/*
 * Reads numbers, literals and delimited text from a string by moving one cursor forward, one token
 * per call. Each method starts at the current position. A failed consumeLiteral or parseBigDecimal
 * leaves the cursor where it was, so callers can try alternatives. setPosition allows backing up
 * or skipping ahead, and isAtEnd reports when the input is used up.
 */
package app.core;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParsePosition;

import app.format.NumberFormats;

public class TextScanner 
{
  private String input;
  private DecimalFormat numberFormat;
  private int position;
  private ParsePosition parsePosition;
  private StringBuilder builder;

  public TextScanner(String input) {
    this.numberFormat = NumberFormats.createFormat();
    this.parsePosition = new ParsePosition(position);
    this.builder = new StringBuilder();
    // Grouping separators are not accepted while parsing, so a number ends at one.
    this.numberFormat.setGroupingUsed(false);
    this.position = 0;
    this.input = input;
  }
  
  /**
   * Returns the index just past the run of digits, '.', '-' and '+' starting at the cursor,
   * without moving it. The run is not checked for being a valid number.
   */
  private int skipNumberChars() {
    int index = position;
    while (index < input.length()) {
      char c = input.charAt(index);
      if (Character.isDigit(c) || c == '.' || c == '-' || c == '+') {
        index += 1;
        
      } else {
        break;
        
      }
    }
    return index;
  }

  public int getPosition() {
    return position;
  }

  public boolean isAtEnd() {
    return position >= input.length();
  }
  
  public BigDecimal parseBigDecimal()
  {
    parsePosition.setIndex(position);
    numberFormat.setParseBigDecimal(true);
    // On failure parse returns null and the cursor stays put. On success parsePosition holds the
    // index after the last character used.
    Number num = numberFormat.parse(input, parsePosition);
    if(num == null)
    {
      return null;
      
    } else {
      position = parsePosition.getIndex();
      return (BigDecimal)num;
      
    }
  }
  
  public double parseDouble()
  {
    parsePosition.setIndex(position);
    int limit = skipNumberChars();
    if (limit > position) {
      try {
        // For "12.5abc" at 0 the run is "12.5", giving 12.5 with the cursor at 4. A run such as
        // "1-2" fails to parse and yields 0 with the cursor unchanged.
        double result = Double.parseDouble(input.substring(position, limit));
        position = limit;
        return result;
      
      } catch (NumberFormatException e) {
        return 0;
      
      }
    } else {
      return 0;
      
    }
  }

  public long parseLong() {
    BigDecimal value = parseBigDecimal();
    // longValue drops the fraction, so 3.9 gives 3. No number also gives 0, which looks the same
    // as a parsed zero.
    return (value != null) ? value.longValue() : 0;
    
  }
  
  public String consumeLiteral(String literal)
  {
    // Case-sensitive match at the cursor. The bounds check keeps substring from running past the
    // end.
    if ((position + literal.length() <= this.input.length()) && 
      this.input.substring(position, position + literal.length()).equals(literal))
    {
      position += literal.length();
      // The trimmed literal is returned, so " = " gives "=".
      return org.apache.commons.lang3.StringUtils.trim(literal);
      
    } else
    {
      return null;
      
    }
  }
  
  public String readUntil(String end)
  {
    // The character at the cursor is skipped: for "[ab]" at 0 with end "]", the text starts at
    // index 1.
    int start = position + 1;
    int end2 = input.indexOf(end, start);
    if ((end2 > -1) && (start != end2)) {
      // The cursor stops on the end marker, not after it. For "[ab]" the cursor lands at 3 and
      // "ab" is returned.
      position = end2;
      return org.apache.commons.lang3.StringUtils.trim(input.substring(start, end2));

    } else {
      // When the marker is missing or directly follows the start, the rest of the input is
      // returned untrimmed and the cursor moves to the end.
      position = input.length();
      return input.substring(start, input.length());

    }
  }
  
  public void setPosition(int position)
  {
    this.position = position;
  }
  
}
