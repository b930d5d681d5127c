/*
 * Rewrites each boot entry under the operating-systems section of a boot ini file so that its
 * /NoSerialMice switch gains or loses one COM port. For each key and index, a new NoMouseParameter
 * cuts the switch out of the entry and keeps its port list. The port is then merged in or dropped,
 * and the switch is appended back before the entry is written. extractParameter has to run first,
 * because it sets the port list that the later calls read.
 */
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;

class PicardBootIni extends PicardIni
{
    PicardBootIni( File aFile )
    {
	super( aFile );
    }

    public void addComPort( String aPortName )
	throws IOException
    {
	Enumeration tok = GetKeys( kOperatingSystems ).elements();
	int index = 0;
	while ( tok.hasMoreElements() )
	{
	    String configName = ( String )tok.nextElement();
	    String configValue = GetKeyValue( kOperatingSystems,
					      configName,
					      index );
	    // The inner loop stops at the first index with no value.
	    while ( configValue != null )
	    {
		NoMouseParameter parm = new NoMouseParameter();

		String w = parm.extractParameter( configValue );
		// If the switch had no colon, meaning it applied to every port, the port list is null and
		// this call leaves it unchanged.
		parm.addComPort( aPortName );
		w = parm.addParameter( w );

		SetKeyValue( kOperatingSystems, configName, index, w );
		index += 1;
		configValue = GetKeyValue( kOperatingSystems,
					   configName,
					   index );
	    }
	}
    }

    public void removeComPort( String aPortName )
	throws IOException
    {
	Enumeration tok = GetKeys( kOperatingSystems ).elements();
	int index = 0;
	while ( tok.hasMoreElements() )
	{
	    String configName = ( String )tok.nextElement();
	    String configValue = GetKeyValue( kOperatingSystems,
					      configName,
					      index );
	    while ( configValue != null )
	    {
		NoMouseParameter parm = new NoMouseParameter();

		String w = parm.extractParameter( configValue );
		parm.removeComPort( aPortName );
		w = parm.addParameter( w );

		SetKeyValue( kOperatingSystems, configName, index, w );
		index += 1;
		configValue = GetKeyValue( kOperatingSystems,
					   configName,
					   index );
	    }
	}
    }

    abstract class Parameter
    {
	public abstract String extractParameter( String aLine );
	public abstract String addParameter( String aLine );
    }

    class NoMouseParameter extends Parameter
    {
	NoMouseParameter()
	{
	}

	public String extractParameter( String aLine )
	{
	    // With no switch, the line comes back as it was and the port list is empty, so adding COM2
	    // later appends ":COM2".
	    int index = aLine.indexOf( kNoSerialMice );

	    thePortList = new String( "" );

	    if ( index == -1 )
		return( aLine );

	    int afterParm = index + kNoSerialMice.length();
	    int start = index;

	    // This steps back over the blanks before the switch so they are cut out along with it;
	    // addParameter puts one leading space back.
	    while ( ( start > 0 ) &&
		    ( aLine.charAt( start - 1 ) == ' ' ) )
		start -= 1;

	    if ( ( afterParm < aLine.length() ) &&
		 ( aLine.charAt( afterParm ) == ':' ) )
	    {
		afterParm += 1;

		while ( ( afterParm < aLine.length() ) &&
			( aLine.charAt( afterParm ) == ' ' ) )
		    afterParm += 1;

		int start2 = afterParm;

		while ( ( afterParm < aLine.length() ) &&
			( aLine.charAt( afterParm ) != ' ' ) &&
			( aLine.charAt( afterParm ) != '/' ) )
		    afterParm += 1;

		// The list is whatever follows the three-letter prefix, up to a space or slash. For
		// "/NoSerialMice:COM1,3 /x" the list is "1,3" and the remaining text keeps " /x".
		thePortList = aLine.substring( start2 + "COM".length(),
			       afterParm );
	    }

	    else
		thePortList = null;

	    String w = aLine.substring( 0, start ) +
		       aLine.substring( afterParm, aLine.length() );

	    return( w );
	}

	public String addParameter( String aLine )
	{

	    String w;
	    // A null list restores the bare switch, an empty list drops the switch entirely, and any
	    // other list is written back as ":COM" plus the list.
	    if ( thePortList == null )
	    {
		w = aLine + " " + kNoSerialMice + " ";
	    }

	    else if ( thePortList.length() == 0 )
		w = aLine;
	    else
		w = aLine + " " + kNoSerialMice + ":COM" + thePortList + " ";
	    return( w );
	}

	public void addComPort( String aPortName )
	{
	    if ( thePortList != null )
	    {
		int portNumber = getPortNumber( aPortName );

		addPortNumber( portNumber );
	    }
	}

	public void removeComPort( String aPortName )
	{
	    if ( thePortList != null )
	    {
		int portNumber = getPortNumber( aPortName );

		removePortNumber( portNumber );
	    }
	}

	protected int getPortNumber( String aPortName )
	{
	    // A trailing colon is ignored, so "COM10:" gives 10.
	    int index = aPortName.indexOf( ':' );
	    if ( index == -1 )
		index = aPortName.length();
	    return( Integer.parseInt( aPortName.substring( "COM".length(),
							   index ) ) );
	}

	protected boolean addPortNumber( int aPortNumber )
	{
	    boolean alreadyThere = false;
	    boolean added = false;
	    StringBuffer buf = new StringBuffer();

	    StringTokenizer tok = new StringTokenizer( thePortList,
						       "," );
	    while ( tok.hasMoreTokens() )
	    {
		int portNumber = Integer.parseInt( tok.nextToken() );

		if ( portNumber == aPortNumber )
		{
		    alreadyThere = true;
		    added = true;
		}
		// Inserting before the first larger number keeps the list ascending: adding 2 to "1,3"
		// gives "1,2,3", while adding 3 leaves it unchanged and returns false.
		if ( ( portNumber > aPortNumber ) &&
		     ( added == false ) )
		{
		    buf.append( aPortNumber );
		    buf.append( "," );
		    added = true;
		}

		buf.append( portNumber );
		if ( tok.hasMoreTokens() )
		    buf.append( "," );
	    }

	    // When no entry is larger, the port goes at the end, so adding 5 to "1,3" gives "1,3,5"
	    // and adding 5 to "" gives "5".
	    if ( added == false )
	    {
		if ( thePortList.length() != 0 )
		    buf.append( "," );
		buf.append( aPortNumber );
	    }

	    thePortList = buf.toString();

	    return( alreadyThere == false );
	}

	protected boolean removePortNumber( int aPortNumber )
	{
	    boolean removed = false;
	    boolean needComma = false;
	    StringBuffer buf = new StringBuffer();

	    StringTokenizer tok = new StringTokenizer( thePortList,
						       "," );
	    while ( tok.hasMoreTokens() )
	    {
		int portNumber = Integer.parseInt( tok.nextToken() );

		if ( portNumber == aPortNumber )
		{
		    removed = true;
		}

		else
		{
		    // A comma is written only between kept numbers, so removing 1 from "1,3" gives "3"
		    // with no leading comma.
		    if ( needComma )
			buf.append( "," );
		    needComma = true;
		    buf.append( portNumber );
		}
	    }


	    thePortList = buf.toString();

	    return( removed );
	}

	private String thePortList = new String( "" );

	private String kNoSerialMice = "/NoSerialMice";
    }

    private String kOperatingSystems = "[operating systems]";
}
