/*
 * Reads a cfg file made of XML-like tags through PermanentStorageLexer and fills a caller-supplied
 * Hashtable with StorageEntry objects, each stored as its own key. parseConfig opens the file and
 * picks plain or filtered reading from its first character. It then calls parse() on theState over
 * and over until theState is a FinalState; each state pulls tokens from the shared lexer and
 * assigns theState to the state that follows. Nested values (basic types, containers, map entries,
 * variable bindings, objects built by reflection) are handled by child states that keep their
 * enclosing EmitState, pass finished values up through emit(), and then hand control back. Parse
 * errors are logged and recorded in theFailedFlag rather than thrown, and parseConfig turns the
 * flag into a StorageEntryException once the loop ends.
 */
package com.meldevo.m11.arch.storage;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.storage.PermanentStorageParserUtilities.Container;
import com.meldevo.m11.arch.storage.PermanentStorageParserUtilities.EntryContainer;
import com.meldevo.m11.arch.storage.Tokens.*;
import com.meldevo.m11.debug.M11Debug;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilterReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PushbackReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Hashtable;

/*
 * State machine parser for the M11 cfg file. Each ParserState consumes tokens
 * from the lexer and switches theState; EmitStates receive the parsed values
 * of nested states through emit().
 */

public class PermanentStorageParser {

  //
  // INSTANCE VARIABLES
  //

  String theConfigFileName;
  /**
   * Owned by the caller and filled in place. GroupState.emit puts each StorageEntry in as both key
   * and value, so an entry equal to an earlier one replaces the stored value instead of adding a
   * second one.
   */
  Hashtable theStorageTable;
  /**
   * Shared by the lexer and PermanentStorageParserUtilities; the states only ask it for the
   * current line so that error messages can point into the file.
   */
  LineNumberReader theReader;
  /**
   * The only token source for all states. Tokens a state reads are consumed for good, so a state
   * that reads ahead (for example the text inside <name>) must handle every token it takes.
   */
  PermanentStorageLexer theLexer;
  /**
   * The state whose parse() runs next. Child states hold a reference to their enclosing state and
   * restore it here when their closing tag arrives, so the chain of enclosing states acts as the
   * parse stack.
   */
  ParserState theState;

  //
  // Classes
  //

  abstract class ParserState {
    /**
     * Each call reads the tokens one step needs and may set theState to the next state. If
     * theState is left unchanged, the same state handles the next call, which is how error
     * branches go on with the following token.
     */
    abstract void parse() throws IOException;

    /**
     * Used by the verbose "Parser State" log in parseConfig, so that log shows the concrete state
     * class.
     */
    public String toString() {
      return getClass().getName();
    }
  }

  /**
   * A state that child states can return values to. Children call emit(name, value) once their
   * element closes; name is null when the element had no <name>, and each subclass decides whether
   * a null name is allowed.
   */
  abstract class EmitState extends ParserState {
    abstract void parse() throws IOException;

    abstract void emit(String theName, Object theValue);
  }

  /**
   * First state: the file must start with the XML declaration, compared case-insensitively as one
   * tag text, quotes included.
   */
  class InitialState extends ParserState {
    InitialState() {
    }

    void parse() throws IOException {
      // <?xml version='1.0'?>
      Token t = theLexer.getNextToken();
      if (t instanceof StartTagToken) {
        StartTagToken s = (StartTagToken) t;
        if (s.getTag().equalsIgnoreCase("?xml version='1.0'?")) {
          theState = new XMLState();
        } else {
          if (M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment, t,
                "CFG Parse error: Expected XML tag on cfg line "
                    + theReader.getLineNumber());
          // theState stays InitialState, so the next loop turn tries the following token as the
          // declaration again.
          theFailedFlag = true;
        }
      } else {
        if (M11Debug.Development)
          M11Debug.log(M11Debug.kSeverityDevelopment, t,
              "CFG Parse error: Expected XML tag on cfg line "
                  + theReader.getLineNumber());
        theFailedFlag = true;
      }
    }
  };

  /**
   * Second state: the next token must be the <M11Cfg> root start tag before any group can open.
   */
  class XMLState extends ParserState {
    XMLState() {
    }

    void parse() throws IOException {
      // <M11Cfg>
      Token t = theLexer.getNextToken();
      if (t instanceof StartTagToken) {
        StartTagToken s = (StartTagToken) t;
        if (s.getTag().equalsIgnoreCase("M11Cfg")) {
          theState = new GlobalState();
        } else {
          if (M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment, t,
                "CFG Parse error: Expected <M11Cfg> on cfg line "
                    + theReader.getLineNumber());
          theFailedFlag = true;
        }
      } else {
        if (M11Debug.Development)
          M11Debug.log(M11Debug.kSeverityDevelopment, t,
              "CFG Parse error: Expected <M11Cfg> on cfg line "
                  + theReader.getLineNumber());
        theFailedFlag = true;
      }
    }
  };

  /**
   * Top level between groups. Any start tag opens a group, a matching </M11Cfg> ends parsing, and
   * reaching EOF also ends it without the closing root tag.
   */
  class GlobalState extends ParserState {
    GlobalState() {
    }

    void parse() throws IOException {
      Token t = theLexer.getNextToken();
      // The start tag's text becomes the group name for every entry stored until the matching end
      // tag.
      if (t instanceof StartTagToken) {
        // Group
        theState = new GroupState((StartTagToken) t);
      } else if (t instanceof EndTagToken) {
        // </M11Cfg>
        EndTagToken e = (EndTagToken) t;
        if (e.getTag().equalsIgnoreCase("M11Cfg")) {
          // Once FinalState is set, the loop in parseConfig stops, so any tokens after </M11Cfg>
          // are never read.
          theState = new FinalState();
        } else {
          if (M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment, t,
                "CFG Parse error: Expected <M11Cfg> on cfg line "
                    + theReader.getLineNumber());
          theFailedFlag = true;
        }
      } else if (t instanceof EOFToken) {
        // Graceful EOF without </M11Cfg>
        theState = new FinalState();
      } else {
        if (M11Debug.Development)
          M11Debug.log(M11Debug.kSeverityDevelopment, t,
              "CFG Parse error: Expected Start of a group tag on cfg line "
                  + theReader.getLineNumber());
        theFailedFlag = true;
      }
    }
  };

