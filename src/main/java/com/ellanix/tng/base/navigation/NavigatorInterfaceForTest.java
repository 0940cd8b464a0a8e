/*
 * Declares five navigation entry points, each taking one NavigationCommands batch and returning
 * nothing.
 */
package com.ellanix.tng.base.navigation;

public interface NavigatorInterfaceForTest {
    void toChat(NavigationCommands navigationCommands);

    void toCallScreen(NavigationCommands navigationCommands);


    void toChooseIMTarget(NavigationCommands navigationCommands);

    void toJSBridgeTest(NavigationCommands navigationCommands);

    void toRxChat(NavigationCommands navigationCommands);

}
