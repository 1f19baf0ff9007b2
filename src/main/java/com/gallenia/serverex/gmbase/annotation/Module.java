/*
 * Runtime-retained type annotation holding module metadata: name, comment, an auth level that
 * defaults to Auth, client visibility, and a maintenance flag that, unlike Cmd's, defaults to
 * false.
 */
package com.gallenia.serverex.gmbase.annotation;

import com.gallenia.serverex.gmbase.AuthLevel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Module {
	
    String name() default "";
    
    /**
     * 模块的权限级别，默认为Auth
     */
    AuthLevel authlevel() default AuthLevel.Auth;

    String comment() default "";
    
    /**
     * 显示在客户端接口中
     */
    boolean showInClient() default true;

    /**
     * 启用模块
     */
    boolean enableForMaint() default false;
    
}
