/*
 * Pairs a component name with its loaded instance. ComponentFactory keeps one per name and clears
 * both fields on release.
 */
package com.meldevo.m11.arch.factory;

import com.meldevo.m11.arch.m11component.IM11Component;

public class ComponentDescriptor {

  public String         Name;
  public IM11Component  Component;

  public ComponentDescriptor() {
     Name = null;
     Component = null;
  }
}
