/*
 * Turns the line-oriented config text into tag, text and end-of-file tokens for the parser, one
 * per getNextToken call. Text left on a line after a tag stays in current_line for the next call,
 * so calls must be made in order on one instance. Lexing problems set a failure flag that failed()
 * reports, and scanning continues. Text tokens are unescaped for "&lt;" and "&amp;".
 */
package com.meldevo.m11.arch.storage;

import com.meldevo.m11.debug.M11Debug;

import java.io.EOFException;
import java.io.IOException;
import java.io.LineNumberReader;

class PermanentStorageLexer {
    /**
     * Starts empty rather than null so the first call reads a line; null later marks the end of
     * input.
     */
    String current_line = new String();
    LineNumberReader theReader;
    /**
     * Set by a tag with no closing '>' on its line, or by reading past the end of input; it is
     * never cleared.
     */
    boolean theFailedFlag = false;
    /**
     * Set once the EOF token has been handed out, so a later read past the end counts as failure.
     */
    boolean theEOFFlag = false;
    
    PermanentStorageLexer(LineNumberReader input) {
        theReader = input;
    }
/**
 * Replace the escape sequences for '<' and '&' with the characters themselves.
 * @return java.lang.String
 * @param encoded java.lang.String
 */
String decode(String encoded) {
    StringBuffer decoded = new StringBuffer();

    for (int i = 0; i < encoded.length(); i++) {
        switch (encoded.charAt(i)) {
            // Only "&lt;" and "&amp;" are decoded; any other '&' is dropped and the characters
            // after it are copied as they are, e.g. "a&gt;b" becomes "agt;b".
            case '&' : {
                // lt
                if (encoded.substring(i).startsWith("&lt;")) {
                    decoded.append("<");
                    // Skips the rest of the sequence; with the loop's own increment, i lands just
                    // past the ';'.
                    i += ("&lt;".length() - 1);
                } else if (encoded.substring(i).startsWith("&amp;")) {
                    // amp
                    decoded.append("&");
                    i += ("&amp;".length() - 1);
                }
                break;
            }
            default : {
                decoded.append(encoded.charAt(i));
                break;
            }

        }
    }
    return decoded.toString();
}
/** 
  * Return true if error occurred during lex or parse.
  */
boolean failed() {
    return theFailedFlag;
}
Tokens.Token getNextToken() throws IOException {
    Tokens.Token token = null;

    LOOP:
    while (token == null) {
        try {
            // Skips blank lines; a null line means the input is used up.
            while (current_line == null || current_line.trim().length() == 0) {
                if (current_line == null) {
                    throw new EOFException();
                }
                current_line = theReader.readLine();
            }
            // Tag
            if (current_line.trim().startsWith("<")) {
                int endtag;
                String name;

                endtag = current_line.indexOf(">");

                if (endtag == -1) {
                    if (M11Debug.Development) {
                        M11Debug.log(M11Debug.kSeverityDevelopment, current_line, "CFG Lex error: tag spans multiple lines: " + theReader.getLineNumber());
                    }
                    theFailedFlag = true;
                    // The rest of the bad line is dropped and scanning goes on with the next line.
                    current_line = "";
                    continue LOOP;
                }
                // The name lies between the first '<' and the first '>' on the line, and the
                // remainder is kept for the next token.
                name = current_line.substring(current_line.indexOf("<") + 1, current_line.indexOf(">"));

                current_line = current_line.substring(current_line.indexOf(">") + 1);
                name = name.trim();
                // EndTag
                if (name.startsWith("/")) {
                    // just start tag tokens without the /
                    name = name.substring(name.indexOf("/") + 1);
                    // Names are looked up in upper case, so known tags match whatever their case;
                    // a known end tag comes from its start token's endTag(), and an unknown one
                    // gets a plain EndTagToken.
                    if ((Tokens.StartTagToken) Tokens.theKeywordTable.get(name.toUpperCase()) != null) {
                        token = ((Tokens.StartTagToken) Tokens.theKeywordTable.get(name.toUpperCase())).endTag();
                    } else {
                        token = new Tokens.EndTagToken(name);
                    }
                }
                // StartTag
                else {
                    if ((Tokens.StartTagToken) Tokens.theKeywordTable.get(name.toUpperCase()) != null) {
                        token = (Tokens.StartTagToken) Tokens.theKeywordTable.get(name.toUpperCase());
                    } else {
                        token = new Tokens.StartTagToken(name);
                    }

                }
            // Text
            } else {
                StringBuffer b = new StringBuffer();
                try {
                    // Text runs across lines until one contains '<', and lines are joined with no
                    // separator, e.g. "ab" followed by "cd<x>" gives "abcd" and leaves "<x>" in
                    // current_line.
                    while (!(current_line.indexOf("<") != -1)) {
                        b.append(current_line);
                        current_line = theReader.readLine();
                        if (current_line == null) {
                            throw new EOFException();
                        }
                    }
                    b.append(current_line.substring(0, current_line.indexOf("<")));
                    current_line = current_line.substring(current_line.indexOf("<"));
                } catch (EOFException e) {
                    // Text cut off by the end of input is still returned; the emptied line makes
                    // the next call reach the end of input.
                    current_line = "";
                }
                token = new Tokens.TextToken(decode(b.toString()));
            }
        } catch (EOFException e) {
            // A second read past the end means the parse can not finish: end it as a failure
            if (theEOFFlag) {
                theFailedFlag = true;
                throw e;
            }
            // The first end of input yields one EOFToken and leaves current_line null, so the next
            // call throws at once.
            theEOFFlag = true;
            token = new Tokens.EOFToken();
        }
    }
    if (M11Debug.Verbose) {
        M11Debug.log(M11Debug.kSeverityVerbose, token, "M11.CFG Lexer");
    }

    return token;

}

}
