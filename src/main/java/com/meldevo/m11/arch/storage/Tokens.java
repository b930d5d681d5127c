/*
 * Defines the token types for a tag-based storage format: an end-of-input marker, raw text, and
 * start and end tags for each keyword. Each start tag's endTag() makes the end token it must close
 * with, and EndTagToken.matches compares the two by tag name. Basic-type end tokens turn the text
 * collected between the tags into a value through constructValue, and container start tokens hand
 * out a fresh container through getContainer. The static keyword table maps each tag name to one
 * shared start-token instance, so a name lookup leads to its end token and from there to its value
 * conversion.
 */
package com.meldevo.m11.arch.storage;

import com.meldevo.m11.arch.ObjectId;

import java.util.Hashtable;

/**
 * Package-private holder for the nested token classes and the keyword table; it has no instance
 * state of its own.
 */
class Tokens {
	/**
	 * Empty base type, so callers tell tokens apart only by their runtime class.
	 */
	static class Token {
	}

	/**
	 * Signals that the input is exhausted; it carries no text, and toString exists only for
	 * readable logging.
	 */
	static class EOFToken extends Token {
		public String toString() {
			return "EOFToken";
		}
	}

	/**
	 * Holds the raw text found between tags, stored exactly as given with no trimming or
	 * conversion.
	 */
	static class TextToken extends Token {
		String theText;

		TextToken(String aText) {
			theText = aText;
		}

		String getText() {
			return theText;
		}

		public String toString() {
			// Wraps the text in quotes without escaping, so text abc prints as TextToken: "abc"
			// and embedded quotes appear as they are.
			return new StringBuffer("TextToken: \"").append(theText).append(
					"\"").toString();
		}
	}

	/**
	 * Common parent of start and end tags; the tag name is the only state and is never changed
	 * after construction.
	 */
	static class TagToken extends Token {
		String theTag;

		TagToken(String aTag) {
			theTag = aTag;
		}

		String getTag() {
			return theTag;
		}

		public String toString() {
			return new StringBuffer("TagToken: \"").append(theTag).append(
					"\"").toString();
		}
	}

	/*****************************************************************
	 * * NON-TERMINALS
	 ****************************************************************/
	static class StartTagToken extends TagToken {
		StartTagToken(String aTag) {
			super(aTag);
		}

		/**
		 * This default returns a plain EndTagToken. Every keyword subclass overrides it to return
		 * its own end type, so the end token carries the behaviour (such as constructValue) that
		 * belongs to that start tag.
		 */
		EndTagToken endTag() {
			return new EndTagToken(theTag);
		}

		public String toString() {
			return new StringBuffer("StartTagToken: \"").append(theTag)
					.append("\"").toString();
		}
	}

	static class EndTagToken extends TagToken {
		EndTagToken(String aTag) {
			super(aTag);
		}

		/**
		 * Compares tag names only, not classes, so a plain EndTagToken("VECTOR") also matches a
		 * VectorStartToken. A null argument or a null tag throws NullPointerException.
		 */
		boolean matches(StartTagToken aToken) {
			return (getTag().equals(aToken.getTag()));
		}

		public String toString() {
			return new StringBuffer("EndTagToken: \"").append(theTag).append(
					"\"").toString();
		}
	}

	/*****************************************************************
	 * * BasicType
	 ****************************************************************/
	static class BasicTypeStartTagToken extends StartTagToken {
		BasicTypeStartTagToken(String aTag) {
			super(aTag);
		}

		/**
		 * Overridden so that closing any basic-type tag yields an end token that has
		 * constructValue.
		 */
		EndTagToken endTag() {
			return new BasicTypeEndTagToken(theTag);
		}

		public String toString() {
			return new StringBuffer("BasicTypeStartTagToken: \"").append(
					theTag).append("\"").toString();
		}
	}

	static class BasicTypeEndTagToken extends EndTagToken {
		BasicTypeEndTagToken(String aTag) {
			super(aTag);
		}

		/**
		 * The base conversion yields null. Only the subclasses that override it produce a real
		 * value from the text between the tags.
		 */
		Object constructValue(String aString) {
			return null;
		}

		public String toString() {
			return new StringBuffer("BasicTypeEndTagToken: \"").append(
					theTag).append("\"").toString();
		}
	}

	/*****************************************************************
	 * * PrimitiveType
	 ****************************************************************/
	static class PrimitiveTypeStartTagToken extends BasicTypeStartTagToken {
		PrimitiveTypeStartTagToken(String aTag) {
			super(aTag);
		}

