/*
 * Replaces every case-insensitive occurrence of a needle, keeping the original text between
 * matches. An empty needle returns the input unchanged.
 */
package app.core;

public abstract class TextUtils2 {

  public static String replaceIgnoreCase(String hay, String needle, String replacement) 
  {
    String lc1 = hay.toLowerCase();
    String lc2 = needle.toLowerCase();

    StringBuilder buf = new StringBuilder();
    int n = 0;
    while (true)
    {
      int idx = lc1.indexOf(lc2, n);
      if (idx > -1 && lc2.length() > 0)
      {
        buf.append(hay.substring(n, idx));
        buf.append(replacement);
        // Resumes after the match, so matches never overlap: "aXbxc" with needle "x" and
        // replacement "-" gives "a-b-c".
        n = idx + lc2.length();

      }
      else
      {
        buf.append(hay.substring(n, hay.length()));
        break;

      }
    }
    return buf.toString();
  }
}
