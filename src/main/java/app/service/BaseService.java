/*
 * Abstract Android service base that also implements b_2 and leaves all behaviour to subclasses.
 */
package app.service;

import android.app.Service;

import x8.b_2;

public abstract class BaseService extends Service implements b_2 {}
