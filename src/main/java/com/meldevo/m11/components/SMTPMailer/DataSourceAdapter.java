/*
 * Exposes the SMTP mailer's server settings and its event and recipient registrations as object
 * ids through the IDataSource interface. get and set compare the requested oid against each known
 * kOid in turn. They forward the call to the mail transport for server settings, or to the trigger
 * manager for events and recipients, and turn the outcome into a GetResult or SetResult. Both
 * refuse with CommunicationException unless the shared synchronizer reports state 2. get with a
 * type chooses between the value, an availability flag and two queries that always report an
 * error, and getSupportedOids lists the same sixteen oids that GetAvailability accepts.
 */
package com.meldevo.m11.components.SMTPMailer;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.ds.services.SMTPMailer.BulkRegisterForEvent;
import com.meldevo.m11.ds.services.SMTPMailer.BulkUnregisterForEvent;
import com.meldevo.m11.ds.services.SMTPMailer.EventRegistrationList;
import com.meldevo.m11.ds.services.SMTPMailer.OriginatingAddress;
import com.meldevo.m11.ds.services.SMTPMailer.RegisterForEvent;
import com.meldevo.m11.ds.services.SMTPMailer.RegisterUser;
import com.meldevo.m11.ds.services.SMTPMailer.RegisteredUserList;
import com.meldevo.m11.ds.services.SMTPMailer.SMTPMailHost;
import com.meldevo.m11.ds.services.SMTPMailer.SMTPPort;
import com.meldevo.m11.ds.services.SMTPMailer.SMTPProtocol;
import com.meldevo.m11.ds.services.SMTPMailer.SmtpAuthenticationEnabled;
import com.meldevo.m11.ds.services.SMTPMailer.SmtpCheckServerIdentityEnabled;
import com.meldevo.m11.ds.services.SMTPMailer.SmtpServerPassword;
import com.meldevo.m11.ds.services.SMTPMailer.SmtpServerUsername;
import com.meldevo.m11.ds.services.SMTPMailer.UnregisterForEvent;
import com.meldevo.m11.ds.services.SMTPMailer.UnregisterUser;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Stores no setting values itself; reads and writes are forwarded to the transport or trigger
 * manager given to the constructor, so the adapter's answers follow whatever those objects hold at
 * the time of the call.
 */
public class DataSourceAdapter implements IDataSource
{
    /**
     * Gate for get and set: both proceed only while getState() returns 2. It is public, so other
     * code can reach the same synchronizer through this adapter.
     */
    public M11ComponentSynchronizer theSynchronizer;
    /**
     * Target for the eight server-setting oids. May be null; then get reports an error and set
     * reports failure for those oids instead of throwing.
     */
    private IMailTransport theMailTransport;
    /**
     * Target for the list reads and all registration writes, including the bulk forms in set. A
     * null manager yields an error result on read or an unsuccessful result on write.
     */
    private IMailTriggerManager theMailTriggerMgr;

    /**
     * Only stores the three references and calls nothing, so the synchronizer must be non-null
     * before the first get or set, since both call getState() on it straight away.
     */
    public DataSourceAdapter( M11ComponentSynchronizer synch, IMailTransport transport, IMailTriggerManager trigmgr )
    {
        this.theSynchronizer = synch;
        this.theMailTransport = transport;
        this.theMailTriggerMgr = trigmgr;
    }

