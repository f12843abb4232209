/*
 * Stand-in for the per-thread value of the maker's framework, which no registry serves.
 * ThreadLocal does the work; an application supplies the real one.
 */
package fr.natsystem.internaltools;

public class NsThreadLocal<T> extends ThreadLocal<T> {
}
