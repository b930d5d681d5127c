package com.meldevo.m11.components.ConsoleCommunication;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.AgentTimeRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.AutoUpdateRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.BattReplaceDateRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.CalibrationDateRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.CommandFileCommandRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.Contact1ViolationEnableRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.Contact2ViolationEnableRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.Contact3ViolationEnableRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.Contact4ViolationEnableRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.CountryCodeRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.DelayBeforeExecutingRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.HiHumidityThresholdProbe1Rule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.HiHumidityThresholdProbe2Rule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.HiTempThresholdProbe1Rule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.HiTempThresholdProbe2Rule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.LoggingRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.LowHumidityThresholdProbe1Rule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.LowHumidityThresholdProbe2Rule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.LowRuntimeThresholdRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.LowTempThresholdProbe1Rule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.LowTempThresholdProbe2Rule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.ManufactureDateRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.NumBattPacksConfigurableRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.OutputLoadThresholdRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.ProfileManagerRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.PutToSleepRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.RMSLoginRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.RMSRegistrationRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.RebootRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.RegionTableRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.SNMPRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.SelfTestDateRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.ShutdownCommandFileRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.ShutdownNowRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.ShutdownTriggerRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.ShutdownerletRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.SleepTimeRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.TimeOnBattThresholdRule;
import com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.UpsFeatureMaskRule;
import com.meldevo.m11.debug.M11Debug;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 *------------------------------------------------------------------------------
 * <p>
 * Controls the translation of <CODE>String</CODE> values from the console
 * to M11 agent <CODE>Java</CODE> types and back. Each translation algorithm
 * is implemented as a rule in the overall translator.
 * 
 * @see ITranslatorRule
 * @see com.meldevo.m11.arch.ObjectId
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.BattReplaceDateRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.CalibrationDateRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.CommandFileCommandRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.Contact1ViolationEnableRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.Contact2ViolationEnableRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.Contact3ViolationEnableRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.Contact4ViolationEnableRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.HiHumidityThresholdProbe1Rule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.HiHumidityThresholdProbe2Rule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.HiTempThresholdProbe1Rule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.HiTempThresholdProbe2Rule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.LowHumidityThresholdProbe1Rule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.LowHumidityThresholdProbe2Rule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.LowTempThresholdProbe1Rule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.LowTempThresholdProbe2Rule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.ManufactureDateRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.NumBattPacksConfigurableRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.OutputLoadThresholdRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.ProfileManagerRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.PutToSleepRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.SelfTestDateRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.ShutdownCommandFileRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.SleepTimeRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.SNMPRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.TimeOnBattThresholdRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.LowRuntimeThresholdRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.LoggingRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.ShutdownNowRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.RebootRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.AutoUpdateRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.DelayBeforeExecutingRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.AgentTimeRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.ShutdownTriggerRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.UpsFeatureMaskRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.ShutdownerletRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.CountryCodeRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.RegionTableRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.RMSRegistrationRule
 * @see com.meldevo.m11.components.ConsoleCommunication.TranslatorRules.RMSLoginRule
 */
public class ConsoleTranslator {

    /**
     * Container for all of the implemented rules.
     */
    private static Vector theTranslationRules;
    
