/*
 * Stand-in for Twitter Kit, which no registry serves: a successful sign-in's result. Never made
 * here, since sign-in always fails.
 */
package com.twitter.sdk.android.core;

public class Result<T> {
}
