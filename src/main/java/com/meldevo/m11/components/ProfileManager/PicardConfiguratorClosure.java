/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.meldevo.m11.components.ProfileManager;

class PicardConfiguratorClosure {
}
