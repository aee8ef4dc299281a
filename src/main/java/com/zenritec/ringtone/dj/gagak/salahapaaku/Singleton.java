/*
 * Keeps one instance in InstanceHolder, created when the JVM first initializes that nested class.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

public final class Singleton {

    // Bill Pugh Singleton Implementation
    private Singleton() {}

    static final class InstanceHolder {
        public final static Singleton instance = new Singleton();
    }
}
