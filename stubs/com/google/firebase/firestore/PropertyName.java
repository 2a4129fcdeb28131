/*
 * Stand-in for com.google.firebase.firestore.PropertyName (Cloud Firestore, not served by any
 * registry): names the document field of a field or getter/setter; read by the Firestore
 * stand-in's mapper (com.google.firebase.standin.BeanMapper).
 */
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface PropertyName {
    String value();
}
