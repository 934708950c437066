/*
 * Declares a public class with no fields or methods of its own.
 */
package br.com.meldaria.acoestbm.util;

public class ConvertEntity {

}