    /**
     * Reads one value by matching oid against each kOid with equals, in branch order. For most
     * string settings and for the two lists, a null return from the target becomes an error result
     * rather than a null value; a write-only or unknown oid throws InvalidObjectIdException
     * instead of returning.
     */
    public GetResult get( ObjectId oid )
    throws InvalidObjectIdException, CommunicationException
    {
        // Starts empty; each non-throwing branch either sets a value or marks an error before it
        // is returned.
        GetResult result = new GetResult(); 
        
        // Any other synchronizer state skips all lookups and throws CommunicationException from
        // the else below.
        if( theSynchronizer.getState() == 2 )
        {
            if( oid.equals( SMTPMailHost.kOid ) )
            {
                // This test appears in every transport branch, so a component built without a
                // transport still answers reads with error results rather than a
                // NullPointerException.
                if( theMailTransport != null )
                {
                    String temp = theMailTransport.getMailhost();
                    // A null host string is reported as an error; an empty string passes this test
                    // and is returned as a value.
                    if( temp != null )
                    {
                        result.setValue( temp );
                    }
                    else
                    {
                        result.setError();
                    }
                }
                else
                {
                    result.setError();
                }
            }
            else if( oid.equals( OriginatingAddress.kOid ) )
            {
                if( theMailTransport != null )
                {
                    String temp = theMailTransport.getOriginatingAddress();
                    if( temp != null )
                    {
                        result.setValue( temp );
                    }
                    else
                    {
                        result.setError();
                    }
                }
                else
                {
                    result.setError();
                }
            }                
            else if( oid.equals( SMTPPort.kOid ) )
            {
                if( theMailTransport != null )
                {
                    int temp = theMailTransport.getSmtpPort();
                    // A port of 0 is reported as an error rather than a value, so a caller never
                    // receives 0 as the port.
                    if( temp != 0 )
                    {
                        result.setValue( temp );
                    }
                    else
                    {
                        result.setError();
                    }
                }
                else
                {
                    result.setError();
                }
            }
            else if( oid.equals( SMTPProtocol.kOid ) )
            {
                if( theMailTransport != null )
                {
                    // Example: a stored protocol of 1 is returned as 1, while 3 or -1 yields an
                    // error result.
                    int temp = theMailTransport.getSmtpProtocol();
                    // only protocol codes 0 through 2 are valid
                    if(( temp >= 0 )
                    && ( temp <= 2 ))
                    {
                        result.setValue( temp );
                    }
                    else
                    {
                        result.setError();
                    }
                }
                else
                {
                    result.setError();
                }
            }
            else if( oid.equals( SmtpAuthenticationEnabled.kOid ) )
            {
                if( theMailTransport != null )
                {
                    String temp = theMailTransport.getSmtpAuthenticationEnabled();
                    if( temp != null )
                    {
                        result.setValue( temp );
                    }
                    else
                    {
                        result.setError();
                    }
                }
                else
                {
                    result.setError();
                }
            }                
            else if( oid.equals( SmtpCheckServerIdentityEnabled.kOid ) )
            {
                if( theMailTransport != null )
                {
                    // Unlike the other string settings, the returned value goes into the result
                    // without a null test, so this branch reports an error only when there is no
                    // transport.
                    result.setValue( theMailTransport.getSmtpCheckServerIdentityEnabled() );
                }
                else
                {
                    result.setError();
                }
            }
            else if( oid.equals( SmtpServerUsername.kOid ) )
            {
                if( theMailTransport != null )
                {
                    String temp = theMailTransport.getSmtpServerUsername();
                    if( temp != null )
                    {
                        result.setValue( temp );
                    }
                    else
                    {
                        result.setError();
                    }
                }
                else
                {
                    result.setError();
                }
            }                
            else if( oid.equals( SmtpServerPassword.kOid ) )
            {
                if( theMailTransport != null )
                {
                    String temp = theMailTransport.getSmtpServerPassword();
                    if( temp != null )
                    {
                        result.setValue( temp );
                    }
                    else
                    {
                        result.setError();
                    }
                }
                else
                {
                    result.setError();
                }
            }
            else if( oid.equals( RegisterForEvent.kOid ) )
            {
                // register and deregister are write-only elements
            	result.setError();
                // The throw ends the call, so the caller gets the exception and not the
                // error-marked result; this happens even when the trigger manager is null.
                throw new InvalidObjectIdException();
            }
            else if( oid.equals( UnregisterForEvent.kOid ) )
            {
                result.setError();
                throw new InvalidObjectIdException();
            }
            else if( oid.equals( EventRegistrationList.kOid ) )
            {
                // Both lists hand back the manager's Enumeration as the value; a null Enumeration
                // becomes an error result, while an empty but non-null one is returned as a value.
                if( theMailTriggerMgr != null )
                {
                    Enumeration temp = theMailTriggerMgr.getEventRegistrationList();
                    if( temp != null )
                    {
                        result.setValue( temp );
                    }
                    else
                    {
                        result.setError();
                    }
                }
                else
                {
                    result.setError();
                }
            }
            else if( oid.equals( RegisterUser.kOid ) )
            {
                // register and deregister are write-only elements
            	result.setError();
                throw new InvalidObjectIdException();
            }
            else if( oid.equals( UnregisterUser.kOid ) )
            {
                result.setError();
                throw new InvalidObjectIdException();
            }
            else if( oid.equals( RegisteredUserList.kOid ) )
            {
                if( theMailTriggerMgr != null )
                {
                    Enumeration temp = theMailTriggerMgr.getMailRecipientList();
                    if( temp != null )
                    {
                        result.setValue( temp );
                    }
                    else
                    {
                        result.setError();
                    }
                }
                else
                {
                    result.setError();
                }
            }
            else
            {
                // Reached for any oid not matched above, including BulkRegisterForEvent and
                // BulkUnregisterForEvent, which have no read branch although getSupportedOids
                // lists them.
                throw new InvalidObjectIdException( 2 );
            }
            // Only reached by branches that did not throw, so the result carries either a value or
            // an error mark.
            return result;
        }
        else
        	throw new CommunicationException();
    }

