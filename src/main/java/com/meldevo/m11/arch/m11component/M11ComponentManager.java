/*
 * Keeps a list of components and connects each one to a shared event bus and data bus. init must
 * run first, because it sets the buses and storage and creates the list that every other method
 * uses. Adding a component runs its init with the permanent storage, then wireComponent, then
 * start if the manager has already started, and only then appends it to the list. The list feeds
 * start, the stop methods and get. Any exception from a component is caught and logged, so one bad
 * component does not stop work on the others.
 */
package com.meldevo.m11.arch.m11component;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.DataBus;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.IDataValidator;
import com.meldevo.m11.arch.event.EventBus;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.debug.util.ParameterDebugModel;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.DataValidator;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.m11component.Listof;
import com.meldevo.m11.ds.arch.m11component.M11Descriptor;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class M11ComponentManager implements IM11ComponentManager {
	/**
	 * Group label that M11Debug.log receives for this manager's development messages.
	 */
	private final String kGroupName = "M11 Component Manager";

	/**
	 * Managed components in the order they were added. init creates the list, addM11Component
	 * appends to it, stopComponent removes from it and stopAllComponents clears it.
	 */
	private Vector theM11Components;

	/**
	 * start sets this flag. Once it is true, addM11Component starts each newly added component
	 * right away, but only when it is given a non-null temporary storage.
	 */
	private boolean theStartedState = false;

	/**
	 * Set in init. Data sources and validators register with it, and data consumers receive it as
	 * their data source.
	 */
	private DataBus theDataBus;

	/**
	 * Set in init. Event producers register it as their consumer, and event consumers are wired to
	 * it in both directions.
	 */
	private EventBus theEventBus;

	/**
	 * Set in init and passed to each component's init when that component is added.
	 */
	private IPermanentStorage thePermanentStorage;

	/*
	 * Add an an M11 component to this managers list of M11 components. This
	 * method is private as it is part is internal low level implementation
	 * support.
	 */
	private void addM11Component(
		IM11Component aComponent,
		ITemporaryStorage aTemporaryStorage) {
		// A component whose init or start throws never reaches addElement, so it is left out of
		// the list. If start was the call that failed, the component has already been wired to the
		// buses.
		try {
			// Null entries are skipped without any message.
			if (aComponent != null) {
				// contains compares with equals. A component already in the list is not
				// initialized or wired a second time.
				if (!theM11Components.contains(aComponent)) {
					// init runs before wiring, so getInterface is called on a component that has
					// already set itself up.
					aComponent.init(thePermanentStorage);
					wireComponent(aComponent);
					// Before start, components are only initialized and wired. The storage
					// argument itself is never passed to the component; only whether it is null
					// decides if start is called.
					if (theStartedState) {
						if (aTemporaryStorage != null)
							aComponent.start();
					};
					theM11Components.addElement(aComponent);
				};
			};
		} catch (ComponentFailureException e) {
			// Holds the failing component so the debug log can show its parameters.
			ParameterDebugModel aDebugModel = new ParameterDebugModel(aComponent);
			if (M11Debug.Development) {
				M11Debug.log(
					M11Debug.kSeverityDevelopment,
					kGroupName,
					"addM11Component: Component failure.(component)");
			};
			if (M11Debug.Development) {
				M11Debug.log(M11Debug.kSeverityDevelopment, aDebugModel, " ");
			};
			if (M11Debug.Development) {
				M11Debug.log(
					M11Debug.kSeverityDevelopment,
					"************************************************************************");
			};
			// getComponentName may throw on a broken component. In that case the generic "Failed
			// Component" message is logged instead.
			try {
				if (M11Debug.Development) {
					M11Debug.log(
						M11Debug.kSeverityDevelopment,
						"Component Manager:  COMPONENT FAILURE:  "
							+ aComponent.getComponentName());
				};
			} catch (Exception e1) {
				if (M11Debug.Development) {
					M11Debug.log(
						M11Debug.kSeverityDevelopment,
						"Component Manager: Failed Component");
				};
			};
			if (M11Debug.Development) {
				M11Debug.log(
					M11Debug.kSeverityDevelopment,
					"************************************************************************");
			};

			if (M11Debug.Development) {
				M11Debug.log(M11Debug.kSeverityDevelopment, " ");
			};

		} catch (Exception e) {
			// Any other exception, such as an unchecked one from init, is logged the same way, and
			// the component likewise stays out of the list.
			try {
				ParameterDebugModel aDebugModel = new ParameterDebugModel(aComponent);
				if (M11Debug.Development) {
					M11Debug.log(
						M11Debug.kSeverityDevelopment,
						kGroupName,
						"addM11Component: Component failure.(component)");
				};
				if (M11Debug.Development) {
					M11Debug.log(M11Debug.kSeverityDevelopment, aDebugModel, " ");
				};
				if (M11Debug.Development) {
					M11Debug.log(
						M11Debug.kSeverityDevelopment,
						"************************************************************************");
				};
				if (M11Debug.Development) {
					M11Debug.log(
						M11Debug.kSeverityDevelopment,
						"Component Manager:  COMPONENT FAILURE:  "
							+ aComponent.getComponentName());
				};
			} catch (Exception e1) {
				if (M11Debug.Development) {
					M11Debug.log(
						M11Debug.kSeverityDevelopment,
						"Component Manager: Failed Component");
				};

			};
			if (M11Debug.Development) {
				M11Debug.log(
					M11Debug.kSeverityDevelopment,
					"************************************************************************");
			};
			if (M11Debug.Development) {
				M11Debug.log(M11Debug.kSeverityDevelopment, " ");
			};
		};
	}

	/*
	 * Add a vector of M11 components to this managers list of M11 components.
	 */
	public void addM11Components(Vector aVector) {
		// This overload passes null as the temporary storage. Components added after start are
		// therefore initialized and wired but not started. Each element is cast outside
		// addM11Component's try, so a non-component element throws ClassCastException out of this
		// loop; elements before it stay added.
		for (Enumeration componentEnumeration = aVector.elements();
			componentEnumeration.hasMoreElements();
			) {
			addM11Component((IM11Component) componentEnumeration.nextElement(), null);
		};
	}

	/*
	 * Add a vector of M11 components to this managers list of M11 components.
	 */
	public void addM11Components(Vector aVector, ITemporaryStorage aTemporaryStorage) {
		// Passes the storage through, so once the manager has started, each added component is
		// also started.
		for (Enumeration componentEnumeration = aVector.elements();
			componentEnumeration.hasMoreElements();
			) {
			addM11Component(
				(IM11Component) componentEnumeration.nextElement(),
				aTemporaryStorage);
		};
	}

	/*
	 * Find the a component with the specified ID in the list of managed
	 * components.
	 */
	private IM11Component findM11Component(ComponentID aComponentID) throws InvalidValueException {
		IM11Component component;
		// Linear scan that returns the first component whose ID satisfies isEqual.
		for (Enumeration componentEnumeration = theM11Components.elements();
			componentEnumeration.hasMoreElements();
			) {
			component = (IM11Component) componentEnumeration.nextElement();
			if (aComponentID.isEqual(component.getComponentID())) {
				return component;
			};
		};
		// Thrown when no listed component matches, including when the list is empty.
		throw new InvalidValueException("Component not found");
	}

	/**
	 * Return the object for the given object id; for Listof.kOid this is a vector
	 * of descriptors of all managed components and their subcomponents.
	 */
	public Object get(ObjectId anObjectId) {
		// Stays null for any object id other than Listof.kOid.
		Vector result = null;

		if (anObjectId.equals(Listof.kOid)) {

			// Each component adds its own name and version descriptor, followed directly by its
			// subcomponent descriptors. For example, components A and B, where A reports s1 and
			// s2, give [A, s1, s2, B].
			Vector mDs = new Vector();

			IM11Component component;
			for (Enumeration componentEnumeration = theM11Components.elements();
				componentEnumeration.hasMoreElements();
				) {
				component = (IM11Component) componentEnumeration.nextElement();
				final String compVersion = component.getComponentVersion();
				final String compName = component.getComponentName();
				mDs.addElement(new M11Descriptor(compName, compVersion));

				// Determine if this component has subcomponent descriptors.
				if (component instanceof IM11SubcomponentManager) {
					IM11SubcomponentManager subM = (IM11SubcomponentManager) component;
					// Each subcomponent element is cast to M11Descriptor. An element of any other
					// type throws ClassCastException out of get.
					for (Iterator componentIterator = subM
							.getSubcomponentDescriptors()
								.iterator();
						componentIterator.hasNext();
						) {
						M11Descriptor subMD = (M11Descriptor) componentIterator.next();
						mDs.addElement(subMD);
					}
				}
			}
			result = mDs;
		} // if
		return result;
	}

	/**
	 * Initialize this M11 component manager.
	 */
	public void init(
		DataBus aDataBus,
		EventBus anEventBus,
		IPermanentStorage aPermanentStorage) {
		// Save the passed arguments in member variables.
		theDataBus = aDataBus;
		// Calling init again replaces the buses and storage and creates a new empty list.
		// Components added earlier are dropped without being stopped.
		theEventBus = anEventBus;
		thePermanentStorage = aPermanentStorage;

		// Initialize other variables used by this component manager.
		theM11Components = new Vector();
	}

	/*
	 * Start the execution of all M11 components managed by the M11 component manager.
	 */
	public void start() {
		// Declared outside the loop so the catch blocks can still name the component that failed.
		IM11Component component = null;
		// The flag is set before the loop so that later adds start their components immediately.
		theStartedState = true;
		for (Enumeration componentEnumeration = theM11Components.elements();
			componentEnumeration.hasMoreElements();
			) {
			// Each component has its own try. A failure is logged and the loop moves on to the
			// next component, and the failed component stays in the list.
			try {
				component = (IM11Component) componentEnumeration.nextElement();
				component.start();
			} catch (ComponentFailureException ex) {
				ParameterDebugModel aDebugModel = new ParameterDebugModel(component);
				if (M11Debug.Development) {
					M11Debug.log(
						M11Debug.kSeverityDevelopment,
						kGroupName,
						"start: Component did not load.(component)");
				};
				if (M11Debug.Development) {
					M11Debug.log(M11Debug.kSeverityDevelopment, aDebugModel, " ");
				};
				if (M11Debug.Development) {
					M11Debug.log(
						M11Debug.kSeverityDevelopment,
						"************************************************************************");
				};

				try {
					if (M11Debug.Development) {
						M11Debug.log(
							M11Debug.kSeverityDevelopment,
							"Component Manager:  COMPONENT FAILURE:  "
								+ component.getComponentName());
					};
					if (M11Debug.Development) {
						M11Debug.log(M11Debug.kSeverityDevelopment, ex.toString());
					};
					// The stack trace is printed whether or not M11Debug.Development is set. This
					// happens only for ComponentFailureException.
					ex.printStackTrace();
				} catch (Exception ex2) {
					if (M11Debug.Development) {
						M11Debug.log(
							M11Debug.kSeverityDevelopment,
							"Component Manager: Failed Component");
					};
				};

				if (M11Debug.Development) {
					M11Debug.log(
						M11Debug.kSeverityDevelopment,
						"************************************************************************");
				};
				if (M11Debug.Development) {
					M11Debug.log(M11Debug.kSeverityDevelopment, " ");
				};
			} catch (Exception ex) {
				// Handled like the branch above, except that no stack trace is printed.
				ParameterDebugModel aDebugModel = new ParameterDebugModel(component);
				if (M11Debug.Development) {
					M11Debug.log(
						M11Debug.kSeverityDevelopment,
						kGroupName,
						"start: Component did not load.(component)");
				};
				if (M11Debug.Development) {
					M11Debug.log(M11Debug.kSeverityDevelopment, aDebugModel, " ");
				};
				if (M11Debug.Development) {
					M11Debug.log(
						M11Debug.kSeverityDevelopment,
						"************************************************************************");
				};

				try {
					if (M11Debug.Development) {
						M11Debug.log(
							M11Debug.kSeverityDevelopment,
							"Component Manager:  COMPONENT FAILURE:  "
								+ component.getComponentName());
					};
					if (M11Debug.Development) {
						M11Debug.log(M11Debug.kSeverityDevelopment, ex.toString());
					};
				} catch (Exception ex2) {
					if (M11Debug.Development) {
						M11Debug.log(
							M11Debug.kSeverityDevelopment,
							"Component Manager: Failed Component");
					};
				};

				if (M11Debug.Development) {
					M11Debug.log(
						M11Debug.kSeverityDevelopment,
						"************************************************************************");
				};
				if (M11Debug.Development) {
					M11Debug.log(M11Debug.kSeverityDevelopment, " ");
				};
			};
		};
	}

	/*
	 * Stops the execution of All M11 components managed by the M11 component manager.
	 */
	public void stopAllComponents() {
		// Calls stop on every component in list order, then empties the list. After this, get with
		// Listof.kOid returns an empty vector.
		for (Enumeration componentEnumeration = theM11Components.elements();
			componentEnumeration.hasMoreElements();
			) {
			((IM11Component) componentEnumeration.nextElement()).stop();
		};
		theM11Components.removeAllElements();
	}

	/**
	 * findM11Component throws InvalidValueException for an unknown ID before anything is stopped.
	 * removeElement then drops the first entry that equals the component.
	 */
	public void stopComponent(ComponentID aComponentID) throws InvalidValueException {
		// Find the indicated component.
		IM11Component component = findM11Component(aComponentID);
		// Stop the component.
		component.stop();
		// Remove this component from the vector of running components.
		theM11Components.removeElement(component);
	}

	/*
	 * Wire this component to the various managers.
	 */
	private void wireComponent(IM11Component aComponent) {
		// Five independent probes, each in its own try, so a failure in one does not skip the
		// rest. An InvalidObjectIdException or a null result means the component does not offer
		// that role, and the role is skipped without a message.
		IEventProducer eventProducer;

		try {
			// Only this probe also ignores ClassCastException, so an object of the wrong type here
			// is skipped without logging.
			eventProducer =
			(IEventProducer) aComponent.getInterface(EventProducer.kOid);
			if (eventProducer != null) {
				eventProducer.registerEventConsumer(theEventBus);
			};
		} catch (InvalidObjectIdException e) {
			// ignored
		} catch (java.lang.ClassCastException e) {
			// ignored
		} catch (RegistrationException e) {
			// Registration failures log the exception's stack trace model. Other failures log the
			// component's parameter model instead.
			StackTraceDebugModel aDebugModel = new StackTraceDebugModel(e);
			if (M11Debug.Development) {
				M11Debug.log(
					M11Debug.kSeverityDevelopment,
					kGroupName,
					"wireComponent: eventProducer Registration exception ");
			};
			if (M11Debug.Development) {
				M11Debug.log(M11Debug.kSeverityDevelopment, aDebugModel, " ");
			};

		} catch (Exception e) {
			ParameterDebugModel aDebugModel = new ParameterDebugModel(aComponent);
			if (M11Debug.Development) {
				M11Debug.log(
					M11Debug.kSeverityDevelopment,
					kGroupName,
					"wireComponent: Bad eventProducer.(component)");
			};
			if (M11Debug.Development) {
				M11Debug.log(M11Debug.kSeverityDevelopment, aDebugModel, " ");
			};
		};

		IEventConsumer eventConsumer;
		try {
			eventConsumer =
			(IEventConsumer) aComponent.getInterface(EventConsumer.kOid);
			// Consumers are wired both ways: the consumer takes the bus as its producer, and the
			// bus records the consumer.
			if (eventConsumer != null) {
				eventConsumer.registerEventProducer(theEventBus);
				theEventBus.registerEventConsumer(eventConsumer);
			};
		} catch (InvalidObjectIdException e) {
			// ignored
		} catch (RegistrationException e) {
			StackTraceDebugModel aDebugModel = new StackTraceDebugModel(e);
			if (M11Debug.Development) {
				M11Debug.log(
					M11Debug.kSeverityDevelopment,
					kGroupName,
					"wireComponent: eventConsumer Registration exception ");
			};
			if (M11Debug.Development) {
				M11Debug.log(M11Debug.kSeverityDevelopment, aDebugModel, " ");
			};

		} catch (Exception e) {
			ParameterDebugModel aDebugModel = new ParameterDebugModel(aComponent);
			if (M11Debug.Development) {
				M11Debug.log(
					M11Debug.kSeverityDevelopment,
					kGroupName,
					"wireComponent: Bad eventConsumer.(component)");
			};
			if (M11Debug.Development) {
				M11Debug.log(M11Debug.kSeverityDevelopment, aDebugModel, " ");
			};
		};

		IDataSource dataSource;
		try {
			// A data source registers with the data bus so the bus can serve its data to
			// consumers.
			dataSource = (IDataSource) aComponent.getInterface(DataSource.kOid);
			if (dataSource != null) {
				theDataBus.registerDataSource(dataSource);
			};
		} catch (InvalidObjectIdException e) {
			// ignored
		} catch (RegistrationException e) {
			StackTraceDebugModel aDebugModel = new StackTraceDebugModel(e);
			if (M11Debug.Development) {
				M11Debug.log(
					M11Debug.kSeverityDevelopment,
					kGroupName,
					"wireComponent: dataSource Registration exception ");
			};
			if (M11Debug.Development) {
				M11Debug.log(M11Debug.kSeverityDevelopment, aDebugModel, " ");
			};

		} catch (Exception e) {
			ParameterDebugModel aDebugModel = new ParameterDebugModel(aComponent);
			if (M11Debug.Development) {
				M11Debug.log(
					M11Debug.kSeverityDevelopment,
					kGroupName,
					"wireComponent: Bad dataSource.(component)");
			};
			if (M11Debug.Development) {
				M11Debug.log(M11Debug.kSeverityDevelopment, aDebugModel, " ");
			};
		};

		IDataConsumer dataConsumer;
		try {
			dataConsumer =
			(IDataConsumer) aComponent.getInterface(DataConsumer.kOid);
			if (dataConsumer != null) {
				// Consumers receive the data bus itself as their source. There is no
				// RegistrationException branch here, so every failure goes to the generic handler.
				dataConsumer.setDataSource(theDataBus);
			};
		} catch (InvalidObjectIdException e) {
			// ignored
		} catch (Exception e) {
			ParameterDebugModel aDebugModel = new ParameterDebugModel(aComponent);
			if (M11Debug.Development) {
				M11Debug.log(
					M11Debug.kSeverityDevelopment,
					kGroupName,
					"wireComponent: Bad dataConsumer.(component)");
			};

			if (M11Debug.Development) {
				M11Debug.log(M11Debug.kSeverityDevelopment, aDebugModel, " ");
			};
		};

		IDataValidator dataValidator;
		try {
			dataValidator =
			(IDataValidator) aComponent.getInterface(DataValidator.kOid);
			if (dataValidator != null) {
				// A validator is registered with the data bus. Failures are handled like the data
				// source probe.
				theDataBus.registerDataValidator(dataValidator);
			};
		} catch (InvalidObjectIdException e) {
			// ignored
		} catch (RegistrationException e) {
			StackTraceDebugModel aDebugModel = new StackTraceDebugModel(e);
			if (M11Debug.Development) {
				M11Debug.log(
					M11Debug.kSeverityDevelopment,
					kGroupName,
					"wireComponent: dataValidator Registration exception ");
			};
			if (M11Debug.Development) {
				M11Debug.log(M11Debug.kSeverityDevelopment, aDebugModel, " ");
			};

		} catch (Exception e) {
			ParameterDebugModel aDebugModel = new ParameterDebugModel(aComponent);
			if (M11Debug.Development) {
				M11Debug.log(
					M11Debug.kSeverityDevelopment,
					kGroupName,
					"wireComponent: Bad dataValidator.(component)");
			};

			if (M11Debug.Development) {
				M11Debug.log(M11Debug.kSeverityDevelopment, aDebugModel, " ");
			};
		};
	}
}