    // Static initializer
    // The rule objects are instantiated and added to the container.
    static{
        // The vector is filled once, when the class is loaded, and this class never changes it
        // afterwards. Both translation methods walk it in this insertion order.
        theTranslationRules = new Vector();
        // Order matters. Every rule is asked in turn, so if two rules accept the same ObjectId,
        // the rule added later decides the result.
        theTranslationRules.addElement( new BattReplaceDateRule() );
        theTranslationRules.addElement( new CalibrationDateRule() );
        theTranslationRules.addElement( new CommandFileCommandRule() );
        theTranslationRules.addElement( new Contact1ViolationEnableRule() );
        theTranslationRules.addElement( new Contact2ViolationEnableRule() );
        theTranslationRules.addElement( new Contact3ViolationEnableRule() );
        theTranslationRules.addElement( new Contact4ViolationEnableRule() );
        theTranslationRules.addElement( new HiHumidityThresholdProbe1Rule() );
        theTranslationRules.addElement( new HiHumidityThresholdProbe2Rule() );
        theTranslationRules.addElement( new HiTempThresholdProbe1Rule() );
        theTranslationRules.addElement( new HiTempThresholdProbe2Rule() );
        theTranslationRules.addElement( new LowHumidityThresholdProbe1Rule() );
        theTranslationRules.addElement( new LowHumidityThresholdProbe2Rule() );
        theTranslationRules.addElement( new LowTempThresholdProbe1Rule() );
        theTranslationRules.addElement( new LowTempThresholdProbe2Rule() );
        theTranslationRules.addElement( new ManufactureDateRule() );
        theTranslationRules.addElement( new NumBattPacksConfigurableRule() );
        theTranslationRules.addElement( new OutputLoadThresholdRule() );
        theTranslationRules.addElement( new ProfileManagerRule() );
        theTranslationRules.addElement( new PutToSleepRule() );
        theTranslationRules.addElement( new SelfTestDateRule() );
        theTranslationRules.addElement( new ShutdownCommandFileRule() );
        theTranslationRules.addElement( new SleepTimeRule() );
        theTranslationRules.addElement( new SNMPRule() );
        theTranslationRules.addElement( new TimeOnBattThresholdRule() );
        theTranslationRules.addElement( new LowRuntimeThresholdRule() );
        theTranslationRules.addElement( new LoggingRule() );
        theTranslationRules.addElement( new ShutdownNowRule() );
        theTranslationRules.addElement( new RebootRule() );
        theTranslationRules.addElement( new AutoUpdateRule() );
        theTranslationRules.addElement( new DelayBeforeExecutingRule() );
        theTranslationRules.addElement( new AgentTimeRule() );
        theTranslationRules.addElement( new ShutdownTriggerRule() );
        theTranslationRules.addElement( new UpsFeatureMaskRule() );
        theTranslationRules.addElement( new ShutdownerletRule() );
        theTranslationRules.addElement( new CountryCodeRule() );
        theTranslationRules.addElement( new RegionTableRule() );
        theTranslationRules.addElement( new RMSRegistrationRule() );
        theTranslationRules.addElement( new RMSLoginRule() );
    }

    /**
     * This method return the Java type (<CODE>Object</CODE>) of the given
     * object (ID and String value). If there is a rule that applies, the
     * rule is asked to perform the translation. Otherwise, it is assumed this
     * is a <CODE>String</CODE> with no translation needed.
     * @param    id ObjectId of the translated property
     * @param    value Java String representation of the value
     * @exception    InvalidValueException if the sent data is in an invalid format
     */
    public static Object translateToJavaType( ObjectId id, String value ) throws InvalidValueException{
        // Every rule is tried, not only the first that matches. A rule signals that an id is not
        // its own by throwing InvalidObjectIdException, and the last rule that returns normally
        // supplies the result.
        if( M11Debug.Invocations ) M11Debug.enter();
        // If no rule accepts the id, the console string is returned unchanged, and a null value
        // stays null.
        Object javaType = value;
        Iterator elements = theTranslationRules.iterator();
        while( elements.hasNext() ){
            ITranslatorRule aRule = (ITranslatorRule)elements.next();
            // An InvalidValueException from a rule is not caught here. It stops the loop at once
            // and reaches the caller, and the remaining rules are not asked.
            try{
                javaType = aRule.getJavaType( id, value );
            }catch( InvalidObjectIdException ioie ){
                // The rule does not apply, so go to the next rule
            }
        }
        if( M11Debug.Invocations ) M11Debug.exit();
        return javaType;
    }
    
    /**
     * This method performs the opposite translation of the 
     * <CODE>translateToJavaType()</CODE> method. A Java value is passed to the
     * method and its string representation is returned. If no rule applies,
     * the value's <CODE>toString()</CODE> is used.
     * @param    id ObjectId of the translated property
     * @param    value Java value to translate
     * @exception    InvalidValueException if the sent data is in an invalid format
     */
    public static String translateToString( ObjectId id, Object value ) throws InvalidValueException{
        // This mirrors translateToJavaType: every rule is asked, and the last one that does not
        // throw InvalidObjectIdException wins.
        if( M11Debug.Invocations ) M11Debug.enter();
        // The toString() fallback is computed before any rule runs, and a null value stays null.
        String javaType = ( value == null ) ? null : value.toString();
        Enumeration elements = theTranslationRules.elements();
        while( elements.hasMoreElements() ){
            ITranslatorRule aRule = (ITranslatorRule)elements.nextElement();
            try{
                // An InvalidValueException thrown here ends the whole translation and propagates
                // to the caller. getDataString catches it and records it on the agent request.
                javaType = aRule.getString( id, value );
            }catch( InvalidObjectIdException ioie ){
                // The rule does not apply, so go to the next rule
            }
        }
        if( M11Debug.Invocations ) M11Debug.exit();
        return javaType;
    }
}
