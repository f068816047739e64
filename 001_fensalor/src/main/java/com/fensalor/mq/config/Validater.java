/*
 * Static checks for configuration values; the string checks throw plain Exception with a message
 * naming the field, the numeric checks throw IllegalArgumentException.
 */
package com.fensalor.mq.config;

public class Validater {
    private Validater() {
    	
    }
    
    /**
     * Exact, case-sensitive match against each candidate; no candidates gives false, and a null
     * str throws NullPointerException once there is at least one candidate.
     */
    public static boolean validateAny(String str, String ... strs) throws Exception {
        for(String s : strs)
            if(str.equals(s))
                return true ;
        
        return false;
    }
    
    public static void validateNotEmpty(String str, String name) throws Exception {
        if(isEmpty(str))
            throw new Exception(name + " could not be null or empty.") ;
    }
    
    /**
     * check if str is a valid java identifier, we use this rule:
     * 	1、first one is a java identifier start.
     *  2、rest is java identifier part, dot, hyphen.
     */
    public static void validateLeagl(String str, String name) throws Exception {
        // Example: "queue.in-1" passes; "1q" fails on its first char; " q" passes the empty check
        // but fails because a space cannot start an identifier.
        validateNotEmpty(str, name);
        
        if(!Character.isJavaIdentifierStart(str.charAt(0)))
            throw new Exception(String.format("%s 's first char is illegal:%s", name, str.charAt(0)));
        
        for(int i = 1; i < str.length(); ++i) {
            char ch = str.charAt(i);
            if(!Character.isJavaIdentifierPart(ch) 
                    && ch != '.' && ch != '-')
                throw new Exception(String.format("%s contains illegal char:%s", name, ch));
        }
    }
    
    public static boolean isEmpty(String s) {
        // Whitespace-only strings count as empty, so "  " is rejected like null.
        return s == null || s.trim().length() == 0;
    }
    
    public static void validateGreaterThanZero(long i, String name) {
        if(i <= 0)
            throw new IllegalArgumentException(name + " should greater than 0.");
    }
    
    public static void validateBetween(long i, long from, long to, String name) {
        // Both bounds are inclusive: with from 1 and to 10, both 1 and 10 pass.
        if(i < from || i > to)
            throw new IllegalArgumentException(
                    String.format("%s = %d should between %d to %d.", name, i, from, to));
    }
    
    public static void validateMoreThan(long i1, long i2, String name1, String name2) {
        if(i1 <= i2)
            throw new IllegalArgumentException(
                    String.format("%s = %d should more than %s = %d.", name1, i1, name2, i2));
    }
}
