/*
 * Runtime-retained method annotation that attaches command metadata: name, transaction and logging
 * flags, an auth level, client visibility, and a maintenance flag that defaults to true.
 */
package com.gallenia.serverex.gmbase.annotation;

import com.gallenia.serverex.gmbase.AuthLevel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Method-only targeting with RUNTIME retention lets reflection read these values from a command
 * method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Cmd {
	
    /**
     * cmd的名字
     */
    String name() default ""; 
    
    /**
     * 默认开启事务
     */
    boolean autoTransaction() default true;
    
    /**
     * {@link Module}
     * 
     * 默认继承module
     */
    AuthLevel authlevel() default AuthLevel.Inherit;
    
    String comment() default "";
    
    /**
     * 记录日志,
     */
    boolean log() default true;
    
    /**
     * 不显示接口，给客户端使用
     */
    boolean disableShowInClient() default false;
    
    /**
     * 启用命令，可用于模块开启以后，单独在禁用某些命令
     */
    boolean enableForMaint() default true;
    
}
