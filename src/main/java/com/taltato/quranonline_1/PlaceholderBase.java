/*
 * Empty abstract class that declares no fields or methods.
 */
package com.taltato.quranonline_1;

public abstract class PlaceholderBase {
}
