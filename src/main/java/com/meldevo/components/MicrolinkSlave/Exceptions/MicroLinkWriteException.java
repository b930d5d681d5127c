/*
 * Reports a failed MicroLink write by carrying one MicroLinkWriteReturnCode, whose readable text
 * also serves as the exception's string and message.
 */
package com.meldevo.components.MicrolinkSlave.Exceptions;

public class MicroLinkWriteException extends Exception {

    private static final long serialVersionUID = -2633630094759905803L;

    public MicroLinkWriteException( MicroLinkWriteReturnCode error ){
        theErrorCode = error;
    }

    public MicroLinkWriteReturnCode getReturnCode(){
        return theErrorCode;
    }

    /**
     * Returns only the code's text, without the class name that Throwable's default would add.
     */
    public String toString(){
        return theErrorCode.toString();
    }

    /**
     * The only constructor passes no message to Exception, so this falls back to the code's text;
     * for example, ERROR_WRITE_TIME_OUT yields "Microlink write timed out".
     */
    public String getMessage(){
        String message = super.getMessage();

        if( null == message ){
            message = theErrorCode.toString();
        }
        return message;
    }

    /**
     * The constructor always replaces this default with its argument.
     */
    private MicroLinkWriteReturnCode theErrorCode = MicroLinkWriteReturnCode.ERROR_UNKNOWN; 

    public enum MicroLinkWriteReturnCode {
        SUCCESS ( "success" ),
        ERROR_UNKNOWN( "unknown" ),
        ERROR_READ_ONLY( "read only" ),
        ERROR_OUT_OFF_RANGE( "out of range" ),
        ERROR_INVALID_BIT_SET( "invalid bit set" ),
        ERROR_TOO_MANY_BITS_SET( "too many bits set" ),
        ERROR_MICROLINK_ENGINE_STOPPED("Microlink engine stopped"),
        ERROR_WRITE_READ_MISMATCH("read after set did not return the set value"),
        ERROR_WRITE_TIME_OUT("Microlink write timed out"),
        ERROR_INVALID_VALUE_TYPE("invalid value type");

        /**
         * Each constant keeps a fixed readable text, which toString returns.
         */
        private MicroLinkWriteReturnCode( String theString ){
            this.theString = theString;
        }
        public String toString(){
            return theString;
        }
        private String theString = "";
    }
}
