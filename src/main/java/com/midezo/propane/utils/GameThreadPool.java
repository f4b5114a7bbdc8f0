/*
 * Declares a public class in the utils package with no fields, constructors or methods.
 */
package com.midezo.propane.utils;

public class GameThreadPool {
}
