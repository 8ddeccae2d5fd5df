/*
 * Defines an empty class whose only meaning comes from its type.
 */
package com.belvevex.network.event;

public class Marker {
}
