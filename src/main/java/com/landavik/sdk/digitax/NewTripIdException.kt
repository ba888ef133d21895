/*
 * Declares an exception whose fixed message says the recorder needs a reset before new-trip
 * records.
 */
package com.landavik.sdk.digitax

class NewTripIdException : Exception("New tripId detected, you have to reset the recorder before adding a new record.")
