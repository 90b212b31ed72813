/*
 * Abstract application base that turns on multidex support by extending MultiDexApplication.
 */
package dorreren.me;

import androidx.multidex.MultiDexApplication;

public abstract class AppBase
extends MultiDexApplication
{ }
