/*
 * Stand-in for com.google.firebase.database.PropertyName (Firebase Realtime Database, not served
 * by any registry): names the database key of a field or getter/setter; read by the stand-in's
 * mapper (com.google.firebase.standin.BeanMapper).
 */
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface PropertyName {
    String value();
}