  /**
   * End marker. parseConfig's loop checks for this type before calling parse(), so this empty
   * method is not reached.
   */
  class FinalState extends ParserState {
    FinalState() {
    }

    void parse() throws IOException {
    }
  };

  /**
   * Handles the items inside one group. It sends each data item to a child state with itself as
   * the enclosing state, and stores whatever the child emits in theStorageTable.
   */
  class GroupState extends EmitState {
    StartTagToken theStartTag;

    GroupState(StartTagToken t) {
      theStartTag = t;
    }

    /**
     * Each named value becomes StorageEntry(group, name, value). For example, a string item named
     * "Width" inside <Display> is stored as StorageEntry("Display", "Width", value built from its
     * text). A value without a name cannot be keyed, so it is rejected and dropped.
     */
    void emit(String theName, Object theValue) {
      if (theName != null) {
        StorageEntry entry = new StorageEntry(getGroup(), theName, theValue);
        theStorageTable.put(entry, entry);
      } else {
        if (M11Debug.Development)
          M11Debug
              .log(
                  M11Debug.kSeverityDevelopment,
                  "CFG Parse error: Emit was called for an entry with a null name on cfg line "
                      + theReader.getLineNumber());
        theFailedFlag = true;
      }
    }

    /**
     * The group name is the raw text of the start tag, spelled as it appears in the file.
     */
    String getGroup() {
      return theStartTag.getTag();
    }

    void parse() throws IOException {
      Token t = theLexer.getNextToken();
      if (t instanceof EndTagToken) {
        // </Group>
        EndTagToken e = (EndTagToken) t;
        // Only the end tag that matches this group's start tag returns to GlobalState. A mismatch
        // is flagged and leaves the group open for the next token.
        if (e.matches(theStartTag)) {
          theState = new GlobalState();
        } else {
          if (M11Debug.Development)
            M11Debug
                .log(
                    M11Debug.kSeverityDevelopment,
                    t,
                    "CFG Parse error: End of group tag does not match nearest start of group tag on line: "
                        + theReader.getLineNumber());
          theFailedFlag = true;
        }
      } else if (t instanceof BasicTypeStartTagToken) {
        // Each child below reads its own closing tag, emits to this group, and sets theState back
        // to this object.
        theState = new BasicTypeParseState(this, (BasicTypeStartTagToken) t);
      } else if (t instanceof ContainerTypeStartTagToken) {
        theState = new ContainerParseState(this,
            (ContainerTypeStartTagToken) t);
      } else if (t instanceof VariableBindingStartToken) {
        // The binding's own <name> becomes the storage key, and its VariableBinding becomes the
        // stored value.
        theState = new VariableBindingParseState(this);
      } else if (t instanceof ReflectedObjectStartToken) {
        // The finished reflected object is stored under the <name> given inside the
        // ReflectedObject element.
        theState = new ReflectedObjectParseState(this);
      } else {
        if (M11Debug.Development)
          M11Debug.log(M11Debug.kSeverityDevelopment, t,
              "CFG Parse error: Expected end of group tag or data item tag on cfg line "
                  + theReader.getLineNumber());
        theFailedFlag = true;
      }
    }
  };

  /**
   * Parses one basic-typed item. <name> and <value> may come in either order and are only
   * remembered; the value is built once, when the matching end tag arrives, and then emitted to
   * the enclosing state.
   */
  class BasicTypeParseState extends ParserState {
    EmitState theEnclosingState;
    BasicTypeStartTagToken theStartTag;
    /**
     * Stays null when no <name> element appears. Group entries then fail, while containers and map
     * entries ignore names anyway.
     */
    String theName = null;
    /**
     * null means no <value> element was seen, and "" means an empty <value></value>, so the two
     * cases can be told apart at the end tag.
     */
    String theRawValue = null;
    Object theValue = null;

    BasicTypeParseState(EmitState enclosingState,
        BasicTypeStartTagToken startTag) {
      theEnclosingState = enclosingState;
      theStartTag = startTag;
    }

    void parse() throws IOException {
      Token t = theLexer.getNextToken();
      if(t instanceof BasicTypeEndTagToken) {
        // </string>
        EndTagToken e = (EndTagToken)t;
        if(e.matches(theStartTag)) {
          boolean success=true;
          // a value is required unless this is a null entry
          if(theRawValue != null || theStartTag instanceof NullStartToken) {
            // The end token chooses how the raw text is converted, so "12" inside a numeric type
            // and inside a string type can give different objects.
            theValue = ((BasicTypeEndTagToken)t).constructValue(theRawValue);
          }
          else
          {
            if(M11Debug.Development)
              M11Debug.log(M11Debug.kSeverityDevelopment, t,
                "CFG Parse error: No value was specified for basic type entry on cfg line "
                + theReader.getLineNumber());
            theFailedFlag = true;
            success = false;
          }
          // Nothing is emitted when the value was missing, so the enclosing state never receives a
          // half-built item.
          if(success) theEnclosingState.emit(theName, theValue);
        }
        else
        {
          if(M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment, t,
              "CFG Parse error: End tag does not match start tag on cfg line "
              + theReader.getLineNumber());
          theFailedFlag = true;
        }
        // Control goes back to the enclosing state even after an error, so parsing carries on with
        // the next sibling item.
        theState = theEnclosingState;
      } else if (t instanceof NameStartToken) {

        // <name>"somename"</name>
        // preload theName

        Token n1 = theLexer.getNextToken();
        if (n1 instanceof TextToken) {
          // A later <name> element in the same item overwrites this one.
          theName = ((TextToken) n1).getText();
        
          Token n2 = theLexer.getNextToken();
          if (!(n2 instanceof NameEndToken)) {
            if (M11Debug.Development)
              M11Debug
                  .log(
                      M11Debug.kSeverityDevelopment,
                      n2,
                      "CFG Parse error: Expected end name token after name. Cfg line "
                          + theReader.getLineNumber());
            theFailedFlag = true;
          }

        } else if (n1 instanceof NameEndToken) {

          if (M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment, n1,
                "CFG Parse error: Empty names are not allowed. Cfg line "
                    + theReader.getLineNumber());
          theFailedFlag = true;

        } else {

          if (M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment, n1,
                "CFG Parse error: Expected name for basic type entry on cfg line "
                    + theReader.getLineNumber());
          theFailedFlag = true;

        }
      }

      else if (t instanceof ValueStartToken) {
        // <value>"12"</value>

        Token n1 = theLexer.getNextToken();
        if (n1 instanceof TextToken) {
          // Only the raw text is kept here; conversion waits for the end tag because the type is
          // only applied there.
          theRawValue = ((TextToken) n1).getText();
          
          Token n2 = theLexer.getNextToken();
          if (!(n2 instanceof ValueEndToken)) {
            if (M11Debug.Development)
              M11Debug
                  .log(
                      M11Debug.kSeverityDevelopment,
                      n2,
                      "CFG Parse error: Expected end value token after value. Cfg line "
                          + theReader.getLineNumber());
            theFailedFlag = true;
          }

        } else if (n1 instanceof ValueEndToken) {

          // <value></value> nothing
          theRawValue = "";

        } else {

          if (M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment, n1,
                "CFG Parse error: Expected value for string on cfg line "
                    + theReader.getLineNumber());
          theFailedFlag = true;
        }
      }
    }
  };

