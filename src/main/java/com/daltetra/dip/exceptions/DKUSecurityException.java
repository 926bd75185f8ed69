package com.daltetra.dip.exceptions;

/**
 * Thrown when the caller may not do what it asks.
 */
public class DKUSecurityException extends Exception {
}
