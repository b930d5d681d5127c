package com.meldevo.m11.ds.environment.contacts;

/**
 * Packs the positions of the four contacts into one integer, one bit per contact; a set bit means
 * alarm. For example, 0x05 means contacts 0 and 2 are in alarm.
 */
public class ContactPositionsRegisterData {
  
  /**
   * No change value constant.
   */
  public static final int kNoChange = 0;

  /**
   * Indicates that a contact's position has
   * been changed to alarm (1).
   */
  public static final int kSetChange = 1;

  /**
   * Indicates that a contact's position has
   * been changed back to normal (2) from
   * alarm (1).
   */
  public static final int kClearChange = 2;

  /**
   * Position value of a contact in alarm.
   */
  private static final int kContactAlarm = 0x01;
  
  /**
   * Position value of a contact in normal.
   */
  private static final int kContactNormal = 0x02;
  
  /**
   * An array of bit masks to isolate a specific
   * contact, indexed by contact (0 - 3).
   */
  public static final int kContactMask[] = 
  {
     0x01,
     0x02,
     0x04,
     0x08,
  };

  /**
   * Constant containing the number of contacts.
   */
  public static final int kNumContacts = 4;

  /**
   * Null means no data has been recorded yet; the change checks treat this differently from a
   * value of 0.
   */
  private Integer theRegisterData;
  
  // constructors
  public ContactPositionsRegisterData() {
    theRegisterData = null;
  }

  public ContactPositionsRegisterData( Integer registerData ) {
    theRegisterData = registerData;
  }

  public ContactPositionsRegisterData( int data ) {
    theRegisterData = new Integer( data );
  }
  
  // setters
  public void setRegisterData( Integer registerData ) {
    theRegisterData = registerData;
  }
  
  // getters
  public Integer getRegisterData() {
    return theRegisterData;
  }
  
  public boolean equals( Object object ) {
    boolean isEqual = false;
    if ( ( object != null ) && ( object instanceof ContactPositionsRegisterData ) ) {
      Integer registerData = 
        ( ( ContactPositionsRegisterData )object ).getRegisterData();
      
      // Two empty holders are equal; an empty holder never equals a filled one.
      if ( theRegisterData == null && registerData == null ) {
        isEqual = true;
      } else if ( theRegisterData != null ) {
        isEqual = theRegisterData.equals( registerData );
      }
    }
    return isEqual;
  }
     
  public void updateBitValue( int bitMask, boolean isSetting ) {
    int data = 0x00;
    if ( theRegisterData != null ) {
      // Null data is treated as 0, so the first update creates the register.
      data = theRegisterData.intValue();
    }
    if ( isSetting ) {
      data |= bitMask;
    } else {
      data &= ~bitMask;
    }
    theRegisterData = new Integer( data );
  }

  public boolean isBitSet( int bitMask ) {
    boolean isSet = false;
    if ( theRegisterData != null ) {
      // Every bit in the mask must be set, not just one of them.
      isSet = 
        ( ( theRegisterData.intValue() & bitMask ) == bitMask );
    }
    return isSet;
  }

  /**
   * Returns kSetChange or kClearChange only when the bit in registerData differs from this holder.
   * Null new data always gives kNoChange. With null old data, any new value counts as a change.
   */
  public int isValueChanged( ContactPositionsRegisterData registerData, int bitMask ) {
    // Return value:
    // 0 : no change
    // 1 : change to alarm
    // 2 : change to normal
    int returnVal = kNoChange;
    int oldVal = 0x00;
    int newVal = 0x00;
      
    if ( ( registerData != null ) && 
      ( registerData.getRegisterData() != null ) ) {
      if ( registerData.isBitSet( bitMask ) ) {
        newVal = kSetChange;
      } else {
        newVal = kClearChange;
      }
    } else {
      // registerData / data is null
      return returnVal;
    }

    if ( theRegisterData != null ) {
      if ( isBitSet( bitMask ) ) {
        oldVal = kSetChange;
      } else {
        oldVal = kClearChange;
      }
    }
    
    // if value became a different value
    if ( oldVal != newVal ) {
      returnVal = newVal;
    }
    return returnVal;
  }

  public void updateContact( int contact, Integer position ) {
    if ( ( contact < kNumContacts ) && ( position != null ) ) {
      // Only position 1 (alarm) sets the bit; every other value clears it. Out-of-range contacts
      // and null positions are ignored.
      updateBitValue( kContactMask[ contact ], position.intValue() == 1 ); 
    }
  }
     
  public int isContactChanged( ContactPositionsRegisterData registerData, int contact ) {
    // Return value:
    // 0 : no change
    // 1 : change to alarm
    // 2 : change to normal
    int returnVal = kNoChange;
    
    // Contacts at or above kNumContacts always report kNoChange.
    if ( contact < kNumContacts ) {
      returnVal = isValueChanged( registerData, kContactMask[ contact ] );
    }
    return returnVal;
  }
  
  public Integer getContactPosition( int contact ) {
    // 1 : alarm, 2 : normal (also for contacts out of range)
    Integer returnVal = null;
    // Empty data and contacts out of range both report normal (2).
    if ( ( contact < kNumContacts ) && isBitSet( kContactMask[ contact ] ) ) {
      returnVal = new Integer( 1 );  
    } else {
      returnVal = new Integer( 2 );          
    }
    return returnVal;
  }
}
