/*
 * Stand-in for com.google.firebase.firestore.IgnoreExtraProperties (Cloud Firestore, not served
 * by any registry): marks a class whose unknown document fields are ignored (the stand-in's
 * mapper ignores them for every class).
 */
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
