import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Dimension;
import java.io.File;
import java.util.Enumeration;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

//=====================================================================================================================
/**
  * The panel that shows a summary of the selected components and configuration before the installation starts.
  * <p>
  * Pressing Ok prepares the application directory and picks the component to install.
  */
public class PicardCommitPanel
  extends WizardPanel
  implements JExpressConstants
  {
  //-------------------------------------------------------------------------------------------------------------------
  /**
    * Creates a new CommitPanel for the given properties.
    *
    * @param propList The property list to go to and from.
    * @param log      To write errors and warnings to.
    */
  public PicardCommitPanel( PropertyList propList, Log log )
    {
    super( propList, log );
    layoutScreen();
    } // constructor

  //-------------------------------------------------------------------------------------------------------------------
  // GUI Components

  private JTextArea   theText;
  private JScrollPane theScrollpane;

  //-------------------------------------------------------------------------------------------------------------------
  /**
    * Handles graphic design and layout.
    */
  public void layoutScreen()
    {
    EmptyBorder  border = new EmptyBorder( 20, 20, 20, 20 );

    // Layout - sizes
    setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
    setBorder( border );

    // Layout - words
    JPanel panel = new JPanel();
    GridBagControl top   = new GridBagControl( panel );
    JLabel label1 = new JLabel( PicardResources.CommitPanelTitle );
    JLabel label2 = new JLabel( PicardResources.CommitDescriptionMsg01 );
    JLabel label3 = new JLabel( PicardResources.CommitDescriptionMsg02 );

    // Layout - graphics
    theText = new JTextArea( 8, 200 );
    theText.setLineWrap( true );
    theText.setWrapStyleWord( true );
    theText.setMinimumSize( new Dimension( 250, 250 ) );
    theScrollpane = new JScrollPane( theText );
    theScrollpane.setMinimumSize( new Dimension( 250, 150 ) );

    top.addCentered( label1 );
    top.addVerticalSpace();
    top.addCentered( label2 );
    top.addCentered( label3 );
    top.addVerticalSpace();
    top.addCentered( theScrollpane );

    // Layout - assembly
    add( panel );
    setPreferredSize( new Dimension( 300, 300 ) );
    } // layoutScreen

    //-------------------------------------------------------------------------------------------------------------------
  /**
    * Sets the panel to be active.
    * <p>
    * Fills the summary; a silent install moves straight on to the next panel.
    */
  public void setActive( boolean active )
    {
    if ( active )
      {
      // Rebuilds the summary each time the panel is entered, so choices changed on earlier panels
      // show up here.
      LoadTextArea();

      // A silent install never waits for the user; the summary is filled but moving on at once
      // triggers the same commit as pressing Ok.
      if ( PicardInstaller.silentConfiguration.isSilentInstall() )
        {
        showNextPanel();
        }
      }
    } // setActive

  //-------------------------------------------------------------------------------------------------------------------
  /**
    * Returns the name of this panel.
    *
    * @return Name of this panel.
    */
  public String getName()
    {
    return "PicardCommitPanel";
    } // getName

  //-------------------------------------------------------------------------------------------------------------------
  /**
    * Prepares the application directory and stores the type of the next component to install.
    * <p>
    * On an upgrade the old software is shut down and the old ds.jar is removed;
    * otherwise the application directory is created.
    */
  private void startInstall()
    {
		// The upgrade flag decides both the summary text and whether the directory is created or
		// the old install is shut down first.
		if (getPropertyList().getBooleanProperty("PCBEUpgrade"))
			{
			// Upgrade
			// Shutdown old installation
			shutdownOldSoftware(getPropertyList());
			// Remove the previous copy of ds.jar
			FileSystem.removeFile(getPropertyList().getProperty("applicationDirectory", "")+"/lib/ds.jar");
			}
		else
			{
			// Not an upgrade - create the application directory.
			(new File(getPropertyList().getProperty("applicationDirectory"))).mkdirs();
			}

    // Get next selected to install
    PicardInstallableComponent component = PicardInstaller.componentManager.getInstallableComponent();
    // Each call takes the next selected component from the manager, which hands them out one at a
    // time and returns null once the list is used up; with nothing selected this line would fail
    // on a null component.
    getPropertyList().setProperty("installType", component.getName());
    }// startInstall

  //-------------------------------------------------------------------------------------------------------------------
  /**
    * Loads the scrolling text area with
    * a summary of the choices the user just made.
    */
  private void LoadTextArea()
    {
    // Fill the TextArea
    theText.setText( "" );
    // Only components outside the required set are listed by title; the heading is written once,
    // before the first such component, and is left out when there are none.
    Enumeration elements = PicardInstaller.componentManager.enumerateSelectedComponents();
		boolean firstTime = true;
		while ( elements.hasMoreElements() )
			{
			PicardInstallableComponent component = (PicardInstallableComponent) elements.nextElement();
			if (!component.isRequiredComponent())
				{
				if (firstTime)
					{
					theText.append(PicardResources.SummaryComponent + "\r\n");
					firstTime = false;
					}
				theText.append(component.getTitle());
				theText.append("\r\n");
				}
			}
    // A blank line separates the component list from the configuration section.
    theText.append( "\r\n" );

    theText.append( PicardResources.SummaryChanges + "\r\n" );
		// An upgrade keeps the existing configuration, so only a fixed message is shown; a fresh
		// install lists the UPS type and port that will be written.
		if (getPropertyList().getBooleanProperty("PCBEUpgrade"))
			{
			theText.append( PicardResources.ConfigUpgradeMessage );
			}
		else
			{
			theText.append( PicardResources.SummaryUpsType + " " + PicardInstaller.configuration.getUpsType() + "\r\n" );
			theText.append( PicardResources.SummaryUpsPort + " " + PicardInstaller.configuration.getUpsPort() + "\r\n" );
			}
    // The summary is for reading only.
    theText.setEditable( false );
    } // LoadTextArea

    //------------------------------------------------------------------------------------------------------------------
  // Runs the shutdown command for the old version; the command is empty, so errors are ignored
  private void shutdownOldSoftware(PropertyList propList)
    {
    // These two reads have no effect; their values are not kept.
    propList.getProperty("applicationDirectory");
    propList.getBooleanProperty("Netware");
    try
      {
      // Any failure to start or wait on the process is swallowed, so an upgrade continues even
      // when the shutdown does not run.
      Process p = Runtime.getRuntime().exec("");
      try
        {
        p.waitFor();
        }
      catch (Exception e)
        {
        }
      }
    catch (Exception e)
      {
      }
    } // shutdownOldSoftware

  //-------------------------------------------------------------------------------------------------------------------
  /**
    * Starts the installation.
    *
    * @return always true.
    */
  public boolean isOk()
    {
    // Prepares the directory and picks the first component to install before the wizard moves on;
    // isOk never blocks the step.
    startInstall();

    return true;
    } // isOk
  } // PicardCommitPanel