  /**
   * Builds a VariableBinding from an optional <name>, a required object id and an optional
   * <value>. The object id and value come back from child states through emit(), and the finished
   * binding is emitted under this element's own name.
   */
  class VariableBindingParseState extends EmitState {
    EmitState theEnclosingState;

    ObjectId theObjectId = null;
    Object theValue = null;
    String theName = null;


    /**
     * Only kValue is checked in emit(); any other name, null included, is taken as the object id.
     */
    final static String kObjectID = "ObjectID";
    /**
     * The tag that VariableBindingValueParseState puts on its emission, so emit() can tell the
     * value apart from the object id.
     */
    final static String kValue = "Value";
    
    VariableBindingParseState(EmitState enclosingState) {
      theEnclosingState = enclosingState;
    }

    /**
     * The object id child emits with whatever name its own element carried, usually none, so every
     * emission not tagged kValue is cast to ObjectId and stored as the id.
     */
    void emit(String theName, Object theValue) {
      if(kValue.equals(theName))
      {
        setValue(theValue);
      }
      else
      {
        // anything else is the object id
        setObjectId((ObjectId)theValue);
      }
    }

    void parse() throws IOException {
   
      Token t = theLexer.getNextToken();
      if(t instanceof VariableBindingEndToken) {
        // </VariableBinding>
        boolean ok = true;
        // A binding without an object id is rejected. A missing value is allowed and leaves the
        // binding's value null.
        if(theObjectId == null) {
          if(M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment, t,
              "CFG Parse error: No objectid was specified for variable binding on cfg line "
              + theReader.getLineNumber());
          ok = false;
          theFailedFlag = true;
        }
        
        // The name comes from this element's <name>, so the binding is stored or assigned under
        // that name.
        if(ok) theEnclosingState.emit(theName, new VariableBinding(theObjectId, theValue));

        theState = theEnclosingState;
        return;
      }
      else if (t instanceof NameStartToken) {
        // <name>"somename"</name>

        Token n1 = theLexer.getNextToken();
        if (n1 instanceof TextToken) {
          theName = ((TextToken) n1).getText();

          Token n2 = theLexer.getNextToken();
          if (!(n2 instanceof NameEndToken)) {
            if (M11Debug.Development)
              M11Debug
                  .log(
                      M11Debug.kSeverityDevelopment,
                      n2,
                      "CFG Parse error: Expected end name token after name. Cfg line "
                          + theReader.getLineNumber());
            theFailedFlag = true;
          }

        } else if (n1 instanceof NameEndToken) {

          if (M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment, n1,
                "CFG Parse error: Empty names are not allowed. Cfg line "
                    + theReader.getLineNumber());
          theFailedFlag = true;

        } else {

          if (M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment, n1,
                "CFG Parse error: Expected name for basic type entry on cfg line "
                    + theReader.getLineNumber());
          theFailedFlag = true;
        }
      }

      else if (t instanceof ValueStartToken) {
        // The value child tags everything it emits with kValue before passing it here.
        theState = new VariableBindingValueParseState(this);
      }
      else if (t instanceof ObjectIdStartToken) {
        // The start token is handed on because the object id is itself parsed as a basic-typed
        // item starting from that token.
        theState = new VariableBindingObjectIdParseState(this, (ObjectIdStartToken)t);
      }
    }
    
    
    void setObjectId(ObjectId id) {
      theObjectId = id;
    }
    
    void setValue(Object value) {
      theValue = value;
    }

  };
  
  /**
   * Covers the <value> part of a variable binding. Only basic-typed items are accepted inside it,
   * and whatever they emit is passed up under kValue so the binding stores it as its value and not
   * as its object id.
   */
  class VariableBindingValueParseState extends EmitState {

    EmitState theEnclosingState;
    VariableBindingValueParseState(EmitState enclosingState) {
      theEnclosingState = enclosingState;
    }

    void emit(String theName, Object theValue) {
      theEnclosingState.emit(VariableBindingParseState.kValue, theValue);
    }
    
    void parse() throws IOException {
      Token t = theLexer.getNextToken();
      if (t instanceof ValueEndToken) {
        // </value>
        theState = theEnclosingState;
      }
      else if (t instanceof BasicTypeStartTagToken) {
        // ContainedObjectParseState consumes no token and, for a basic-type tag, switches straight
        // to BasicTypeParseState with this state as the enclosing one.
        theState = new ContainedObjectParseState(this, (StartTagToken)t);
      } else {
        if (M11Debug.Development)
          M11Debug
              .log(
                  M11Debug.kSeverityDevelopment,
                  t,
                  "CFG Parse error: Expected value end tag or value object on cfg line "
                      + theReader.getLineNumber());
        theFailedFlag = true;
      }
    }
  };

