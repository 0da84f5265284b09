/*
 * Declares a public class in this package that has no fields or methods.
 */
package com.raldanex.driver.components;

public class TimedButton2 {
}
