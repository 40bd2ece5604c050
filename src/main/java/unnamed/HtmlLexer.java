/*
 * Turns a source string into tokens of CSS-style syntax one at a time, and also supplies static
 * string helpers: null-tolerant concat, case-insensitive search and comparison, splitting, number
 * parsing and %-escaping. The two-argument constructor reads the first token; callers then read
 * tokenType, tokenText and tokenNumber and call nextToken for each following token. All reading
 * goes through one lookahead character in current, which readChar fills from source at position:
 * -99 means nothing has been read ahead and -1 means end of input. nextToken dispatches on that
 * character to readWord, readQuoted, readEscape and readNumber. Each of these either leaves
 * current on the first character it did not take, or sets it to -99 after taking a terminator.
 */
package unnamed;

public final class HtmlLexer {
  /**
   * Index in source of the next character readChar returns.
   */
  private int position;
    private String source;
  /**
   * Lookahead character, or -1 at end of input, or -99 when the next nextToken must read a fresh
   * character.
   */
  private int current;
  /**
   * Counts newline (10) characters passed by skipWhitespace and inside block comments.
   */
  private int line;
    /**
     * Numeric value of the last number token, scaled by 1000, so 1.5 is 1500; zero for tokens
     * without a number.
     */
    public int tokenNumber;
    public String tokenText;
    /**
     * Kind of the last token: a negative code, or the character code itself for single punctuation
     * characters and for a lone '/', '|' or '~'.
     */
    public int tokenType;
    public String label;

    /**
     * Leaves source null, so nextToken must not be called on this instance because readChar reads
     * source.length().
     */
    public HtmlLexer() {
  }

  public static boolean isEmpty(String text) {
    return text == null || text.length() == 0;
  }

  public static boolean isNotEmpty(String text) {
    return !isEmpty(text);
  }

  public static String nullToEmpty(String text) {
    return text == null ? "" : text;
  }

  public static String concat(String part0, String part1) {
    return concat(part0, part1, null, null, null, null);
  }

  public static String concat(String part0, String part1, String part2) {
    return concat(part0, part1, part2, null, null, null);
  }

  public static String concat(String part0, String part1, String part2, String part3) {
    return concat(part0, part1, part2, part3, null, null);
  }

  public static String concat(String part0, String part1, String part2, String part3, String part4) {
    return concat(part0, part1, part2, part3, part4, null);
  }

  /**
   * Null parts add nothing, so concat(null, null) gives "". The capacity is the exact total
   * length, so the buffer never grows.
   */
  public static String concat(String part0, String part1, String part2, String part3, String part4, String part5) {
    int capacity = (part0 == null ? 0 : part0.length()) + (part1 == null ? 0 : part1.length()) + (part2 == null ? 0 : part2.length()) + (part3 == null ? 0 : part3.length()) + (part4 == null ? 0 : part4.length()) + (part5 == null ? 0 : part5.length());
    StringBuffer buffer = new StringBuffer(capacity);
    appendIfNotEmpty(buffer, part0);
    appendIfNotEmpty(buffer, part1);
    appendIfNotEmpty(buffer, part2);
    appendIfNotEmpty(buffer, part3);
    appendIfNotEmpty(buffer, part4);
    appendIfNotEmpty(buffer, part5);
    return buffer.toString();
  }

  private static void appendIfNotEmpty(StringBuffer buffer, String text) {
    if(isNotEmpty(text)) {
      buffer.append(text);
    }

  }

  /**
   * Uses the recurrence hash = 31 * hash + ch, with (hash << 5) - hash equal to 31 * hash and
   * overflow wrapping in int, which is the same result String.hashCode gives. text must not be
   * null; "" gives 0.
   */
  public static int hashCode(String text) {
    int hash = 0;
    int length = text.length();

    for(int i = 0; i < length; ++i) {
      hash = (hash << 5) - hash + text.charAt(i);
    }

    return hash;
  }

  public static String[] split(String text, String separator) {
    return split(text, separator, true);
  }

