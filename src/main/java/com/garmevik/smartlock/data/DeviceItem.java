/*
 * Declares an empty data class with no fields or methods.
 */
package com.garmevik.smartlock.data;

public class DeviceItem {
}
