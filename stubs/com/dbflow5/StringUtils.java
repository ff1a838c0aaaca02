// Stand-in for DBFlow 5's StringUtils, written for this project from its callers:
// the generated adapters quote a column name before looking up its property.
package com.dbflow5;

public final class StringUtils {
  private StringUtils() {}

  /** `name` stays as it is; name becomes `name`, a dotted a.b becomes `a`.`b`. */
  public static String quoteIfNeeded(String name) {
    if (name == null || (name.length() > 1 && name.startsWith("`") && name.endsWith("`"))) return name;
    return "`" + name.replace(".", "`.`") + "`";
  }
}
