/*
 * Empty abstract base class that declares no fields, methods or behaviour.
 */
package com.fennevel.custom;

public abstract class AbstractHolder {
}
