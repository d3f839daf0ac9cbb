package melvotra;

/**
 * Marks user-facing text for translation.  No translation table ships with the
 * program, so the text comes back as it is (placeholders included).
 */
public class Intl {
  public static String intl(String text) {
    return text;
  }
}
