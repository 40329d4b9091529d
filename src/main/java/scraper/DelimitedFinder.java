/*
 * Extracts the text between a start and an end delimiter, matched either literally or as regular
 * expressions. findAll finds the start from pos and skips past it by the matchLength that indexOf3
 * records. It then searches for the end from there and stores the slice in text, which
 * extractValue returns whatever key it is given. When either delimiter is missing it sets an error
 * message and returns -1.
 */
package scraper;

import app.text.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DelimitedFinder extends Finder{

  private String start;
  private String end;
  private String text;
  private boolean useRegex;
  private Pattern startPattern;
  private Pattern endPattern;
  private int matchLength;

  public void setEnd(String value) {
    this.end = value;
    this.endPattern = null;
  }
  
  public void setText(String text) {
    this.text = text;
  }
  
  public void setStart(String value) {
    this.start = value;
    this.startPattern = null;
  }
  
  public void setUseRegex(boolean value) {
    useRegex = value;
  }
  
  public int findAll(Finder finder, String data, int pos, Object context, Object remoteContext) {
    int idx = indexOf3(getStart(), data, pos, StringUtil.length(data) - pos);
    if (idx > -1) {
      // indexOf3 answers relative to the offset it was given.
      idx += pos + matchLength;
      // Example: data "a[x]b", start "[", end "]", pos 0. The start is found at 1, so idx = 1 + 0
      // + 1 = 2. The end search in "x]b" gives 1, so endIdx is 3, text becomes "x", and 3 is
      // returned as the next offset.
      int endIdx = indexOf3(getEnd(), data, idx, StringUtil.length(data) - idx);
      if (endIdx > -1) {
        endIdx += idx;
        this.setText(data.substring(idx, endIdx));
        return endIdx;
      }
      else {
        String msg = (String.format("Didn't find end delimiter \"%s\"", this.getEnd()));
        setErrorMessage(msg);
        return -1;
      }
    }
    else {
      String msg = (String.format("Didn't find start delimiter \"%s\"", this.getStart()));
      setErrorMessage(msg);
      return -1;
    }
  }
  
  public String extractValue(String value) {
    return getText();
  }
  
  public String getEnd() {
    return end;
  }
  
  public String getText() {
    return text;
  }
  
  public String getStart() {
    return start;
  }
  
  public boolean getUseRegex() {
    return useRegex;
  }
 
  public int indexOf3(String pattern, String data, int offset, int length) {
    int result;
    if (this.useRegex) {
      // Both patterns are compiled together on first regex use. Either setter nulls its cached
      // pattern, which forces both to be recompiled here.
      if (this.startPattern == null || this.endPattern == null) {
        this.startPattern = Pattern.compile(this.start, Pattern.DOTALL | Pattern.MULTILINE);
        this.endPattern = Pattern.compile(this.end, Pattern.DOTALL | Pattern.MULTILINE);
      }
      // This is a reference comparison: the start pattern is chosen only when the caller passes
      // the very start string object, as findAll does through getStart. Any other string uses the
      // end pattern.
      Pattern p = (pattern == this.start) ? this.startPattern:this.endPattern;
      Matcher m = p.matcher(data.substring(offset, offset+length));
      if (m.find()) {
        result = m.start(0);
        // matchLength is the real match length, so a variable-length start delimiter is skipped
        // exactly.
        matchLength = m.end(0) - m.start(0);
      }
      else {
        result = -1;
      }
    }
    else {
      // With nothing left to search, the literal path returns -1 and leaves matchLength as it was.
      if (length == 0 || offset < 0) {
        result = -1;
      }
      else {
        result = data.substring(offset, offset+length).indexOf(pattern);
        matchLength = pattern.length();
      }
    }
    return result;
  }
}
