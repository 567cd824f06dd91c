/*
 * Static helpers around java.util.regex: one pulls capture groups from the first match, and one
 * rebuilds a string with each match replaced by a callback's result.
 */
package mo.gov.dscc.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil
{
  public static String[] extract(Pattern ptn, String src)
  {
    String ret[] = null;

    if (src != null) {
      Matcher m = ptn.matcher(src);
      if (m.find()) {
        // Groups 1..groupCount fill indices 0 upward, so (\d+)-(\d+) on "a 12-34" gives
        // ["12","34"]; a null result means no match or null input.
        ret = new String[m.groupCount()];
        for (int i = 1; i <= m.groupCount(); ++i) {
          ret[i - 1] = m.group(i);
        }
      }
    }
    return ret;
  }

  public static String extract(Pattern ptn, String src, int group)
  {
    String ret = null;

    if (src != null) {
      Matcher m = ptn.matcher(src);
      if (m.find()) {
        // Group 0 is the whole match; an out-of-range index gives null rather than throwing.
        if (group >= 0 && group <= m.groupCount()) {
          ret = m.group(group);
        }
      }
    }
    return ret;
  }

  public static String replace(Pattern ptn, String src, MatchProcessor processor) throws Exception
  {
    int pos = 0;
    int start, end;
    String txt;

    StringBuilder buf = new StringBuilder();
    Matcher m = ptn.matcher(src);
    while (m.find()) {
      start = m.start();
      end = m.end();
      buf.append(src.substring(pos, start));
      txt = processor.process(m);
      // A null result deletes the matched text; for example, \d with a processor returning "#"
      // turns "a1b2" into "a#b#".
      if (txt != null) {
        buf.append(txt);
      }
      pos = end;
    }
    buf.append(src.substring(pos));

    return buf.toString();
  }

  public interface MatchProcessor
  {
    public String process(Matcher m) throws Exception;
  }
}
