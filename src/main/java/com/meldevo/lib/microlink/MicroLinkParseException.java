package com.meldevo.lib.microlink;

/**
 * This exception should be thrown when an exception occurs parsing a descriptor.
 */
public class MicroLinkParseException extends Exception
{

  /**
   * The offset from the start of the descriptor that the parse error occured.
   */
  private int theDescriptorOffset = 0;

  /**
   * The actual device descriptor where the parse error occured.
   */
  private char[] theDeviceDescriptor = null;
  
  /**
   * The descriptor array is stored by reference, not copied.
   */
  public MicroLinkParseException(String msg, int descriptorOffset, char[] descriptor)
  {
    super(msg);
    theDescriptorOffset = descriptorOffset;
    theDeviceDescriptor = descriptor;
  }

  /**
   * Returns the offset from the start of the descriptor that the parse error occured.
   * @return the descriptor offset
   **/
  public int getDescriptorOffset()
  {
    return theDescriptorOffset;
  }

  /**
   * A reference to the actual char[] that was being processed when this exception occured.
   * @return the device descriptor
   */
  public char[] getDescriptor()
  {
    // This returns the same array given to the constructor, so changes through it are visible to
    // every holder.
    return theDeviceDescriptor;
  }

}