  /**
   * Takes no token itself. On its first parse() call it passes the already-read object id start
   * tag to BasicTypeParseState, which reads the id's value and end tag and emits the result to the
   * binding state.
   */
  class VariableBindingObjectIdParseState extends ParserState {

    EmitState theEnclosingState;
    ObjectIdStartToken theToken;
    
   
    VariableBindingObjectIdParseState(EmitState enclosingState,
        ObjectIdStartToken t) {
      theEnclosingState = enclosingState;
      theToken = t;
    }
    
    void parse() throws IOException {
      // The binding state is the enclosing state, so the id is emitted straight to it and lands in
      // its object-id branch.
      theState = new BasicTypeParseState(theEnclosingState, theToken);
    }
  }



  /**
   * Parses a container item (list or map, going by its tags). The container object comes from the
   * start token, its contents are filled by ContainerContentsParseState, and the finished result
   * of get() is emitted under the optional <name> when the matching end tag arrives.
   */
  class ContainerParseState extends ParserState {
    EmitState theEnclosingState;
    ContainerTypeStartTagToken theStartToken;
    Container theContainer;
    String theName;

    ContainerParseState(EmitState enclosingState,
        ContainerTypeStartTagToken startToken) {
      theEnclosingState = enclosingState;
      theStartToken = startToken;
      // Built once per item, so every element that the contents state adds goes into this same
      // container.
      theContainer = startToken.getContainer();
    }

    void parse() throws IOException {
      Token t = theLexer.getNextToken();
      if (t instanceof ContainerTypeEndTagToken) {
        // </map>
        // </list>
        EndTagToken e = (EndTagToken) t;
        if (e.matches(theStartToken)) {
          // theName is null when the container had no <name>. A container nested in another
          // container is then just added, while one directly in a group is rejected by
          // GroupState.emit.
          theEnclosingState.emit(theName, theContainer.get());
        } else {
          if (M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment, t,
                "CFG Parse error: End tag does not match start tag on cfg line "
                    + theReader.getLineNumber());
          theFailedFlag = true;
        }
        theState = theEnclosingState;
      } else if (t instanceof NameStartToken) {

        // <name>"somename"</name>

        Token n1 = theLexer.getNextToken();
        if (n1 instanceof TextToken) {
          theName = ((TextToken) n1).getText();
               
          Token n2 = theLexer.getNextToken();
          if (!(n2 instanceof NameEndToken)) {
            if (M11Debug.Development)
              M11Debug
                  .log(
                      M11Debug.kSeverityDevelopment,
                      n2,
                      "CFG Parse error: Expected end name token after name. Cfg line "
                          + theReader.getLineNumber());
            theFailedFlag = true;
          }

        } else if (n1 instanceof NameEndToken) {

          if (M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment, n1,
                "CFG Parse error: Empty names are not allowed. Cfg line "
                    + theReader.getLineNumber());
          theFailedFlag = true;

        } else {

          if (M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment, n1,
                "CFG Parse error: Expected name for basic type entry on cfg line "
                    + theReader.getLineNumber());
          theFailedFlag = true;
        }
      } else if (t instanceof ValueStartToken) {
        // The contents state fills theContainer and returns here, so the container's own end tag
        // is read by this state.
        theState = new ContainerContentsParseState(this, theContainer);
      }
    }
  };

  /**
   * Reads the elements between <value> and </value> of a container. Each element is parsed by a
   * child state, and every value it emits is appended to the container in file order.
   */
  class ContainerContentsParseState extends EmitState {

    ParserState theEnclosingState;
    Container theContainer;

    ContainerContentsParseState(ParserState enclosingState, Container container) {
      theContainer = container;
      theEnclosingState = enclosingState;
    }

    /**
     * Appends just like emit() does, but without going through a name.
     */
    void add(Object theValue) {
      theContainer.add(theValue);
    }

    /**
     * Element names are dropped, so a named item inside a list or map adds only its value.
     */
    void emit(String theName, Object theValue) {
      // Names ignored
      theContainer.add(theValue);
    }

    void parse() throws IOException {
      // Value end tag or contained object
      Token t = theLexer.getNextToken();
      if (t instanceof ValueEndToken) {
        // </value>
        theState = theEnclosingState;
      } else if (t instanceof StartTagToken) {
        // ContainedObjectParseState routes the tag to the matching child state and logs the tag
        // types it does not know.
        theState = new ContainedObjectParseState(this, (StartTagToken) t);
      } else {
        if (M11Debug.Development)
          M11Debug
              .log(
                  M11Debug.kSeverityDevelopment,
                  t,
                  "CFG Parse error: Expected value end tag or contained object on cfg line "
                      + theReader.getLineNumber());
        theFailedFlag = true;
      }
    }
  };

  /**
   * Routes an already-read start tag to the state for that kind of item without reading a token.
   * Container contents, map keys, map values and binding values all share this routing.
   */
  class ContainedObjectParseState extends ParserState {

    StartTagToken theStartTag;
    EmitState theEnclosingState;
    String theRawValue = null;

    ContainedObjectParseState(EmitState enclosingState, StartTagToken st) {
      theEnclosingState = enclosingState;
      theStartTag = st;
    }

