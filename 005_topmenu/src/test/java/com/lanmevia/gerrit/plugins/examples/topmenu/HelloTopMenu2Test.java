package com.lanmevia.gerrit.plugins.examples.topmenu;

import com.google.gerrit.acceptance.TestPlugin;

// 004's test, run on this folder's HelloTopMenu.
@TestPlugin(name = "topmenu2", sysModule = "com.lanmevia.gerrit.plugins.examples.topmenu.Module")
public class HelloTopMenu2Test extends HelloTopMenuTest {}
