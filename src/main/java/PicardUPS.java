/**
 * A UPS the installer found: its type, serial number and the port it answers on.
 */
class PicardUPS
{
    private String theUpsType;
    private String theUpsSerial;
    private String thePortName;

    /**
     * The three values are kept as given; none is checked, and null is accepted.
     */
    PicardUPS(String aUpsType, String aUpsSerial, String aPortName)
    {
        theUpsType = aUpsType;
        theUpsSerial = aUpsSerial;
        thePortName = aPortName;
    }

    public String getUpsType() { return theUpsType; }
    public String getUpsSerial() { return theUpsSerial; }
    public String getPortName() { return thePortName; }
}
