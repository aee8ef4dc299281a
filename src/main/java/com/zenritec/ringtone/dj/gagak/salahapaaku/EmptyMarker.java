/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

public final class EmptyMarker {
}
