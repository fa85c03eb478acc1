/*
 * Registers LogLevel in Gerrit's set of lifecycle listeners, so its start and stop hooks run with
 * the plugin.
 */
package com.lanmevia.gerrit.plugins.loglevel;

import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.inject.AbstractModule;

public class LogLevelModule extends AbstractModule {
	@Override
	protected void configure() {
		DynamicSet.bind(binder(), LifecycleListener.class).to(LogLevel.class);
	}
}
