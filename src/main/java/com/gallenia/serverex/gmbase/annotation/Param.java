/*
 * Runtime-retained parameter annotation that gives each command argument an explicit name and
 * description, which reflection can read.
 */
package com.gallenia.serverex.gmbase.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER) // 作用在方法参数上
@Retention(RetentionPolicy.RUNTIME)  // 在运行期也保留该描述信息
public @interface Param {
    String name() default "";
    String comment() default "";
}