    /**
     * Dispatches on type: 0 reads through get(oid), 1 asks for availability, 2 and 3 go to helpers
     * that always return an error result, and any other type returns a fresh error result without
     * throwing. Only type 0 passes through the synchronizer state check; for example, type 1 with
     * SMTPPort.kOid returns Availability(true) in any state.
     */
    public GetResult get( ObjectId oid, int type )
    throws InvalidObjectIdException, CommunicationException
    {
        GetResult result;

        switch( type )
        {
            case 0:
                result = get( oid );
                break;
            case 1:
                result = GetAvailability( oid );
                break;
            case 2:
                result = GetAllowedValues( oid );
                break;
            case 3:
                result = GetFormatter( oid );
                break;
            default:
                result = new GetResult();
                result.setError();
                break;
        }

        return result;
    }

    /**
     * Parameterised reads are refused for every oid and state with CommunicationException, the
     * same exception get uses for a wrong synchronizer state, so the exception type alone does not
     * tell the two cases apart.
     */
    public GetResult get( ObjectId oid, Object parameter )
    throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        // not implemented
    	throw new CommunicationException();
    }

    
    /**
     * Writes one value using the same oid matching as get. Each branch needs a non-null target and
     * a value of the expected class. A wrong class, such as an Integer for the mail host, gives an
     * unsuccessful result rather than an exception; otherwise the target's boolean return becomes
     * the result. Read-only lists and unknown oids throw InvalidObjectIdException, with codes 3
     * and 2 respectively.
     */
    public SetResult set( ObjectId oid, Object value )
    throws InvalidValueException, InvalidObjectIdException, CommunicationException
    {
        // Every non-throwing branch below calls setSuccessful exactly once, so the returned result
        // always states success or failure.
        SetResult result = new SetResult(); 
        
        // As in get, writes are refused outright with CommunicationException unless the state is
        // 2, and no target is touched in that case.
        if( theSynchronizer.getState() == 2 )
        {
            if( oid.equals( SMTPMailHost.kOid ) )
            {
                // instanceof is false for null, so a null value fails here without reaching the
                // transport.
                if(( theMailTransport != null )
                && ( value instanceof String ))
                {
                    if( theMailTransport.setMailhost((String) value ))
                    {
                        result.setSuccessful( true );
                    }
                    else
                    {
                        result.setSuccessful( false );
                    }
                }
                else
                {
                    result.setSuccessful( false );
                }
            }
            else if( oid.equals( OriginatingAddress.kOid ) )
            {
                if(( theMailTransport != null )
                && ( value instanceof String ))
                {
                    if( theMailTransport.setOriginatingAddress((String) value ))
                    {
                        result.setSuccessful( true );
                    }
                    else
                    {
                        result.setSuccessful( false );
                    }
                }
                else
                {
                    result.setSuccessful( false );
                }
            }                
            else if( oid.equals( SMTPPort.kOid ) )
            {
            	// Port and protocol must arrive boxed as Integer and are unwrapped before the
            	// call; a Long or a String holding the same number is rejected as the wrong class.
            	if(( theMailTransport != null )
            	&& ( value instanceof Integer ))
                {
                    if( theMailTransport.setSmtpPort(((Integer)value).intValue() ) )
                    {
                        result.setSuccessful( true );
                    }
                    else
                    {
                        result.setSuccessful( false );
                    }
                }
                else
                {
                    result.setSuccessful( false );
                }
            }
            else if( oid.equals( SMTPProtocol.kOid ) )
            {
                if(( theMailTransport != null )
                && ( value instanceof Integer ))
                {
                    // No range check is made here, so a protocol outside 0 to 2 is passed on, and
                    // the transport's boolean decides the outcome; a later get of such a value
                    // reports an error.
                    if( theMailTransport.setSmtpProtocol(((Integer)value).intValue() ) )
                    {
                        result.setSuccessful( true );
                    }
                    else
                    {
                        result.setSuccessful( false );
                    }
                }
                else
                {
                    result.setSuccessful( false );
                }
            }
            else if( oid.equals( SmtpAuthenticationEnabled.kOid ) )
            {
                if(( theMailTransport != null )
                && ( value instanceof String ))
                {
                    if( theMailTransport.setSmtpAuthenticationEnabled((String) value ))
                    {
                        result.setSuccessful( true );
                    }
                    else
                    {
                        result.setSuccessful( false );
                    }
                }
                else
                {
                    result.setSuccessful( false );
                }
            }                
            else if( oid.equals( SmtpCheckServerIdentityEnabled.kOid ) )
            {
                // Same rule as the other string settings, written as one expression: && stops at
                // the first false test, so the setter is called only when a transport exists and
                // the value is a String.
                result.setSuccessful(( theMailTransport != null ) && ( value instanceof String )
                    && theMailTransport.setSmtpCheckServerIdentityEnabled((String) value ));
            }
            else if( oid.equals( SmtpServerUsername.kOid ) )
            {
                if(( theMailTransport != null )
                && ( value instanceof String ))
                {
                    if( theMailTransport.setSmtpServerUsername((String) value ))
                    {
                        result.setSuccessful( true );
                    }
                    else
                    {
                        result.setSuccessful( false );
                    }
                }
                else
                {
                    result.setSuccessful( false );
                }
            }
            else if( oid.equals( SmtpServerPassword.kOid ) )
            {
                if(( theMailTransport != null )
                && ( value instanceof String ))
                {
                    if( theMailTransport.setSmtpServerPassword((String) value ))
                    {
                        result.setSuccessful( true );
                    }
                    else
                    {
                        result.setSuccessful( false );
                    }
                }
                else
                {
                    result.setSuccessful( false );
                }
            }
            else if( oid.equals( RegisterForEvent.kOid ) )
            {
                // Single registrations take an ObjectId naming the event, and addEvent's boolean
                // becomes the outcome.
                if(( theMailTriggerMgr != null )
                && ( value instanceof ObjectId ))
                {
                    if( theMailTriggerMgr.addEvent((ObjectId) value ))
                    {
                        result.setSuccessful( true );
                    }
                    else
                    {
                        result.setSuccessful( false );
                    }
                }
                else
                {
                    result.setSuccessful( false );
                }
            }
            else if( oid.equals( BulkRegisterForEvent.kOid ) )
            {
                // The bulk forms accept any Vector, and its elements are passed on to the manager
                // without being checked here.
                if(( theMailTriggerMgr != null )
                && ( value instanceof Vector ))
                {
                    if( theMailTriggerMgr.addEventList((Vector) value ))
                    {
                        result.setSuccessful( true );
                    }
                    else
                    {
                        result.setSuccessful( false );
                    }
                }
                else
                {
                    result.setSuccessful( false );
                }
            }
            else if( oid.equals( UnregisterForEvent.kOid ) )
            {
                if(( theMailTriggerMgr != null )
                && ( value instanceof ObjectId ))
                {
                    if( theMailTriggerMgr.removeEvent((ObjectId) value ))
                    {
                        result.setSuccessful( true );
                    }
                    else
                    {
                        result.setSuccessful( false );
                    }
                }
                else
                {
                    result.setSuccessful( false );
                }
            }
            else if( oid.equals( BulkUnregisterForEvent.kOid ) )
            {
                if(( theMailTriggerMgr != null )
                && ( value instanceof Vector ))
                {
                    if( theMailTriggerMgr.removeEventList((Vector) value ))
                    {
                        result.setSuccessful( true );
                    }
                    else
                    {
                        result.setSuccessful( false );
                    }
                }
                else
                {
                    result.setSuccessful( false );
                }
            }
            else if( oid.equals( EventRegistrationList.kOid ) )
            {
            	// read-only
            	throw new InvalidObjectIdException( 3 );
            }
            else if( oid.equals( RegisterUser.kOid ) )
            {
            	// Starts false so that a null manager or a non-String value reports failure
            	// without a separate else branch.
            	boolean success = false;
            	if(( theMailTriggerMgr != null ) && 
            	   ( value instanceof String ))
            	{
            		// The manager's boolean is used directly, so a refusal by addMailRecipient
            		// reports failure in the same way as a bad argument.
            		success = theMailTriggerMgr.addMailRecipient((String)value);
            	}
            	
                result.setSuccessful( success ); 
            }
            else if( oid.equals( UnregisterUser.kOid ) )
            {
                if(( theMailTriggerMgr != null )
                && ( value instanceof String ))
                {
                    if( theMailTriggerMgr.removeMailRecipient((String) value) )
                    {
                        result.setSuccessful( true );
                    }
                    else
                    {
                        result.setSuccessful( false );
                    }
                }
                else
                {
                    result.setSuccessful( false );
                }
            }
            else if( oid.equals( RegisteredUserList.kOid ) )
            {
            	// read-only
            	throw new InvalidObjectIdException( 3 );
            }
            else
            {
            	// Any oid not matched above. Unlike the read-only lists, which use code 3, this
            	// path uses code 2, as get and GetAvailability do for unknown oids.
            	throw new InvalidObjectIdException( 2 );
            }                
            return result;
        }
        else
        	throw new CommunicationException();
    }

    /**
     * Builds a new Vector on each call and returns its Enumeration, so each call starts a fresh
     * walk and the caller cannot alter the list. The sixteen oids match those accepted by
     * GetAvailability, though get throws for the six write-only oids and set throws for the two
     * lists.
     */
    public Enumeration getSupportedOids()
    {
        Vector temp = new Vector();

        temp.addElement( SMTPMailHost.kOid );
        temp.addElement( SMTPPort.kOid );
        temp.addElement( SMTPProtocol.kOid );
        temp.addElement( OriginatingAddress.kOid );
        temp.addElement( SmtpAuthenticationEnabled.kOid );
        temp.addElement( SmtpCheckServerIdentityEnabled.kOid );
        temp.addElement( SmtpServerUsername.kOid );
        temp.addElement( SmtpServerPassword.kOid );
        temp.addElement( RegisterForEvent.kOid );
        temp.addElement( UnregisterForEvent.kOid );
        temp.addElement( BulkRegisterForEvent.kOid );
        temp.addElement( BulkUnregisterForEvent.kOid );
        temp.addElement( EventRegistrationList.kOid );
        temp.addElement( RegisterUser.kOid );
        temp.addElement( UnregisterUser.kOid );
        temp.addElement( RegisteredUserList.kOid );
        
        return temp.elements();
    }

    /**
     * Used for type 2; it ignores the oid and returns an error result for every oid, even an
     * unknown one, without throwing.
     */
    private GetResult GetAllowedValues( ObjectId oid )
    {
        // we do not support allowed values in this class
        GetResult result = new GetResult();
        result.setError();
        return result;
    }

    /**
     * Used for type 1. Each listed oid is reported as available whatever the synchronizer state
     * and whether or not the transport and trigger manager exist; any other oid throws
     * InvalidObjectIdException with code 2.
     */
    private GetResult GetAvailability( ObjectId oid ) 
    throws InvalidObjectIdException
    {
        GetResult result = new GetResult();

        // the listed oids are always available
        if( oid.equals( SMTPMailHost.kOid ) ||
        	oid.equals( SMTPPort.kOid ) ||
            oid.equals( SMTPProtocol.kOid ) ||
            oid.equals( OriginatingAddress.kOid ) ||            
            oid.equals( SmtpAuthenticationEnabled.kOid ) ||
            oid.equals( SmtpCheckServerIdentityEnabled.kOid ) ||
            oid.equals( SmtpServerUsername.kOid ) ||
            oid.equals( SmtpServerPassword.kOid ) ||
            oid.equals( RegisterForEvent.kOid ) ||
            oid.equals( UnregisterForEvent.kOid ) ||
            oid.equals( BulkRegisterForEvent.kOid ) ||
            oid.equals( BulkUnregisterForEvent.kOid ) ||
            oid.equals( EventRegistrationList.kOid ) ||
            oid.equals( RegisterUser.kOid ) ||
            oid.equals( UnregisterUser.kOid ) ||
            oid.equals( RegisteredUserList.kOid ))
        {
            result.setValue( new Availability( true ));
        } 
        else 
        {
            throw new InvalidObjectIdException( 2 );
        }

        return result;
    }

    /**
     * Used for type 3; like GetAllowedValues, it returns an error result for any oid and never
     * throws.
     */
    private GetResult GetFormatter( ObjectId oid )
    {
        // we do not support formatters in this class
        GetResult result = new GetResult();
        result.setError();
        return result;
    }

}
