/*
 * Has no fields or methods, so its instances carry no data.
 */
package com.fentevel.sdk.v5.model;

public class Empty {
}
