/*
 * Finds successive matches of a regular expression compiled with DOTALL and MULTILINE. findNext
 * searches from pos and returns the match end, so the base findAll's next search starts after that
 * match. It keeps the matcher, so extractValue can return a group by number while children and
 * handlers run for that match. After a failed search the matcher is cleared and extractValue
 * returns null.
 */
package scraper;

import app.core.NumberUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexFinder extends Finder {
  
  private String input;
  private Pattern compiledPattern;
  private String pattern;
  private int startIndex;
  private Matcher matcher;
  
  @Override
  public int findNext(Finder parent, String input, int pos, Object context, Object globalContext) {
    setInput(input);
    setStartIndex(pos);
    matcher = compiledPattern.matcher(input);
    int result;
    if (matcher.find(pos)) {
      result = matcher.end(0);
    }
    else {
      String msg = String.format("Couldn't find pattern %s", this.getPattern()); 
      setErrorMessage(msg);
      matcher = null;
      result = -1;
    }
    return result;
  }
  
  @Override
  public String extractValue(String spec) {
    // spec is a group number: "0" is the whole match and "2" the second group. A number above
    // groupCount gives null.
    int groupIndex = NumberUtils.parseInt(spec);
    String result;
    if (matcher != null && matcher.groupCount() >= groupIndex) {
      result = matcher.group(groupIndex);
    }
    else {
      result = null;
    }
    return result;
  }
  
  public String getPattern() {
    return pattern;
  }
  
  public void setPattern(String pattern) {
    this.pattern = pattern;
    // The pattern is compiled here at once, so setPattern must be called before findNext.
    this.compiledPattern = Pattern.compile(pattern, Pattern.DOTALL | Pattern.MULTILINE);
  }

  public void setStartIndex(int startIndex) {
    this.startIndex = startIndex;
  }

  public void setInput(String input) {
    this.input = input;
  }
}
