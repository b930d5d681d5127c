/*
 * Works as a wizard step with no user input that picks the external browser and records it in the
 * jex.developer defaults file under the application directory. When the page is shown, setActive
 * calls findBrowserName. If a browser is found, the RequestBrowserName panel is disabled, and the
 * wizard then advances at once. All three navigation buttons are disabled, so the user sees only
 * the configuring notice.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.ExternalBrowser;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.DefaultOptions;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class FindBrowserName extends WizardPanel implements JExpressConstants, InstallerConstants, InstallPropertyNames
{
    JLabel noticePanel;
    JExpressInstaller installer;

    /**
     * showNextPanel is called whether or not a name was found. When none is found,
     * RequestBrowserName stays enabled and becomes the next step that asks the user.
     */
    public void setActive( boolean active )
    {
        if ( active )
        {
            boolean nameFound = findBrowserName();
            if ( nameFound )
            {
                setEnabledNamedPanel( "RequestBrowserName", false );
            }
            showNextPanel();
        }
    }

    /**
     * Tries the browser saved in jex.developer first, then ExternalBrowser.findExecutable. Returns
     * true when either step produced a name.
     */
    boolean findBrowserName()
    {
        boolean needName = true;

        // See if browser was previously specified
        String appDir = getPropertyList().getProperty( "applicationDirectory" );
        DefaultOptions defaults = new DefaultOptions();
        defaults.setDefaultDirectory( appDir );
        defaults.setDefaultOptionsFilename( "jex.developer" );
        defaults.load();
        String browserFilename = defaults.getProperty( "browser" );
        // A saved value counts only when it is non-empty and browserOk accepts it. Otherwise the
        // search below runs.
        if (( browserFilename != null ) && ( browserFilename.length() > 0 ))
        {
            if ( ExternalBrowser.browserOk( browserFilename ))
            {
                needName = false;
            }
        }

        if ( needName )
        {
            // Browser name wasn't specified, see if can find it
            browserFilename = ExternalBrowser.findExecutable();
            // Here needName depends only on whether the search result is non-empty. The browserOk
            // test below decides only whether that result is saved.
            needName = (( browserFilename == null ) || ( browserFilename.length() <= 0 ));
        }

        // When the saved browser was already accepted, this writes the same value back to the
        // defaults file.
        if ( ExternalBrowser.browserOk( browserFilename ))
        {
            // Save this browser name for future use
            defaults.setProperty( "browser", browserFilename );
            defaults.save();
        }

        return !needName;
    }

    public boolean isNextButtonEnabled()
    {
        return false;
    }

    public boolean isPreviousButtonEnabled()
    {
        return false;
    }

    public boolean isCancelButtonEnabled()
    {
        return false;
    }

    private final String getLocalizedString( String key )
    {
        return JExpressInstaller.getInstaller().getLocalizedString( key );
    }

    /**
     * Builds only the static notice. All browser detection waits until the panel is activated.
     */
    public FindBrowserName( PropertyList properties, Log errorLog )
    {
        super( properties, errorLog );

        final int Margin = 12;
        Border emptyBorder = new EmptyBorder( Margin, Margin, Margin, Margin );
        this.setLayout( new BorderLayout() );
        this.setBorder( emptyBorder );

        JPanel p = new JPanel();
        GridBagControl gc = new GridBagControl( p );
        gc.addVerticalSpace();

        JLabel configuringLabel = new JLabel( getLocalizedString( "Configuring" ), JLabel.CENTER );
        LocaleTranslator.setFont( configuringLabel, new Font( "BoldFont", Font.BOLD, 12 ));
        gc.addCentered( configuringLabel );

        noticePanel = new JLabel( getLocalizedString( "SettingUpJExpress" ), JLabel.CENTER );
        LocaleTranslator.setFont( noticePanel, new Font( "BoldFont", Font.BOLD, 12 ));
        gc.addCentered( noticePanel );
        gc.endRow();
        gc.addVerticalSpace();

        this.add( p );

        installer = JExpressInstaller.getInstaller();
    }
}
