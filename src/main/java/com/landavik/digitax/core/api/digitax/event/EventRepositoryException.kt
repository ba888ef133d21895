/*
 * Exception subclass that carries only a message and passes no cause to its superclass.
 */
package com.landavik.digitax.core.api.digitax.event

class EventRepositoryException(message: String) : Exception(message)
