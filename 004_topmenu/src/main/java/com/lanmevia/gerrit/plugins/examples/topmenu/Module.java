/*
 * Registers HelloTopMenu in Gerrit's dynamic set of TopMenu extensions through Guice, so its
 * entries are collected with the others.
 */
package com.lanmevia.gerrit.plugins.examples.topmenu;

import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.extensions.webui.TopMenu;
import com.google.inject.AbstractModule;

public class Module extends AbstractModule {
  @Override
  protected void configure() {
    DynamicSet.bind(binder(), TopMenu.class).to(HelloTopMenu.class);
  }
}