  /**
   * Makes two passes over the same indexOf walk: the first counts pieces so the array can be
   * sized, and the second fills it. For example, "a,,b" with "," gives ["a","","b"], or ["a","b"]
   * when keepEmpty is false. A trailing separator adds a final "" only when keepEmpty is true.
   */
  public static String[] split(String text, String separator, boolean keepEmpty) {
    if(isEmpty(text)) {
      return new String[0];
    } else if(isEmpty(separator)) {
      return new String[]{text};
    } else {
      int index = 0;
      int length = text.length();
      int count = 0;
      int start = 0;

      int pos;
      int next;
      for(pos = text.indexOf(separator, 0); pos != -1 && pos < length; pos = text.indexOf(separator, next)) {
        ++count;
        // When keepEmpty is false, a piece of length zero (start == pos) is not counted, and the
        // second pass skips it the same way.
        if(!keepEmpty && start == pos) {
          --count;
        }

        int step = pos >= 0?separator.length():0;
        next = pos + step;
        start = next;
      }

      // Counts the text after the last separator, which is the whole text when there is no
      // separator.
      ++count;
      if(!keepEmpty && start == length) {
        --count;
      }

      String[] parts = new String[count];
      pos = text.indexOf(separator, 0);
      start = 0;

      for(; pos != -1 && pos < length; pos = text.indexOf(separator, next)) {
        if(keepEmpty || start != pos) {
          parts[index++] = text.substring(start, pos);
        }

        int step = pos >= 0?separator.length():0;
        next = pos + step;
        start = next;
      }

      // The last piece goes in the last slot. Because the count was reduced the same way, an
      // omitted trailing empty piece leaves no gap.
      if(keepEmpty || start != length) {
        parts[count - 1] = text.substring(start);
      }

      return parts;
    }
  }

  /**
   * Both null gives true and one null gives false. A prefix longer than text fails because the
   * region check needs text.length() >= prefix.length().
   */
  public static boolean startsWithIgnoreCase(String text, String prefix) {
    return text == null && prefix == null?true:(text != null && prefix != null?regionMatchesIgnoreCase(text, 0, text.length(), prefix, 0, prefix.length()):false);
  }

  public static boolean endsWithIgnoreCase(String text, String suffix) {
    // The match starts at text.length() - suffix.length(), for example at 1 for "a.PNG" with
    // ".png". A suffix longer than text gives a negative start, and the region check rejects it.
    return text == null && suffix == null?true:(text != null && suffix != null?regionMatchesIgnoreCase(text, text.length() - suffix.length(), text.length(), suffix, 0, suffix.length()):false);
  }

  public static boolean equalsIgnoreCase(String first, String second) {
    // Unlike startsWithIgnoreCase, two nulls give false here.
    return first != null && second != null && first.length() == second.length() && regionMatchesIgnoreCase(first, 0, first.length(), second, 0, second.length());
  }

