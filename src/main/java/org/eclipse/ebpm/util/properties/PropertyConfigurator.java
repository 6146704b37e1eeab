package org.eclipse.ebpm.util.properties;

/** The configuration that the HTTP connector passes to the adapter with each call. */
public class PropertyConfigurator {
}
