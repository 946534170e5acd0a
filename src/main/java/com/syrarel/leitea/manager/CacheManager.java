/*
 * Declares an empty class with no fields or methods.
 */
package com.syrarel.leitea.manager;

public class CacheManager {

}
