/*
 * Exercises CSVLineParser.parse on single lines. It takes a set of delimiter characters and a
 * quote string, and optionally a BitSet recording which token positions were quoted. In the cases,
 * quote strings act as open/close pairs, as in "()" and "\"\"''", and a lone "\"" both opens and
 * closes. An empty quote string turns quoting off, and spaces around tokens are expected to be
 * dropped.
 */
package melvotra.util;

import java.util.BitSet;
import java.util.List;

import junit.framework.TestCase;

public class CSVLineParserTest extends TestCase
{
  /** 
   * Example of use.
   */
  public void test_csvUsageWithNoQuotes()
  {
    // With an empty quote string the quote marks are ordinary text, so the comma between them
    // still splits. That gives seven tokens, with the marks kept in tokens five and six.
    List lst = CSVLineParser.parse("steve, fran, 4, 92.8, a horse, is a \"horse, of\" cores", 
                                   ",", "");
    assertEquals(7, lst.size());
    assertEquals("steve", (String)lst.get(0));
    assertEquals("fran", (String)lst.get(1));
    assertEquals("4", (String)lst.get(2));
    assertEquals("92.8", (String)lst.get(3));
    assertEquals("a horse", (String)lst.get(4));
    assertEquals("is a \"horse", (String)lst.get(5));
    assertEquals("of\" cores", (String)lst.get(6));
  }

  /**
   * Example of use with line with quotes, count everything in between.
   */
  public void test_csvUsageWithCountedQuotes()
  {
    String line = "steve, \"fran\", 4, 92.8, a horse, \"is a horse, of cores\"";
    // Filled by parse: bit i is set when token i was quoted, here bits 1 and 5.
    BitSet quotedToks = new BitSet();
    List lst = CSVLineParser.parse(line, 
                                   ",",
                                   "\"", quotedToks);
    assertEquals(6, lst.size());
    assertEquals("steve", (String)lst.get(0));
    assertEquals("fran", (String)lst.get(1));
    assertEquals("4", (String)lst.get(2));
    assertEquals("92.8", (String)lst.get(3));
    assertEquals("a horse", (String)lst.get(4));
    // The quotes are stripped, and the comma inside them no longer splits.
    assertEquals("is a horse, of cores", (String)lst.get(5));
    assertEquals(false, quotedToks.get(0));
    assertEquals(true, quotedToks.get(1));
    assertEquals(false, quotedToks.get(2));
    assertEquals(false, quotedToks.get(3));
    assertEquals(false, quotedToks.get(4));
    assertEquals(true, quotedToks.get(5));
  }

  /**
   * Example of use for someone doing "reactions" parsing
   */
  public void test_forUseWithReactionsParsing()
  {
    String line = "0.2 brick 0.4 \"air gap\" 0.2 brick";
    // Space, comma and semicolon all delimit, yet the quoted "air gap" keeps its space as one
    // token.
    List lst = CSVLineParser.parse(line, 
                                   " ,;",
                                   "\"");
    assertEquals(6, lst.size());
    assertEquals("0.2", (String)lst.get(0));
    assertEquals("brick", (String)lst.get(1));
    assertEquals("0.4", (String)lst.get(2));
    assertEquals("air gap", (String)lst.get(3));
    assertEquals("0.2", (String)lst.get(4));
    assertEquals("brick", (String)lst.get(5));
  }

  /** explicit test that use of just the quote chars in adjacent will
    * "take".
    */
  public void test_emptyStringsArePeopleToo()
  {
    String line = "0.2 \"\" 0.1";
    List lst = CSVLineParser.parse(line, 
                                   " ,",
                                   "\"");
    // Two adjacent quote marks still yield a token, the empty string, so three tokens come back.
    assertEquals(3, lst.size());
    assertEquals("0.2", (String)lst.get(0));
    assertEquals("", (String)lst.get(1));
    assertEquals("0.1", (String)lst.get(2));
  }

  /**
   * Example of embedded different quote inside "word" like monkey's goods.
   * Example of use for someone doing "reactions" parsing.
   */
  public void test_embeddedQuoteChar1()
  {
    String line = "\"charlie's mojo\"";
    // The pairs are "" and '', so inside a double-quoted token the apostrophe is plain text.
    List lst = CSVLineParser.parse(line, 
                                   " ",
                                   "\"\"''");
    assertEquals(1, lst.size());
    assertEquals("charlie's mojo", (String)lst.get(0));
  }


  /**
   * Example of embedded different quote inside "word" like monkey's goods.
   * Example of use for someone doing "reactions" parsing.
   */
  public void test_embeddedQuoteChar2()
  {
    String line = "0.2 \"monkey's uncle\" 0.3 'go, fish!'";
    List lst = CSVLineParser.parse(line, 
                                   " ,",
                                   "\"\"''");
    // Each quote kind protects the other kind and any delimiters inside it, giving four tokens.
    assertEquals(4, lst.size());
    assertEquals("0.2", (String)lst.get(0));
    assertEquals("monkey's uncle", (String)lst.get(1));
    assertEquals("0.3", (String)lst.get(2));
    assertEquals("go, fish!", (String)lst.get(3));
  }


  /**
    * Quotes with different opening and closing characters.
    */
  public void test_diffQuote()
  {
    String line = "3.4 (5, 6, 7) (8, 9, 10)";
    // '(' opens and ')' closes, and the commas and spaces inside each pair stay in the token.
    List lst = CSVLineParser.parse(line, 
                                   " ,",
                                   "()");
    assertEquals(3, lst.size());
    assertEquals("3.4", (String)lst.get(0));
    assertEquals("5, 6, 7", (String)lst.get(1));
    assertEquals("8, 9, 10", (String)lst.get(2));
  }

  /**
    * Different quote kinds embedded inside each other.
    */
  public void test_embeddedDiffQuote()
  {
    String line = "3.4 (5, '6', '7) ('8, 9, 10) 'blah' 'b(3)l'";
    List lst = CSVLineParser.parse(line, 
                                   " ,",
                                   "()\'\'");
    // Only the closer matching the opener ends a quote, so apostrophes inside parentheses are
    // plain text and parentheses inside apostrophes are too. Thus "(5, '6', '7)" becomes one token
    // keeping its apostrophes, and "'b(3)l'" keeps its parentheses.
    assertEquals(5, lst.size());
    assertEquals("3.4", (String)lst.get(0));
    assertEquals("5, '6', '7", (String)lst.get(1));
    assertEquals("'8, 9, 10", (String)lst.get(2));
    assertEquals("blah", (String)lst.get(3));
    assertEquals("b(3)l", (String)lst.get(4));
  }


}
