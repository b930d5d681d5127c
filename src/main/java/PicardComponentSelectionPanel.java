import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class PicardComponentSelectionPanel
  extends WizardPanel
  implements JExpressConstants
  {
  //--------------------------------------------------------------------------------------------------------------------
  /**
    * Creates a new ComponentSelection Panel for the given properties.
    *
    * @param propList The property list to go to and from.
    * @param log      To write errors and warnings to.
    */
  public PicardComponentSelectionPanel( PropertyList propList, Log log )
    {
    super( propList, log );
    layoutScreen();
    } // constructor

  //--------------------------------------------------------------------------------------------------------------------
  /**
    * Handles graphic design and layout.
    */
  public void layoutScreen()
    {
    EmptyBorder  border = new EmptyBorder( 20, 20, 20, 20 );

    // Layout - sizes
    setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
    setBorder( border );

    // These change the shared default constraints of GridBagControl, so every grid laid out
    // afterwards centres and fills horizontally too.
    GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
    GridBagConstraints gbc = GridBagControl.getDefaultConstraints();

		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;

    GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;

    // Layout - words
    JPanel panel = new JPanel();
    GridBagControl top = new GridBagControl( panel );

    JLabel label1 = new JLabel( PicardResources.ComponentSelectionPanelTitle );
		label1.setFont( new Font( "Bold", Font.BOLD, 12 ) );

    JLabel label2 = new JLabel( PicardResources.ComponentSelectionDescriptionMsg01 );
    JLabel label3 = new JLabel( PicardResources.ComponentSelectionDescriptionMsg02 );

    JLabel label4 = new JLabel( PicardResources.ComponentSelectionNoComponents );

    top.addCentered( label1 );
    top.addVerticalSpace();

    top.addCentered( label2 );
    top.addCentered( label3 );
    top.addVerticalSpace();
    top.addCentered( label4 );

    top.addVerticalSpace();

    // Layout - assembly
    add( panel );
    setPreferredSize( new Dimension( 300, 300 ) );
    } // layoutScreen

  //--------------------------------------------------------------------------------------------------------------------
  /**
    * Set this panel as "active" or not active.
    *
    * @param active If true then we are moving into this panel, if false then we are moving out of this panel.
    */
  public void setActive( boolean active )
    {
    // The panel offers no choices, so entering it at once moves on to the next panel, which in
    // turn runs isOk and its checks.
    if ( active )
      {
      // Select default options
      selectDefaultOptions();

			// Nothing to choose here, so move on to the next panel.
			showNextPanel();
      }
    }

  //--------------------------------------------------------------------------------------------------------------------
  /**
    * Returns the name of this panel.
    *
    * @return Name of this panel.
    */
  public String getName()
    {
    return "PicardComponentSelectionPanel";
    } // getName

  //--------------------------------------------------------------------------------------------------------------------
  /**
    * Saves the selection, checks versions, dependencies and disk space.
    *
    * @return true if no dependency is missing and there is enough disk space.
    */
  public boolean isOk()
    {
    // Save selected choices
    saveSelectedChoices();
    // Runs before the checks so components the user chose not to downgrade are already dropped
    // from the dependency and space totals.
    CheckVersions();
    boolean ok = true;
		// Both checks always run, so the user sees every dependency and disk-space message, not
		// just the first.
		if ( MissingDependency() )
			{
			ok = false;
			}
if ( NoDiskSpace() )
	{
	ok = false;
	}
return ok;
    }

  //--------------------------------------------------------------------------------------------------------------------
  /**
    * Initializes default choices.
    */
  private void selectDefaultOptions()
    {
    } // selectDefaultOptions

  //--------------------------------------------------------------------------------------------------------------------
  /**
    * Replaces the selection with all required components.
    */
  private void saveSelectedChoices()
    {
		// The selection is rebuilt from scratch each time, holding only required components; a
		// component dropped by the version check comes back on the next pass.
		Enumeration allComponents = PicardInstaller.componentManager.enumerateAllComponents();

		// Forget the old list.
		PicardInstaller.componentManager.clearSelection();

		// Select each required component.
		while ( allComponents.hasMoreElements() )
			{
			PicardInstallableComponent component = (PicardInstallableComponent) allComponents.nextElement();
			if ( component.isRequiredComponent() )
				{
				PicardInstaller.componentManager.addSelection( component );
				}
			}

		} // saveSelectedChoices

    //------------------------------------------------------------------------------------------------------------------
    //Return true if a dependency is not satisfied
          private boolean MissingDependency()
            {
            boolean returnVal = false;
            Enumeration allSelectedComponents = PicardInstaller.componentManager.enumerateSelectedComponents();
            while (allSelectedComponents.hasMoreElements())
              {
              //For each selected component...
              PicardInstallableComponent selectedComponent = (PicardInstallableComponent) allSelectedComponents.nextElement();
              //See if the components that it needs are also selected
              Vector requiredComponents = selectedComponent.getRequiredComponents();
              for (int i=0; i<requiredComponents.size(); i++)
                {
                // If the named component is unknown, findComponent returns null and the title
                // lookup in the messages below would fail.
                PicardInstallableComponent requiredComponent = PicardInstaller.componentManager.findComponent((String)requiredComponents.elementAt(i));
                if (!PicardInstaller.componentManager.isSelected(requiredComponent))
                  {
                  //Nope.  Prompt the user.
                  returnVal = true;
                  // Silent installs write to the error log and the console instead of opening a
                  // dialog.
                  if (PicardInstaller.silentConfiguration.isSilentInstall())
                    {
                    getErrorLog().write(selectedComponent.getTitle() + " " + PicardResources.MsgComponentRequires + " " + requiredComponent.getTitle());
                    System.out.println(selectedComponent.getTitle() + " " + PicardResources.MsgComponentRequires + " " + requiredComponent.getTitle());
                    }
                  else
                    {
                    note(selectedComponent.getTitle() + " " + PicardResources.MsgComponentRequires + " " + requiredComponent.getTitle());
                    }
                  }
                }
              }
            return returnVal;
            }

    //------------------------------------------------------------------------------------------------------------------

    //Return true if we do not have enough disk space
    private boolean NoDiskSpace()
      {
      long spaceNeeded  = 0;
      //Add up all the space needed by the components
			Enumeration selectedComponents = PicardInstaller.componentManager.enumerateSelectedComponents();
			while (selectedComponents.hasMoreElements())
				{
        PicardInstallableComponent selectedComponent = (PicardInstallableComponent) selectedComponents.nextElement();
        // Component sizes are summed in the same unit as the available space below, which is the
        // platform figure divided by 1024.
        spaceNeeded += selectedComponent.getSize();
        }
      //Find out how much space we have
      String installDirectory = getPropertyList().getProperty("applicationDirectory");
      // An unknown size is reported as -1 before dividing; it is kept as -1 rather than divided
      // by 1024, so the check below sees it.
      long diskSpace = PicardInstaller.platform.getDiskSpace(installDirectory);
      long spaceAvailable = ( diskSpace == -1 ) ? -1 : diskSpace / 1024;
			if ( spaceAvailable == -1 ) // Unknown
				{
				if ( PicardInstaller.silentConfiguration.isSilentInstall() )
					{
					getErrorLog().write( PicardResources.MsgUnknownDiskSpace );
					}
				else
					{
					note( PicardResources.MsgUnknownDiskSpace );
					}
				// When space cannot be measured the install goes ahead after a warning rather than
				// failing.
				return false; // try installing anyway
				}
      else if (spaceNeeded > spaceAvailable)
        {
        //Give up
        long msgMB = (spaceNeeded - spaceAvailable);
        if ( PicardInstaller.silentConfiguration.isSilentInstall() )
          {
          getErrorLog().write( PicardResources.MsgNoDiskSpace + " " + msgMB + " " + PicardResources.MsgNoDiskSpaceUnits);
          }
        else
          {
          note(PicardResources.MsgNoDiskSpace + " " + msgMB + " " + PicardResources.MsgNoDiskSpaceUnits);
          }
        return true;
        }
      else
        {
        return false;
        }
      }

  //------------------------------------------------------------------------------------------------------------------
  public void CheckVersions()
    {
    Enumeration allSelectedComponents = PicardInstaller.componentManager.enumerateSelectedComponents();
    while (allSelectedComponents.hasMoreElements())
      {
      //For each selected component...
      PicardInstallableComponent installableComponent = (PicardInstallableComponent) allSelectedComponents.nextElement();
      //See if the version we already have is newer than this build
      if (installableComponent.getVersion() < PicardInstaller.configuration.getVersion(installableComponent.getName()))
				if (ask(PicardResources.MsgComponentExist1 + " " + installableComponent.getTitle() + " " + PicardResources.MsgComponentExist2,
                  PicardResources.MsgComponentExist3, PicardResources.MsgComponentExist4, PicardResources.MsgComponentExist5))
          {
          // Removing during the enumeration works on a Vector but can make the enumeration skip
          // the next element.
          PicardInstaller.componentManager.removeSelection(installableComponent);
          }
      }
    }



  //--------------------------------------------------------------------------------------------------------------------
  /**
    * Returns whether the named component is selected by default;
    * in a silent install the silent configuration decides, with the default as fallback.
    */
  private boolean getSelectedState( String attributeName )
    {
		PicardInstallableComponent component = PicardInstaller.componentManager.findComponent( attributeName );
		// An unknown name gives a null component and this call fails.
		boolean selected = component.isSelectedByDefault();
    if ( PicardInstaller.silentConfiguration.isSilentInstall() )
      {
      // The default selection is passed in so a component not mentioned in the silent
      // configuration keeps its default.
      selected = PicardInstaller.silentConfiguration.installComponent( attributeName, selected );
      }
    return selected;
    } // getSelectedState
  } // PicardComponentSelectionPanel
