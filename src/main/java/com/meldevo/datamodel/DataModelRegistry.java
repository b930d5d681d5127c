package com.meldevo.datamodel;

import java.util.HashMap;

/**
 * A process-wide map from a class to one data model object, shared by every caller through static
 * methods.
 */
public class DataModelRegistry {
    
    //******************************************************************************
    //
    // Private Members
    //
    //******************************************************************************
    private static HashMap<Class<?>,Object> theDataModels = new HashMap<Class<?>,Object>();
    
    //******************************************************************************
    //
    // Public Methods
    //
    //******************************************************************************
    public static synchronized void addDataModel(Object inDataModel) {
        // Keyed by the runtime class, so a lookup by an interface type will not find it; use the
        // two-argument form for that. A later model of the same class replaces the earlier one.
        theDataModels.put(inDataModel.getClass(), inDataModel);
    }

    /**
     * Lets a model be registered under an interface or superclass it implements, replacing any
     * model already under that key.
     */
    public static synchronized void addDataModel(Class<?> inDataModelClass, Object inDataModel) {
        theDataModels.put(inDataModelClass, inDataModel);
    }

    public static synchronized boolean containsClass(Class<?> inDataModelClass) {
        return theDataModels.containsKey(inDataModelClass);
    }
    
	/**
	 * Returns null when nothing is registered under that exact class key.
	 */
	@SuppressWarnings("unchecked") // Cannot statically enforce that arbitrary classes implementing
								   // the same interface must be subclasses of the interface's type.
								   // As such, the class key and value must be cast to E. 
	public static synchronized <E> E getDataModel(Class<E> inDataModelClass) {
        Object dataModel = null;
		// A model registered as null and an absent key both yield null here.
		if (theDataModels.containsKey(inDataModelClass)) {
            dataModel = theDataModels.get(inDataModelClass);
        }
		// The cast is unchecked; a mismatched value registered via the two-argument form fails
		// only where the caller uses the result.
		return (E) dataModel;
	}

}
