package com.sun.midp.converter;

/**
 * ConvertApp installs caSimpleHelpSystem as this interface. It is invoked for the "Tutorial"
 * command.
 */
public interface caHelpSystem {
    /**
     * Show help screen. 
     */
    public void showHelp();
}
