/*
 * Holds every installable component (seeded with one core component), the user's current selection
 * from it, and a queue for installing. Panels build and query the selection, then
 * getInstallableComponent copies it on its first call and returns one component per call in
 * selection order.
 */
import java.util.Enumeration;
import java.util.Vector;

class PicardComponentManager
	{

	public PicardComponentManager()
		{
		theComponentList.add( new PicardCoreComponent() );
		}

	public Enumeration enumerateAllComponents()
		{
		return theComponentList.elements();
		}

	public Enumeration enumerateSelectedComponents()
		{
		return theSelectedList.elements();
		}

	public void clearSelection()
		{
		// A fresh Vector is assigned, so enumerations already taken still walk the old selection.
		theSelectedList = new Vector();
		}

	public void addSelection( PicardInstallableComponent component )
		{
		theSelectedList.add( component );
		}

	public void removeSelection( PicardInstallableComponent component )
		{
		theSelectedList.remove( component );
		}

	public boolean isSelected( PicardInstallableComponent component )
		{
		return theSelectedList.contains( component );
		}

	public PicardInstallableComponent findComponent( String name )
		{
		Enumeration e = this.enumerateAllComponents();
		while ( e.hasMoreElements() )
			{
			PicardInstallableComponent c = (PicardInstallableComponent) e.nextElement();
			// Only an exact name match counts; no match gives null.
			if ( c.getName().compareTo( name ) == 0 )
				{
				return c;
				}
			}

		return null;
		}

	// Hands out the selected components one at a time; returns null once all are handed out and starts over
			public PicardInstallableComponent getInstallableComponent()
	{
	// With selection [A, B], calls return A, B, null, then A again; selection changes made mid-run
	// are not seen until the queue resets.
	if ( theInstallList == null )
		theInstallList = new Vector( theSelectedList );

	PicardInstallableComponent p;
	if ( theInstallList.isEmpty() )
		{
		p = null;
		theInstallList = null;
		}
	else
		{
		p = (PicardInstallableComponent) theInstallList.firstElement();
		theInstallList.remove( p );
		}

	return p;
	}

		private Vector theComponentList = new Vector();
	private Vector theSelectedList = new Vector();
	private Vector theInstallList = null;
	}
