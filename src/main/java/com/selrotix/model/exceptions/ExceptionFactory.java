/*
 * An empty class: it declares no fields, constructors or methods.
 */
package com.selrotix.model.exceptions;

public class ExceptionFactory {
}
