package melvotra.util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Parses a comma/quote-delimitted line.  ie 
 *     Title,A title,"Bob's goods",365,"Belt, Black, Leather"
 *     would return:
 *     Title
 *     A title
 *     Bob's goods
 *     365
 *     Belt, Black, Leather
 *
 * How to use this tokenizer?  put the literal characters to use as quotation
 * marks into the quotes string and the separators into the separators string.
 * If quoting in the input string is intended to have a start character which
 * is different from the closing character (e.g. [ .. ]) then the closing
 * character should be immediately after the start character in the string,
 * e.g. "[]" or "()".  A quotes string of length one uses the same character
 * to open and close a quote.
 *
 * Leading and trailing spaces of each token are removed.
 *
 */
public class CSVLineParser
{
  public static List<String> parse(String line, String fieldSeps, String quotes)
  {
    List<String> tokens = new ArrayList<String>();
    return parse(tokens, line, fieldSeps, quotes);
  }


  public static List<String> parse(List<String> tokens, String line,
      String fieldSeps, String quotes)
  {
    return parse(tokens, line, fieldSeps, quotes, null);
  }


  public static List<String> parse(
      String line,
      String fieldSeps,
      String quotes,
      BitSet quoted)
  {
    List<String> tokens = new ArrayList<String>();
    return parse(tokens, line, fieldSeps, quotes, quoted);
  }


  /**
   *
   * @param line is the string to parse
   * @param fieldSeps is the list of tokens to delimit the fields, e.g. , or @
   * @param quotes are the starters/enders of the quote, e.g. ' or "
   * @param quoted is declared outside as a BitSet and is filled
   * with true's for any "token found to have been quoted in a field"
   *
   * \return the "tokens" found in the line.
   */
  public static List<String> parse(
      List<String> tokens,
      String line,
      String fieldSeps,
      String quotes,
      BitSet quoted)
  {
    if (line == null) return tokens;
    assert (quotes.isEmpty())||(quotes.length()==1)||(quotes.length()%2==0)
      : "Invalid number of quote starters/enders:" + quotes;
    char curChar;
    char curQuote = 0;
    StringBuilder buff = new StringBuilder();
    // state of the lexer: inside or outside of a quote
    int inTmp = 0;
    boolean justDidQuote = false;  // use for adding tokens or not 
    final int NOT_IN_QUOTE = 0;
    final int IN_QUOTE = 1;  //in a normal quote ", " or ' ' or ( ) or [ ]
    int charPos = 0;  // position in the line
    String quoteStarts = quotes;
    while (charPos < line.length()) {
      curChar = line.charAt(charPos);
      if (fieldSeps.indexOf(curChar) != -1) {
        //we have a field seperator
        if (inTmp == NOT_IN_QUOTE) {  // end of "normal" token, 
          addTok(tokens, buff, justDidQuote, quoted);
          justDidQuote = false;
          buff.delete(0, buff.length());
        } else {
          buff.append(curChar);
        }
      //we have other stuff - check to see if it's a quotation start.
      } else {
        int ln;
        if ((ln = quoteStarts.indexOf(curChar)) != -1) {
          if (inTmp == NOT_IN_QUOTE
              && (quoteStarts.length() == 1 || (ln % 2) == 0)) {
            if (quoteStarts.length() == 1) {
              curQuote = curChar;
            } else {
              //use ln+1 as index into quoteStarts for ", ' detection
              curQuote = quoteStarts.charAt(ln+1);
            }
            justDidQuote = false;
            inTmp = IN_QUOTE;
          }
          //else, we detected we are in a quote
          //and now we detected another one.
          //see if it is the right one, then shut it down, else treat as
          //"normal character" for our purposes.
          else if (inTmp != NOT_IN_QUOTE && curChar == curQuote) {
            inTmp = NOT_IN_QUOTE;
            justDidQuote = true;
          }
          //cur char not a field separator, not a quote, it's a char.
          else {
            buff.append(curChar);
          }
        } else {
          //cur char not a field separator, not a quote, it's a char.
          buff.append(curChar);
        }
      }
      charPos++;
    }
    addTok(tokens, buff, justDidQuote, quoted);
    return tokens;
  }

  private static void addTok(List<String> tkns, StringBuilder buff,
                             boolean wasQuoted, BitSet quoted)
  {
    int pos = 0;
    int len = buff.length();
    // skip spaces in the front
    while ((pos < len) && (buff.charAt(pos) == ' ')) {
      pos++;
    }
    int lastNonBlank = len;
    while ((lastNonBlank > pos) && (buff.charAt(lastNonBlank-1) == ' ')) {
      lastNonBlank--;
    }
    len = lastNonBlank - pos;
    if ((len > 0) || wasQuoted) {
      String tok = buff.substring(pos, lastNonBlank);
      if (wasQuoted && quoted != null) {
        quoted.set(tkns.size(), true);
      }
      tkns.add(tok);
    }
  }
}