    void parse() throws IOException {

      // The new state is given the same enclosing state, so the nested item emits straight to the
      // container, key, value or binding that asked for it.
      if (theStartTag instanceof BasicTypeStartTagToken) {
        theState = new BasicTypeParseState(theEnclosingState,
            (BasicTypeStartTagToken) theStartTag);
      } else if (theStartTag instanceof ContainerTypeStartTagToken) {
        theState = new ContainerParseState(theEnclosingState,
            (ContainerTypeStartTagToken) theStartTag);
      } else if (theStartTag instanceof EntryStartToken) {
        // An entry item builds one key/value pair for a map container.
        theState = new EntryParseState(theEnclosingState);
      } else if(theStartTag instanceof VariableBindingStartToken) {
        theState = new VariableBindingParseState(theEnclosingState);
      } else if(theStartTag instanceof ReflectedObjectStartToken) {
        theState = new ReflectedObjectParseState(theEnclosingState);
      }
      else {
        if (M11Debug.Development)
          M11Debug
              .log(
                  M11Debug.kSeverityDevelopment,
                  "CFG Parse error: Only basic types and containers may be elements in a container. Error on cfg line "
                      + theReader.getLineNumber());
        theFailedFlag = true;
      }
    }
  };

  /**
   * Builds one map entry. <key> and <value> are parsed by child states that call setKey and
   * setValue, and at </entry> the EntryContainer is emitted with a null name so the contents state
   * adds it to the container.
   */
  class EntryParseState extends ParserState {
    EmitState theEnclosingState;
    /**
     * A new EntryContainer for each entry, so pairs from different entries never share an object.
     */
    EntryContainer theEntry = new EntryContainer();

    EntryParseState(EmitState enclosingState) {
      theEnclosingState = enclosingState;
    }

    void parse() throws IOException {
      Token t = theLexer.getNextToken();
      // Key and value may come in either order, and a repeated <key> or <value> replaces the
      // earlier one.
      if (t instanceof KeyStartToken) {
        // <key>
        theState = new EntryKeyParseState(this);
      } else if (t instanceof ValueStartToken) {
        // <value>
        theState = new EntryValueParseState(this);
      } else if (t instanceof EntryEndToken) {
        // </entry>
        theEnclosingState.emit(null, theEntry);
        theState = theEnclosingState;
      }
    }

    /**
     * Called by EntryKeyParseState with the value of the item inside <key>.
     */
    void setKey(Object theKey) {
      theEntry.setKey(theKey);
    }

    void setValue(Object theValue) {
      theEntry.setValue(theValue);
    }
  };

  /**
   * Reads the single item inside <key>. The item's name is dropped and its value becomes the
   * entry's key.
   */
  class EntryKeyParseState extends EmitState {
    EntryParseState theEnclosingState;

    EntryKeyParseState(EntryParseState enclosingState) {
      theEnclosingState = enclosingState;
    }

    void emit(String theName, Object theValue) {
      theEnclosingState.setKey(theValue);
    }

    void parse() throws IOException {
      // key end tag or key object start
      Token t = theLexer.getNextToken();
      // Control returns to the entry, which then waits for <value> or </entry>.
      if (t instanceof KeyEndToken) {
        theState = theEnclosingState;
      } else if (t instanceof StartTagToken) {
        theState = new ContainedObjectParseState(this, (StartTagToken) t);
      } else {
        if (M11Debug.Development)
          M11Debug
              .log(
                  M11Debug.kSeverityDevelopment,
                  t,
                  "CFG Parse error: Expected key end tag or key object on cfg line "
                      + theReader.getLineNumber());
        theFailedFlag = true;
      }
    }
  };

  /**
   * Reads the single item inside an entry's <value>. The item's name is dropped and its value
   * becomes the entry's value.
   */
  class EntryValueParseState extends EmitState {
    EntryParseState theEnclosingState;

    EntryValueParseState(EntryParseState enclosingState) {
      theEnclosingState = enclosingState;
    }

    void emit(String theName, Object theValue) {
      theEnclosingState.setValue(theValue);
    }

    void parse() throws IOException {
      // value end tag or value object start
      Token t = theLexer.getNextToken();
      // This </value> closes the entry's value section and returns to the entry, not to a
      // container.
      if (t instanceof ValueEndToken) {
        // </value>
        theState = theEnclosingState;
      } else if (t instanceof StartTagToken) {
        // Preload object value
        theState = new ContainedObjectParseState(this, (StartTagToken) t);
      } else {
        if (M11Debug.Development)
          M11Debug
              .log(
                  M11Debug.kSeverityDevelopment,
                  t,
                  "CFG Parse error: Expected value end tag or value object on cfg line "
                      + theReader.getLineNumber());
        theFailedFlag = true;
      }
    }
  };

  /**
   * Builds an object by reflection. <ClassName> loads the class and creates an instance with its
   * no-argument constructor, <Fields> sets fields declared by that class, and <Superclass> sets
   * fields declared by its ancestors. The object is emitted under the optional <name> at the end
   * tag, and <ClassName> has to come before <Fields> or <Superclass> because both need theObject.
   */
  class ReflectedObjectParseState extends ParserState {
    EmitState theEnclosingState;

    /**
     * Stays null until a class name has been loaded and constructed. The end tag and the <Fields>
     * and <Superclass> branches treat null as an error.
     */
    Object theObject = null;
    Class theObjectClass = null;
    String theName = null;
    String theClassName = null;

    ReflectedObjectParseState(EmitState enclosingState) {
      theEnclosingState = enclosingState;
    }

