import java.util.Vector;

/**
 * One of the components the installer can install. A component names the components it needs
 * and its version; by default it needs none, is selected when it is required, and carries the
 * installer's version (major and minor as one number, 6.3 as 63).
 */
public abstract class PicardInstallableComponent
{
    public abstract boolean isRequiredComponent();

    public abstract String getName();

    public abstract String getTitle();

    public abstract String getDescription();

    /** Installation size in kilobytes. */
    public abstract int getSize();

    public boolean isSelectedByDefault()
    {
        // Required components are preselected.
        return isRequiredComponent();
    }

    /** The names of the components this one needs. */
    public Vector getRequiredComponents()
    {
        return new Vector();
    }

    public int getVersion()
    {
        // The two parts are joined as text, not added: "6" and "3" give 63, and "6" with "10"
        // gives 610.
        return Integer.parseInt(PicardInstaller.getMajorVersion() + PicardInstaller.getMinorVersion());
    }
}
