/*
 * Runtime-retained marker annotation for types; it has no elements, so only its presence matters.
 */
package com.gallenia.serverex.gmbase.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Csi {

}