		/**
		 * Primitive start tags close with a PrimitiveTypeEndTagToken, whose subclasses return a
		 * zero value instead of null when parsing fails.
		 */
		EndTagToken endTag() {
			return new PrimitiveTypeEndTagToken(theTag);
		}

		public String toString() {
			return new StringBuffer(
					"PrimitiveTypeStartTagToken: \"").append(theTag).append(
					"\"").toString();
		}
	}

	static class PrimitiveTypeEndTagToken extends BasicTypeEndTagToken {
		PrimitiveTypeEndTagToken(String aTag) {
			super(aTag);
		}

		/**
		 * Also yields null; each concrete primitive subclass overrides it with its own parse and
		 * zero default.
		 */
		Object constructValue(String aString) {
			return null;
		}

		public String toString() {
			return new StringBuffer("PrimitiveTypeEndTagToken: \"").append(
					theTag).append("\"").toString();
		}
	}

	/*****************************************************************
	 * * CONTAINER
	 ****************************************************************/
	static class ContainerTypeStartTagToken extends StartTagToken {
		ContainerTypeStartTagToken(String aTag) {
			super(aTag);
		}

		EndTagToken endTag() {
			return new ContainerTypeEndTagToken(theTag);
		}

		/**
		 * The base returns null. The VECTOR, HASHTABLE and HASHMAP subclasses return a new
		 * container on every call, so each parsed container gets its own instance even though the
		 * start token comes from the shared keyword table.
		 */
		PermanentStorageParserUtilities.Container getContainer() {
			return null;
		}

		public String toString() {
			return new StringBuffer("ContainerTypeStartTagToken: "
					+ "\"").append(theTag).append("\"").toString();
		}
	}

	static class ContainerTypeEndTagToken extends EndTagToken {
		ContainerTypeEndTagToken(String aTag) {
			super(aTag);
		}

		public String toString() {
			return new StringBuffer("ContainerTypeEndTagToken: \"").append(
					theTag).append("\"").toString();
		}
	}

	/*****************************************************************
	 * * ENTRY/KEY
	 ****************************************************************/
	static class KeyStartToken extends StartTagToken {
		/**
		 * The tag name is fixed, so the keyword table key and the token's tag are always "KEY".
		 */
		KeyStartToken() {
			super("KEY");
		}

		EndTagToken endTag() {
			return new KeyEndToken();
		}

		public String toString() {
			return new StringBuffer("KeyStartToken: \"").append(theTag)
					.append("\"").toString();
		}
	}

	static class KeyEndToken extends EndTagToken {
		KeyEndToken() {
			super("KEY");
		}

		public String toString() {
			return new StringBuffer("KeyEndToken: \"").append(theTag).append(
					"\"").toString();
		}
	}

	static class EntryStartToken extends StartTagToken {
		EntryStartToken() {
			super("ENTRY");
		}

		EndTagToken endTag() {
			return new EntryEndToken();
		}

		public String toString() {
			return new StringBuffer("EntryStartToken: \"").append(theTag)
					.append("\"").toString();
		}
	}

	static class EntryEndToken extends EndTagToken {
		EntryEndToken() {
			super("ENTRY");
		}

		public String toString() {
			return new StringBuffer("EntryEndToken: \"").append(theTag)
					.append("\"").toString();
		}
	}

	/*****************************************************************
	 * * VECTOR
	 ****************************************************************/
	static class VectorStartToken extends ContainerTypeStartTagToken {
		VectorStartToken() {
			super("VECTOR");
		}

		EndTagToken endTag() {
			return new VectorEndToken();
		}

		PermanentStorageParserUtilities.Container getContainer() {
			// A new VectorContainer is made on every call rather than cached, because the start
			// token itself is shared.
			return new PermanentStorageParserUtilities.VectorContainer();
		}
	}

	static class VectorEndToken extends ContainerTypeEndTagToken {
		VectorEndToken() {
			super("VECTOR");
		}
	}

	/*****************************************************************
	 * * HASHTABLE
	 ****************************************************************/
	static class HashtableStartToken extends ContainerTypeStartTagToken {
		HashtableStartToken() {
			super("HASHTABLE");
		}

		EndTagToken endTag() {
			return new HashtableEndToken();
		}

		PermanentStorageParserUtilities.Container getContainer() {
			return new PermanentStorageParserUtilities.HashtableContainer();
		}
	}

	static class HashtableEndToken extends ContainerTypeEndTagToken {
		HashtableEndToken() {
			super("HASHTABLE");
		}
	}