    void parse() throws IOException {

      boolean ok = true;
      Token t = theLexer.getNextToken();
      if(t instanceof ReflectedObjectEndToken) {
        // </ReflectedObject>
        if(theObject == null) {
          if(M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment, t,
              "CFG Parse error: unexpected end of ReflectedObject tag on cfg line "
              + theReader.getLineNumber());
          ok = false;
          theFailedFlag = true;
        }
        
        if(ok) theEnclosingState.emit(theName, theObject);

        theState = theEnclosingState;
        return;
      }
      else if (t instanceof NameStartToken) {
        // <name>"somename"</name>

        Token n1 = theLexer.getNextToken();
        if (n1 instanceof TextToken) {
          theName = ((TextToken) n1).getText();

          Token n2 = theLexer.getNextToken();
          if (!(n2 instanceof NameEndToken)) {
            if (M11Debug.Development)
              M11Debug
                  .log(
                      M11Debug.kSeverityDevelopment,
                      n2,
                      "CFG Parse error: Expected end name token after name. Cfg line "
                          + theReader.getLineNumber());
            theFailedFlag = true;
          }
        } else if (n1 instanceof NameEndToken) {

          if (M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment, n1,
                "CFG Parse error: Empty names are not allowed. Cfg line "
                    + theReader.getLineNumber());
          theFailedFlag = true;

        } else {

          if (M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment, n1,
                "CFG Parse error: Expected name for basic type entry on cfg line "
                    + theReader.getLineNumber());
          theFailedFlag = true;
        }
      }

      else if (t instanceof ClassNameStartToken) {
        // <ClassName>"some class name"</ClassName>

        Token n1 = theLexer.getNextToken();
        if (n1 instanceof TextToken) {
          theClassName = ((TextToken) n1).getText();

          Token n2 = theLexer.getNextToken();
          if (!(n2 instanceof ClassNameEndToken)) {
            if (M11Debug.Development)
              M11Debug
                  .log(
                      M11Debug.kSeverityDevelopment,
                      n2,
                      "CFG Parse error: Expected end class name token after class name. Cfg line "
                          + theReader.getLineNumber());
            theFailedFlag = true;
          }

        } else if (n1 instanceof ClassNameEndToken) {

          if (M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment, n1,
                "CFG Parse error: Empty class names are not allowed. Cfg line "
                    + theReader.getLineNumber());
          theFailedFlag = true;

        } else {

          if (M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment, n1,
                "CFG Parse error: Expected name for basic type entry on cfg line "
                    + theReader.getLineNumber());
          theFailedFlag = true;
        }
        
        if(theClassName!=null)
        {
          try
          {
            // Loads the class by its fully qualified name, for example "java.util.Date", through
            // Class.forName.
            theObjectClass = Class.forName(theClassName);

            // construct the object
            try
            {
              // An empty parameter array picks the declared no-argument constructor, whatever its
              // visibility.
              Class []parameterTypes = new Class[0];
              Constructor constructor =
                theObjectClass.getDeclaredConstructor(parameterTypes);

              if(constructor.isAccessible()) {
                theObject = constructor.newInstance();
              }
              else {
                // Turned on only for the call, so a private or package-private constructor can be
                // used, and turned off again afterwards.
                constructor.setAccessible(true);
                theObject = constructor.newInstance();
                constructor.setAccessible(false);
              }
            }
            catch(NoSuchMethodException e)
            {
              // no declared no-arg constructor; fall back to Class.newInstance
              theObject = theObjectClass.newInstance();
            }
          }
          catch(ClassNotFoundException e)
          {
            // On any construction failure theObject stays null, so the later <Fields>,
            // <Superclass> and end tag all report it again.
            if(M11Debug.Development)
              M11Debug.log(M11Debug.kSeverityDevelopment, theClassName,
                "CFG Parse error: Class specified for reflected object in cfg file not available on cfg line "
                + theReader.getLineNumber());
            theFailedFlag = true;
          }
          catch(IllegalAccessException e)
          {
            if(M11Debug.Development)
              M11Debug.log(M11Debug.kSeverityDevelopment, theClassName,
                "CFG Parse error: Unable to access a constructor for reflected object on cfg line "
                + theReader.getLineNumber());
            theFailedFlag = true;
          }
          catch(InstantiationException e)
          {
            if(M11Debug.Development)
              M11Debug.log(M11Debug.kSeverityDevelopment, theClassName,
                "CFG Parse error: Unable to instantiate reflected object on cfg line "
                + theReader.getLineNumber());
            theFailedFlag = true;
          }
          catch(Exception e) {
            // Catches any other exception from constructing the object, for example one thrown
            // inside the constructor itself.
            if(M11Debug.Development)
              M11Debug.log(M11Debug.kSeverityDevelopment, theClassName,
                "CFG Parse error: Exception occured trying to construct reflected object on cfg line "
                + theReader.getLineNumber());
            if(M11Debug.Development)
              M11Debug.log(M11Debug.kSeverityDevelopment, e);
            theFailedFlag = true;
          }
        }
      }
      else if(t instanceof SuperclassStartToken) {
        // <Superclass>
        if(theObject==null) {
          if(M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment, theClassName,
              "CFG Parse error: Unable to construct reflected object or <ClassName> did not precede <Superclass> on cfg line "
              + theReader.getLineNumber());
          theFailedFlag = true;
        }
        else {
          // The superclass state gets the object and its exact class and works one level up from
          // that class.
          theState = new ReflectedObjectSuperclassParseState(this, theObject, theObjectClass);
        }
      }
      else if(t instanceof FieldsStartToken) {
       // <Fields>
        if(theObject==null) {
          if(M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment, theClassName,
              "CFG Parse error: Unable to construct reflected object or <ClassName> did not precede <Fields> on cfg line "
              + theReader.getLineNumber());
          theFailedFlag = true;
        }
        else {
          // The fields state sets fields declared by theObjectClass itself on the new object.
          theState = new ReflectedObjectFieldsParseState(this, theObject, theObjectClass);
        }
      }
    }
    
  }

  /**
   * Sets fields on one class level of a reflected object. Each child item emits a name and value,
   * and emit() writes the value into the field of that name declared by theObjectClass, which may
   * be a superclass of the object's real class.
   */
  class ReflectedObjectFieldsParseState extends EmitState {
    ParserState theEnclosingState;

    Object theObject = null;
    Class theObjectClass = null;

    ReflectedObjectFieldsParseState(ParserState enclosingState, Object theObject, Class theClass) {
      theEnclosingState = enclosingState;
      this.theObject = theObject;
      this.theObjectClass = theClass;
    }

