package com.meldevo.components.MicrolinkMaster.data;

/**
 * ReservedOperators Class
 */
public class ReservedOperators
{
	/** The Constant kEndOp. */
	public static final Operator kEndOp = new Operator("End", "", "FF");

	/** The Constant kCollectionOp. */
	public static final Operator kCollectionOp = new Operator("Collection", "",
			"FE");

	/** The Constant kCollectionArrayOp. */
	public static final Operator kCollectionArrayOp = new Operator(
			"CollectionArray", "", "FD");

	/** The Constant kSizeOp. */
	public static final Operator kSizeOp = new Operator("Size", "", "FC");

	/** The Constant kBitMaskOp. */
	public static final Operator kBitMaskOp = new Operator("BitMask", "", "FB");

	/** The Constant kMaxMinOp. */
	public static final Operator kMaxMinOp = new Operator("MaxMin", "", "FA");

	/** The Constant kDefaultOp. */
	public static final Operator kDefaultOp = new Operator("Default", "", "F9");

	/** The Constant kNamespaceOp. */
	public static final Operator kNamespaceOp = new Operator("Namespace", "",
			"F8");

	/** The Constant kNopOp. */
	public static final Operator kNopOp = new Operator("Nop", "", "F7");

	/** The Constant kEscapeOp. */
	public static final Operator kEscapeOp = new Operator("Escape", "", "F0");

	/** The Constant kEndDescriptorOp. */
	public static final Operator kEndDescriptorOp = new Operator(
			"EndDescriptor", "", "F6");

	/** The Constant kSkipOp. */
	public static final Operator kSkipOp = new Operator("Skip", "", "F5");

	/** The Constant kEscapeSeqOp. */
	public static final Operator kEscapeSeqOp = new Operator("EscapeSequence",
			"", "E1");

	/** The Constant kCondDescOp. */
	public static final Operator kCondDescOp = new Operator(
			"ConditionalDescriptor", "", "E2");

	/** The Constant kCondElseOp. */
	public static final Operator kCondElseOp = new Operator("ConditionalElse",
			"", "E3");

	/** The Constant kCondOtherOp. */
	public static final Operator kCondOtherOp = new Operator(
			"ConditionalOtherwise", "", "E4");

}