	/*****************************************************************
	 * * HASHMAP
	 ****************************************************************/
	static class HashMapStartToken extends ContainerTypeStartTagToken {
		HashMapStartToken() {
			super("HASHMAP");
		}

		EndTagToken endTag() {
			return new HashMapEndToken();
		}

		PermanentStorageParserUtilities.Container getContainer() {
			return new PermanentStorageParserUtilities.HashMapContainer();
		}
	}

	static class HashMapEndToken extends ContainerTypeEndTagToken {
		HashMapEndToken() {
			super("HASHMAP");
		}
	}

	/*****************************************************************
	 * * VARIABLEBINDING VALUE/NAME
	 ****************************************************************/
	static class VariableBindingStartToken extends StartTagToken {
		/**
		 * Extends StartTagToken directly, so it has neither constructValue nor getContainer, and
		 * its end token converts no text.
		 */
		VariableBindingStartToken() {
			super("VARIABLEBINDING");
		}

		EndTagToken endTag() {
			return new VariableBindingEndToken();
		}
	}

	static class VariableBindingEndToken extends EndTagToken {
		VariableBindingEndToken() {
			super("VARIABLEBINDING");
		}
	}

	/*****************************************************************
	 * * STRING
	 ****************************************************************/
	static class StringStartToken extends BasicTypeStartTagToken {
		StringStartToken() {
			super("STRING");
		}

		EndTagToken endTag() {
			return new StringEndToken();
		}
	}

	static class StringEndToken extends BasicTypeEndTagToken {
		StringEndToken() {
			super("STRING");
		}

		/**
		 * Returns the collected text unchanged. An empty string stays empty and is not turned into
		 * null.
		 */
		Object constructValue(String aString) {
			return aString;
		}
	}

	/*****************************************************************
	 * * BOOLEAN
	 ****************************************************************/
	static class BooleanStartToken extends BasicTypeStartTagToken {
		BooleanStartToken() {
			super("BOOLEAN");
		}

		EndTagToken endTag() {
			return new BooleanEndToken();
		}
	}

	static class BooleanEndToken extends BasicTypeEndTagToken {
		BooleanEndToken() {
			super("BOOLEAN");
		}

		Object constructValue(String aString) {
			// new Boolean(String) gives true only for "true" in any letter case. Anything else,
			// including "yes", "1" or null, gives false.
			return new Boolean(aString);
		}
	}

	/*****************************************************************
	 * * INTEGER
	 ****************************************************************/
	static class IntegerStartToken extends BasicTypeStartTagToken {
		IntegerStartToken() {
			super("INTEGER");
		}

		EndTagToken endTag() {
			return new IntegerEndToken();
		}
	}

	static class IntegerEndToken extends BasicTypeEndTagToken {
		IntegerEndToken() {
			super("INTEGER");
		}