    /**
     * getDeclaredField looks only at fields declared by theObjectClass, not inherited ones, which
     * is why inherited fields are set inside a <Superclass> section.
     */
    void emit(String theName, Object theValue) {
      if(theName!=null) {
        try {
          Field theField = theObjectClass.getDeclaredField(theName);
          boolean dontForget = false;
          // Access is turned on only for this write, so private fields can be set, and turned off
          // again afterwards.
          if(!theField.isAccessible()) {
            dontForget = true;
            theField.setAccessible(true);
          }
          // A value of the wrong type, for example a String for an int field, raises
          // IllegalArgumentException, which is logged and flagged below.
          theField.set(theObject, theValue);
          if(dontForget) theField.setAccessible(false);
        }
        catch(IllegalAccessException e) {
          if(M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment,
             theName,
              "CFG Parse error: Access exception trying to set field on cfg line "
              + theReader.getLineNumber());
          theFailedFlag = true;
        }
        catch(IllegalArgumentException e) {
          if(M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment,
             theName,
              "CFG Parse error: Types did not match trying to set field on cfg line "
              + theReader.getLineNumber());
          theFailedFlag = true;
        }
        catch(NullPointerException e) {
          if(M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment,
             theName,
              "CFG Parse error: Null Pointer Exception occured trying to set field on cfg line "
              + theReader.getLineNumber());
          theFailedFlag = true;
        }
        catch(NoSuchFieldException e) {
          if(M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment,
             theName,
              "CFG Parse error: Specified field is not a field of the reflected object class on cfg line "
              + theReader.getLineNumber());
          theFailedFlag = true;
        }
        

      }
      else {
        if(M11Debug.Development)
          M11Debug.log(M11Debug.kSeverityDevelopment,
              "CFG Parse error: Field name not specified for reflected object on cfg line "
              + theReader.getLineNumber());
        theFailedFlag = true;
      }
    }

    void parse() throws IOException {
      Token t = theLexer.getNextToken();
      if(t instanceof FieldsEndToken) {
        // </Fields>
        theState = theEnclosingState;
      }
      else if(t instanceof FieldStartToken) {
        // A <Field> item gives the field name and its value separately.
        theState = new ReflectedObjectFieldParseState(this);
      } else if (t instanceof ContainerTypeStartTagToken) {
          // A container or binding placed directly in <Fields> uses its own <name> as the field
          // name.
          theState = new ContainerParseState(this,
              (ContainerTypeStartTagToken) t);
      } else if(t instanceof VariableBindingStartToken) {
        theState = new VariableBindingParseState(this);
      } else {
        if (M11Debug.Development) 
          M11Debug
              .log(
                  M11Debug.kSeverityDevelopment,
                  "CFG Parse error: Unrecognized field type. Error on cfg line "
                      + theReader.getLineNumber());
        theFailedFlag = true;
      }
    }
  };

  /**
   * Parses one <Field> with its own field name element and one nested value item. The nested
   * item's name is ignored, and at </Field> the last value emitted is passed up under the field
   * name.
   */
  class ReflectedObjectFieldParseState extends EmitState {
    EmitState theEnclosingState;

    String theFieldName = null;
    Object theValue = null;

    ReflectedObjectFieldParseState(EmitState enclosingState) {
      theEnclosingState = enclosingState;
    }

    /**
     * Only the value is kept, so if several items appear in one field, the last one wins.
     */
    void emit(String theName, Object theValue) {
      this.theValue = theValue;
    }

    void parse() throws IOException {
      Token t = theLexer.getNextToken();
      if(t instanceof FieldEndToken) {
        // </Field>
        if(theFieldName != null)
          theEnclosingState.emit(theFieldName, theValue);
        else {
          if(M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment,
             t,
              "CFG Parse error: Expected field name for field on cfg line "
              + theReader.getLineNumber());
          theFailedFlag = true;
        }
        theState = theEnclosingState;
      }
      else if (t instanceof FieldNameStartToken) {
        // <name>"somename"</name>

        Token n1 = theLexer.getNextToken();
        if (n1 instanceof TextToken) {
          // The field name must match a field declared by the class level being filled, or emit()
          // in the fields state will flag it.
          theFieldName = ((TextToken) n1).getText();

          Token n2 = theLexer.getNextToken();
          if (!(n2 instanceof FieldNameEndToken)) {
              if(M11Debug.Development)
                M11Debug.log(M11Debug.kSeverityDevelopment,
                 n2,
                  "CFG Parse error: Expected end field name token after name. Cfg line "
                  + theReader.getLineNumber());
          }

        } else if (n1 instanceof FieldNameEndToken) {

          if(M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment,
             n1,
              "CFG Parse error: Empty field names are not allowed. Cfg line "
              + theReader.getLineNumber());
          theFailedFlag = true;

        } else {

          if(M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment,
             n1,
              "CFG Parse error: Expected field name for field on cfg line "
              + theReader.getLineNumber());
          theFailedFlag = true;
        }
      }
      else if(t instanceof BasicTypeStartTagToken) {
        // Each nested item emits back to this field state and not to <Fields>, so its name never
        // turns into the field name.
        theState = new BasicTypeParseState(
            this, (BasicTypeStartTagToken)t);
      } else if (t instanceof ContainerTypeStartTagToken) {
          theState = new ContainerParseState(this,
              (ContainerTypeStartTagToken) t);
      } else if(t instanceof VariableBindingStartToken) {
        theState = new VariableBindingParseState(this);
      } else if(t instanceof ReflectedObjectStartToken) {
        theState = new ReflectedObjectParseState(this);
      }
      else {
        if (M11Debug.Development)  
          M11Debug
            .log(
                M11Debug.kSeverityDevelopment,
                "CFG Parse error: Unrecognized field type. Error on cfg line "
                    + theReader.getLineNumber());
        theFailedFlag = true;
      }
    }
  };

  /**
   * Covers one <Superclass> section for the class level just above the one given. Its <ClassName>
   * must name that superclass exactly, its <Fields> sets fields declared there, and a nested
   * <Superclass> goes one more level up.
   */
  class ReflectedObjectSuperclassParseState extends ParserState {
    ParserState theEnclosingState;

    Object theObject = null;
    Class theObjectClass = null;
    Class theSuperclass = null;
    String theSuperclassName;

