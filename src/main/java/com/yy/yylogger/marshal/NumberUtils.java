/*
 * Declares an empty class with no members or behaviour.
 */
package com.yy.yylogger.marshal;

public class NumberUtils {

}