		/**
		 * Parses a decimal int. If parsing fails the result is null rather than an exception, e.g.
		 * "12" gives 12, while "1.5", "" or "3000000000" (beyond int range) give null.
		 */
		Object constructValue(String aString) {
			try {
				return new Integer(aString);
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}

	/*****************************************************************
	 * * FLOAT
	 ****************************************************************/
	static class FloatStartToken extends BasicTypeStartTagToken {
		FloatStartToken() {
			super("FLOAT");
		}

		EndTagToken endTag() {
			return new FloatEndToken();
		}
	}

	static class FloatEndToken extends BasicTypeEndTagToken {
		FloatEndToken() {
			super("FLOAT");
		}

		/**
		 * Parses with Float's string rules, so "1.5" gives 1.5f and "1e50" gives Infinity rather
		 * than an error. Text that is not a number gives null.
		 */
		Object constructValue(String aString) {
			try {
				return new Float(aString);
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}

	/*****************************************************************
	 * * OBJECTID
	 ****************************************************************/
	static class ObjectIdStartToken extends BasicTypeStartTagToken {
		ObjectIdStartToken() {
			super("OBJECTID");
		}

		EndTagToken endTag() {
			return new ObjectIdEndToken();
		}
	}

	static class ObjectIdEndToken extends BasicTypeEndTagToken {
		ObjectIdEndToken() {
			super("OBJECTID");
		}

		Object constructValue(String aString) {
			// The ObjectId is built straight from the text. Nothing is caught here, so any
			// exception its constructor throws reaches the caller.
			return new ObjectId(aString);
		}
	}

	/*****************************************************************
	 * * NULL
	 ****************************************************************/
	static class NullStartToken extends BasicTypeStartTagToken {
		NullStartToken() {
			super("NULL");
		}

		EndTagToken endTag() {
			return new NullEndToken();
		}
	}

	static class NullEndToken extends BasicTypeEndTagToken {
		NullEndToken() {
			super("NULL");
		}

		/**
		 * Ignores the text entirely, so a NULL element always yields null whatever it contains.
		 */
		Object constructValue(String aString) {
			return null;
		}
	}

	/*****************************************************************
	 * * SERIALIZEDOBJECT
	 ****************************************************************/
	static class SerializedObjectStartToken extends BasicTypeStartTagToken {
		SerializedObjectStartToken() {
			super("SERIALIZEDOBJECT");
		}

		EndTagToken endTag() {
			return new SerializedObjectEndToken();
		}
	}

	static class SerializedObjectEndToken extends BasicTypeEndTagToken {
		SerializedObjectEndToken() {
			super("SERIALIZEDOBJECT");
		}

		Object constructValue(String aString) {
			// Hands the raw text to PermanentStorageParserUtilities.deSerialize and returns
			// whatever that produces.
			return PermanentStorageParserUtilities.deSerialize(aString);
		}
	}

	/*****************************************************************
	 * * REFLECTEDOBJECT
	 ****************************************************************/
	static class ReflectedObjectStartToken extends StartTagToken {
		/**
		 * Like the other structural tags, it extends StartTagToken directly and not
		 * BasicTypeStartTagToken, so no text conversion is attached to its end tag.
		 */
		ReflectedObjectStartToken() {
			super("REFLECTEDOBJECT");
		}

		EndTagToken endTag() {
			return new ReflectedObjectEndToken();
		}
	}

	static class ReflectedObjectEndToken extends EndTagToken {
		ReflectedObjectEndToken() {
			super("REFLECTEDOBJECT");
		}
	}

	/*****************************************************************
	 * * NAME
	 ****************************************************************/
	static class NameStartToken extends StartTagToken {
		NameStartToken() {
			super("NAME");
		}

		EndTagToken endTag() {
			return new NameEndToken();
		}
	}

	static class NameEndToken extends EndTagToken {
		NameEndToken() {
			super("NAME");
		}
	}

	/*****************************************************************
	 * * CLASSNAME
	 ****************************************************************/
	static class ClassNameStartToken extends StartTagToken {
		ClassNameStartToken() {
			super("CLASSNAME");
		}

		EndTagToken endTag() {
			return new ClassNameEndToken();
		}
	}

	static class ClassNameEndToken extends EndTagToken {
		ClassNameEndToken() {
			super("CLASSNAME");
		}
	}

	/*****************************************************************
	 * * VALUE
	 ****************************************************************/
	static class ValueStartToken extends StartTagToken {
		ValueStartToken() {
			super("VALUE");
		}

		EndTagToken endTag() {
			return new ValueEndToken();
		}
	}

	static class ValueEndToken extends EndTagToken {
		ValueEndToken() {
			super("VALUE");
		}
	}

	/*****************************************************************
	 * * SUPERCLASS
	 ****************************************************************/
	static class SuperclassStartToken extends StartTagToken {
		SuperclassStartToken() {
			super("SUPERCLASS");
		}

		EndTagToken endTag() {
			return new SuperclassEndToken();
		}
	}

	static class SuperclassEndToken extends EndTagToken {
		SuperclassEndToken() {
			super("SUPERCLASS");
		}
	}

	/*****************************************************************
	 * * FIELDS
	 ****************************************************************/
	static class FieldsStartToken extends StartTagToken {
		FieldsStartToken() {
			super("FIELDS");
		}

		EndTagToken endTag() {
			return new FieldsEndToken();
		}
	}

	static class FieldsEndToken extends EndTagToken {
		FieldsEndToken() {
			super("FIELDS");
		}
	}

	/*****************************************************************
	 * * FIELD
	 ****************************************************************/
	static class FieldStartToken extends StartTagToken {
		FieldStartToken() {
			super("FIELD");
		}

		EndTagToken endTag() {
			return new FieldEndToken();
		}
	}

	static class FieldEndToken extends EndTagToken {
		FieldEndToken() {
			super("FIELD");
		}
	}

	/*****************************************************************
	 * * FIELDNAME
	 ****************************************************************/
	static class FieldNameStartToken extends StartTagToken {
		FieldNameStartToken() {
			super("FIELDNAME");
		}

		EndTagToken endTag() {
			return new FieldNameEndToken();
		}
	}

	static class FieldNameEndToken extends EndTagToken {
		FieldNameEndToken() {
			super("FIELDNAME");
		}
	}

	/*****************************************************************
	 * * PRIMITIVE_INT
	 ****************************************************************/
	static class PrimitiveIntStartToken extends PrimitiveTypeStartTagToken {
		PrimitiveIntStartToken() {
			super("PRIMITIVE_INT");
		}

		EndTagToken endTag() {
			return new PrimitiveIntEndToken();
		}
	}

	static class PrimitiveIntEndToken extends PrimitiveTypeEndTagToken {
		PrimitiveIntEndToken() {
			super("PRIMITIVE_INT");
		}

		/**
		 * Unlike INTEGER, a parse failure gives 0 instead of null, so a primitive int always gets
		 * a value, e.g. "abc" gives 0.
		 */
		Object constructValue(String aString) {
			try {
				return new Integer(aString);
			} catch (NumberFormatException e) {
				return new Integer(0);
			}
		}
	}

	/*****************************************************************
	 * * PRIMITIVE_BOOLEAN
	 ****************************************************************/
	static class PrimitiveBooleanStartToken extends
			PrimitiveTypeStartTagToken {
		PrimitiveBooleanStartToken() {
			super("PRIMITIVE_BOOLEAN");
		}

		EndTagToken endTag() {
			return new PrimitiveBooleanEndToken();
		}
	}

	static class PrimitiveBooleanEndToken extends PrimitiveTypeEndTagToken {
		PrimitiveBooleanEndToken() {
			super("PRIMITIVE_BOOLEAN");
		}

		/**
		 * Follows Boolean's string rule: only "true" in any case is true, and every other string
		 * gives false.
		 */
		Object constructValue(String aString) {
			return new Boolean(aString);
		}
	}

	/*****************************************************************
	 * * PRIMITIVE_BYTE
	 ****************************************************************/
	static class PrimitiveByteStartToken extends PrimitiveTypeStartTagToken {
		PrimitiveByteStartToken() {
			super("PRIMITIVE_BYTE");
		}

		EndTagToken endTag() {
			return new PrimitiveByteEndToken();
		}
	}

	static class PrimitiveByteEndToken extends PrimitiveTypeEndTagToken {
		PrimitiveByteEndToken() {
			super("PRIMITIVE_BYTE");
		}

		/**
		 * Byte accepts only -128 to 127, so "200" throws NumberFormatException and the result
		 * falls back to 0.
		 */
		Object constructValue(String aString) {
			try {
				return new Byte(aString);
			} catch (NumberFormatException e) {
				return new Byte((byte) 0);
			}
		}
	}

	/*****************************************************************
	 * * PRIMITIVE_CHAR
	 ****************************************************************/
	static class PrimitiveCharStartToken extends PrimitiveTypeStartTagToken {
		PrimitiveCharStartToken() {
			super("PRIMITIVE_CHAR");
		}

		EndTagToken endTag() {
			return new PrimitiveCharEndToken();
		}
	}

	static class PrimitiveCharEndToken extends PrimitiveTypeEndTagToken {
		PrimitiveCharEndToken() {
			super("PRIMITIVE_CHAR");
		}

		/**
		 * Keeps only the first character, so "xyz" gives 'x'. An empty string throws
		 * StringIndexOutOfBoundsException and null throws NullPointerException; catching Exception
		 * turns both into '\0'.
		 */
		Object constructValue(String aString) {
			try {
				return new Character(aString.charAt(0));
			} catch (Exception e) {
				return new Character('\0');
			}
		}
	}

	/*****************************************************************
	 * * PRIMITIVE_LONG
	 ****************************************************************/
	static class PrimitiveLongStartToken extends PrimitiveTypeStartTagToken {
		PrimitiveLongStartToken() {
			super("PRIMITIVE_LONG");
		}

		EndTagToken endTag() {
			return new PrimitiveLongEndToken();
		}
	}

	static class PrimitiveLongEndToken extends PrimitiveTypeEndTagToken {
		PrimitiveLongEndToken() {
			super("PRIMITIVE_LONG");
		}

		/**
		 * Parses a decimal long; "abc" or a value beyond long range falls back to 0L.
		 */
		Object constructValue(String aString) {
			try {
				return new Long(aString);
			} catch (NumberFormatException e) {
				return new Long(0L);
			}
		}
	}

	/*****************************************************************
	 * * PRIMITIVE_FLOAT
	 ****************************************************************/
	static class PrimitiveFloatStartToken extends
			PrimitiveTypeStartTagToken {
		PrimitiveFloatStartToken() {
			super("PRIMITIVE_FLOAT");
		}

		EndTagToken endTag() {
			return new PrimitiveFloatEndToken();
		}
	}

	static class PrimitiveFloatEndToken extends PrimitiveTypeEndTagToken {
		PrimitiveFloatEndToken() {
			super("PRIMITIVE_FLOAT");
		}

		/**
		 * Float(0.0) uses the double constructor and narrows it, so the fallback is 0.0f.
		 */
		Object constructValue(String aString) {
			try {
				return new Float(aString);
			} catch (NumberFormatException e) {
				return new Float(0.0);
			}
		}
	}

	/*****************************************************************
	 * * PRIMITIVE_DOUBLE
	 ****************************************************************/
	static class PrimitiveDoubleStartToken extends
			PrimitiveTypeStartTagToken {
		PrimitiveDoubleStartToken() {
			super("PRIMITIVE_DOUBLE");
		}

		EndTagToken endTag() {
			return new PrimitiveDoubleEndToken();
		}
	}

	static class PrimitiveDoubleEndToken extends PrimitiveTypeEndTagToken {
		PrimitiveDoubleEndToken() {
			super("PRIMITIVE_DOUBLE");
		}

		/**
		 * Parses with Double's string rules; text that is not a number gives 0.0.
		 */
		Object constructValue(String aString) {
			try {
				return new Double(aString);
			} catch (NumberFormatException e) {
				return new Double(0.0);
			}
		}
	}

	/*****************************************************************
	 * * HASHTABLE which keeps track of all of the valid keywords
	 ****************************************************************/
	static Hashtable theKeywordTable = new Hashtable();

	static {
		// Only start tokens are registered; end tokens always come from endTag(). Each value is a
		// single instance shared by every lookup, so tokens must hold no per-parse state. Keys are
		// compared with String.equals, so lookup is case-sensitive: "string" does not find STRING.
		theKeywordTable.put("STRING", new StringStartToken());
		theKeywordTable.put("INTEGER", new IntegerStartToken());
		theKeywordTable.put("FLOAT", new FloatStartToken());
		theKeywordTable.put("BOOLEAN", new BooleanStartToken());
		theKeywordTable.put("OBJECTID", new ObjectIdStartToken());
		theKeywordTable.put("NULL", new NullStartToken());
		theKeywordTable.put("VECTOR", new VectorStartToken());
		theKeywordTable.put("HASHTABLE", new HashtableStartToken());
		theKeywordTable.put("HASHMAP", new HashMapStartToken());
		theKeywordTable.put("VARIABLEBINDING",
				new VariableBindingStartToken());
		theKeywordTable.put("NAME", new NameStartToken());
		theKeywordTable.put("VALUE", new ValueStartToken());
		theKeywordTable.put("ENTRY", new EntryStartToken());
		theKeywordTable.put("KEY", new KeyStartToken());
		theKeywordTable.put("SERIALIZEDOBJECT",
				new SerializedObjectStartToken());
		theKeywordTable.put("REFLECTEDOBJECT",
				new ReflectedObjectStartToken());
		theKeywordTable.put("CLASSNAME", new ClassNameStartToken());
		theKeywordTable.put("SUPERCLASS", new SuperclassStartToken());
		theKeywordTable.put("FIELDS", new FieldsStartToken());
		theKeywordTable.put("FIELDNAME", new FieldNameStartToken());
		theKeywordTable.put("FIELD", new FieldStartToken());
		theKeywordTable.put("FIELDS", new FieldsStartToken());
		// The PRIMITIVE_ keys map to primitive start tokens, whose end tokens give zero values
		// instead of null on bad text.
		theKeywordTable.put("PRIMITIVE_INT", new PrimitiveIntStartToken());
		theKeywordTable.put("PRIMITIVE_BOOLEAN",
				new PrimitiveBooleanStartToken());
		theKeywordTable.put("PRIMITIVE_BYTE", new PrimitiveByteStartToken());
		theKeywordTable.put("PRIMITIVE_CHAR", new PrimitiveCharStartToken());
		theKeywordTable.put("PRIMITIVE_LONG", new PrimitiveLongStartToken());
		theKeywordTable
				.put("PRIMITIVE_FLOAT", new PrimitiveFloatStartToken());
		theKeywordTable.put("PRIMITIVE_DOUBLE",
				new PrimitiveDoubleStartToken());
	}
}