    ReflectedObjectSuperclassParseState(ParserState enclosingState, Object theObject, Class theClass) {
      theEnclosingState = enclosingState;
      this.theObject = theObject;
      this.theObjectClass = theClass;
      
      // getSuperclass gives null for Object, interfaces and primitive types, and then there is no
      // level above to fill.
      theSuperclass =
        this.theObjectClass.getSuperclass();
      
      if(theSuperclass==null) {
        if(M11Debug.Development)
          M11Debug.log(M11Debug.kSeverityDevelopment,
              "CFG Parse error: Superclass was not expected for object on cfg line "
              + theReader.getLineNumber());
        theFailedFlag = true;
      }
    }


    void parse() throws IOException {
      Token t = theLexer.getNextToken();
      if(t instanceof SuperclassEndToken) {
        // </Superclass>
        theState = theEnclosingState;
      }
      else if(t instanceof SuperclassStartToken) {
        // <Superclass>
        theState =
          new ReflectedObjectSuperclassParseState(this, theObject, theSuperclass);
      }
      else if (t instanceof ClassNameStartToken) {
          // <ClassName>

          Token n1 = theLexer.getNextToken();
          if (n1 instanceof TextToken) {
            theSuperclassName = ((TextToken) n1).getText();

            Token n2 = theLexer.getNextToken();
            if (!(n2 instanceof ClassNameEndToken)) {
              if (M11Debug.Development)
                M11Debug
                    .log(
                        M11Debug.kSeverityDevelopment,
                        n2,
                        "CFG Parse error: Expected end class name token after class name. Cfg line "
                            + theReader.getLineNumber());
              theFailedFlag = true;
            }

          } else if (n1 instanceof ClassNameEndToken) {

            if (M11Debug.Development)
              M11Debug.log(M11Debug.kSeverityDevelopment, n1,
                  "CFG Parse error: Empty class names are not allowed. Cfg line "
                      + theReader.getLineNumber());
            theFailedFlag = true;

          } else {

            if (M11Debug.Development)
              M11Debug.log(M11Debug.kSeverityDevelopment, n1,
                  "CFG Parse error: Expected name for basic type entry on cfg line "
                      + theReader.getLineNumber());
            theFailedFlag = true;
          }
          
          // the superclass name in the cfg file must match the actual superclass
          if(theSuperclass != null
            && !theSuperclass.getName().equals(theSuperclassName))
          {
            
          if(M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment,
                theSuperclassName,
                "CFG Parse error: Superclass name in cfg file does not match expected superclass name on cfg line "
                + theReader.getLineNumber());
            theFailedFlag = true;
          }
      }
      else if (t instanceof FieldsStartToken) {
        // Fields listed here are looked up on the superclass level but written into the same
        // object.
        theState =
          new ReflectedObjectFieldsParseState(this, theObject, theSuperclass);
      }
    }
  }

  //
  // Members
  //
  boolean theFailedFlag = false;

  // CLASS CONSTANTS

  final static int kCipher = '#';

  /**
   * Only stores the arguments. Nothing is read until parseConfig is called.
   */
  public PermanentStorageParser(Hashtable theStorageTable,
      String theConfigFileName) {
    this.theConfigFileName = theConfigFileName;
    this.theStorageTable =
        theStorageTable;
  }

  /**
   * Runs the state machine over the whole file and fills theStorageTable as it goes. It returns
   * whether the filtering reader was used, and throws StorageEntryException if this parser, the
   * lexer or PermanentStorageParserUtilities recorded any failure; entries stored before the
   * failure stay in the table.
   */
  public boolean parseConfig() throws StorageEntryException {
    // Assume we are plain text unless this is obfuscated
    boolean usesObfuscation = false;

    try
    {
      // A PushbackReader lets one character be read and then put back before the real reader is
      // chosen.
      PushbackReader rawReader = new PushbackReader(new FileReader(theConfigFileName));
      FilterReader xmlReader = rawReader;

      // Plain XML starts with '<'; anything else is read through the obfuscating reader
      int peek = (char)rawReader.read();
      if(peek != (int)'<')
      {
        // Switch to obfuscate
        usesObfuscation = true;
        // The filtering reader wraps the same pushback stream and is keyed by kCipher.
        xmlReader = new ObfuscateReader(rawReader, kCipher);
      }
      // The peeked character goes back into the stream, so whichever reader was chosen still sees
      // the file from its first character.
      rawReader.unread(peek);
        
      theReader = new LineNumberReader(xmlReader);
      theLexer = new PermanentStorageLexer(theReader);
      // The utilities read through the same reader, and their failures are checked after the loop
      // together with this parser's.
      PermanentStorageParserUtilities.setReader(theReader);
      theState = new InitialState();

      // Each turn runs exactly one parse() step. A state that makes no progress is simply called
      // again on the next token.
      while(!(theState instanceof FinalState))
      {
        if(M11Debug.Verbose)
          M11Debug.log(M11Debug.kSeverityVerbose, theState, "Parser State");
        theState.parse();
      }
    }
    catch(FileNotFoundException e) {
      if (M11Debug.Development) {
        M11Debug.log(M11Debug.kSeverityDevelopment,
            "File not found: " + theConfigFileName + " " + e.toString());
        M11Debug.log(M11Debug.kSeverityDevelopment, e);
      }
      // A missing file is turned into the same StorageEntryException as a parse error by the check
      // after the catch blocks.
      theFailedFlag = true;
    }
    catch(IOException e) {
      // Any other IOException, from reading the first character or from the lexer, ends the loop
      // at once.
      if(M11Debug.Critical) M11Debug.log(e);
      theFailedFlag = true;
    }

    // Failures recorded by the lexer or the utilities make the whole parse fail, even when every
    // state succeeded.
    if(theFailedFlag
        || theLexer.failed()
        || PermanentStorageParserUtilities.failed())
    {
      throw new StorageEntryException(
          "Parsing of CFG file failed.  Check Development debug output for details.");
    }

    // True if the config file was routed through the obfuscate reader
    return usesObfuscation;
  }
}
