/*
 * Accepts a file name only when it starts with the prefix plus a hyphen and ends in ".apk"; the
 * directory is ignored.
 */
package assetpack;

import java.io.File;
import java.io.FilenameFilter;

public final class ApkNameFilter implements FilenameFilter {
  public final String prefix;

  public ApkNameFilter(String prefix) {
    this.prefix = prefix;
  }

  @Override
  public boolean accept(File dir, String name) {
    return name.startsWith(prefix + "-") && name.endsWith(".apk");
  }
}
