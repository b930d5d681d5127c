/*
 * Components implementing this supply subcomponent descriptors, which M11ComponentManager.get
 * lists right after the component's own descriptor.
 */
package com.meldevo.m11.arch.m11component;

import java.util.Vector;

public interface IM11SubcomponentManager
{
	public Vector getSubcomponentDescriptors();
}
