/*
 * Reports whether a given bit of an int is set; -1 always counts as set.
 */
package com.realsil.sdk.dfu.binfile;

public class BitUtil {

    public static boolean isBitSet(int value, int bit){
        if(value == -1){
            return true;
        }
        return (value >> bit & 1) == 0 ? false : true;
    }
}
