/*
 * Exposes the single CommonThreads instance to implementing classes.
 */
package com.me.main;

public interface CommonInstance {
	public static CommonThreads commonthreads = CommonThreads.getInstance();
}
