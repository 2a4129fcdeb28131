/*
 * Stand-in for com.google.firebase.firestore.Exclude (Cloud Firestore, not served by any
 * registry): leaves a field or getter/setter out of the Firestore stand-in's mapping.
 */
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Exclude {
}
