/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.garderen.portal.ant.external.utils;

class DOMUtilsClosure {
}