  /**
   * Compares count characters of text from start against other from otherStart. It fails when any
   * index is negative or when the text region start..end is shorter than count. other is not
   * bounds-checked, so callers pass its own length as count.
   */
  private static boolean regionMatchesIgnoreCase(String text, int start, int end, String other, int otherStart, int count) {
    if(start >= 0 && end >= 0 && count >= 0) {
      if(start <= end && count >= 0 && end - start >= count) {
        while(count-- > 0) {
          char ch = text.charAt(start++);
          char otherCh = other.charAt(otherStart++);
          // Only text's character is case-folded. It matches other's character directly, as lower
          // case, or as upper case, which covers either case on the other side.
          if(ch != otherCh && Character.toLowerCase(ch) != otherCh && Character.toUpperCase(ch) != otherCh) {
            return false;
          }
        }

        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Returns the first index at or after from where pattern occurs ignoring case, or -1. For
   * example, ("image/PNG", "png", 0) has lastStart 6, the first character matches 'p' at 6, and
   * the rest matches, so the result is 6.
   */
  public static int indexOfIgnoreCase(String text, String pattern, int from) {
    if(text != null && pattern != null) {
      int textLength = text.length();
      int patternLength = pattern.length();
      int lastStart = textLength - patternLength;
      if(from >= textLength) {
        // Past the end nothing can match, except that an empty pattern in an empty text at 0 gives
        // 0.
        return textLength == 0 && from == 0 && patternLength == 0?0:-1;
      } else {
        if(from < 0) {
          from = 0;
        }

        if(patternLength == 0) {
          return from;
        } else {
          // A candidate position is checked in full only if its first character matches. Matching
          // lowers both sides.
          char first = Character.toLowerCase(pattern.charAt(0));

          while(true) {
            // Any start past lastStart (textLength - patternLength) leaves too few characters, so
            // a pattern longer than text returns -1 at once.
            if(from > lastStart || Character.toLowerCase(text.charAt(from)) == first) {
              if(from > lastStart) {
                return -1;
              }

              int i = from + 1;
              int end = i + patternLength - 1;
              int j = 1;

              boolean matched = true;

              // Compares the remaining patternLength - 1 characters. On the first difference it
              // moves from forward by one and resumes the scan.
              while(i < end) {
                char ch = text.charAt(i++);
                char patternCh = pattern.charAt(j++);
                if(Character.toLowerCase(ch) != Character.toLowerCase(patternCh)) {
                  ++from;
                  matched = false;
                  break;
                }
              }

              if(matched) {
                return from;
              }
              continue;
            }

            ++from;
          }
        }
      }
    } else {
      return -1;
    }
  }

  /**
   * Null, empty, malformed or overflowing input all return defaultValue, because the parse
   * exception is swallowed and result is left unchanged.
   */
  public static int parseIntOrHex(String text, int defaultValue) {
    int result = defaultValue;
    if(text != null && text.length() != 0) {
      boolean hex;
      // Only lowercase "0x" selects hex. "0X10" goes to parseInt, fails, and so gives
      // defaultValue.
      if(hex = text.startsWith("0x")) {
        text = text.substring(2);
      }

      try {
        if(!hex) {
          result = Integer.parseInt(text);
        } else {
          // Parsing as a long and then casting keeps the low 32 bits, so "0xFFFFFFFF" gives -1
          // instead of failing.
          result = (int)Long.parseLong(text, 16);
        }
      } catch (Exception ignored) {
      }

      return result;
    } else {
      return defaultValue;
    }
  }

  public static int parseInt(String text) {
    return parseIntOrHex(text, 0);
  }

  /** A server switch: "1" (or any other non-zero number) and "true" are on. */
  public static boolean isEnabled(String text) {
    // Hex such as "0x1" also counts as on. Null, text that does not parse, and "0" all give false.
    return "true".equals(text) || parseInt(text) != 0;
  }

  /**
   * The position of item in list as a whole entry, the entries being separated by anything but letters and digits
   * ("jpg,png", "image/png;gif"), ignoring case; -1 if it is not there.
   */
  public static int indexOfItem(String list, String item, int from) {
    if(isEmpty(item)) {
      return -1;
    }

    int at = from;
    // Each hit counts only when the characters on both sides are not letters or digits. Otherwise
    // the search restarts one past the hit. For example, ("jpgx,jpg", "jpg", 0) rejects 0 because
    // 'x' follows, then accepts 5. A null list makes indexOfIgnoreCase return -1.
    while((at = indexOfIgnoreCase(list, item, at)) != -1) {
      int end = at + item.length();
      if((at == 0 || !isWordChar(list.charAt(at - 1))) && (end == list.length() || !isWordChar(list.charAt(end)))) {
        return at;
      }
      ++at;
    }

    return -1;
  }

  /**
   * Letters and digits only, so '-', '_', '/', ';' and ',' all separate entries.
   */
  private static boolean isWordChar(char ch) {
    return Character.isDigit(ch) || Character.isLowerCase(ch) || Character.isUpperCase(ch);
  }

  /**
   * Makes text safe inside a URL and inside the "||"-joined command links: null gives "", blanks, control and
   * non-ASCII characters (as UTF-8) and the separators | ^ " < > \ ` { } become %XX. "%" itself is kept, so a URL
   * that is already escaped stays as it is.
   */
  public static String escape(String text) {
    if(text == null) {
      return "";
    }

    StringBuffer buffer = new StringBuffer(text.length());
    byte[] bytes;
    try {
      // Escapes work byte by byte on the UTF-8 form. If that encoding is refused, the platform
      // default is used.
      bytes = text.getBytes("UTF-8");
    } catch (Exception e) {
      bytes = text.getBytes();
    }

    for(int i = 0; i < bytes.length; ++i) {
      // Masking to 0..255 turns negative byte values into their unsigned form, so each non-ASCII
      // byte (>= 127) is escaped.
      int ch = bytes[i] & 255;
      if(ch <= 32 || ch >= 127 || "|^\"<>\\`{}".indexOf(ch) != -1) {
        // The high nibble and the low nibble each pick one hex digit. For example, space (32)
        // becomes "%20".
        buffer.append('%').append("0123456789ABCDEF".charAt(ch >> 4)).append("0123456789ABCDEF".charAt(ch & 15));
      } else {
        buffer.append((char)ch);
      }
    }

    return buffer.toString();
  }

  /**
   * True if any character lies in 1569..1790 inclusive. text must not be null.
   */
  public static boolean containsArabic(String text) {
    for(int i = 0; i < text.length(); ++i) {
      char ch;
      if((ch = text.charAt(i)) >= 1569 && ch <= 1790) {
        return true;
      }
    }

    return false;
  }

    public HtmlLexer(String label, String source) {
    // -99 marks that no character has been read ahead yet
    this.current = -99;
    this.label = label;
    this.source = source;
    // Reads the first token so its fields are set before the caller first looks at them.
    this.nextToken(false);
  }

    /**
     * Returns the new tokenType and also stores it in the public fields. Comments, '<' outside
     * "<!--", and "<!"-prefixed junk are skipped by looping. With reportWhitespace, a run of
     * characters <= 32 is returned as -14 before the token after it.
     */
    public final int nextToken(boolean reportWhitespace) {
      while (true) {
          this.tokenText = "";
          this.tokenNumber = 0;

          // A branch that consumed its last character set current to -99, so the next character is
          // read only now.
          if (this.current == -99) {
              this.current = this.readChar();
          }

          if (this.current == -87 + 86) {
              this.tokenType = -11 + 10;
              break;
          }

          // Every character code <= 32, control characters included, counts as whitespace.
          if (this.current <= 60 + -28) {
              this.skipWhitespace();
              if (reportWhitespace) {
                  this.tokenType = -10 + -4;
                  break;
              }

              // Whitespace that runs to the end yields end of input (-1), not an empty word.
              if (this.current == -99 + 98) {
                  this.tokenType = 100 + -101;
                  break;
              }
          }

          StringBuffer sb;
          int ch;
          switch (this.current) {
              // A double-quoted string gives -4 with the quotes removed. readQuoted also ends at a
              // line break or end of input.
              case 34:
                  this.current = this.readChar();
                  this.tokenText = this.readQuoted('\"');
                  this.tokenType = -4;
                  return this.tokenType;
              // '#' followed by a name gives -6 with the '#' dropped, for example "#ff0" gives
              // "ff0". The do loop keeps the first character after '#' even if it is not a letter,
              // digit, '-' or '_'.
              case 35:
                  sb = new StringBuffer();
                  this.current = this.readChar();

                  do {
                      sb.append((char) this.current);
                      this.current = this.readChar();
                  } while (this.current >= 48
                          && this.current <= 57
                          || this.current >= 97
                          && this.current <= 122
                          || this.current >= 65
                          && this.current <= 90
                          || this.current == 45
                          || this.current == 95);

                  this.tokenType = -6;
                  this.tokenText = sb.toString();
                  return this.tokenType;
              case 39:
                  this.current = this.readChar();
                  this.tokenText = this.readQuoted('\'');
                  this.tokenType = -4;
                  return this.tokenType;
              // A '-' starts "-->" (-20), a negative number, or a word that keeps its leading
              // dashes.
              case 45:
                  sb = new StringBuffer().append('-');
                  this.current = this.readChar();
                  if (this.current == 45) {
                      this.current = this.readChar();
                      if (this.current == 62) {
                          this.current = this.readChar();
                          this.tokenText = "-->";
                          this.tokenType = -20;
                          return this.tokenType;
                      }
                      sb.append('-');
                  }

                  // For "-5", readNumber gives 5000 with the type from the number and unit, and
                  // negating makes it -5000.
                  if (this.current >= 48 && this.current <= 57) {
                      this.readNumber(false);
                      this.tokenNumber = -this.tokenNumber;
                      return this.tokenType;
                  } else if (this.current == 45) {
                      // A third '-' after "--": the dashes read so far are dropped, and the loop
                      // restarts on this '-'.
                      continue;
                  } else {
                      // Falls out of the switch, so the word becomes type -2. For example,
                      // "-moz-box" gives "-moz-box".
                      this.tokenText = sb.append(this.readWord()).toString();
                      break;
                  }
              case 46:
                  this.current = this.readChar();
                  if (this.current >= 48 && this.current <= 57) {
                      // ".5" starts with divisor 1, so readNumber gives 5 * 1000 / 10 = 500.
                      this.readNumber(true);
                      return this.tokenType;
                  } else {
                      // A lone '.' gives type 46, and the character after it stays in current for
                      // the next call.
                      this.tokenType = 46;
                      return this.tokenType;
                  }
              case 47:
                  this.current = this.readChar();
                  switch (this.current) {
                      case 42:
                          this.current = this.readChar();

                          do {
                              ch = this.current;
                              this.current = this.readChar();
                              if (this.current == 10) {
                                  ++this.line;
                              }
                          } while (this.current != -1
                                  && (ch != 3 + 39 || this.current != 2 + 45));

                          this.current = -99;
                          continue;
                      case 47:
                          // A line comment stops on the line break, which is left in current so
                          // the next loop skips it as whitespace.
                          do {
                              this.current = this.readChar();
                          } while (this.current != 49 + -39
                                  && this.current != 3 + 10
                                  && this.current != -1);
                          continue;
                      // A lone '/' gives type 47, with the next character already in current.
                      default:
                          this.tokenType = 40 + 7;
                          return this.tokenType;
                  }
              case 48:
              case 49:
              case 50:
              case 51:
              case 52:
              case 53:
              case 54:
              case 55:
              case 56:
              case 57:
                  this.readNumber(false);
                  return this.tokenType;
              // Only "<!--" gives a token (-19). Otherwise the '<' and the character read after it
              // are dropped, unless that character is another '<', which is kept for the next
              // loop.
              case 60:
                  this.current = this.readChar();
                  if (this.current == 33) {
                      this.current = this.readChar();
                      if (this.current == 45) {
                          this.current = this.readChar();
                          if (this.current == 45) {
                              this.current = this.readChar();
                              this.tokenText = "<!--";
                              this.tokenType = -19;
                              return this.tokenType;
                          }
                      }
                  }

                  if (this.current != 60) {
                      this.current = -99;
                  }
                  continue;
              // "@media" gives -3 with text "media".
              case 64:
                  this.current = this.readChar();
                  this.tokenText = this.readWord();
                  this.tokenType = -12 + 9;
                  return this.tokenType;
              // "|=" gives -18 and consumes the '='. A lone '|' gives 124 and keeps the next
              // character.
              case 124:
                  this.current = this.readChar();
                  if (this.current == 61) {
                      this.tokenType = -18;
                      this.current = -99;
                      return this.tokenType;
                  }

                  this.tokenType = 124;
                  return this.tokenType;
              // "~=" gives -17. A lone '~' gives 126.
              case 126:
                  this.current = this.readChar();
                  if (this.current == 61) {
                      this.tokenType = -17;
                      this.current = -99;
                      return this.tokenType;
                  }

                  this.tokenType = 116 + 10;
                  return this.tokenType;
              default:
                  // Single punctuation characters not handled above become their own code as
                  // tokenType, and they are consumed.
                  if ("~|<>+*()[]{}.,;*:%=!@#".indexOf((char) this.current) != -100 + 99) {
                      this.tokenType = this.current;
                      this.current = -99;
                      return this.tokenType;
                  }

                  this.tokenText = this.readWord();
                  // A word directly followed by '(' is either url(...) (-10) or a function name
                  // (-16). In both cases the '(' is consumed.
                  if (this.current == 31 + 9) {
                      if (this.tokenText.equals("url")) {
                          this.current = this.readChar();
                          this.skipWhitespace();
                          switch (this.current) {
                              case 34:
                                  this.current = this.readChar();
                                  this.tokenText = this.readQuoted('\"');
                                  // After readQuoted, current is -99 (below 33), so skipWhitespace
                                  // reads past the closing quote and any blanks. Setting current
                                  // to -99 then drops the first non-blank character, such as the
                                  // ')' in url("a.png").
                                  this.skipWhitespace();
                                  this.current = -99;
                                  break;
                              case 39:
                                  this.current = this.readChar();
                                  this.tokenText = this.readQuoted('\'');
                                  this.skipWhitespace();
                                  this.current = -99;
                                  break;
                              default:
                                  // An unquoted url reads up to and including ')'. Leading blanks
                                  // were skipped, and trailing blanks stay in the text.
                                  this.tokenText = this.readQuoted(')');
                                  break;
                          }

                          this.tokenType = -10;
                          return this.tokenType;
                      }

                      this.tokenType = -10 + -6;
                      this.current = -99;
                      return this.tokenType;
                  }
          }

          // Words, and dash words reached by break, end here as type -2.
          this.tokenType = -11 + 9;
          break;
      }

      return this.tokenType;
  }

  private String readWord() {
    StringBuffer buffer = new StringBuffer();

    // Takes the first character unconditionally, then stops before whitespace, end of input, '/'
    // (47) or any punctuation in the list. A backslash (92) starts an escape, so escaped
    // punctuation stays in the word.
    do {
      if(this.current == 18 + 74) {
        buffer.append(this.readEscape());
      } else {
        buffer.append((char)this.current);
        this.current = this.readChar();
      }
    } while("~|<>+*()[]{}.,;*:%=!@#".indexOf(this.current) == 11 + -12 && this.current > 10 + 22 && this.current != 44 + 3);

    return buffer.toString();
  }

  /**
   * Stops on the first character > 32 or at end of input, leaving it in current.
   */
  private void skipWhitespace() {
    while(this.current <= 75 + -43 && this.current != -1) {
      if(this.current == 85 + -75) {
        ++this.line;
      }

      this.current = this.readChar();
    }

  }

  /**
   * Called with current on the first character inside the quotes. Stops at the terminator, end of
   * input, newline (10) or carriage return (13). The character it stops on is discarded by setting
   * current to -99.
   */
  private String readQuoted(char terminator) {
    StringBuffer buffer = new StringBuffer();

    while(this.current != terminator && this.current != -1 && this.current != -92 + 102 && this.current != -77 + 90) {
      if(this.current == 92) {
        buffer.append(this.readEscape());
      } else {
        buffer.append((char)this.current);
        this.current = this.readChar();
      }
    }

    this.current = -99;
    return buffer.toString();
  }

  // an escape is up to six hex digits, or else the next character taken as it is
  private char readEscape() {
    int digits = 0;
    int value = 0;
    this.current = this.readChar();

    // Hex digits shift in four bits at a time. For example, "\26" gives 0x26 = 38. Casting to char
    // keeps only the low 16 bits of a six-digit value.
    for(; digits < 6 && (this.current >= 48 && this.current <= 57 || this.current >= 97 && this.current <= 102 || this.current >= 65 && this.current <= 70); ++digits) {
      value = (value << 4) + Character.digit((char)this.current, 16);
      this.current = this.readChar();
    }

    // With no hex digit, the escaped character is taken as it is, so "\;" gives ';'.
    if(digits == 0) {
      value = this.current;
      this.current = this.readChar();
    } else if(this.current <= 5 + 27) {
      this.current = this.readChar();
    }

    return (char)value;
  }

  private void readNumber(boolean startsWithDot) {
    long value = 0L;
    // divisor stays 0 while no '.' has been seen, which means no division. Each digit after a '.'
    // multiplies it by 10.
    long divisor = startsWithDot ? 1L : 0L;

    do {
      if(this.current == 46) {
        divisor = 1L;
      } else {
        // Digits before and after the point all accumulate into value. For example, "12.5" gives
        // value 125 with divisor 10.
        value = value * 10L + this.current - 48L;
        divisor *= 10L;
      }

      this.current = this.readChar();
    } while(this.current >= 48 && this.current <= 57 || this.current == 46);

    // the number is kept as a fixed-point value scaled by 1000
    long scaled = value * 1000L;
    // For "12.5": 125 * 1000 / 10 = 12500. For "3": divisor is 0, so the result is 3000.
    if(divisor != 0L) {
      scaled /= divisor;
    }

    this.tokenNumber = (int)scaled;
    // A number followed by '%' gives -8 and consumes the '%'. One followed by letters gives -9
    // with the unit as text, so "10px" gives 10000 with "px". A bare number gives -7.
    if(this.current == 37) {
      this.tokenType = -8;
      this.current = -99;
      this.tokenText = "%";
    } else if(this.current >= 97 && this.current <= 122 || this.current >= 65 && this.current <= 90) {
      StringBuffer buffer = new StringBuffer();

      do {
        buffer.append((char)this.current);
        this.current = this.readChar();
      } while(this.current >= 97 && this.current <= 122 || this.current >= 65 && this.current <= 90);

      this.tokenType = -9;
      this.tokenText = buffer.toString();
    } else {
      this.tokenType = -6 + -1;
      this.tokenText = "";
    }

  }

  /**
   * Returns -1 at and after the end of source, otherwise the next character, and advances
   * position.
   */
  private int readChar() {
    return this.position >= this.source.length()?-82 + 81:this.source.charAt(this.position++);
  }
}
