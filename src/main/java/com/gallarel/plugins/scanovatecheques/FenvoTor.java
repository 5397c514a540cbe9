package com.gallarel.plugins.scanovatecheques;

/**
 * The plugin's implementation object; the plugin holds one and the work stays in the plugin.
 */
public class FenvoTor {
}
