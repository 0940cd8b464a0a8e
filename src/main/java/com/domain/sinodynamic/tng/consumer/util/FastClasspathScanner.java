package com.domain.sinodynamic.tng.consumer.util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Scan classpath and get classpath elements.
 */
@SuppressWarnings("boxing")
public class FastClasspathScanner {

	/**
	 * Kept in first-seen order, and holds only paths that existed when added.
	 */
	private final ArrayList<File> uniqueClasspathElements = new ArrayList<>();
	private final HashSet<String> seenClasspaths = new HashSet<>();



	private void reset() {
		uniqueClasspathElements.clear();
		seenClasspaths.clear();
	}

	private void addClasspathElement(String pathEl) {
		// The path is recorded as seen before the existence check, so a missing path is not
		// retried until reset.
		if (seenClasspaths.add(pathEl)) {
			File installFile = new File(pathEl);
			if (installFile.exists()) {
				uniqueClasspathElements.add(installFile);
			}
		}
	}



	/** Scan the system classpath. */
	public void parseSystemClasspath() {
		// Collect the system, context and call stack class loaders, each only once.
		ArrayList<ClassLoader> classLoadersInReverseOrder = new ArrayList<>();
		HashSet<ClassLoader> addedClassLoaders = new HashSet<>();
		addedClassLoaders.add(ClassLoader.getSystemClassLoader());
		classLoadersInReverseOrder.add(ClassLoader.getSystemClassLoader());
		// getContextClassLoader may return null. A null loader is kept here and skipped in the
		// scan below.
		if (addedClassLoaders.add(Thread.currentThread().getContextClassLoader()))
		{
			classLoadersInReverseOrder.add(Thread.currentThread()
					.getContextClassLoader());
		}

		// Try to scan classes used up the call stack
		Throwable throwable = new Throwable();
		// The stack of this call lists the classes up the caller chain. Their loaders are added in
		// frame order.
		StackTraceElement[] stackTraceElements = throwable.getStackTrace();
		for (StackTraceElement stackTraceElement : stackTraceElements)
		{
			ClassLoader stackFrameClassLoader = null;
			try {
				Class<?> stackFrameClass = Class
						.forName(stackTraceElement.getClassName());
				stackFrameClassLoader = stackFrameClass.getClassLoader();
			} catch (ClassNotFoundException e) {
				// Frames whose class cannot be loaded from here are skipped.
				continue;
			}
			if (addedClassLoaders.add(stackFrameClassLoader))
			{
				classLoadersInReverseOrder.add(stackFrameClassLoader);
			}

		}

		// Clears earlier results, including those set by overrideClasspath.
		reset();

		// Only class loaders that are URLClassLoaders are scanned
		for (ClassLoader cl : classLoadersInReverseOrder) {
			if (cl instanceof URLClassLoader) {
				// Any other loader type is skipped.
				URLClassLoader ucl = (URLClassLoader) cl;
				URL[] urls = ucl.getURLs();
				for (URL url : urls) {
					// Only file URLs are kept. Other protocols are ignored.
					if ("file".equals(url.getProtocol())) {
						String file = url.getFile();
						addClasspathElement(file);
					}
				}
			}
		}
	}

	/**
	 * Replaces the collected classpath elements with the elements of the given classpath.
	 *
	 * @param classpath
	 *            the classpath
	 * @return this (for method chaining).
	 */
	public FastClasspathScanner overrideClasspath(String classpath) {
		reset();
		// Add the new classpath elements
		for (String pathEl : classpath.split(File.pathSeparator)) {
			// Elements come from splitting on the platform path separator, ":" or ";". Each is
			// kept only if it exists.
			addClasspathElement(pathEl);
		}
		return this;
	}

	/**
	 * Returns a list of the unique File objects on the classpath.
	 *
	 * @return the unique classpath elements
	 */
	public ArrayList<File> getUniqueClasspathElements() {
		// Returns the internal list itself, so a later scan or override changes it.
		return this.uniqueClasspathElements;
	}

}
