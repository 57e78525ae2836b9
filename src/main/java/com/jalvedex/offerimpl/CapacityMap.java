/*
 * Holds a raw HashMap in the package-visible entries field, presized to ten unless a capacity is
 * given.
 */
package com.jalvedex.offerimpl;

import java.util.HashMap;

public final class CapacityMap {
    HashMap entries;
    
    public CapacityMap(){
        this(10);
    }
    
    public CapacityMap(int capacity){
        this.entries = new HashMap(capacity);
    }
}
