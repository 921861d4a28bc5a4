/*
 * The lifecycle states of a playlist task, including the three ways it can end.
 */
package com.welreren.devman.app;

/**
 * The processing state of a playlist load, save or expansion.
 */
public enum TaskState {
	PENDING,
	RUNNING,
	DONE,
	CANCELLED,
	ERROR
}
