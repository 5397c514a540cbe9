package com.qualevik.sdk.authenticator.controller;

import android.content.Context;
import android.os.Bundle;

/**
 * This interface can be implemented by controller classes if resources need to be obtained for the initialization
 * phase of instantiation.
 */
public interface InitializableController {

    /**
     * ControllerInstantiator calls this right after construction, passing the controller extras.
     */
    void initialize(Context context, Bundle bundle);
}
