package com.valbeza.util;

import com.valbeza.net.UrlEnDecoder;

import java.util.StringTokenizer;

/**
 * A StringArray used to persist a String array as a String.
 */
public class StringArrayString extends StringArray {

  private static final String descriptionFormat = "1";
  private String delimiter = ","; // used for csv format

  private String string; // the encoded string
  private boolean pushedBack = false; // has the input pushback
  private String token; // the input pushback token

  public StringArrayString(){ super(); }

  /**
   * Used by objects which allow the user to choose the delimiter.
   * @see #setDelimiter
   */
  public StringArrayString(String string) {
    this();
    setDelimiter(string);
  }

  void setString(String string) { this.string = string; }

  public String getString() { return string; }

  public synchronized void load(String string) {
    setString(string);
    load();
  }

  /**
   * Populates the StringArrayString from the stored string.  Calls setString
   * to put info in the buffer (normally done by calling fromString).
   */
  public synchronized void load() {
    // Any previous content is discarded on each load.
    strings = new String[2000];
    count = 0;
    if (string != null && !string.equals("")) { loadTokens(); }
  }

  /**
   * Put the StringArrayString in a string form appropriate for saving to a file.
   */
  public synchronized void save(String string) {
    setString(string);
    save();
  }

  /**
   * Put the StringArrayString in a string form appropriate for saving to a string.
   */
  public synchronized void save() {
    string = UrlEnDecoder.encode(descriptionFormat); // 1st version is 1
    for (int i=0; i<count; i++) {
      // Null entries are skipped, so a reload returns fewer strings and shifts indexes.
      if (strings[i] != null) {
        // Strings are URL-encoded so a comma inside a value does not split it when reloaded, as
        // long as the delimiter is a character the encoder escapes.
        string += delimiter;
        string += UrlEnDecoder.encode(strings[i]);
      }
    }
  }

  public String toString() {
    this.save();
    return string;
  }

  public void fromString(String string) { this.load(string); }

  /**
   * The delimiter belongs to this instance, so a custom one affects only strings saved and
   * loaded by this object.
   */
  private void setDelimiter(String delimiter) {
    this.delimiter = delimiter;
  }

  /**
   * Returns true if a pushed back token or another token from the
   * tokenizer is available.
   */
  private boolean moreTokens(StringTokenizer tokenizer) {
    return pushedBack || tokenizer.hasMoreTokens() ;
  }

  /**
   * Advance to the next token in the input stream.
   * @return The decoded token, or an empty string if there are no more tokens.
   */
  private String nextToken(StringTokenizer tokenizer) {
    String argument;
    if (pushedBack) {
      argument = token;
      pushedBack = false;
    }
    else if (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      argument = UrlEnDecoder.decode(token);
    }
    else { argument = ""; }
    return argument;
  }

  /**
   * Push one token back onto the stream,
   * so it will be returned again by the next call to nextToken.
   */
  private void pushBackToken(String token) {
    pushedBack = true;
    this.token = token;
  }

  /**
   * Loads strings from a string with encoding/decoding to tokenize.
   */
  private synchronized void loadTokens() {

    // Delimiters are returned as tokens so two in a row can be read as an empty entry rather than
    // skipped.
    StringTokenizer  tokenizer = new StringTokenizer(string, delimiter, true);

    boolean create = false;

    String key = nextToken(tokenizer);
    // Input not starting with the format marker loads no strings, leaving count at 0.
    if (key.equals(descriptionFormat)) { // 1st version is 1
      create = true;
      pushedBack = false;
    }
    else { create = false; }

    if (create) {
      String argument;
      while (moreTokens(tokenizer)) {
        argument = nextToken(tokenizer);
        // Each entry follows a delimiter; a token not preceded by one is dropped.
        if (argument.equals(delimiter)) {
          if (moreTokens(tokenizer)) {
            argument = nextToken(tokenizer);
            // A second delimiter means an empty entry; pushing it back lets it start the next
            // entry. For "1,,b" the entries are "" and "b".
            if (argument.equals(delimiter)) { // string is empty
              pushBackToken(argument);
              argument = "";
            }
          }
          else { // string is empty and it's the end of input
            // A trailing delimiter, as in "1,a,", yields a final empty entry.
            argument = "";
          }
          // Space is checked before each store since load starts with a fixed 2000-slot array.
          checkArraySpace();
          strings[count] = argument;
          count += 1;
        } 
      } 
    }
  } 

}
